/*
 * JUnit tests that run the game in an emulated phone and reach each front-end job from the main
 * menu, asserting on view numbers, the menu screen's texts and the game's stored state. A fresh
 * GameCanvas is started before each test and the menus are walked back to the main menu, so every
 * test begins there. The helpers turn intent into key events: choose moves along the current link
 * and fires, go chains choices while dismissing views 46 and 47, and back holds the right soft
 * key. Some tests also change cash, cars or flags directly on the game before walking the menus,
 * so the menus can be checked against a known state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Every front-end job, reached from the main menu through the keys that GameCanvas receives. */
public class FrontEndTest {
    /**
     * Positions of options within their lists, as counted by choose; several names share a value
     * because they belong to different menus.
     */
    static final int CAREER = 0, QUICK_RACE = 1, OPTIONS = 2, HELP = 3, ABOUT = 4, QUIT = 6, EVENTS = 0, GARAGE = 1, NEW_CAREER = 3;
    static final int CHOOSE = 0, UPGRADES = 1, DEALER = 2, SELL = 3, YES = 0, NO = 1;
    /**
     * Shared by all helpers; reassigned on each start and on a restart, so helpers must always
     * read this field rather than keep an older instance.
     */
    static GameCanvas game;

    @Before
    public void toMainMenu() {
        game = Phone.start();
        home();
    }

    /** Back to the main menu from wherever the menus are, answering the start questions. */
    static void home() {
        // At most 12 steps, so a view that neither FIRE nor back can leave fails the assertion
        // below instead of looping forever.
        for (int i = 0; i < 12 && !atMenu(); i++) {
            int view = Phone.view();
            // Views up to 5 and the message views 46 and 47 are answered with FIRE; any other view
            // is left with back.
            if (view <= 5 || view == 46 || view == 47) {
                Phone.press(Phone.FIRE);
            } else {
                back();
            }
        }
        assertTrue("main menu, not view " + Phone.view(), atMenu());
    }

    /** The back key, held over a few ticks as a thumb does. */
    static void back() {
        // Waiting before and after keeps the press from landing while the game is busy, and the
        // 100 ms holds give the game ticks in which to see the key down and then up.
        Phone.waitUntilReady();
        game.keyPressed(Phone.RIGHT_SOFT);
        Phone.sleep(100);
        game.keyReleased(Phone.RIGHT_SOFT);
        Phone.sleep(100);
        Phone.waitUntilReady();
    }

    static boolean atMenu() {
        return Phone.view() == 7 || Phone.view() == 8;
    }

    /** Moves the cursor of the view's list (up/down) or row (left/right) to the option at this place and fires it. */
    static void choose(int option) {
        // The array is read live, so link[1] follows the cursor as keys are pressed; link[0]
        // bounds the presses and link[2] equal to 2 selects vertical movement.
        int[] link = game.input.links[game.input.getCurrentLink()];
        for (int i = 0; i < link[0] && link[1] != option; i++) {
            Phone.press(link[2] == 2 ? Phone.DOWN : Phone.RIGHT);
        }
        // Fails if the option was never reached within link[0] presses, for example when the menu
        // skips it.
        assertEquals(option, link[1]);
        Phone.press(Phone.FIRE);
    }

    /** The cursor of the view's list goes round without stopping on the option at this place. */
    static void assertSkipped(int option) {
        int[] link = game.input.links[game.input.getCurrentLink()];
        // One full round of link[0] presses down; at no step may the cursor rest on the skipped
        // option.
        for (int i = 0; i < link[0]; i++) {
            Phone.press(Phone.DOWN);
            assertTrue(link[1] != option);
        }
    }

    /** The race that the menus started. */
    static RaceScreen race() {
        // Polls for up to 100 waits of 20 ms; if the race never starts, the cast below fails.
        for (int i = 0; i < 100 && !(game.screen instanceof RaceScreen); i++) {
            Phone.sleep(20);
        }
        return (RaceScreen) game.screen;
    }

    /** Pauses the race and quits it; the menus come back through the loading view. */
    static RaceScreen quitRace() {
        RaceScreen race = race();
        // The right soft key must leave the race paused; then DOWN and FIRE pick the second entry
        // of the pause menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(race.paused);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        return race;
    }

    /** Chooses the options in turn, closing any hint or message on the way. */
    static void go(int... options) {
        for (int i = 0; i < options.length; i++) {
            skipMessages();
            choose(options[i]);
        }
        skipMessages();
    }

    static void skipMessages() {
        // Keeps pressing FIRE while a message follows another, so one call clears a whole chain.
        while (Phone.view() == 46 || Phone.view() == 47) {
            Phone.press(Phone.FIRE);
        }
    }

    static BattleController menus() {
        return (BattleController) game.screen;
    }

    static String text(int id) {
        return menus().getText(id).toString();
    }

    static String string(int id) {
        return game.textTable.allocBuffer(id).toString();
    }

    static String cash(int value) {
        CharBuffer out = new CharBuffer();
        // Cash is formatted by the game's own routine, so expected strings match the menu's text
        // exactly.
        game.formatSigned(value, out);
        return out.toString();
    }

    /** A new career through the game's own command (car 0 owned), with this much cash. */
    static void newCareer(int cash) {
        // resetState is called directly on the menu screen, then cash is topped up or drawn down
        // by the difference to reach the exact amount asked.
        menus().resetState();
        game.addCash(cash - game.getCash());
    }

    @Test
    public void optionsToggleSoundVibrationAndHintsAndKeepThemAfterARestart() {
        go(OPTIONS);
        boolean sound = game.isSfxOn(), vibration = game.isVibrateEnabled(), hints = game.isTutorialsOn();
        // Fires options 0, 1 and 2 in turn, toggling each once; the menu must stay on view 10
        // throughout.
        go(0, 1, 2);
        assertEquals(10, Phone.view());
        assertEquals(!sound, game.isSfxOn());
        // Texts 1 to 3 are expected to show the string for the value each setting had before it
        // was toggled.
        assertEquals(string(sound ? 31 : 32), text(1));
        assertEquals(string(vibration ? 31 : 32), text(2));
        assertEquals(string(hints ? 31 : 32), text(3));
        // Vibration and hints are checked after the restart; sound is checked only before it.
        game = Phone.restart();
        home();
        assertEquals(!vibration, game.isVibrateEnabled());
        assertEquals(!hints, game.isTutorialsOn());
    }

    @Test
    public void languageChangedFromOptionsRedrawsTheMenusInIt() {
        go(OPTIONS, 3);
        assertEquals(16, Phone.view());
        go(1);
        assertEquals(10, Phone.view());
        assertEquals("Optionen", string(180));
        go(3, 0);
        assertEquals(10, Phone.view());
        assertEquals("Options", string(180));
    }

    @Test
    public void helpScrollsThroughItsPagesAndAboutShowsTheVersion() {
        go(HELP);
        TextLayout pages = game.textTable;
        assertTrue(pages.pageCount > 1);
        // On the first page item 18 is hidden (-1); after one DOWN the page counter reads 2 of the
        // total and the item is drawn at timecode 0.
        assertEquals(-1, menus().getTimecode(18));
        Phone.press(Phone.DOWN);
        assertEquals("2/" + pages.pageCount, text(65));
        assertEquals(0, menus().getTimecode(18));
        Phone.press(Phone.UP);
        assertEquals(0, pages.pageIndex);
        back();
        go(ABOUT);
        assertEquals(12, Phone.view());
        assertTrue(pages.currentBuffer.toString().startsWith("STREET RACER|Version 1.0.0|"));
    }

    @Test
    public void garageChoosesTheCarToRaceWith() {
        // Cash equal to car 1's price, then car 1 is bought directly; the garage list shows car 1
        // first and LEFT returns to car 0.
        newCareer(game.getPartCost(1));
        game.buyCar((byte) 1);
        go(CAREER, GARAGE, CHOOSE);
        assertEquals(29, Phone.view());
        assertEquals(string(game.getCarNameId(1)), text(114));
        Phone.press(Phone.LEFT);
        assertEquals(string(game.getCarNameId(0)), text(114));
        Phone.press(Phone.FIRE);
        assertEquals(23, Phone.view());
        assertEquals(0, game.getCurrentCar());
    }

    /** Too little cash, a trade-in of the only car, cash; with two cars no trade-in is offered. */
    @Test
    public void dealerSellsCarsForCashOrATradeIn() {
        newCareer(0);
        int price = game.getPartCost(1);
        go(CAREER, GARAGE, DEALER);
        // The dealer list opens on car 1; with no cash, FIRE leads to view 28 and FIRE again goes
        // back.
        assertEquals(1, menus().cursorIndex);
        assertEquals(cash(price), text(5));
        Phone.press(Phone.FIRE);
        assertEquals(28, Phone.view());
        Phone.press(Phone.FIRE);
        // Cash becomes car 1's price minus car 0's resale value, e.g. price 3000 and value 1000
        // gives 2000, so trading car 0 in covers the price exactly and leaves 0.
        game.addCash(price - game.partValue((byte) 0));
        Phone.press(Phone.FIRE);
        assertEquals(27, Phone.view());
        choose(YES);
        assertEquals(25, Phone.view());
        assertEquals(0, game.getCash());
        // The trade-in replaced car 0 in the first slot, so one car is still owned.
        assertEquals(1, game.getInstalledParts()[0]);
        assertEquals(1, game.getInstalledCount());

        int next = menus().cursorIndex;
        // Buying the next car with exact cash offers no trade-in (view 26), leaves 0 cash and
        // makes that car current.
        game.addCash(game.getPartCost(next));
        Phone.press(Phone.FIRE);
        assertEquals(26, Phone.view());
        choose(YES);
        assertEquals(0, game.getCash());
        assertEquals(2, game.getInstalledCount());
        assertEquals(next, game.getCurrentCar());
        // One short of the price, so FIRE gives the too-little-cash view 28 again.
        game.addCash(game.getPartCost(menus().cursorIndex) - 1);
        Phone.press(Phone.FIRE);
        assertEquals(28, Phone.view());
        Phone.press(Phone.FIRE);
        back();
        assertEquals(23, Phone.view());
        // Fills every free slot directly; once none is left, DEALER must be skipped by the garage
        // menu.
        while (game.getFreeCount() > 0) {
            game.buyCar(game.getFreeSlots()[0]);
        }
        assertSkipped(DEALER);
    }

    @Test
    public void anOwnedCarIsSoldForItsResaleValue() {
        newCareer(game.getPartCost(1));
        go(CAREER, GARAGE);
        // With only car 0 owned, SELL is skipped; after car 1 is bought it can be chosen.
        assertSkipped(SELL);
        game.buyCar((byte) 1);
        int value = game.partValue((byte) 1);
        go(SELL);
        assertEquals(1, menus().cursorIndex);
        Phone.press(Phone.FIRE);
        assertEquals(30, Phone.view());
        assertEquals(cash(value), text(95));
        choose(YES);
        assertEquals(23, Phone.view());
        assertEquals(value, game.getCash());
        assertEquals(0, game.getInstalledParts()[0]);
        assertEquals(1, game.getInstalledCount());
    }

    @Test
    public void upgradesAreBoughtUpToTheTopLevelAndKeptAfterARestart() {
        // Cash for levels 2 and 3 of part 3 on car 0, spent by the two direct upgrades; the test
        // then adds exactly the level 4 cost, which the menu buy must bring to 0.
        newCareer(game.partCost(0, 3, 2) + game.partCost(0, 3, 3));
        game.upgradePart(0, 3);
        game.upgradePart(0, 3);
        game.addCash(game.partCost(0, 3, 4));
        go(CAREER, GARAGE, UPGRADES, 3);
        assertEquals(32, Phone.view());
        assertEquals(cash(game.partCost(0, 3, 4)), text(83));
        choose(YES);
        assertEquals(31, Phone.view());
        assertEquals(cash(0), text(4));
        go(3);
        assertEquals(34, Phone.view());
        Phone.press(Phone.FIRE);
        go(0);
        assertEquals(33, Phone.view());
        game = Phone.restart();
        home();
        // Level 4 and zero cash must both survive the restart.
        assertEquals(4, game.getPartLevel(0, 3));
        assertEquals(0, game.getCash());
    }

    @Test
    public void seriesShowTheirLockStateEventsAndBestTimes() {
        newCareer(0);
        go(CAREER, EVENTS);
        assertEquals(string(130), text(123));
        assertEquals(string(133), text(124));
        Phone.press(Phone.DOWN);
        go(0);
        assertEquals(36, Phone.view());
        assertSkipped(1);
        assertEquals(0, menus().current);
        assertEquals(string(game.getEventSpeedLow(0)), text(10));
        assertEquals(string(134), text(11));
        assertEquals(string(28), text(34));
        // Text 7 is string 135 with its placeholder replaced by a number, here 12 and later 9.
        assertEquals(string(135).replace("\\0", "12"), text(7));
        game.setPartFlag(0, (byte) 7);
        // The record is chosen as event 0's category before updating, so the lap of 83000 is
        // stored for it and shown as "01:23.0": 83 seconds is one minute 23.0.
        game.selectedRecord = game.getEventCategory(0);
        game.updateBestLap(83000);
        assertEquals(string(game.getEventSpeedLow(1)), text(11));
        assertEquals("01:23.0", text(34));
        assertEquals(string(135).replace("\\0", "9"), text(7));
        Phone.press(Phone.DOWN);
        assertEquals(1, menus().current);
    }

    /** A status message comes first (command 29 closes it), then a view's hint on a later visit, once, and none while hints are off. */
    @Test
    public void statusMessagesAndHintsShowOnce() {
        newCareer(0);
        game.setPartFlag(0, (byte) 1);
        game.setHints(false);
        // With hints off, the first visit shows status message 227 (view 46); a later visit goes
        // straight to view 22.
        choose(CAREER);
        assertEquals(46, Phone.view());
        assertEquals(string(227), text(98));
        Phone.press(Phone.FIRE);
        back();
        choose(CAREER);
        assertEquals(22, Phone.view());
        back();
        // With hints on, hint 108 shows once; the visit after it again reaches view 22 directly.
        game.setHints(true);
        choose(CAREER);
        assertEquals(string(108), text(99));
        Phone.press(Phone.FIRE);
        back();
        choose(CAREER);
        assertEquals(22, Phone.view());
    }

    @Test
    public void newCareerStartsTheFirstRaceAndAsksFirstOnceTheTutorialIsDone() {
        // From wiped progress, a new career must mark the tutorial done and own car 0 before the
        // first race starts.
        game.resetProgress();
        go(CAREER, NEW_CAREER);
        assertEquals(15, Phone.view());
        assertTrue(game.isTutorialDone());
        assertEquals(0, game.getInstalledParts()[0]);
        Phone.press(Phone.FIRE);
        assertEquals(24, quitRace().event);
        skipMessages();
        assertEquals(22, Phone.view());
        game.addCash(1000);
        // Once the tutorial is done, NEW_CAREER asks first (view 14); confirming resets cash to
        // 5000 despite the 1000 added.
        choose(NEW_CAREER);
        assertEquals(14, Phone.view());
        choose(YES);
        assertEquals(15, Phone.view());
        assertEquals(5000, game.getCash());
    }

    @Test
    public void resetFromOptionsDeletesTheCareerOnceConfirmed() {
        newCareer(1000);
        go(OPTIONS, 4);
        assertEquals(17, Phone.view());
        choose(NO);
        assertTrue(game.isTutorialDone());
        go(4, YES);
        assertTrue(atMenu());
        // Progress is reloaded from storage to check the reset was saved, not just applied in
        // memory.
        game.loadProgress();
        assertFalse(game.isTutorialDone());
        assertEquals(0, game.getInstalledCount());
        // The test expects reset cash to be car 0's price plus the level 1 cost of part 3 plus
        // 5000.
        assertEquals(game.getPartCost(0) + game.partCost(0, 3, 1) + 5000, game.getCash());
    }

    /** On a fresh start: back leaves the car list; the next car races a whole quick race, then the main menu is back. */
    @Test
    public void quickRaceRacesTheChosenCarAndReturnsToTheMainMenu() {
        game.resetProgress();
        choose(QUICK_RACE);
        assertEquals(9, Phone.view());
        back();
        assertTrue(atMenu());
        choose(QUICK_RACE);
        assertEquals(string(game.getCarNameId(0)), text(114));
        Phone.press(Phone.RIGHT);
        assertEquals(string(game.getCarNameId(1)), text(114));
        Phone.press(Phone.FIRE);
        RaceScreen race = race();
        assertEquals(1, race.playerCar.slot);
        // With game.paused set, the test steps the race itself through tick(100), holding UP, for
        // at most 3000 ticks or until the race screen is replaced.
        game.paused = true;
        Phone.sleep(100);
        game.keyPressed(Phone.UP);
        for (int i = 0; i < 3000 && game.screen == race; i++) {
            game.tick(100);
        }
        game.keyReleased(Phone.UP);
        game.paused = false;
        assertTrue(race.playerPlace > 0);
        assertTrue(atMenu());
    }

    /** After a won final the medal view comes alone, and back does what OK does; so does back on a status message with another waiting. */
    @Test
    public void backOnTheMedalAndOnAStatusMessageDoesWhatTheirOkDoes() {
        newCareer(0);
        go(CAREER, EVENTS, 0, 0);
        // Marks achievement 7 and sets flag 31 on five entries so quitting the race leads to the
        // medal view 48.
        game.markAchieved(7);
        for (int i = 0; i < 5; i++) {
            game.setPartFlag(i, (byte) 31);
        }
        quitRace();
        assertEquals(48, Phone.view());
        game.lastHud = game.pickTurnIcon() + 1;
        back();
        assertEquals(46, Phone.view());
        // Two messages are queued; back on the first must show a different one, and back on the
        // last returns to view 36 with confirm mode off.
        String first = text(98);
        back();
        assertEquals(46, Phone.view());
        assertFalse(first.equals(text(98)));
        back();
        assertEquals(36, Phone.view());
        assertFalse(menus().messageConfirmMode);
    }

    /** The phone pauses the MIDlet: keys do nothing until it starts it again, on the same view. */
    @Test
    public void aPausedMidletResumesOnTheSameView() throws Exception {
        go(OPTIONS);
        int[] link = game.input.links[game.input.getCurrentLink()];
        // MicroEmulator's bridge pauses the MIDlet; a DOWN press meanwhile must leave the cursor
        // at 0 while the canvas still counts as running.
        MIDletBridge.getMIDletAccess(game.app).pauseApp();
        game.keyPressed(Phone.DOWN);
        game.keyReleased(Phone.DOWN);
        Phone.sleep(200);
        assertTrue(game.running);
        assertEquals(0, link[1]);
        // After startApp the options view is still shown and DOWN moves the same link array again.
        MIDletBridge.getMIDletAccess(game.app).startApp();
        assertEquals(10, Phone.view());
        Phone.press(Phone.DOWN);
        assertEquals(1, link[1]);
    }
}

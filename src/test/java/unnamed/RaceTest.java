/*
 * Plays races in the real MIDlet with the game paused, so each tick call moves it on by 100 ms.
 * One test drives a whole race from the menu with UP held, then checks where the car is drawn, the
 * finish and the saved best time. The others build a RaceScreen themselves, usually on the final
 * set up by startFinal, and place cars by hand to check rival choice, braking, wall passing, rank
 * rules and the reward and penalty paths. All tests share one game and its saved records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race, through the real MIDlet: the test holds the timer and ticks the game itself. */
public class RaceTest {
    /**
     * Shared by every test and by startFinal.
     */
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        // Paused at once, so that the test's ticks are what move the game on.
        game.paused = true;
    }

    static void tick() {
        game.tick(100);
    }

    /** Ticks until the menus have left the loading view. */
    static void settle() {
        // A pending screen other than -1, or view 4 (one of Phone's loading views), keeps it
        // ticking, for at most 200 ticks (20 s of game time).
        for (int i = 0; i < 200 && (GameCanvas.pendingScreen != -1 || game.input.topSlot() == 4); i++) {
            tick();
        }
    }

    @Test
    public void aPlayerWhoOnlyAcceleratesFinishesTheRaceAndItsResultIsSaved() {
        settle();
        BattleController menu = (BattleController) game.screen;
        // Menu actions 33 then 34 are expected to start a race, which the loop below waits up to
        // 20 ticks for.
        menu.performAction(33, (short) 0);
        menu.performAction(34, (short) 0);
        for (int i = 0; i < 20 && !(game.screen instanceof RaceScreen); i++) {
            tick();
        }
        RaceScreen race = (RaceScreen) game.screen;
        assertEquals(3, race.carCount - 1);
        // Never released, so the player accelerates for the whole race.
        game.keyPressed(Phone.UP);
        for (int i = 0; i < 100; i++) {
            tick();
        }
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(image.getGraphics());
        int[] pixel = new int[1];
        // A lateral of 91749 (the wall value used below) maps to EDGE pixels from the centre
        // column, and 0 to the centre itself; the sample row is 66 pixels above the bottom.
        image.getRGB(pixel, 0, 1, game.getWidth() / 2 + (int) ((long) race.playerCar.lateral * RaceScreen.EDGE / 91749),
                game.getHeight() - 66, 1, 1);
        assertEquals(0x2060ff, pixel[0] & 0xffffff);
        // At most 3000 ticks (300 s of game time), ending as soon as the game leaves this screen.
        for (int i = 0; i < 3000 && game.screen == race; i++) {
            tick();
        }
        assertTrue(race.playerPlace > 0);
        assertEquals(race.time, game.getBestPlacement(0));
        // A rank of 0 is recorded as -1.
        assertEquals(race.rank > 0 ? race.rank : -1, GameCanvas.recentTypes[0]);
        // Clearing the in-memory best and reloading shows the time came from the saved record.
        GameCanvas.bestPlacements[0] = 0;
        game.loadProgress();
        assertEquals(race.time, game.getBestPlacement(0));
        assertTrue(game.screen instanceof BattleController);
    }

    /** The first series' final, started but not on screen: the test moves its cars itself. */
    static RaceScreen startFinal() {
        // Sets up event 7, the first series' final, without making the race the game's screen.
        game.setTrackState(3, 7);
        game.selectedRecord = 3;
        RaceScreen race = new RaceScreen(game, game.textTable, game.input, game.renderer);
        race.start(0);
        return race;
    }

    @Test
    public void anOpponentPicksTheNearerOfItsRivalsAndBrakesFromTwiceTheStartingRate() {
        RaceScreen race = startFinal();
        Actor car = race.cars[1], left = race.cars[2], right = race.cars[3];
        car.setTrack(0);
        left.setTrack(300000);
        right.setTrack(100000);
        car.setLeftRival(left);
        car.setRightRival(right);
        // Right is 100000 away and left 300000, so right is the nearer one.
        assertSame(right, car.pickNearestRival());
        // 100 ms (6400 in 16.16 seconds) of braking at 2 x 6.0 per second or more
        car.position = 200000;
        car.setFlag(1024);
        car.updateMotion(100);
        // 2 × 6.0 × 6400 = 76800, so from 200000 the position must fall to 123200 or less.
        assertTrue(car.position <= 200000 - 76800);
    }

    @Test
    public void twoOpponentsSideBySideAtTheWallDoNotHoldEachOtherBack() {
        RaceScreen race = startFinal();
        race.time = 0;
        for (int i = 3; i < race.carCount; i++) {
            // Moves the other cars 200 units ahead, out of the way.
            race.cars[i].setTrack(200 * 65536);
        }
        // at rest, the front car three quarters of a car ahead against the wall, both passing on the wall side
        Actor front = race.cars[1], rear = race.cars[2];
        front.setTrack(20 * 65536 + 49152);
        rear.setTrack(20 * 65536);
        // 91749 is the lateral at the wall; the rear car sits at 52000, further in.
        front.lateral = 91749;
        rear.lateral = 52000;
        front.sideState = rear.sideState = 2;
        front.lastRival = rear;
        rear.lastRival = front;
        for (int i = 0; i < 100; i++) {
            // 100 updates of 100 ms, 10 s in all; both cars must then be past 1.0.
            race.update(100);
        }
        assertTrue(front.position > 65536 && rear.position > 65536);
    }

    @Test
    public void theRankIsTheBestGoalReachedForTheKindOfTheEvent() {
        RaceScreen race = new RaceScreen(game, game.textTable, game.input, game.renderer);
        race.kind = 0;
        race.playerPlace = 2;
        assertEquals(2, race.computeRank());
        race.playerPlace = 4;
        // Place 2 ranks 2, but place 4 ranks 0.
        assertEquals(0, race.computeRank());
        race.event = 2;
        race.kind = 7;
        int[] goals = game.getEventPositions(2);
        // Goals are 16.16 values: >>16 keeps the whole part and × 1000 puts it in race.time's
        // scale, so a time equal to goal 2 ranks 3.
        race.time = (goals[2] >> 16) * 1000;
        assertEquals(3, race.computeRank());
        race.event = 3;
        race.kind = 8;
        race.passes = game.getEventPositions(3)[1] >> 16;
        assertEquals(2, race.computeRank());
        race.event = 5;
        race.kind = 2;
        // >>4 brings the 16.16 goal down to the scale topSpeed is kept in; reaching goal 0 ranks
        // 1.
        race.topSpeed = game.getEventPositions(5)[0] >> 4;
        assertEquals(1, race.computeRank());
        // The same values under kind 9 give rank 3.
        race.kind = 9;
        assertEquals(3, race.computeRank());
    }

    @Test
    public void winningAFinalOpensTheNextEventAndPaysAQuitRaceCostsThePenalty() {
        game.gameType = 3;
        game.currentTrack = 7;
        game.selectedRecord = 3;
        int cash = game.getCash();
        assertFalse(game.isEventUnlocked(8));
        RaceScreen race = new RaceScreen(game, game.textTable, game.input, game.renderer);
        race.event = 7;
        race.kind = 6;
        race.playerPlace = 1;
        race.time = 95000;
        race.finishRace(false);
        assertTrue(game.isEventUnlocked(8));
        assertEquals(cash + game.getCurrentReward(), game.getCash());
        // A win with these values sets all five goal bits of event 7 (31).
        assertEquals(1 | 2 | 4 | 8 | 16, game.getPartFlag(7));
        assertEquals(95000, game.getBestPlacement(3));

        race = new RaceScreen(game, game.textTable, game.input, game.renderer);
        race.event = 7;
        // The right soft key, brake and boost, each followed by a 0 entry, take the race to
        // LEAVING.
        int[] keys = {RaceScreen.SOFT_RIGHT, 0, RaceScreen.BRAKE, 0, RaceScreen.BOOST};
        for (int i = 0; i < keys.length; i++) {
            race.handleInput(0, new int[]{0, keys[i]});
        }
        assertEquals(RaceScreen.LEAVING, race.state);
        // The penalty is added as getCurrentPenalty returns it, on top of the earlier reward.
        assertEquals(cash + game.getCurrentReward() + game.getCurrentPenalty(), game.getCash());
        // Quitting leaves the best time from the won final untouched.
        assertEquals(95000, game.getBestPlacement(3));
        assertEquals(0, GameCanvas.pendingScreen);
        // Lets the queued screen 0 load so that later tests start from the menus.
        settle();
    }
}

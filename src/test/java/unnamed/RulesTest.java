/*
 * Checks the game's rules by calling GameCanvas directly, each test on a career cleared by
 * resetProgress. Cash, upgrades and resale are checked against worked sums. Events open through
 * per-event goal bits, and the next series through a won final. Medal levels are counted from
 * those same bits. The progress record is saved, reloaded and then altered by hand to show how a
 * mismatched event count is handled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules under the front end, on a career started afresh in the running game. */
public class RulesTest {
    GameCanvas game;

    @Before
    public void freshCareer() {
        game = Phone.start();
        game.resetProgress();
    }

    @Test
    public void upgradesCostTheTablePriceTimesTheCarFactorAndStopAtLevelFour() {
        assertEquals(1500, game.partCost(1, 0, 1));
        assertEquals(6400, game.partCost(3, 2, 4));
        // Sets cash to exactly 20000 whatever a fresh career starts with.
        game.addCash(20000 - game.getCash());
        for (int i = 0; i < 5; i++) {
            game.upgradePart(1, 2);
        }
        assertEquals(4, game.getPartLevel(1, 2));
        // Four levels at factor 5/4: 7600 × 5 / 4 = 9500, leaving 10500; the fifth upgrade costs
        // nothing.
        assertEquals(20000 - (800 + 1400 + 2200 + 3200) * 5 / 4, game.getCash());
    }

    @Test
    public void resaleIsHalfThePriceWithTheCurrentUpgradesAndSellingClearsThem() {
        game.addCash(14000);
        game.buyCar((byte) 1);
        game.upgradePart(1, 0);
        game.upgradePart(1, 0);
        game.upgradePart(1, 3);
        // (14000 + 3000 × 5 / 4) / 2 = (14000 + 3750) / 2 = 8875, the amount sellCar then pays.
        assertEquals((14000 + (2000 + 1000) * 5 / 4) / 2, game.partValue((byte) 1));
        int cash = game.getCash();
        game.sellCar((byte) 1);
        assertEquals(cash + 8875, game.getCash());
        assertEquals(0, game.getPartLevel(1, 0));
        // With the upgrades cleared, only half of the 14000 price remains.
        assertEquals(7000, game.partValue((byte) 1));
    }

    @Test
    public void eventsOpenByPointsAndTheNextSeriesByWinningTheFinal() {
        assertTrue(game.isEventUnlocked(0));
        assertTrue(game.isEventUnlocked(24));
        assertFalse(game.isEventUnlocked(1));
        // One goal bit on event 0 is enough to open event 1.
        game.setPartFlag(0, (byte) 1);
        assertTrue(game.isEventUnlocked(1));
        for (int i = 1; i < 4; i++) {
            game.setPartFlag(i, (byte) 15);
        }
        // 1 + 3 × 4 = 13 bits open event 7 but not event 8, which waits for the final.
        assertTrue(game.isEventUnlocked(7));
        assertFalse(game.isEventUnlocked(8));
        assertFalse(game.isTierUnlocked(1));
        game.markAchieved(7);
        assertTrue(game.isEventUnlocked(8));
        assertTrue(game.isTierUnlocked(1));
        assertFalse(game.isEventUnlocked(9));
    }

    @Test
    public void onlyAnEventRaceOfTheThirdSeriesTakesTheCarItNames() {
        // All five bits on events 0 to 23, and both finals 7 and 15 won, open the third series.
        for (int i = 0; i < 24; i++) {
            game.setPartFlag(i, (byte) 31);
        }
        game.markAchieved(7);
        game.markAchieved(15);
        BattleController menu = (BattleController) game.screen;
        // a quick race picks any open circuit or sprint, the third series' ones too
        for (int i = 0; i < 40; i++) {
            // Reset on each round, so any change made by chooseEvent would show.
            game.currentEvent = 1;
            menu.chooseEvent(game.pickRandomEvent(), 2);
            assertEquals(1, game.currentEvent);
        }
        menu.chooseEvent(16, 3);
        // Event 16 of the third series, chosen as an event race (3), sets currentEvent to 2.
        assertEquals(2, game.currentEvent);
    }

    /** Medals of a series come at 24, 32 and 40 points once its final is won; a rise is told once. */
    @Test
    public void tierLevelsFollowThePointsOfAWonSeries() {
        for (int i = 0; i < 8; i++) {
            game.setPartFlag(i, (byte) 31);
        }
        // 40 points without the final won still give level 0.
        assertEquals(0, game.getTierLevel(0));
        game.resetProgress();
        game.markAchieved(7);
        int[] points = {23, 24, 31, 32, 39, 40};
        int[] levels = {0, 1, 1, 2, 2, 3};
        int bits = 0;
        for (int k = 0; k < points.length; k++) {
            for (; bits < points[k]; bits++) {
                // Bit b goes to event b / 5 as bit b % 5, so b = 23 sets bit 3 of event 4.
                game.setPartFlag(bits / 5, (byte) (1 << bits % 5));
            }
            assertEquals(levels[k], game.getTierLevel(0));
        }
        assertEquals(3, game.checkTierUp());
        // The rise to 3 is reported once; the next call gives 0.
        assertEquals(0, game.checkTierUp());
    }

    @Test
    public void theProgressRecordRoundTripsAndARecordOfOtherEventsStartsAfresh() throws Exception {
        // Kept to show that a reset career starts with this cash again.
        int fresh = game.getCash();
        game.addCash(30000);
        game.buyCar((byte) 2);
        game.upgradePart(2, 1);
        game.setPartFlag(5, (byte) 3);
        game.markAchieved(7);
        game.setFlag(4);
        game.selectedRecord = 2;
        // Stored under selectedRecord 2, which is read back by getBestLapTime(2).
        game.updateBestLap(61000);
        game.saveProgress();
        int cash = game.getCash();
        game.resetProgress();
        game.loadProgress();
        assertEquals(cash, game.getCash());
        assertEquals(2, game.getInstalledParts()[0]);
        assertEquals(1, game.getPartLevel(2, 1));
        assertTrue(game.isTierUnlocked(1));
        assertTrue(game.isFlagSet(4));
        assertEquals(61000, game.getBestLapTime(2));

        RecordStore store = RecordStore.openRecordStore("nfs10dat", false);
        byte[] record = store.getRecord(1);
        // Byte 4 of record 1 holds the event count, as the last assertion shows; changing it makes
        // loading start a fresh career and rewrite the count.
        record[4]++;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        game.loadProgress();
        assertEquals(fresh, game.getCash());
        assertEquals(0, game.getInstalledCount());
        store = RecordStore.openRecordStore("nfs10dat", false);
        assertEquals(game.eventCount, store.getRecord(1)[4]);
        store.closeRecordStore();
    }
}

/*
 * Checks that race results enter the high-score tables kept in GameData and that the tables
 * survive a restart. A bonus event must put its event score into the descending score table, and a
 * time trial must put its best lap into the ascending time table. The last test writes a table
 * entry directly, saves from the time table screen, clears the arrays in memory and restarts, so
 * the only way back for the values is the record store.
 */
package AlveRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RecordTablesTest {

    @Test
    public void theBonusEventScoreGoesIntoTheScoreTable() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        // Main menu item 2 opens the bonus event on screen 18.
        phone.choose(2, 18);
        phone.choose(0, 3);
        phone.ride("the line after a lap", 90000, () -> canvas.finishTime > 0);
        // The place bonus is paid at the line; the popups drain into the event score.
        assertEquals(GameData.points[canvas.position - 1] * 100, canvas.bonusTotals[0]);
        assertTrue(canvas.bonusTotals[1] > 0);
        Phone.waitFor("the bike to stop", 10000, () -> canvas.speeds[0] == 0);
        int score = canvas.eventScores[0];
        assertTrue(score >= canvas.bonusTotals[0]);
        int[] before = Arrays.copyOfRange(GameData.scoreValues, 0, 8);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitScreen(4, 2000);
        // The eight old scores plus the new one are sorted ascending; rank r must then hold
        // expected[8 - r], the highest eight in falling order with the lowest dropped.
        int[] expected = new int[9];
        System.arraycopy(before, 0, expected, 0, 8);
        expected[8] = score;
        Arrays.sort(expected);
        for (int rank = 0; rank < 8; rank++) {
            assertEquals(expected[8 - rank], GameData.scoreValues[rank]);
        }
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitScreen(18, 2000);
        phone.tap(Phone.RIGHT_SOFT);
        phone.quit();
    }

    @Test
    public void theTimeTrialBestLapGoesIntoTheTimeTable() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        phone.choose(3, 19);
        phone.choose(0, 3);
        // The player rides alone.
        for (int slot = 1; slot < 8; slot++) {
            assertEquals(-1, canvas.objType[slot]);
        }
        phone.ride("the finish", 90000, () -> canvas.finishTime > 0);
        int best = (int) canvas.bestLap;
        assertTrue(best > 0);
        // After the finish the time table opens by itself on screen 20.
        phone.waitScreen(20, 10000);
        for (int rank = 0; rank < 7; rank++) {
            assertTrue(GameData.timeValues[rank] <= GameData.timeValues[rank + 1]);
        }
        // The table is ascending, fastest first, which the binary search needs in order to find
        // the new best lap.
        assertTrue(Arrays.binarySearch(GameData.timeValues, 0, 8, best) >= 0);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitScreen(19, 2000);
        phone.tap(Phone.RIGHT_SOFT);
        phone.quit();
    }

    @Test
    public void aSavedTableComesBackAfterARestart() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        // Index 9 is written, so the table holds at least ten entries and the whole array is
        // saved, not just the top eight.
        GameData.timeValues[9] = 12345;
        GameData.timeNames[9] = "SAVED NAME  ";
        int[] times = GameData.timeValues.clone();
        String[] names = GameData.timeNames.clone();
        // Time trial, item 3 opens the time table; the right soft key there saves the tables.
        phone.choose(3, 19);
        phone.choose(3, 20);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitScreen(19, 2000);
        phone.tap(Phone.RIGHT_SOFT);
        phone.quit();
        // GameData's arrays are static, so they are emptied here; equal arrays after the restart
        // must have been loaded from the store.
        Arrays.fill(GameData.timeValues, 0);
        Arrays.fill(GameData.timeNames, "");
        phone = Phone.start();
        assertArrayEquals(times, GameData.timeValues);
        assertArrayEquals(names, GameData.timeNames);
        phone.quit();
    }
}

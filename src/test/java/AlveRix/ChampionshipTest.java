/*
 * Drives the championship mode through MicroEmulator by key presses. Each test goes from the main
 * menu to setup, spends the stat points, opens the round list and then a session. The tests read
 * and sometimes set RaceCanvas fields directly to check points, standings, grid slots and rounds.
 * The helpers must be called in menu order: openSetup, then setUp, then startSession, because each
 * one waits for the screen that the previous one leaves.
 */
package AlveRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {

    /** From the main menu to the championship setup (screen 9). */
    static void openSetup(Phone phone) throws Exception {
        phone.choose(1, 9);
    }

    /** From setup item 0: difficulty, all 18 stat points, to the round list. */
    static void setUp(Phone phone, int difficulty) throws Exception {
        phone.choose(0, 14);
        phone.choose(difficulty, 15);
        for (int stat = 0; stat < 4; stat++) {
            // The four stats get 3, 5, 7 and 6 presses, 21 in all, so the 18 points run out on the
            // way, and the assertion below checks that none are left.
            for (int point = 0; point < 3 + stat * 2 - (stat == 3 ? 3 : 0); point++) {
                phone.tap(Phone.RIGHT);
            }
            phone.tap(Phone.DOWN);
        }
        assertEquals(0, phone.canvas.pointsLeft);
        // The left soft key confirms the setup, and screen 16 is the round list; item 0 there
        // opens the sessions on screen 17.
        phone.tap(Phone.LEFT_SOFT);
        phone.waitScreen(16, 2000);
    }

    /** From the round list: the current round's sessions, then practice (0), qualifying or race. */
    static void startSession(Phone phone, int session) throws Exception {
        phone.choose(0, 17);
        phone.choose(session, 3);
        assertEquals(session, phone.canvas.sessionType);
    }

    /** From the sessions or the round list: quit without saving, then end the MIDlet. */
    static void leave(Phone phone) throws Exception {
        // On the sessions screen the right soft key first steps back to the round list, whose
        // right soft key opens the prompt; DOWN and FIRE then pick quitting without saving.
        if (RaceCanvas.screenState == 17) {
            phone.tap(Phone.RIGHT_SOFT);
            phone.waitScreen(16, 2000);
        }
        phone.tap(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.quit();
    }

    @Test
    public void aRoundRunsToTheStandingsAndOpensTheNextRound() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        openSetup(phone);
        setUp(phone, 0);
        startSession(phone, 2);
        phone.ride("the finish", 90000, () -> canvas.finishTime > 0);
        int place = canvas.position;
        // The player's points for the race are the table entry for the place, so third place takes
        // GameData.points[2].
        assertEquals(GameData.points[place - 1], canvas.championPoints[0]);
        int total = 0;
        for (int rider = 0; rider < 8; rider++) {
            total += canvas.championPoints[rider];
        }
        // 112 in all means each of the eight riders got exactly one of the eight scoring awards,
        // none twice and none missed.
        assertEquals(25 + 20 + 16 + 13 + 11 + 10 + 9 + 8, total);
        // standingOrder holds rider indices with the points never rising from one rank to the
        // next.
        for (int rank = 0; rank < 7; rank++) {
            assertTrue(canvas.championPoints[canvas.standingOrder[rank]] >= canvas.championPoints[canvas.standingOrder[rank + 1]]);
        }
        Phone.waitFor("the bike to stop", 10000, () -> canvas.speeds[0] == 0);
        // The first right soft key shows the standings (showRanking 1), and the second moves on to
        // round 2 on course 1.
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, canvas.showRanking);
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(2, canvas.currentRound);
        assertEquals(1, canvas.courseIdx);
        // A podium gives 4 minus the place in upgrade points: first gets 3, second 2 and third 1.
        if (place < 4) {
            // Upgrade points for a podium, spent before the round list opens.
            phone.waitScreen(15, 2000);
            assertEquals(4 - place, canvas.pointsLeft);
            for (int point = 0; point < 4 - place; point++) {
                phone.tap(Phone.RIGHT);
            }
            phone.tap(Phone.LEFT_SOFT);
            phone.waitScreen(16, 2000);
            phone.tap(Phone.FIRE);
        }
        phone.waitScreen(17, 2000);
        leave(phone);
    }

    @Test
    public void afterTheNinthRoundTheChampionshipResets() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        openSetup(phone);
        setUp(phone, 0);
        // The round is set directly, and eight DOWNs move the round list cursor to the ninth
        // course, so the race is the season's last.
        canvas.currentRound = 9;
        for (int course = 0; course < 8; course++) {
            phone.tap(Phone.DOWN);
        }
        startSession(phone, 2);
        assertEquals(8, canvas.courseIdx);
        phone.ride("the finish", 90000, () -> canvas.finishTime > 0);
        Phone.waitFor("the bike to stop", 10000, () -> canvas.speeds[0] == 0);
        // After the standings, the last round sends the player to the main menu and clears the
        // round, the course and the points.
        phone.tap(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        phone.waitScreen(5, 2000);
        assertEquals(1, canvas.currentRound);
        assertEquals(0, canvas.courseIdx);
        assertEquals(0, canvas.championPoints[0]);
        phone.quit();
    }

    @Test
    public void practiceAndQualifyingRunAloneAndQualifyingSetsTheGridSlot() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        openSetup(phone);
        setUp(phone, 0);
        // Practice: no rivals; leaving it from the pause menu returns to the sessions.
        startSession(phone, 0);
        // An objType of -1 leaves slot 1 empty, so no rival is on the track.
        assertEquals(-1, canvas.objType[1]);
        phone.ride("some speed", 10000, () -> canvas.speeds[0] > 100);
        phone.pause();
        // DOWN moves to pause item 1, then FIRE picks it and FIRE again answers yes.
        phone.tap(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        phone.waitScreen(17, 2000);
        assertEquals(8, canvas.position);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitScreen(16, 2000);
        startSession(phone, 1);
        // No rivals in qualifying, and the line does not end it.
        assertEquals(-1, canvas.objType[1]);
        // lapCounts reaching 2 marks one full lap, as at the finish of a one-lap race, yet
        // finishTime stays 0 because the line does not end qualifying.
        phone.ride("a full lap", 90000, () -> canvas.lapCounts[0] == 2);
        assertEquals(0, canvas.finishTime);
        long best = canvas.bestLap;
        // The grid slot is 1 plus the rivals whose GameData.lapTimes entry is faster than the best
        // lap; beating all but two gives slot 3.
        int slot = 1;
        for (int rival = 0; rival < 7; rival++) {
            if (best > GameData.lapTimes[rival]) {
                slot++;
            }
        }
        // Leave qualifying from the pause menu: item 1, then yes.
        phone.pause();
        phone.tap(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(1, canvas.qualified);
        assertEquals(slot, canvas.position);
        Phone.waitFor("the bike to stop", 10000, () -> canvas.speeds[0] == 0);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitScreen(17, 2000);
        // Once qualified, the qualifying item leads to the race.
        assertEquals(2, canvas.sessionType);
        leave(phone);
    }

    @Test
    public void aSavedChampionshipResumesAfterARestart() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        openSetup(phone);
        // Rider name: delete "PLAYER", then type L and M from the letter grid.
        phone.choose(1, 10);
        // Seven FIREs on the delete key clear the default name before the letters are typed.
        phone.tap(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Both names are 12-character arrays padded with spaces, as the assertions after the
        // restart show.
        phone.tap(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT_SOFT);
        // Team name: one delete.
        phone.choose(1, 11);
        phone.tap(Phone.FIRE, Phone.RIGHT_SOFT);
        // Bike 2 and nation 3.
        phone.tap(Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT);
        phone.tap(Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT_SOFT);
        phone.waitScreen(9, 2000);
        // Four UPs return the cursor to item 0, because setUp selects from there.
        phone.tap(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        setUp(phone, 2);
        // A later round with points, as after three races.
        canvas.championPoints[0] = 48;
        canvas.championPoints[3] = 40;
        canvas.currentRound = 4;
        canvas.courseIdx = 3;
        // The stats are cloned now, so the array reloaded after the restart can be compared with
        // them.
        int[] stats = canvas.statPoints.clone();
        // The right soft key on the round list opens the save-and-quit prompt; UP moves to yes and
        // FIRE saves, and the round in memory then drops back to 1.
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, canvas.saveQuitPrompt);
        phone.tap(Phone.UP, Phone.FIRE);
        phone.waitScreen(5, 2000);
        assertEquals(1, canvas.currentRound);
        phone.quit();

        phone = Phone.start();
        canvas = phone.canvas;
        // Main menu item 1, with a saved championship present, asks to resume; UP and FIRE answer
        // yes and lead straight to the round list.
        phone.tap(Phone.DOWN, Phone.FIRE);
        assertEquals(1, canvas.resumePrompt);
        phone.tap(Phone.UP, Phone.FIRE);
        phone.waitScreen(16, 2000);
        assertEquals(2, canvas.difficulty);
        assertEquals(4, canvas.currentRound);
        assertEquals(3, canvas.courseIdx);
        assertEquals(48, canvas.championPoints[0]);
        assertEquals(40, canvas.championPoints[3]);
        assertArrayEquals(stats, canvas.statPoints);
        assertEquals("LM          ", String.valueOf(canvas.playerName));
        assertEquals("PLAYE       ", String.valueOf(canvas.teamName));
        assertEquals(2, canvas.bikeChoice);
        assertEquals(3, canvas.nationIdx);
        // Leaving without saving keeps the saved one; "no" on the prompt starts anew.
        phone.tap(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.waitScreen(5, 2000);
        phone.tap(Phone.FIRE);
        assertEquals(1, canvas.resumePrompt);
        // DOWN and FIRE answer no, which opens a fresh setup on screen 9 with round 1 and no
        // points.
        phone.choose(1, 9);
        assertEquals(1, canvas.currentRound);
        assertEquals(0, canvas.championPoints[0]);
        phone.tap(Phone.RIGHT_SOFT);
        phone.quit();
    }
}

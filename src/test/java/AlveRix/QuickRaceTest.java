/*
 * Runs quick races through Phone: the lights and music, a one-lap finish with the place and
 * results screen, the wheelie, stoppie, brake and lean keys, and the pause menu's continue,
 * restart and quit. Two more tests check the course data without racing: resetState is called by
 * reflection to build each course's trace, which must follow its outline and close on it, and
 * distance is checked on two right triangles.
 */
package AlveRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

public class QuickRaceTest {

    @Test
    public void aOneLapRaceRunsFromTheLightsToTheResultsAndBackToTheMenu() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        // Quick race is main menu item 0 (screen 6), and its item 0 starts the first course on the
        // race screen 3.
        phone.choose(0, 6);
        phone.choose(0, 3);
        Phone.waitFor("the start lights", 5000, () -> canvas.countdown == 0);
        // Sound is on, so the music plays during the race.
        assertEquals(Player.STARTED, canvas.player.getState());
        phone.ride("the finish", 90000, () -> canvas.finishTime > 0);
        // A one-lap race ends with lapCounts at 2.
        assertEquals(2, canvas.lapCounts[0]);
        // The place is the order on the track: one more than the rivals 500 or more ahead.
        int place = 1;
        for (int rival = 1; rival < 8; rival++) {
            if (canvas.objPos[rival] - 500 >= canvas.objPos[0]) {
                place++;
            }
        }
        assertEquals(place, canvas.position);
        assertTrue(place < 8);
        assertTrue(canvas.bestLap > 0);
        // The results table shows once the bike has rolled to a stop.
        Phone.waitFor("the bike to stop", 10000, () -> canvas.speeds[0] == 0);
        // The short wait lets the frames that follow the stop run, to show that the results stay
        // on screen 3 until a key is pressed.
        Thread.sleep(200);
        assertEquals(3, RaceCanvas.screenState);
        phone.tap(Phone.RIGHT_SOFT);
        phone.quit();
    }

    @Test
    public void leanWheelieStoppieAndBrakeFollowTheirKeys() throws Exception {
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        phone.choose(0, 6);
        phone.choose(0, 3);
        Phone.waitFor("the start lights", 5000, () -> canvas.countdown == 0);
        // A wheelie needs '*' while the bike still gains speed fast.
        phone.press(Phone.UP);
        Phone.waitFor("moving", 2000, () -> canvas.speeds[0] > 20);
        // 42 is the '*' key and 35 the '#' key.
        phone.press(42);
        Phone.waitFor("a wheelie", 2000, () -> canvas.wheelieStep > 0);
        // Popup type 3 is the wheelie bonus, and type 4 the stoppie bonus.
        Phone.waitFor("its bonus", 2000, () -> hasPopup(canvas, 3));
        phone.release(42);
        phone.release(Phone.UP);
        // A stoppie needs '#' with the brake held; the brake slows the bike.
        Phone.waitFor("speed", 5000, () -> canvas.speeds[0] > 150 && canvas.wheelieStep == 0);
        int speed = canvas.speeds[0];
        phone.press(Phone.DOWN);
        phone.press(35);
        Phone.waitFor("a stoppie", 2000, () -> canvas.stoppieStep > 0);
        assertTrue(canvas.speeds[0] < speed);
        Phone.waitFor("its bonus", 2000, () -> hasPopup(canvas, 4));
        phone.release(35);
        phone.release(Phone.DOWN);
        Phone.waitFor("the stoppie to end", 2000, () -> canvas.stoppieStep == 0);
        phone.press(Phone.LEFT);
        Phone.waitFor("a left lean", 2000, () -> canvas.lean < 0);
        phone.release(Phone.LEFT);
        phone.leaveRace(6);
        phone.quit();
    }

    /**
     * There are six popup slots, and a slot is showing while its popupActive value is above 0.
     */
    private static boolean hasPopup(RaceCanvas canvas, int type) {
        for (int slot = 0; slot < 6; slot++) {
            if (canvas.popupActive[slot] > 0 && canvas.popupType[slot] == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thePauseMenuContinuesRestartsAndQuits() throws Exception {
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        phone.choose(0, 6);
        phone.choose(0, 3);
        phone.ride("some speed", 10000, () -> canvas.speeds[0] > 200);
        phone.tap(Phone.RIGHT_SOFT);
        // pauseState is set on the key press, while the menu slides in over the frames that follow
        // until slideOffset reaches 35.
        assertEquals(1, canvas.pauseState);
        Phone.waitFor("the pause menu", 2000, () -> canvas.slideOffset == 35);
        phone.tap(Phone.FIRE);
        assertEquals(0, canvas.pauseState);
        // Restart: item 1, then yes.
        phone.pause();
        phone.tap(Phone.DOWN, Phone.FIRE);
        // The restart item asks first (confirmStage 2), and FIRE answers yes, which stops the bike
        // and starts the lights again.
        assertEquals(2, canvas.confirmStage);
        phone.tap(Phone.FIRE);
        assertEquals(0, canvas.speeds[0]);
        assertEquals(0, canvas.pauseState);
        assertTrue(canvas.countdown > 0);
        // Quit: item 2, then yes, back to the quick race menu.
        phone.leaveRace(6);
        phone.quit();
    }

    @Test
    public void everyCourseTraceClosesOnItsOutline() throws Exception {
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        // resetState is private, so reflection calls it to build trackX, trackY and trackLen for
        // courseIdx.
        Method resetState = RaceCanvas.class.getDeclaredMethod("resetState");
        resetState.setAccessible(true);
        for (int course = 0; course < 9; course++) {
            int[] map = GameData.trackMaps[course];
            canvas.courseIdx = course;
            resetState.invoke(canvas);
            int perimeter = 0;
            // The outline is a list of x, y pairs, and the perimeter adds the rounded lengths
            // between each pair and the next.
            for (int i = 0; i + 3 < map.length; i += 2) {
                perimeter += (int) Math.round(Math.hypot(map[i + 2] - map[i], map[i + 3] - map[i + 1]));
            }
            // The trace must have about one point per unit of outline: a perimeter of 2000 allows
            // 1900 to 2100 points.
            assertTrue("course " + course + " trace length " + canvas.trackLen, Math.abs(canvas.trackLen - perimeter) <= perimeter / 20);
            int last = canvas.trackLen - 1;
            // The last trace point must lie within 1 of the outline's first point, so the trace
            // closes.
            assertTrue("course " + course + " closes", Math.abs(canvas.trackX[last] - map[0]) <= 1 && Math.abs(canvas.trackY[last] - map[1]) <= 1);
            for (int p = 0; p < canvas.trackLen; p++) {
                assertTrue("course " + course + " point " + p, offOutline(map, canvas.trackX[p], canvas.trackY[p]) <= 1.5);
            }
        }
        // courseIdx is static state of the canvas, so it is put back to course 0 for whatever runs
        // next.
        canvas.courseIdx = 0;
        phone.quit();
    }

    /** Distance from (x, y) to the nearest segment of the outline. */
    private static double offOutline(int[] map, int x, int y) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 3 < map.length; i += 2) {
            double ax = map[i], ay = map[i + 1], dx = map[i + 2] - ax, dy = map[i + 3] - ay;
            // t projects the point onto the segment and is clamped to [0, 1], so the nearest point
            // is always taken on the segment itself.
            double t = Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy)));
            best = Math.min(best, Math.hypot(ax + t * dx - x, ay + t * dy - y));
        }
        return best;
    }

    @Test
    public void distanceCountsFromTheLegsSize() {
        // Both cases are 3-4-5 style right triangles with whole-number lengths, so the result is
        // exact.
        assertEquals(10, RaceCanvas.distance(0, 0, 10, 0));
        assertEquals(5, RaceCanvas.distance(3, 4, 0, 0));
    }
}

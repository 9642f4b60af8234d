/*
 * Checks the options screen, the credits and the pausing on hide, all through the key helpers in
 * Phone. The options test changes the laps and the sound on screen 21, races with them, restarts
 * the MIDlet and reads the sound setting back. The other tests run a quick race with no music
 * player, scroll the credits to their limits, and hide the canvas behind a Form to check that the
 * hidden time is left out of the lap clock.
 */
package AlveRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void lapsReachTheRaceAndSoundOffSurvivesARestart() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        assertEquals(1, canvas.soundOn);
        // Options is main menu item 4; FIRE on its first item opens screen 23, where two DOWNs and
        // the right soft key set the laps.
        phone.choose(4, 21);
        phone.tap(Phone.FIRE);
        phone.waitScreen(23, 2000);
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT);
        phone.waitScreen(21, 2000);
        assertEquals(3, canvas.lapsTotal);
        phone.tap(Phone.DOWN, Phone.FIRE);
        assertEquals(0, canvas.soundOn);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitScreen(5, 2000);
        // Four UPs bring the cursor back from options to quick race, and the two FIREs open it and
        // its first course.
        phone.tap(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        phone.waitScreen(3, 2000);
        assertEquals(3, canvas.lapsTotal);
        phone.ride("some speed", 10000, () -> canvas.speeds[0] > 100);
        // With sound off the music player is never in the STARTED state during a race.
        assertTrue(canvas.player.getState() != Player.STARTED);
        phone.leaveRace(6);
        phone.quit();
        // No wipe comes before this restart, so the 0 read below must come from the record store.
        phone = Phone.start();
        assertEquals(0, phone.canvas.soundOn);
        phone.quit();
    }

    @Test
    public void withNoMusicPlayerTheMenusAndARaceWithSoundOnStillRun() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        // What startMusic leaves when the device can make no MIDI player.
        canvas.player = null;
        phone.choose(0, 6);
        phone.choose(0, 3);
        phone.ride("some speed", 10000, () -> canvas.speeds[0] > 100);
        phone.leaveRace(6);
        phone.quit();
    }

    @Test
    public void creditsScrollWithinTheirLimitsAndReturn() throws Exception {
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        phone.choose(5, 2);
        phone.tap(Phone.UP);
        // UP at the top leaves the scroll at 0; each DOWN lowers it by one and each UP raises it
        // by one, so three DOWNs and an UP give -2.
        assertEquals(0, canvas.creditsScroll);
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(-2, canvas.creditsScroll);
        // The last lines: one press short of the end, then past it.
        canvas.creditsScroll = -41;
        // From -41 the first DOWN reaches -42 and the second is ignored, so -42 is the lower
        // limit.
        phone.tap(Phone.DOWN, Phone.DOWN);
        assertEquals(-42, canvas.creditsScroll);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitScreen(5, 2000);
        phone.quit();
    }

    @Test
    public void aHideDuringARacePausesItAndThePauseIsNotCounted() throws Exception {
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        phone.choose(0, 6);
        phone.choose(0, 3);
        phone.ride("some speed", 10000, () -> canvas.speeds[0] > 100);
        Display display = Display.getDisplay(phone.midlet);
        // Showing another Displayable hides the canvas, which pauses the race the way an incoming
        // call would.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", 2000, () -> canvas.pauseState == 1);
        long lap = canvas.pauseTime - canvas.lapStartTime;
        Thread.sleep(1500);
        display.setCurrent(canvas);
        Phone.waitFor("the pause menu", 3000, () -> canvas.slideOffset == 35);
        assertTrue(AlveRix_2.running);
        phone.tap(Phone.FIRE);
        assertEquals(0, canvas.pauseState);
        long resumed = canvas.raceTime - canvas.lapStartTime;
        // The canvas was hidden for 1500 ms, but the lap clock moves by less than 1000 ms across
        // the pause, so the hidden time is not counted.
        assertTrue("lap clock " + lap + " then " + resumed, resumed - lap < 1000);
        phone.leaveRace(6);
        phone.quit();
    }
}

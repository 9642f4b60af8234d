/*
 * Runs the MIDlet headless and drives it as a player would. start launches MicroEmulator and waits
 * for the main menu. tap, choose and ride send key events through the MIDlet's display access and
 * poll static and canvas fields until a screen or condition is reached. quit answers the exit
 * prompt and then scans everything printed to standard output and error, so an exception in any
 * frame fails the test that sees it.
 */
package AlveRix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window, with the record stores in
 * files under user.home, and presses keys on the phone as a player does.
 */
class Phone {

    /**
     * These are the negative game-key codes the emulated device sends; other keys use their
     * character codes, as 42 for '*' and 35 for '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** A copy of all that the phone prints, where a frame's exception shows. */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        // A static block runs once per JVM, so every later start prints through the same two
        // copies.
        System.setOut(copying(System.out));
        System.setErr(copying(System.err));
    }

    private static PrintStream copying(final PrintStream stream) {
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                stream.write(b);
                // The emulator's threads write here while quit reads on the test thread, so both
                // sides lock on printed.
                synchronized (printed) {
                    printed.write(b);
                }
            }

            public void write(byte[] b, int off, int len) {
                stream.write(b, off, len);
                synchronized (printed) {
                    printed.write(b, off, len);
                }
            }
        }, true);
    }

    final AlveRix_2 midlet;
    final RaceCanvas canvas;

    private Phone(AlveRix_2 midlet) {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
    }

    /** Removes every record store, as on a new phone. */
    static void wipeRecords() {
        // With "--rms file" MicroEmulator keeps its record stores under this folder, so deleting
        // it forgets every save.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain or missing file, which ends the recursion; children go
        // first because a directory that still has entries is not deleted.
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Starts the MIDlet and waits until its main menu (screen 5) shows. */
    static Phone start() throws Exception {
        // The screen number is static, so a MIDlet started earlier in this JVM must not count.
        RaceCanvas.screenState = -1;
        // The system class loader makes the MIDlet use the same classes as these tests, so static
        // fields such as RaceCanvas.screenState and GameData's tables are shared and can be read
        // and set directly.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "AlveRix.AlveRix_2"});
        // The canvas is made in startApp, so this waits for it as well as for the MIDlet.
        waitFor("the MIDlet", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof AlveRix_2
                && ((AlveRix_2) MIDletBridge.getCurrentMIDlet()).canvas != null);
        Phone phone = new Phone((AlveRix_2) MIDletBridge.getCurrentMIDlet());
        // 20 seconds covers the splash, the loading and the intro.
        phone.waitScreen(5, 20000);
        return phone;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check is polled every 20 ms; on timeout the AssertionError names the current screen.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + RaceCanvas.screenState + ")");
            }
            Thread.sleep(20);
        }
    }

    void waitScreen(int screen, long millis) throws Exception {
        waitFor("screen " + screen, millis, () -> RaceCanvas.screenState == screen);
    }

    void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    void release(int key) {
        // quit's last FIRE answers yes and ends the MIDlet, so the release that follows is
        // skipped.
        if (ended()) {
            return;
        }
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /** Presses and releases a key, each held long enough for a frame to see it. */
    void tap(int key) throws Exception {
        press(key);
        // 150 ms down and 150 ms up give the frame loop time to see both edges.
        Thread.sleep(150);
        release(key);
        Thread.sleep(150);
    }

    /** Taps the keys one after another. */
    void tap(int... keys) throws Exception {
        for (int key : keys) {
            tap(key);
        }
    }

    /**
     * Rides as a player does until the check holds: throttle held, leaning back toward the middle
     * of the road whenever the bike drifts off it.
     */
    void ride(String what, long millis, Check check) throws Exception {
        int held = 0;
        press(UP);
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                // The throttle is released before failing, so it is not left held on the device.
                release(UP);
                throw new AssertionError("timed out riding until " + what);
            }
            int x = canvas.objX[0];
            // The bike leans back only when it is more than 80 off the middle; at x = 95 LEFT is
            // held until x comes back within ±80, and then it is let go.
            int want = x > 80 ? LEFT : x < -80 ? RIGHT : 0;
            if (want != held) {
                if (held != 0) {
                    release(held);
                }
                if (want != 0) {
                    press(want);
                }
                held = want;
            }
            Thread.sleep(40);
        }
        // Every key still held is released, so the next taps start from no keys down.
        if (held != 0) {
            release(held);
        }
        release(UP);
    }

    /** Moves a menu's cursor down to the item, selects it and waits for the screen it opens. */
    void choose(int item, int screen) throws Exception {
        for (int i = 0; i < item; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        waitScreen(screen, 2000);
    }

    /** Pauses the race with the right soft key and waits for the pause menu. */
    void pause() throws Exception {
        tap(RIGHT_SOFT);
        waitFor("the pause menu", 2000, () -> canvas.slideOffset == 35);
    }

    /** Quits the race from the pause menu (item 2, yes) to its mode's menu, then goes back. */
    void leaveRace(int menu) throws Exception {
        pause();
        tap(DOWN, DOWN, FIRE, FIRE);
        waitScreen(menu, 2000);
        tap(RIGHT_SOFT);
    }

    /** Goes back to the main menu's exit prompt, answers yes and waits for the MIDlet to end. */
    void quit() throws Exception {
        waitScreen(5, 5000);
        // The exit prompt opens on no, so UP moves to yes before FIRE.
        tap(RIGHT_SOFT, UP, FIRE);
        waitFor("the MIDlet to end", 5000, this::ended);
        synchronized (printed) {
            // printed is never cleared, so this scans everything written since the class loaded.
            for (String line : printed.toString().split("\n")) {
                if (line.startsWith("java.lang.") && line.contains("Exception")) {
                    throw new AssertionError("a frame failed: " + line);
                }
            }
        }
    }

    boolean ended() {
        // The MIDlet counts as ended once the emulator's current MIDlet is anything other than
        // this instance, null included.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }
}

/*
 * Frames run on their own thread: startApp builds the canvas only once and starts that thread,
 * which polls every 20 ms until running is set and then calls waitFrame in a loop. destroyApp only
 * clears the flag, so the loop leaves, releaseResources runs and notifyDestroyed ends the MIDlet
 * from that same thread.
 */
package AlveRix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the RaceCanvas and runs its frame loop from the first
 * showNotify until running is cleared, then frees the images and ends.
 */
public class AlveRix_2 extends MIDlet implements Runnable {

    /**
     * Set by RaceCanvas.showNotify; cleared by the exit prompt's yes or a hide during loading.
     */
    public static volatile boolean running = false;
    RaceCanvas canvas;

    protected void startApp() {
        // The null check keeps a second startApp, such as one after pauseApp, from building
        // another canvas and another frame thread.
        if (canvas == null) {
            canvas = new RaceCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        // showNotify comes from the display after setCurrent, so the loop waits for it.
        while (!running) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
        while (running) {
            canvas.waitFrame();
        }
        canvas.releaseResources();
        notifyDestroyed();
    }
}

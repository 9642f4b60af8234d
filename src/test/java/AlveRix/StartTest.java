/*
 * Covers start-up and leaving: Phone.start waits through the splash, loading and intro to the main
 * menu, after which the loaded texts and images are checked. The exit prompt must end the MIDlet
 * and clear running on yes, and on no it must leave the game running.
 */
package AlveRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLoadingAndIntroLeadToTheMainMenuWithTextsAndArt() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        RaceCanvas canvas = phone.canvas;
        // The canvas menu texts are taken from Texts.strings, and its main menu title is entry 53.
        assertEquals(Texts.strings[53], canvas.texts[RaceCanvas.TEXT_MAIN_MENU]);
        assertNotNull(canvas.introImage);
        assertNotNull(canvas.riderFrames[16]);
        assertNotNull(canvas.speedBarImage);
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, phone.canvas.exitPrompt);
        phone.tap(Phone.UP, Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5000, phone::ended);
        assertFalse(AlveRix_2.running);
    }

    @Test
    public void noOnTheExitPromptKeepsTheGameRunning() throws Exception {
        Phone phone = Phone.start();
        // The prompt opens on no, so FIRE alone answers no.
        phone.tap(Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(0, phone.canvas.exitPrompt);
        // The sleep gives the frame loop time to end the MIDlet if no had been taken as yes.
        Thread.sleep(300);
        assertFalse(phone.ended());
        phone.quit();
    }
}

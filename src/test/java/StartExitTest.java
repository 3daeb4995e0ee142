/*
 * Checks the start of the MIDlet and both ways out of it; a fresh MIDlet starts before each test,
 * so every test begins at the splash screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartExitTest extends GameHarness {

    @Before
    public void start() throws InterruptedException {
        startMidlet();
    }

    @Test
    public void startShowsTheSplashThenTheLogoDropThenTheMenu() {
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, game.state);
        // State 0 is the splash, 1 the logo drop and 2 the menu, reached within 60 and then 40
        // frames.
        playUntilState(1, 60);
        playUntilState(2, 40);
        assertEquals(0, game.menuSelection);
    }

    @Test
    public void exitGameEndsTheMidlet() {
        playUntilState(2, 100);
        // From the first item, 2 wraps to the last, Exit.
        press(Canvas.KEY_NUM2);
        assertEquals(5, game.menuSelection);
        press(Canvas.KEY_NUM5);
        // Once the MIDlet has ended, the bridge no longer reports it as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void exitSoftCommandEndsTheMidlet() {
        playUntilState(2, 100);
        canvas.commandAction(canvas.exitCommand, canvas);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}

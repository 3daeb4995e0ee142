/*
 * Connects the MIDlet lifecycle to the canvas: start shows it and starts its loop, pause and
 * destroy stop the loop and sound, and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PubFightMIDlet extends MIDlet {

    public GameCanvas canvas = new GameCanvas(this);

    public PubFightMIDlet() {
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startGame();
    }

    public final void pauseApp() {
        canvas.stopGame();
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stopGame();
    }

    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}

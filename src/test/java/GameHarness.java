import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs PubFightMIDlet in MicroEmulator's display-less runner, as the phone starts it, with its
 * game thread stopped so that a test paints the frames and presses the keys itself.
 */
public abstract class GameHarness {
    /**
     * Shared by every test in a class: startMidlet replaces them all, and a game left mid-play
     * carries into the next test unless toMenu runs first.
     */
    public static PubFightMIDlet midlet;
    public static GameCanvas canvas;
    public static PubBrawl game;
    public static Graphics screen;

    public static void startMidlet() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/test/resources/pubfight.jad", "PubFightMIDlet"});
        midlet = (PubFightMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // setCurrent shows the canvas later, on the emulator's event thread: wait for it, then let the
        // game thread end and the paints it asked for run before a test paints
        for (int i = 0; i < 300 && Display.getDisplay(midlet).getCurrent() != canvas; i++) {
            Thread.sleep(10);
        }
        // Joined so that no frame of the game's own loop is painted alongside the test's frames.
        Thread gameThread = canvas.gameThread;
        canvas.stopGame();
        gameThread.join();
        canvas.serviceRepaints();
        game = canvas.engine;
        // Frames are painted into a 176x220 off-screen image, so tests depend on the game state
        // rather than on anything shown.
        screen = Image.createImage(176, 220).getGraphics();
        // A fixed seed makes wave contents the same on every run, so frame limits and scores in
        // the tests hold.
        PubBrawl.random = new Random(7);
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen);
        }
    }

    public static void press(int key) {
        canvas.keyPressed(key);
        frames(1);
    }

    /**
     * Paints frames until the condition holds, pressing 5 through any intro text and, when
     * fighting, making the right attacks.
     */
    public static void playUntil(BooleanSupplier done, boolean fight, int limit) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // The message gives level, wave and state so a stalled run shows where it stopped.
            if (i > limit) {
                throw new AssertionError("level " + game.level + " wave " + game.wave + " state " + game.state + " after " + limit + " frames");
            }
            if (game.state == 3) {
                press(Canvas.KEY_NUM5);
            } else if (fight && game.state == 5) {
                fightFrame();
            } else {
                frames(1);
            }
        }
    }

    public static void playUntilState(int state, int limit) {
        playUntil(() -> game.state == state, false, limit);
    }

    /** Back to the main menu the way the game returns there after a game. */
    public static void toMenu() {
        // Cheats and score left by an earlier test are cleared so every test starts from the same
        // menu.
        game.autoPlay = false;
        game.cycleEndings = false;
        game.score = 0;
        synchronized (game) {
            game.returnToMenu();
        }
        playUntilState(2, 60);
        // Reseeded after the menu frames, which may have drawn numbers, so every game starts from
        // the same sequence.
        PubBrawl.random = new Random(7);
    }

    /** From the top of the menu: moves down to the item with 8 and selects it with 5. */
    public static void select(int item) {
        for (int i = 0; i < item; i++) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
    }

    /** Selects a mode and skips its intro to the fight. */
    public static void startMode(int item) {
        select(item);
        playUntilState(5, 400);
    }

    /**
     * One frame of play by keys: the right attack for a thug in reach, far out enough to score
     * GREAT; regulars are let past.
     */
    public static void fightFrame() {
        for (int i = 0; i < game.enemyCount; i++) {
            int x = game.enemyX[i];
            // State 0 is a thug still walking; type 2 is a regular and is never struck.
            if (game.enemyState[i] == 0 && game.enemyType[i] != 2) {
                // The two reach windows mirror each other about x 66: 38+94 = 44+88 = 132.
                if (game.enemyDirection[i] == 1 && x >= 38 && x <= 44) {
                    canvas.keyPressed(game.enemyType[i] == 0 ? Canvas.KEY_NUM1 : Canvas.KEY_NUM4);
                } else if (game.enemyDirection[i] == -1 && x >= 88 && x <= 94) {
                    canvas.keyPressed(game.enemyType[i] == 0 ? Canvas.KEY_NUM3 : Canvas.KEY_NUM6);
                }
            }
        }
        frames(1);
    }
}

/*
 * Connects the MIDP display to the game engine. The canvas owns the engine, forwards paint calls
 * to it and turns key presses into engine actions. A background thread requests a repaint about
 * every 60 ms. startGame sets the shared gameThread field and stopGame clears it; the loop checks
 * that field on each pass and ends itself once it no longer matches. When the canvas is hidden,
 * sound stops and any playing state becomes the pause state. In engine state 2, two key sequences
 * each toggle an engine flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener, Runnable {
    public final PubFightMIDlet midlet;
    public final Command exitCommand;

    /**
     * Volatile so the loop thread sees the null that stopGame writes from another thread; the loop
     * keeps running only while this equals its own thread.
     */
    public volatile Thread gameThread = null;
    public final PubBrawl engine;

    // cheat
    public static final int[] autoPlayCheat = new int[]{KEY_NUM6, KEY_NUM7, KEY_NUM3, KEY_NUM6, KEY_NUM4, KEY_NUM8, KEY_NUM8, KEY_NUM7};
    /**
     * Position of the next expected key in autoPlayCheat; set back to 0 on any wrong key and after
     * the whole sequence is entered.
     */
    public int autoPlayCheatIndex = 0;

    public static final int[] endingCycleCheat = new int[]{KEY_NUM1, KEY_NUM4, KEY_NUM1, KEY_NUM6, KEY_NUM2, KEY_NUM7, KEY_NUM2};
    /**
     * Same role as autoPlayCheatIndex, for endingCycleCheat.
     */
    public int endingCycleCheatIndex = 0;

    /**
     * The platform calls this when the canvas becomes visible; the HUD is flagged so the engine
     * draws it again.
     */
    public final void showNotify() {
        if (engine != null) {
            engine.hudDirty = true;
        }
    }

    /**
     * Sound stops on every hide, but pauseGame changes the state only when the engine is in state
     * 3, 4, 5 or 6.
     */
    public final void hideNotify() {
        if (engine != null) {
            engine.stopSound();
            pauseGame();
        }
    }

    public GameCanvas(PubFightMIDlet midlet) {
        this.midlet = midlet;
        // The engine must exist before the exit command is built, because the command's label
        // comes from engine.exitPrefixText.
        engine = new PubBrawl(this);

        this.setCommandListener(this);

        exitCommand = new Command(engine.exitPrefixText, Command.EXIT, 1);
        this.addCommand(exitCommand);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            midlet.quit();
        }
    }

    /**
     * Each call starts a new thread and replaces gameThread, so a loop that is already running
     * exits at its next check.
     */
    public final synchronized void startGame() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only clears the field and does not interrupt the thread, so the loop can take up to about
     * one 60 ms wait to notice and end.
     */
    public final synchronized void stopGame() {
        engine.stopSound();
        gameThread = null;
    }

    /**
     * Paces frames to about 60 ms. For example, if repaintFrame returns after 15 ms, the thread
     * waits 45 ms; at 60 ms or more it does not wait. The wait must hold this object's monitor,
     * hence the synchronized block. Any exception, including an interrupt during the wait, ends
     * the loop silently.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == gameThread) {
                long start = System.currentTimeMillis();
                repaintFrame();
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < 60L) {
                    synchronized (this) {
                        this.wait(60L - elapsed);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public final void repaintFrame() {
        // repaint only queues a paint request; paint runs later on the UI thread.
        repaint();
    }

    public final void paint(Graphics g) {
        engine.paint(g);
    }

    /**
     * Saves the current state in pausedState so it can be restored, then switches to state 9 with
     * the first menu item selected. State 9 is not in the list, so a second call while paused does
     * not overwrite pausedState.
     */
    public final void pauseGame() {
        if (engine.state == 5 || engine.state == 6 || engine.state == 3 || engine.state == 4)
        {
            engine.pausedState = engine.state;
            engine.state = 9;
            engine.menuSelection = 0;
        }
    }

    /**
     * Cheat keys are matched only in state 2 and before normal handling, so the same key press
     * also reaches the switch below.
     */
    public final void keyPressed(int keyCode) {
        // cheaty
        if (engine.state == 2) {
            // cheat #1
            if (autoPlayCheat[autoPlayCheatIndex] == keyCode) {
                autoPlayCheatIndex++;
                // The index passes 7 only after all eight keys have matched in order.
                if (autoPlayCheatIndex > 7) {
                    engine.playSound(7);
                    engine.autoPlay = !engine.autoPlay;
                    autoPlayCheatIndex = 0;
                }
            } else {
                // The wrong key is not checked again as the start of the sequence, so typing it
                // first restarts matching from the next press.
                autoPlayCheatIndex = 0;
            }

            // cheat #2
            if (endingCycleCheat[endingCycleCheatIndex] == keyCode) {
                endingCycleCheatIndex++;
                // The index passes 6 only after all seven keys have matched.
                if (endingCycleCheatIndex > 6) {
                    engine.playSound(7);
                    engine.cycleEndings = !engine.cycleEndings;
                    endingCycleCheatIndex = 0;
                }
            } else {
                endingCycleCheatIndex = 0;
            }
        }

        // While loading or in state 4, normal key handling is skipped entirely, although cheat
        // matching above still runs.
        if (!engine.loading && engine.state != 4) {
            if (!engine.instructionsVisible && !engine.aboutVisible) {
                // klawisze cyfrowe gry
                switch (keyCode) {
                    case KEY_POUND:
                        pauseGame();
                        break;
                    // Keys 1, 3, 4 and 6 pass -1 for the left-hand keys and 1 for the right-hand
                    // keys. The second argument is 0 for the upper keys 1 and 3 and 1 for the
                    // lower keys 4 and 6. During a bonus round they call serveDrink instead of
                    // attack.
                    case KEY_NUM1:
                        if (!engine.bonusRound) {
                            engine.attack(-1, 0);
                        } else {
                            engine.serveDrink(-1, 0);
                        }
                        break;
                    case KEY_NUM2:
                        engine.moveUp();
                        break;
                    case KEY_NUM3:
                        if (!engine.bonusRound) {
                            engine.attack(1, 0);
                        } else {
                            engine.serveDrink(1, 0);
                        }
                        break;
                    case KEY_NUM4:
                        if (!engine.bonusRound) {
                            engine.attack(-1, 1);
                        } else {
                            engine.serveDrink(-1, 1);
                        }
                        break;
                    case Canvas.KEY_NUM5:
                        engine.select();
                        break;
                    case KEY_NUM6:
                        if (!engine.bonusRound) {
                            engine.attack(1, 1);
                        } else {
                            engine.serveDrink(1, 1);
                        }
                        break;
                    case KEY_NUM8:
                        engine.moveDown();
                        break;
                    // Other keys fall back to game actions, so a device's up, down and fire keys
                    // behave like 2, 8 and 5.
                    default:
                        int action;
                        try {
                            action = getGameAction(keyCode);
                        } catch (IllegalArgumentException ex) {
                            // getGameAction throws for key codes that are not valid; -1 matches no
                            // case, so such a key does nothing.
                            action = -1;
                        }
                        switch (action) {
                            case Canvas.UP:
                                engine.moveUp();
                                break;
                            case Canvas.DOWN:
                                engine.moveDown();
                                break;
                            case Canvas.FIRE:
                                engine.select();
                                break;
                        }
                        break;
                }
            } else {
                // While the instructions or about screen is shown, every key acts as select.
                engine.select();
            }
        }
    }
}

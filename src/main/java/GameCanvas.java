import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener, Runnable {
    public final PubFightMIDlet midlet;
    public final Command exitCommand;

    public volatile Thread gameThread = null;
    public final PubBrawl engine;

    // cheat
    public static final int[] cheatSequenceOne = new int[]{KEY_NUM6, KEY_NUM7, KEY_NUM3, KEY_NUM6, KEY_NUM4, KEY_NUM8, KEY_NUM8, KEY_NUM7};
    public int cheatIndexOne = 0;

    public static final int[] cheatSequenceTwo = new int[]{KEY_NUM1, KEY_NUM4, KEY_NUM1, KEY_NUM6, KEY_NUM2, KEY_NUM7, KEY_NUM2};
    public int cheatIndexTwo = 0;

    public final void showNotify() {
        if (engine != null) {
            engine.hudDirty = true;
        }
    }

    public final void hideNotify() {
        if (engine != null) {
            engine.stopSoundEffects();
            pauseGame();
        }
    }

    public GameCanvas(PubFightMIDlet midlet) {
        this.midlet = midlet;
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

    public final synchronized void startGame() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final synchronized void stopGame() {
        engine.stopSoundEffects();
        gameThread = null;
    }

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
        repaint();
    }

    public final void paint(Graphics g) {
        engine.paint(g);
    }

    public final void pauseGame() {
        if (engine.gameState == 5 || engine.gameState == 6 || engine.gameState == 3 || engine.gameState == 4)
        {
            engine.nextState = engine.gameState;
            engine.gameState = 9;
            engine.menuCursor = 0;
        }
    }

    public final void keyPressed(int keyCode) {
        // cheaty
        if (engine.gameState == 2) {
            // cheat #1
            if (cheatSequenceOne[cheatIndexOne] == keyCode) {
                cheatIndexOne++;
                if (cheatIndexOne > 7) {
                    engine.playSoundEffect(7);
                    engine.bonusActive = !engine.bonusActive;
                    cheatIndexOne = 0;
                }
            } else {
                cheatIndexOne = 0;
            }

            // cheat #2
            if (cheatSequenceTwo[cheatIndexTwo] == keyCode) {
                cheatIndexTwo++;
                if (cheatIndexTwo > 6) {
                    engine.playSoundEffect(7);
                    engine.endingFlag = !engine.endingFlag;
                    cheatIndexTwo = 0;
                }
            } else {
                cheatIndexTwo = 0;
            }
        }

        if (!engine.transitionActive && engine.gameState != 4) {
            if (!engine.helpScreenActive && !engine.aboutActive) {
                // klawisze cyfrowe gry
                switch (keyCode) {
                    case KEY_POUND:
                        pauseGame();
                        break;
                    case KEY_NUM1:
                        if (!engine.bonusRoundFlag) {
                            engine.startPunch(-1, 0);
                        } else {
                            engine.launchProjectile(-1, 0);
                        }
                        break;
                    case KEY_NUM2:
                        engine.moveCursorUp();
                        break;
                    case KEY_NUM3:
                        if (!engine.bonusRoundFlag) {
                            engine.startPunch(1, 0);
                        } else {
                            engine.launchProjectile(1, 0);
                        }
                        break;
                    case KEY_NUM4:
                        if (!engine.bonusRoundFlag) {
                            engine.startPunch(-1, 1);
                        } else {
                            engine.launchProjectile(-1, 1);
                        }
                        break;
                    case Canvas.KEY_NUM5:
                        engine.handleFire();
                        break;
                    case KEY_NUM6:
                        if (!engine.bonusRoundFlag) {
                            engine.startPunch(1, 1);
                        } else {
                            engine.launchProjectile(1, 1);
                        }
                        break;
                    case KEY_NUM8:
                        engine.moveCursorDown();
                        break;
                    default:
                        int action;
                        try {
                            action = getGameAction(keyCode);
                        } catch (IllegalArgumentException ex) {
                            action = -1;
                        }
                        switch (action) {
                            case Canvas.UP:
                                engine.moveCursorUp();
                                break;
                            case Canvas.DOWN:
                                engine.moveCursorDown();
                                break;
                            case Canvas.FIRE:
                                engine.handleFire();
                                break;
                        }
                        break;
                }
            } else {
                engine.handleFire();
            }
        }
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PubBrawl
{
    /**
     * setupWave and startBonusRound pass these era intros through wrapText, which splits them into
     * textLines for the state 3 card at four lines per page.
     */
    public final String survivalIntroText = new String("It's all gone pear shaped! I 'aven't got a chance - but I won't go down without a fight...");
    public final String intro1960Text = new String("Would you Adam an' Eve it? The opening night of my pub and the bar is out of beer! Some of the locals are getting rowdy so I better sort it out!");
    public final String intro1970Text = new String("I've heard word that there's something going down right here in the bogs of my own pub! Time to put a stop to that I think!");
    public final String intro1980Text = new String("No sooner is my back turned than a riot is kicking off! Time to throw these muppets out into the street where they belong!");
    public final String intro1990Text = new String("Looks like 'Titanic Terry' has to come out of retirement again, these kids will think twice before starting any trouble in my beer garden after this!");
    public final String intro2004Text = new String("If these punks think they can mess up my battle cruiser they've got another thing coming; I may be getting on in years but I can still show them what for!");
    public final String bonusIntroText = new String("The punters are gasping. I'd better get to the bar and sort them out with a few drinks, sharpish!");
    public final String arcadeModeText = new String("Arcade mode");
    public final String survivalModeText = new String("Survival mode");
    public final String instructionsText = new String("Instructions");
    public final String soundOnText = new String("Sound is on");
    public final String soundOffText = new String("Sound is off");
    public final String aboutText = new String("About");
    public final String exitGameText = new String("Exit game");
    public final String pubMightText = new String("Pub Might!");
    public final String titanicTerryText = new String("Titanic Terry!");
    public final String barredText = new String("You're Barred!");
    public final String rankingText = new String("Ranking");
    public final String overallRankingText = new String("Overall ranking: ");
    public final String title1960Text = new String("1960, The Bar");
    public final String title1970Text = new String("1970, The Gents");
    public final String title1980Text = new String("1980, The Lounge");
    public final String title1990Text = new String("1990, Outside");
    public final String title2004Text = new String("2004, The Bar");
    public final String bonusRoundText = new String("Bonus round");
    public final String serveBlokesText = new String("Serve blokes");
    public final String serveBirdsText = new String("Serve birds");
    public final String punchText = new String("Punch");
    public final String kickText = new String("Kick");
    public final String usingText = new String("using");
    public final String upperKeysText = new String("'1' or '3'!");
    public final String lowerKeysText = new String("'4' or '6'!");
    /**
     * buildScreen(3) picks one of these three headlines by ending grade: the first for A, the
     * second for B or C, the third for D or E; state 8 then scrolls it as a ticker.
     */
    public final String bestEndingText = new String("Enigmatic landlord to open chain of pubs after East End success");
    public final String goodEndingText = new String("Local landlord honoured for hospitalising known thugs");
    public final String badEndingText = new String("Tel's hell as bar is shut down by the rozzers");
    public final String thanksText = new String("Thanks for playing!");
    /**
     * These blank finals, and the ones from bonusClearText to exitPrefixText, receive their
     * strings in the constructor, which must assign each one exactly once.
     */
    public final String pausedText;
    public final String continueText;
    public final String quitText;
    public final String loadingText;
    public static final String TOO_SLOW_TEXT = new String("Too slow!");
    public static final String CHEERS_TEXT = new String("Cheers!");
    public static final String ARSE_TEXT = new String("ARSE!");
    /**
     * showResult shows this in red for an attack of the wrong type, with no points, and the enemy
     * is not counted as handled.
     */
    public static final String MISS_TEXT = new String("!");
    public static final String OW_TEXT = new String("OW!");
    public static final String THANKS_TEXT = new String("Thanks!");
    /**
     * POOR, OK and GREAT rate a correct hit by how far out the enemy still was when struck, worth
     * 2, 5 and 10 points; checkHit picks the band.
     */
    public static final String POOR_TEXT = new String("POOR");
    public static final String OK_TEXT = new String("OK");
    public static final String GREAT_TEXT = new String("GREAT!");
    public final String bonusClearText;
    public final String waveText;
    public final String haveItText;
    public final String sortedText;
    public final String learnYaText;
    public final String niceOneText;
    public final String storyText;
    public final String exitPrefixText;
    /**
     * releaseImages does not clear the two arrows, lifeImage, hitImage or shadowImage, so once
     * loaded they outlive pack changes.
     */
    public Image menuArrowImage;
    public Image instructionsArrowImage;
    /**
     * Glyph sheet for drawBitmapText; releaseImages clears it and buildScreen(0) reloads it from
     * pack 5, but only when it is null.
     */
    public Image fontImage;
    /**
     * Strip of 19-pixel-wide barman overlays for the bonus round; drawBarman shows column level -
     * 1, so eras 1 to 3 each use one column and era 0 draws none.
     */
    public Image costumeImage;
    /**
     * Has two unrelated uses: in the level 2 entrance it counts 0 to 9 and selects door frame
     * propOffset >> 1, and in the bonus round it holds the y of the bar row that customers stand
     * on.
     */
    public int propOffset;
    /**
     * Loaded for level 4 only; drawBackground lays it over the play area until roundOver is set.
     */
    public Image foregroundImage;
    /**
     * Level 2 only: 23-pixel door frames side by side; the entrance steps through them, and during
     * play drawBackground shows the frame at x offset 92, the fifth.
     */
    public Image doorImage;
    /**
     * Holds one of the literals "A" to "E"; buildScreen(3) tests it with ==, which works because
     * every value it receives is an interned literal, so any grade assigned here must stay a
     * literal.
     */
    public String endingGrade;
    public MusicPlayer musicPlayer;
    /**
     * buildScreen(1) sets this and consumes it in the same call, so the border is redrawn every
     * time a level background is built.
     */
    public boolean borderPending;
    /**
     * Per-frame step of the instructions panel sliding in from x -88: 32, then 16, then 8, then 4
     * from then on, so heroX goes -56, -40, -32, -28 and reaches 0 on the tenth frame.
     */
    public int slideSpeed;
    /**
     * Counts the level intro wipe up to 66; at step w the visible band starts at x 66 - 2w with
     * width 4w, which covers the full width from step 33. select sets it to 132 to skip the wipe.
     */
    public int wipeStep;
    /**
     * With cycleEndings, select starts it at 10 and each press in state 8 decrements it;
     * buildScreen(3) shows A, E, D, C, B by endingCycle % 5 down to 0, and at -1 the computed
     * grade shows and the return to the menu begins.
     */
    public int endingCycle;
    /**
     * buildScreen(0) and select reach the MIDlet through this canvas's midlet field, for app
     * properties and for shutdown.
     */
    public GameCanvas canvas;
    /**
     * Draws into bufferImage, the 132x188 backdrop that drawBackground, drawHud and
     * updateCustomers copy back; buildScreen composes it and the menu sound toggle patches it in
     * place.
     */
    public Graphics bufferGraphics;
    public Font font;
    /**
     * Name of the record store shared by loadSettings and saveSettings.
     */
    public String recordStoreName;
    /**
     * Lines produced by wrapText. It starts at 45 slots and grows by half as needed; unused slots
     * stay null, and paint checks for that before drawing instruction lines.
     */
    public String[] textLines;
    /**
     * Scratch string written by the menu builder, intro card, win message, bonus result and ending
     * code; the ending ticker draws the headline that buildScreen(3) left here, and nextWave
     * measures it to set tickerEnd.
     */
    public String text;
    /**
     * Grade letters indexed [level][wave]. newGame fills all 15 cells with "-", and showResult
     * replaces one when a wave ends, for the ranking table in drawWaveStatus.
     */
    public String[][] grades;
    /**
     * Number of lines from the last wrapText; state 3 pages through them four at a time.
     */
    public int lineCount;
    /**
     * Per-level x shift toward the facing side, applied to the high attack sprite in drawHero.
     */
    public int[] punchOffsets;
    public Image bufferImage;
    /**
     * Scratch image for single draws; loadImage nulls it before decoding so the old image can be
     * collected first.
     */
    public Image tempImage;
    public Image lifeImage;
    public Image hitImage;
    public Image shadowImage;
    /**
     * Full-screen image whose meaning follows state: splash in state 0, logo in state 1, sliding
     * instructions panel in state 2, level picture for the state 3 wipe, and game-over picture in
     * state 7.
     */
    public Image screenImage;
    public Image[] drinkImages;
    public Image pourImage;
    public boolean bonusRound;
    public boolean pouring;
    /**
     * Eight parallel drink slots created by startBonusRound; updateDrinks moves and draws only
     * slots whose drinkActive flag is set, and serveDrink takes the first free one.
     */
    public int[] drinkX;
    /**
     * -1 moving left, 1 moving right, 0 for a wrong drink frozen where it met a customer.
     */
    public int[] drinkDirection;
    /**
     * Drink kind 0 or 1, matched against the customer's enemyType.
     */
    public int[] drinkType;
    public boolean[] drinkActive;
    /**
     * Bonus outcome read by drawBonusStatus: 0 means all served (extra life), 2 means a customer
     * reached the bar, 3 means a wrong drink. It stays 0 only when roundOver came from serving
     * everyone.
     */
    public int bonusResult;
    /**
     * Hero sheets indexed by hero state: 0 knocked down, 1 entrance, 2 idle, 3 high attack, 4 low
     * attack, 5 end-of-wave pose; 8 and 9 are the two parts of the bonus barman.
     */
    public Image[] heroImages;
    /**
     * Index 0 to 7 into flashColours, advanced once per paint.
     */
    public int colourCycle;
    public int tileWidth;
    public int tileHeight;
    /**
     * Highlighted row: 0 to 5 on the main menu and 0 to 2 on the pause menu; moveUp and moveDown
     * wrap it within those ranges.
     */
    public int menuSelection;
    /**
     * When true, updateEnemies attacks and updateCustomers serves on the player's behalf.
     */
    public boolean autoPlay;
    /**
     * When true, choosing arcade mode jumps straight to the endings, and select in state 8 steps
     * through every grade; see endingCycle.
     */
    public boolean cycleEndings;
    /**
     * Negative pixel width of the ending headline. The ticker moves 2 pixels left per frame from x
     * 132 until timer falls to tickerEnd - 400, so after the text leaves the screen it runs 400
     * more pixels (200 frames) before the thanks line appears.
     */
    public int tickerEnd;
    /**
     * Set once a wave or bonus round is decided. It blocks new attacks from idle and new drinks,
     * freezes drinks in flight, and starts the endTimer sequence.
     */
    public boolean roundOver;
    /**
     * Top of the logo in state 1: from -30 it rises by 20 per frame through -10, 10, 30 and 50 to
     * 70, and then the bounce takes over.
     */
    public int logoY;
    /**
     * Screen selector for paint: 0 splash, 1 logo drop, 2 menu, 3 intro card, 4 hero entrance, 5
     * fight, 6 bonus round, 7 game over, 8 ending, 9 pause, 10 closing wipe before the next wave.
     */
    public int state;
    /**
     * State that the pause menu's continue option restores.
     */
    public int pausedState;
    public boolean survivalMode;
    /**
     * drawHud repaints the top 29-pixel and bottom 34-pixel bands only when this is set, then
     * clears it; code that changes lives or score sets it.
     */
    public boolean hudDirty;
    /**
     * Colours stepped through by colourCycle to flash a newly earned A in the ranking table.
     */
    public int[] flashColours;
    public int textColour;
    /**
     * Era index 0 to 4 into packNames, levelYears, punchOffsets and grades; survival mode plays
     * era 1.
     */
    public int level;
    /**
     * Wave within the era, 0 to 2 in arcade mode; in survival it counts how often the enemy queue
     * was rebuilt.
     */
    public int wave;
    public int[] levelYears;
    /**
     * Set to 3 by loadEnemies and used in level 4 to roll enemy types.
     */
    public int enemyTypeCount;
    public Image attackerImage;
    public Image[] enemyFallImages;
    public Image[] enemyWalkImages;
    /**
     * The enemy arrays are parallel, one entry per enemy, and setupWave or startBonusRound sizes
     * them to enemyCount.
     */
    public int[] enemyX;
    /**
     * Walk tick 0 to 7; the frame drawn is enemyFrame >> 1, so each of the 4 walk frames shows for
     * two ticks.
     */
    public int[] enemyFrame;
    public int enemyFrameCount;
    public int[] enemyDirection;
    /**
     * Pixels per frame: 1 for type 0 in level 2, 3 in level 3, otherwise 2.
     */
    public int[] enemySpeed;
    /**
     * Queue slot: positive slots start right of the screen and walk left, zero or negative ones
     * start left and walk right, and larger magnitudes start farther out.
     */
    public int[] enemyOrder;
    /**
     * 0 needs the high attack and 1 the low attack. Outside level 4, type 2 must not be hit and
     * thanks the hero if it reaches him; in level 4 it is a third fighter answered by
     * specialEnemyType.
     */
    public int[] enemyType;
    /**
     * Frames since the enemy was struck; at 18 it is removed, and until then fallArc[enemyFallTime
     * / 3] lifts it.
     */
    public int[] enemyFallTime;
    /**
     * Per type: [0] walk frame size, [1] fall frame size, [2] attack frame size.
     */
    public int[][] enemyFrameWidth;
    public int[][] enemyFrameHeight;
    /**
     * Pack each type's images came from; heroHit reloads it in level 4 to fetch the attack image.
     */
    public int[] enemyPack;
    /**
     * In level 4, the variant (0 or 1) that type 2 borrows, so an attack on type 2 must use that
     * attack type.
     */
    public int specialEnemyType;
    public int enemyCount;
    /**
     * Enemy shown attacking; drawHero returns it to walking 20 frames into the knock-down.
     */
    public int attackerIndex;
    /**
     * Set when the current attack lands; it stops checkHit for the rest of that attack and shows
     * hitImage for three frames.
     */
    public boolean hitVisible;
    /**
     * 0 walking, 1 falling after a hit, 2 attacking the hero, 3 served customer leaving, 4 gone.
     */
    public int[] enemyState;
    /**
     * Hero animation state, which is also the heroImages slot drawn; 2 is idle, from which attack
     * can start a new attack.
     */
    public int heroState;
    /**
     * 0 for the high attack, 1 for the low; checkHit compares it with enemyType.
     */
    public int attackType;
    /**
     * Frame counter shared by the intro card demo, the barman and the hero, so each one starts
     * from whatever value the others left.
     */
    public int animFrame;
    /**
     * Width and left offset of the level 2 entrance frame inside heroImages[1], whose frames
     * differ in width.
     */
    public int introClipWidth;
    public int introClipOffset;
    /**
     * Frames into the hero's entrance; levels 3 and 4 add one extra per frame, so their thresholds
     * pass twice as fast.
     */
    public int introTimer;
    /**
     * Height in pixels that a struck enemy is lifted, indexed by enemyFallTime / 3 from 0 to 5.
     */
    public int[] fallArc;
    public int hitTimer;
    public int hitY;
    /**
     * Rise step of the score popup, halved every frame from 16: it climbs 8, 4, 2 and 1 pixels, 15
     * in all, then stays for about seven more frames.
     */
    public int popupSpeed;
    public int popupTimer;
    public int popupX;
    public int popupY;
    public int popupColour;
    public String popupText;
    public boolean popupVisible;
    /**
     * Random 0 to 3 per wave, picking the win message.
     */
    public int winMessage;
    /**
     * Gap in pixels between queued enemies; setupWave sets it per level or per survival block.
     */
    public int enemySpacing;
    /**
     * Baseline y for feet and shadows; startWave sets it per level, from 115 to 127.
     */
    public int floorY;
    public int[] heroFrameWidth;
    public int[] heroFrameHeight;
    /**
     * Frames across each hero sheet; startLevel sets slot 5 per level before loading that sheet.
     * measureHero halves sheets 3 and 4 instead of dividing by these counts, but drawHero still
     * ends an attack after their 3 frames.
     */
    public int[] heroFrameCount;
    /**
     * Level 0 entrance offsets from heroX and floorY, one pair for each of the five frames.
     */
    public int[] introOffsetX;
    public int[] introOffsetY;
    /**
     * Height of the level 1 entrance, stepping down 2 per frame until the hero stands on floorY.
     */
    public int introY;
    /**
     * Hero centre x, 66 during play; in the menu it also serves as the x of the sliding
     * instructions panel.
     */
    public int heroX;
    public int animTick;
    /**
     * -1 faces left and 1 faces right; drawSprite uses sheet row 1 only for the value 1.
     */
    public int facing;
    /**
     * heroX plus or minus 15 on the attacked side; checkHit matches walking enemies within 15
     * pixels of it.
     */
    public int hitX;
    /**
     * Frames since the hero was knocked down; he is drawn 5 pixels further back on each frame.
     */
    public int knockTimer;
    /**
     * Spare lives. A hit decrements it and the game ends once it is negative, so the fourth hit
     * ends arcade mode and the first hit ends survival.
     */
    public int lives;
    public int score;
    public int arcadeHighScore;
    public int survivalHighScore;
    /**
     * Points from this wave alone, used for its grade.
     */
    public int waveScore;
    /**
     * Starts at 15, one per wave across five eras, and loses one for each wave graded below A;
     * buildScreen(3) turns it into the ending grade.
     */
    public int ratingPoints;
    /**
     * Enemies resolved this wave, or customers served in the bonus round; in survival it is the
     * running score.
     */
    public int handledCount;
    /**
     * Alternates 1 and 0 on each paint; it drives the flicker of falling enemies and of the
     * current grade.
     */
    public int blink;
    /**
     * Reused as the splash countdown, the logo settle count, the ending ticker x and the closing
     * wipe depth.
     */
    public int timer;
    /**
     * Intro card phase counter: 1 to 69 first text page, 70 to 139 later pages, 140 to 179 high
     * attack help, 180 to 219 low attack help, and 220 or more leaves the card.
     */
    public int introStep;
    /**
     * Step of the widening wave banner, 2 per frame up to 66.
     */
    public int bannerStep;
    /**
     * Frames since the round was decided; drawWaveStatus and drawBonusStatus time their end
     * sequences on it.
     */
    public int endTimer;
    public int gameOverTimer;
    /**
     * Logo bounce offset in state 1, and the customer bob counter in the bonus round.
     */
    public int bounce;
    /**
     * Frames a loading box has been up; callers start it at 10 or 0 depending on how many frames
     * they want to wait.
     */
    public int loadingTimer;
    public boolean loading;
    public boolean instructionsVisible;
    /**
     * Instruction page shown, seven lines per page; wrapText sets lastPage.
     */
    public int page;
    public int lastPage;
    /**
     * 1 plays sounds and 0 mutes; it is saved with the high scores.
     */
    public int sound;
    /**
     * Which four-line page of the intro card is showing.
     */
    public int introPage;
    public boolean aboutVisible;
    /**
     * Single generator behind every randomInt roll.
     */
    public static Random random = new Random();
    /**
     * Bytes of the one pack currently loaded; loadImage reads its directory and images from here.
     */
    public byte[] packData;
    /**
     * Resource names by pack index: 0 to 4 the eras, 5 menu screens, 6 level backgrounds, 7 bonus
     * bar, 8 endings.
     */
    public String[] packNames;
    /**
     * Index of the pack held in packData, or -1 when none; loadPack uses it to skip a repeat load.
     */
    public int loadedPack;
    /**
     * buildPng copies these 29 bytes and overwrites offsets 18, 19, 22, 23 and 24 with width,
     * height and bit depth.
     */
    public static final byte[] PNG_HEADER = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0,
            0, 8, 3, 0, 0, 0};
    /**
     * Copied as the last 12 bytes of every image buildPng writes.
     */
    public static final byte[] PNG_END = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Copied unchanged after the palette chunk whenever buildPng is asked for transparency, which
     * loadImage always asks for.
     */
    public static final byte[] PNG_TRNS = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    /**
     * Wave tables for eras 0 to 2, read by readLevelData and loaded once in the constructor.
     */
    public byte[] levelData;

    public PubBrawl(GameCanvas gameCanvas)
    {
        pausedText = new String("PAUSED");
        continueText = new String("Continue");
        quitText = new String("Quit");
        loadingText = new String("Loading...");
        bonusClearText = new String("Bonus round clear!");
        waveText = new String("Wave ");
        haveItText = new String("Have it!");
        sortedText = new String("Sorted!");
        learnYaText = new String("That'll learn ya!");
        niceOneText = new String("Nice one!");
        storyText = new String("My name's Terry and this is my gaff, The Arse 'n' Elbow. Ever since it opened in the 60s this place has had a bit of a reputation. But I won't stand for any nonsense. First sign of trouble and you're out on your ear! Dispatch the thugs with the correct attack (high or low). Don't hit the regulars! In the bonus rounds serve the right drinks to earn points and maybe an extra life. Use # to bring up the options in game.");
        exitPrefixText = new String("Exit ");
        recordStoreName = "PF";
        autoPlay = false;
        cycleEndings = false;
        tickerEnd = 0;
        sound = 1;
        introPage = 0;
        aboutVisible = false;
        // Every loadPack(n) call elsewhere assumes this numbering, so the order here matters.
        packNames = new String[] {"/1960", "/1970", "/1980", "/1990", "/2004", "/front_end", "/bg", "/bonus", "/endings"};
        loadedPack = -1;
        // The music player is created with this object and asked to load its tune before settings
        // are read.
        musicPlayer = new MusicPlayer(this);
        musicPlayer.loadTune();
        try
        {
            InputStream resourceAsStream = getClass().getResourceAsStream("/ra");
            // The resource begins with a 16-bit length, low byte first, so bytes 16 and 2 give
            // 528; readFully then fills exactly that many bytes.
            levelData = new byte[resourceAsStream.read() & 0xff | (resourceAsStream.read() & 0xff) << 8];
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.readFully(levelData);
            stream.close();
            resourceAsStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Loading settings here lets the stored sound flag replace the default of 1.
        loadSettings();
        canvas = gameCanvas;
        endingCycle = 0;
        // The instructions switch to plain style and back.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Five eras by three waves; newGame fills every cell.
        grades = new String[5][3];
        levelYears = new int[5];
        levelYears[0] = 1960;
        levelYears[1] = 1970;
        levelYears[2] = 1980;
        levelYears[3] = 1990;
        levelYears[4] = 2004;
        flashColours = new int[8];
        flashColours[0] = 16711680;
        flashColours[1] = 16711872;
        flashColours[2] = 8257791;
        flashColours[3] = 17663;
        flashColours[4] = 65532;
        flashColours[5] = 65340;
        flashColours[6] = 8716032;
        flashColours[7] = 16759296;
        heroImages = new Image[10];
        heroFrameWidth = new int[10];
        heroFrameHeight = new int[10];
        heroFrameCount = new int[10];
        // Counts left at zero here are still used as divisors: slot 5 stays 0 until startLevel
        // sets it, so loadHero(5) must not run before then.
        heroFrameCount[0] = 1;
        heroFrameCount[1] = 5;
        heroFrameCount[2] = 4;
        heroFrameCount[3] = 3;
        heroFrameCount[4] = 3;
        heroFrameCount[6] = 1;
        heroFrameCount[7] = 1;
        heroFrameCount[8] = 3;
        heroFrameCount[9] = 1;
        // introOffsetX and introOffsetY are indexed by animTick >> 1 in the level 0 entrance, so
        // they need one entry for each of its five frames.
        introOffsetX = new int[5];
        introOffsetX[0] = 5;
        introOffsetX[1] = 9;
        introOffsetX[2] = 6;
        introOffsetX[3] = 2;
        introOffsetX[4] = -1;
        introOffsetY = new int[5];
        introOffsetY[0] = 76;
        introOffsetY[1] = 76;
        introOffsetY[2] = 75;
        introOffsetY[3] = 67;
        introOffsetY[4] = 36;
        punchOffsets = new int[5];
        punchOffsets[0] = 6;
        punchOffsets[1] = 6;
        punchOffsets[2] = 6;
        punchOffsets[3] = 9;
        punchOffsets[4] = 5;
        // Six entries cover enemyFallTime 0 to 17 divided by 3.
        fallArc = new int[6];
        fallArc[0] = 8;
        fallArc[1] = 12;
        fallArc[2] = 14;
        fallArc[3] = 15;
        fallArc[4] = 12;
        fallArc[5] = 8;
        // State 0 shows the splash until timer, set below, runs out.
        state = 0;
        // The buffer matches the 132x188 area that every clip rectangle in this class assumes.
        bufferImage = Image.createImage(132, 188);
        bufferGraphics = bufferImage.getGraphics();
        // Pack 5 stays loaded for the menu; the images decoded here are separate objects, so they
        // survive later pack swaps.
        loadPack(5);
        screenImage = loadImage(0);
        lifeImage = loadImage(2);
        hitImage = loadImage(3);
        shadowImage = loadImage(4);
        // The splash lasts 51 frames, because paint decrements timer and leaves only at -1.
        timer = 50;
        menuSelection = 0;
    }

    /**
     * Reads record 1 as 12 bytes holding the sound flag, the arcade high score and the survival
     * high score, each big-endian; if the store or record is missing, the exception is swallowed
     * and the defaults stay.
     */
    public final void loadSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            sound = ((stream.read() & 0xff) << 24) + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 8)
                    + (stream.read() & 0xff);
            arcadeHighScore = ((stream.read() & 0xff) << 24) + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 8)
                    + (stream.read() & 0xff);
            survivalHighScore = ((stream.read() & 0xff) << 24) + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 8)
                    + (stream.read() & 0xff);
            stream.close();
        }
        catch (Exception e) {}
    }

    /**
     * Rewrites the store from scratch in the same 12-byte layout that loadSettings reads; failures
     * are silently ignored.
     */
    public final void saveSettings()
    {
        try
        {
            // Deleting first means the fresh store's first record gets id 1, which is the id
            // loadSettings reads.
            RecordStore.deleteRecordStore(recordStoreName);
        }
        catch (Exception e) {}
        try
        {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write keeps only the low 8 bits, so the shifts emit each int
            // high byte first.
            stream.write(sound >> 24);
            stream.write(sound >> 16);
            stream.write(sound >> 8);
            stream.write(sound);
            stream.write(arcadeHighScore >> 24);
            stream.write(arcadeHighScore >> 16);
            stream.write(arcadeHighScore >> 8);
            stream.write(arcadeHighScore);
            stream.write(survivalHighScore >> 24);
            stream.write(survivalHighScore >> 16);
            stream.write(survivalHighScore >> 8);
            stream.write(survivalHighScore);
            stream.close();
            byte[] bytes = stream.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Resets all per-game state and drops assets, so that startLevel reloads era 0 (era 1 in
     * survival) from a clean start.
     */
    public final void newGame()
    {
        enemyOrder = null;
        enemyType = null;
        textLines = null;
        text = null;
        enemyX = null;
        enemyFrame = null;
        enemyDirection = null;
        enemySpeed = null;
        enemyFallTime = null;
        enemyFrameWidth = null;
        enemyFrameHeight = null;
        enemyPack = null;
        // Dropping the pack and every cached image forces fresh decodes, because loadHero skips
        // slots that are already filled.
        unloadPack();
        releaseImages();
        for (int i = 0; i < 5; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                grades[i][j] = "-";
            }
        }
        level = 0;
        ratingPoints = 15;
        // Survival starts in era 1 with no spare life, so one hit ends the run.
        if (survivalMode)
        {
            level = 1;
            lives = 0;
        }
        else
        {
            lives = 3;
        }
        borderPending = true;
        score = 0;
        wave = 0;
        startLevel();
    }

    /**
     * Builds the era's background, loads its pack and hero sheets, then starts wave 0; any
     * exception is swallowed, leaving whatever had loaded so far.
     */
    public final void startLevel()
    {
        loading = false;
        try
        {
            state = 3;
            // buildScreen(1) loads pack 6 and unloads it when done, so the era pack must be loaded
            // after it, not before.
            buildScreen(1);
            loadPack(level);
            loadHero(0);
            if (level == 2)
            {
                doorImage = loadImage(15);
            }
            if (level == 4)
            {
                foregroundImage = loadImage(7);
            }
            loadHero(1);
            // heroFrameCount[5] must be set before loadHero(5), because measureHero divides the
            // sheet width by it.
            switch (level)
            {
                case 0:
                    heroFrameCount[5] = 1;
                    break;
                case 4:
                    heroFrameCount[5] = 3;
                    break;
                default:
                    heroFrameCount[5] = 2;
                    break;
            }
            loadHero(5);
            wipeStep = 0;
            // Image 0 of the era pack is the picture the state 3 wipe reveals.
            screenImage = loadImage(0);
            loadEnemies();
            startWave();
        }
        catch (Exception e) {}
    }

    /**
     * Resets per-wave flags and the hero sheets, then hands off to setupWave. On wave 0 it leaves
     * state 3 so the intro card plays; on later waves setupWave starts play directly.
     */
    public final void startWave()
    {
        // floorY per era: 126 in era 2, 121 in era 3, 115 in era 4 and 127 otherwise.
        switch (level)
        {
            case 2:
                propOffset = 0;
                floorY = 126;
                break;
            case 3:
                floorY = 121;
                break;
            case 4:
                floorY = 115;
                break;
            default:
                floorY = 127;
                break;
        }
        introTimer = 0;
        bonusRound = false;
        popupVisible = false;
        roundOver = false;
        endTimer = 0;
        bannerStep = 0;
        introStep = 0;
        winMessage = randomInt(4);
        waveScore = 0;
        attackerImage = null;
        // In level 4 heroHit swaps in another era's pack, so pack 4 is reloaded before the hero
        // sheets are fetched.
        if (level == 4)
        {
            loadPack(4);
        }
        loadHero(2);
        loadHero(4);
        loadHero(3);
        if (wave == 0)
        {
            state = 3;
        }
        // loadEnemies leaves the last borrowed pack loaded, hence the second loadPack(4); rolling
        // enemies on every wave gives each level 4 wave a new mix.
        if (level == 4)
        {
            loadEnemies();
            loadPack(4);
        }
        setupWave();
    }

    /**
     * Builds the enemy queue for the current wave. Counts and types come from the level data (eras
     * 0 to 2) or from random rolls (eras 3 and 4, and survival); then start x, direction and speed
     * are derived for each enemy.
     */
    public final void setupWave()
    {
        // Nonzero when orders and types are rolled in the main loop instead of being read from the
        // level data.
        int randomWave = 0;
        if (survivalMode)
        {
            wrapText(survivalIntroText);
            int leftOrder = -1;
            // Survival queues 256 enemies: indices 0 to 127 get orders -1 to -128 on the left
            // side, and 128 to 255 get 1 to 128 on the right.
            enemyCount = 256;
            enemyOrder = new int[enemyCount];
            enemyType = new int[enemyCount];
            for (int i = 0; i < enemyCount >> 1; i++)
            {
                enemyOrder[i] = leftOrder;
                leftOrder--;
                // A roll of 0 to 8: 8 gives type 2, and via roll >> 2, 0 to 3 give type 0 and 4 to
                // 7 give type 1, so the types come about 4, 4 and 1 times in 9.
                int roll = randomInt(9);
                if (roll == 8)
                {
                    enemyType[i] = 2;
                }
                else
                {
                    enemyType[i] = roll >> 2;
                }
            }
            int rightOrder = 1;
            for (int i = enemyCount >> 1; i < enemyCount; i++)
            {
                enemyOrder[i] = rightOrder;
                rightOrder++;
                int roll = randomInt(9);
                if (roll == 8)
                {
                    enemyType[i] = 2;
                }
                else
                {
                    enemyType[i] = roll >> 2;
                }
            }
            enemySpacing = 35;
        }
        else
        {
            // Arcade spacing for waves 0, 1 and 2: era 0 stays at 50; era 1 gives 46, 44, 42; era
            // 2 gives 20, 16, 12, though its positions ignore it; era 3 gives 48, 46, 44; era 4
            // gives 30, 29, 28.
            switch (level)
            {
                case 0:
                    if (wave == 0)
                    {
                        wrapText(intro1960Text);
                    }
                    enemySpacing = 50;
                    break;
                case 1:
                    if (wave == 0)
                    {
                        wrapText(intro1970Text);
                    }
                    enemySpacing = 46 - wave * 2;
                    break;
                case 2:
                    if (wave == 0)
                    {
                        wrapText(intro1980Text);
                    }
                    enemySpacing = 20 - wave * 4;
                    break;
                case 3:
                    if (wave == 0)
                    {
                        wrapText(intro1990Text);
                    }
                    randomWave = 1;
                    // Era 3 queues 16, 20 and 24 enemies over its waves; era 4 below queues 24, 30
                    // and 36.
                    enemyCount = 16 + wave * 4;
                    enemyOrder = new int[enemyCount];
                    enemyType = new int[enemyCount];
                    enemySpacing = 48 - wave * 2;
                    break;
                case 4:
                    if (wave == 0)
                    {
                        wrapText(intro2004Text);
                    }
                    randomWave = 1;
                    enemyCount = 24 + wave * 6;
                    enemyOrder = new int[enemyCount];
                    enemyType = new int[enemyCount];
                    enemySpacing = 30 - wave;
                    break;
                default:
                    break;
            }
        }
        if (level < 3 && !survivalMode)
        {
            // the first three eras read their waves from the level data
            enemyOrder = readLevelData(level * 6 + wave * 2);
            // Tables come in pairs, six per era: era 1 wave 2 reads entry 10 for orders and entry
            // 11 for types, and enemyCount follows the length of the order table.
            enemyType = readLevelData(1 + level * 6 + wave * 2);
            enemyCount = enemyOrder.length;
        }
        enemyX = new int[enemyCount];
        enemyFrame = new int[enemyCount];
        enemyDirection = new int[enemyCount];
        enemySpeed = new int[enemyCount];
        enemyFallTime = new int[enemyCount];
        enemyState = new int[enemyCount];
        // Survival derives each block's spacing from this base of 35.
        int baseSpacing = enemySpacing;
        // Start edges just off-screen on each side; survival accumulates positions from them and
        // arcade offsets positions from them.
        int leftX = -30;
        int rightX = 147;
        for (int i = 0; i < enemyCount; i++)
        {
            // Speed is set before position because era 2 places enemies 24 pixels apart per unit
            // of speed.
            if (level == 2 && enemyType[i] == 0)
            {
                enemySpeed[i] = 1;
            }
            else if (level == 3)
            {
                enemySpeed[i] = 3;
            }
            else
            {
                enemySpeed[i] = 2;
            }
            if (randomWave != 0)
            {
                // Rolled waves split evenly: with 16 enemies the first eight get orders -7 to 0
                // and the rest get 1 to 8.
                enemyOrder[i] = (-enemyCount >> 1) + i + 1;
                if (level == 4)
                {
                    enemyType[i] = randomInt(enemyTypeCount);
                }
                else
                {
                    // Era 3 rolls 0 to 20: below 10 gives type 0, 10 to 19 type 1 and 20 type 2,
                    // so one enemy in 21 must be spared.
                    int roll = randomInt(21);
                    if (roll < 10)
                    {
                        enemyType[i] = 0;
                    }
                    else if (roll < 20)
                    {
                        enemyType[i] = 1;
                    }
                    else
                    {
                        enemyType[i] = 2;
                    }
                }
            }
            if (survivalMode)
            {
                // survival waves tighten the spacing in blocks of sixteen
                if (i >= 0 && i < 16 || i >= 128 && i < 144)
                {
                    // With a base of 35 the eight blocks use spacings of 35, 32, 29, 26, 24, 22,
                    // 20 and 18, and the right half repeats the pattern from index 128.
                    enemySpacing = baseSpacing;
                }
                else if (i >= 16 && i < 32 || i >= 144 && i < 160)
                {
                    enemySpacing = baseSpacing - 3;
                }
                else if (i >= 32 && i < 48 || i >= 160 && i < 176)
                {
                    enemySpacing = baseSpacing - 6;
                }
                else if (i >= 48 && i < 64 || i >= 176 && i < 192)
                {
                    enemySpacing = baseSpacing - 9;
                }
                else if (i >= 64 && i < 80 || i >= 192 && i < 208)
                {
                    enemySpacing = baseSpacing - 11;
                }
                else if (i >= 80 && i < 96 || i >= 208 && i < 224)
                {
                    enemySpacing = baseSpacing - 13;
                }
                else if (i >= 96 && i < 112 || i >= 224 && i < 240)
                {
                    enemySpacing = baseSpacing - 15;
                }
                else if (i >= 112 && i < 128 || i >= 240 && i < 256)
                {
                    enemySpacing = baseSpacing - 17;
                }
            }
            // Positive orders come from the right and walk left; the rest come from the left and
            // walk right.
            if (enemyOrder[i] > 0)
            {
                enemyDirection[i] = -1;
                if (level != 2)
                {
                    if (survivalMode)
                    {
                        // Survival places each enemy one spacing beyond the previous one on its
                        // side, so the first on the right starts at 182 and the first on the left
                        // at -65.
                        rightX += enemySpacing;
                        enemyX[i] = rightX;
                    }
                    else
                    {
                        // Arcade adds a further 120 pixels of lead-in, 240 in era 3: era 0 order 1
                        // starts at 147 + 50 + 120 = 317, and order 0 on the left starts at -150.
                        enemyX[i] = rightX + enemyOrder[i] * enemySpacing;
                        if (level == 3)
                        {
                            enemyX[i] += 120;
                        }
                        enemyX[i] += 120;
                    }
                }
                else
                {
                    // Era 2 ignores spacing and starts enemies close in, 24 pixels per order step
                    // scaled by speed.
                    enemyX[i] = 82 + enemyOrder[i] * 24 * enemySpeed[i];
                }
            }
            else
            {
                enemyDirection[i] = 1;
                if (level != 2)
                {
                    if (survivalMode)
                    {
                        leftX -= enemySpacing;
                        enemyX[i] = leftX;
                    }
                    else
                    {
                        enemyX[i] = leftX + enemyOrder[i] * enemySpacing;
                        if (level == 3)
                        {
                            enemyX[i] -= 120;
                        }
                        enemyX[i] -= 120;
                    }
                }
                else
                {
                    enemyX[i] = 35 + enemyOrder[i] * 24 * enemySpeed[i];
                }
            }
            enemyState[i] = 0;
            enemyFallTime[i] = 0;
        }
        // Era 1 starts the hero at x 114 and y 49 for its entrance; the other eras start him at
        // the centre.
        switch (level)
        {
            case 1:
                heroX = 114;
                introY = 49;
                break;
            default:
                heroX = 66;
                break;
        }
        facing = 1;
        knockTimer = 0;
        animTick = 0;
        // handledCount is cleared here only on wave 0. beginPlay clears it again in arcade, so
        // only survival carries it across rebuilds.
        if (wave == 0)
        {
            handledCount = 0;
        }
        // Later waves and survival rebuilds skip the intro card and go straight to play.
        if (wave > 0)
        {
            beginPlay();
        }
    }

    /**
     * Sets up the bar round between eras. It builds the bar backdrop, then queues 14 + 4 * level
     * customers of random type 0 or 1, split evenly between the sides, each walking at 2 pixels
     * per frame.
     */
    public final void startBonusRound()
    {
        buildScreen(2);
        bonusResult = 0;
        popupVisible = false;
        roundOver = false;
        endTimer = 0;
        bannerStep = 0;
        introStep = 0;
        hudDirty = true;
        bonusRound = true;
        state = 3;
        drinkX = new int[8];
        drinkDirection = new int[8];
        drinkType = new int[8];
        drinkActive = new boolean[8];
        wrapText(bonusIntroText);
        // Era 0 gives 14 customers 40 pixels apart and era 3 gives 26 customers 25 pixels apart;
        // era 4 is followed by the ending, not a bonus round.
        enemyCount = 14 + level * 4;
        enemyOrder = new int[enemyCount];
        enemyType = new int[enemyCount];
        enemyX = new int[enemyCount];
        enemyDirection = new int[enemyCount];
        enemySpeed = new int[enemyCount];
        enemyState = new int[enemyCount];
        enemySpacing = 40 - level * 5;
        for (int i = 0; i < enemyCount; i++)
        {
            enemyOrder[i] = (-enemyCount >> 1) + i + 1;
            enemyType[i] = randomInt(2);
            if (enemyOrder[i] > 0)
            {
                // Customers get 120 pixels of lead-in beyond the edges, as arcade waves do.
                enemyX[i] = 132 + enemyOrder[i] * enemySpacing + 120;
                enemyDirection[i] = -1;
            }
            else
            {
                enemyX[i] = -30 + enemyOrder[i] * enemySpacing - 120;
                enemyDirection[i] = 1;
            }
            enemySpeed[i] = 2;
            enemyState[i] = 0;
        }
        heroX = 66;
        facing = 1;
        knockTimer = 0;
        animTick = 0;
        handledCount = 0;
    }

    /**
     * Puts the hero in idle (heroState 2) at the centre and starts the fight (state 5); the era's
     * tune starts only on the first wave.
     */
    public final void beginPlay()
    {
        heroState = 2;
        animTick = 0;
        if (!survivalMode)
        {
            handledCount = 0;
        }
        heroX = 66;
        if (wave == 0)
        {
            playSound(level);
        }
        state = 5;
    }

    /**
     * Derives one frame's size from a sheet: sheets 1 and 5 are a single row of heroFrameCount
     * frames, sheets 3 and 4 are 2 by 2, and the rest hold heroFrameCount frames in two rows, one
     * per facing.
     */
    public final void measureHero(int index)
    {
        switch (index)
        {
            case 1:
            case 5:
                heroFrameWidth[index] = heroImages[index].getWidth() / heroFrameCount[index];
                heroFrameHeight[index] = heroImages[index].getHeight();
                break;
            case 3:
            case 4:
                heroFrameWidth[index] = heroImages[index].getWidth() >> 1;
                heroFrameHeight[index] = heroImages[index].getHeight() >> 1;
                break;
            default:
                heroFrameWidth[index] = heroImages[index].getWidth() / heroFrameCount[index];
                heroFrameHeight[index] = heroImages[index].getHeight() >> 1;
                break;
        }
    }

    /**
     * Clears one hero slot and the pour image; releaseImages calls it for all ten slots.
     */
    public final void unloadHero(int index)
    {
        heroImages[index] = null;
        pourImage = null;
        System.gc();
    }

    /**
     * Decodes the hero sheet for a slot from the currently loaded pack, but only if the slot is
     * empty, so the right pack must be loaded first and stale sheets must be cleared to force a
     * reload.
     */
    public final void loadHero(int index)
    {
        if (heroImages[index] == null)
        {
            switch (index)
            {
                case 0:
                    heroImages[0] = loadImage(4);
                    break;
                case 1:
                    heroImages[1] = loadImage(5);
                    break;
                case 2:
                    heroImages[2] = loadImage(1);
                    break;
                case 3:
                    heroImages[3] = loadImage(3);
                    break;
                case 4:
                    heroImages[4] = loadImage(2);
                    break;
                case 5:
                    heroImages[5] = loadImage(6);
                    break;
                default:
                    break;
            }
            measureHero(index);
        }
    }

    public final void releaseEnemyImages()
    {
        attackerImage = null;
        enemyWalkImages = null;
        enemyFallImages = null;
    }

    /**
     * Drops every per-level image so the next pack's images can replace them; lifeImage, hitImage,
     * shadowImage and the arrows are kept.
     */
    public final void releaseImages()
    {
        drinkImages = null;
        pourImage = null;
        doorImage = null;
        foregroundImage = null;
        fontImage = null;
        costumeImage = null;
        tempImage = null;
        screenImage = null;
        releaseEnemyImages();
        for (int i = 0; i < 10; i++)
        {
            unloadHero(i);
        }
        System.gc();
    }

    /**
     * Loads walk and fall sheets for three enemy types and records their frame sizes; walk sheets
     * hold 4 frames in two facing rows, and fall sheets hold one frame in two rows.
     */
    public final void loadEnemies()
    {
        enemyTypeCount = 3;
        enemyFallImages = new Image[enemyTypeCount];
        enemyWalkImages = new Image[enemyTypeCount];
        enemyFrameWidth = new int[enemyTypeCount][3];
        enemyFrameHeight = new int[enemyTypeCount][3];
        enemyPack = new int[enemyTypeCount];
        // Level 4 starts borrowing from pack 0 or 1 and moves on 1 or 2 packs per type, clamped to
        // 3; for example, a start of 1 can visit packs 1, 3 and 3.
        int pack = randomInt(2);
        for (int i = 0; i < enemyTypeCount; i++)
        {
            int variant = i;
            enemyPack[i] = level;
            if (level == 4)
            {
                // the last era borrows enemies from the earlier eras' packs
                if (pack > 3)
                {
                    pack = 3;
                }
                loadPack(pack);
                enemyPack[i] = pack;
                // The third type reuses variant 0 or 1 from its pack, and specialEnemyType records
                // which one.
                if (i > 1)
                {
                    variant = randomInt(2);
                }
                specialEnemyType = variant;
                pack += 1 + randomInt(2);
            }
            // Each pack stores a variant as three consecutive images: walk at 7 + 3v, fall at 8 +
            // 3v, and the attack image that heroHit loads at 9 + 3v.
            enemyWalkImages[i] = loadImage(7 + variant * 3);
            enemyFallImages[i] = loadImage(8 + variant * 3);
        }
        for (int i = 0; i < enemyTypeCount; i++)
        {
            int frames = 4;
            enemyFrameHeight[i][0] = enemyWalkImages[i].getHeight() >> 1;
            enemyFrameHeight[i][1] = enemyFallImages[i].getHeight() >> 1;
            enemyFrameWidth[i][0] = enemyWalkImages[i].getWidth() / frames;
            enemyFrameWidth[i][1] = enemyFallImages[i].getWidth();
        }
    }

    /**
     * Clears the whole buffer and draws images 4 and 5 of the current pack centred at the top and
     * bottom edges; buildScreen(1) calls it after loading pack 6.
     */
    private final void drawFrameBorder(Graphics graphics)
    {
        graphics.setClip(0, 0, 132, 188);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 188);
        tempImage = loadImage(4);
        graphics.drawImage(tempImage, 66, 0, 17);
        tempImage = loadImage(5);
        graphics.drawImage(tempImage, 66, 188, 33);
    }

    /**
     * Composes a static screen into bufferImage: 0 the menu or about page, 1 an era background, 2
     * the bonus bar and its sprites, 3 the ending card. Each case loads the pack it needs, and
     * cases 1, 2 and 3 unload it when done.
     */
    public final void buildScreen(int screen)
    {
        switch (screen)
        {
            case 0:
                {
                    loadPack(5);
                    bufferGraphics.setClip(0, 0, 132, 188);
                    tempImage = loadImage(5);
                    int height = tempImage.getHeight();
                    int width = tempImage.getWidth();
                    // The <= bounds draw one extra tile per axis, so a tile size that does not
                    // divide 132 or 188 still covers the edge.
                    for (int row = 0; row <= 188 / height; row++)
                    {
                        for (int col = 0; col <= 132 / width; col++)
                        {
                            bufferGraphics.drawImage(tempImage, col * width, row * height, 20);
                        }
                    }
                    if (fontImage == null)
                    {
                        fontImage = loadImage(16);
                    }
                    if (menuArrowImage == null)
                    {
                        menuArrowImage = loadImage(13);
                    }
                    tempImage = loadImage(9);
                    int groundWidth = tempImage.getWidth();
                    for (int col = 0; col <= 132 / groundWidth; col++)
                    {
                        // Anchor 36 puts the bottom-left corner of each ground tile on the
                        // buffer's bottom edge.
                        bufferGraphics.drawImage(tempImage, col * groundWidth, 188, 36);
                    }
                    tempImage = loadImage(10);
                    bufferGraphics.setClip(0, 0, 38, 17);
                    bufferGraphics.drawImage(tempImage, 0, 0, 20);
                    // The strip's first 38 columns are drawn once; then its columns from 38 onward
                    // are redrawn at x 38, 64 and 90, stretching the strip across the top.
                    for (int x = 38; x < 94; x += 26)
                    {
                        bufferGraphics.setClip(x, 0, 64, 17);
                        bufferGraphics.drawImage(tempImage, x - 38, 0, 20);
                    }
                    // During the logo drop only the backdrop and the logo image are prepared;
                    // paint rebuilds the full menu when it moves to state 2.
                    if (state == 1)
                    {
                        screenImage = loadImage(1);
                        break;
                    }
                    tempImage = loadImage(6);
                    // The panel image is stretched by drawing its top cap, then the same 18-pixel
                    // slice six times, then its bottom cap.
                    bufferGraphics.setClip(0, 9, 132, 22);
                    bufferGraphics.drawImage(tempImage, 66, 9, 17);
                    for (int row = 0; row < 6; row++)
                    {
                        bufferGraphics.setClip(0, 31 + row * 18, 132, 18);
                        bufferGraphics.drawImage(tempImage, 66, 9 + row * 18, 17);
                    }
                    bufferGraphics.setClip(0, 127, 132, 22);
                    bufferGraphics.drawImage(tempImage, 66, 149, 33);
                    tempImage = loadImage(7);
                    bufferGraphics.setClip(0, 0, 132, 188);
                    bufferGraphics.drawImage(tempImage, 66, 1, 17);
                    tempImage = loadImage(11);
                    bufferGraphics.drawImage(tempImage, 66, 14, 17);
                    for (int item = 0; item < 6; item++)
                    {
                        // Each row has its own try, so an item whose text cannot be drawn, such as
                        // one from a missing app property, skips only that row.
                        try
                        {
                            text = "*";
                            if (item == menuSelection)
                            {
                                textColour = 16777215;
                            }
                            else
                            {
                                textColour = 7829367;
                            }
                            if (aboutVisible)
                            {
                                switch (item)
                                {
                                    case 0:
                                        text = aboutText;
                                        break;
                                    case 1:
                                        text = "~~~~~~~~";
                                        break;
                                    case 2:
                                        text = canvas.midlet.getAppProperty("MIDlet-Name");
                                        break;
                                    case 3:
                                        text = "v" + canvas.midlet.getAppProperty("MIDlet-Version");
                                        break;
                                    case 4:
                                        text = canvas.midlet.getAppProperty("MIDlet-Vendor");
                                        break;
                                    case 5:
                                        text = canvas.midlet.getAppProperty("MIDlet-Info-URL");
                                        // Long info URLs are cut down to the part from "www" up to
                                        // the last slash.
                                        if (text.length() > 15)
                                        {
                                            text = text.substring(text.indexOf("www"), text.lastIndexOf('/'));
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            else
                            {
                                switch (item)
                                {
                                    case 0:
                                        text = arcadeModeText;
                                        break;
                                    case 1:
                                        text = survivalModeText;
                                        break;
                                    case 2:
                                        text = instructionsText;
                                        break;
                                    case 3:
                                        if (sound == 1)
                                        {
                                            text = soundOnText;
                                            break;
                                        }
                                        text = soundOffText;
                                        break;
                                    case 4:
                                        text = aboutText;
                                        break;
                                    case 5:
                                        text = exitGameText;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Rows sit 15 pixels apart from y 46, matching the arrow position
                            // paint draws and the sound row that select patches at y 91.
                            drawBitmapText(bufferGraphics, text, 66, 46 + item * 15, 17);
                        }
                        catch (Exception e) {}
                    }
                    tempImage = null;
                    System.gc();
                    break;
                }
            case 1:
                {
                    bufferGraphics.setClip(0, 0, 132, 188);
                    // Setting borderPending and testing it straight away means the border is drawn
                    // on every call.
                    borderPending = true;
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 34, 176, 120);
                    loadPack(6);
                    if (borderPending)
                    {
                        drawFrameBorder(bufferGraphics);
                        borderPending = false;
                    }
                    // Era 4 reuses background image 0.
                    int imageIndex = level;
                    if (level == 4)
                    {
                        imageIndex = 0;
                    }
                    tempImage = loadImage(imageIndex);
                    bufferGraphics.setClip(0, 0, 132, 188);
                    bufferGraphics.drawImage(tempImage, 66, 39, 17);
                    // Leaves no pack loaded, so startLevel loads the era pack afterwards.
                    unloadPack();
                    break;
                }
            case 2:
                {
                    loadPack(7);
                    // Six tile rows are stacked from y 29, each as tall as its tile; the top of
                    // row 3 becomes propOffset, where customers stand.
                    int y = 29;
                    int top = y;
                    bufferGraphics.setClip(0, y, 176, 130);
                    for (int row = 0; row < 6; row++)
                    {
                        switch (row)
                        {
                            case 0:
                                tempImage = loadImage(11);
                                break;
                            case 1:
                                tempImage = loadImage(6);
                                break;
                            case 2:
                            case 4:
                                tempImage = loadImage(5);
                                break;
                            case 3:
                                // Falls through to case 5, so row 3 uses image 4 as row 5 does.
                                propOffset = y;
                            case 5:
                                tempImage = loadImage(4);
                                break;
                            default:
                                break;
                        }
                        tileWidth = tempImage.getWidth();
                        tileHeight = tempImage.getHeight();
                        for (int col = 0; col <= 176 / tileWidth; col++)
                        {
                            bufferGraphics.drawImage(tempImage, col * tileWidth, y, 20);
                        }
                        y += tileHeight;
                    }
                    tempImage = loadImage(10);
                    bufferGraphics.drawImage(tempImage, 5, top, 20);
                    tempImage = loadImage(12 + level);
                    bufferGraphics.drawImage(tempImage, 117, top, 24);
                    tempImage = loadImage(16);
                    for (int i = 0; i < 3; i++)
                    {
                        bufferGraphics.drawImage(tempImage, i * 71, top + 55, 20);
                    }
                    // The barman is set up directly in slots 8 and 9, which loadHero does not
                    // handle, and measured there: slot 8 as 3 frames in two rows, slot 9 as one
                    // frame in two rows.
                    costumeImage = loadImage(17);
                    heroState = 8;
                    heroImages[heroState] = loadImage(8);
                    measureHero(heroState);
                    heroImages[9] = loadImage(9);
                    measureHero(9);
                    drawShadow(bufferGraphics, heroX, 101 + heroFrameHeight[9]);
                    pourImage = loadImage(7);
                    drinkImages = new Image[2];
                    enemyWalkImages = new Image[2];
                    enemyFrameWidth = new int[2][3];
                    enemyFrameHeight = new int[2][3];
                    // Customer sheets hold four columns in two facing rows; updateCustomers draws
                    // column level, so each era shows a different column.
                    for (int i = 0; i < 2; i++)
                    {
                        enemyWalkImages[i] = loadImage(i);
                        enemyFrameHeight[i][0] = enemyWalkImages[i].getHeight() >> 1;
                        enemyFrameWidth[i][0] = enemyWalkImages[i].getWidth() >> 2;
                        drinkImages[i] = loadImage(2 + i);
                    }
                    unloadPack();
                    break;
                }
            case 3:
                {
                    endingGrade = "E";
                    // ratingPoints of 15 gives A, 11 to 14 gives B, 6 to 10 gives C, exactly 5
                    // gives D, and 4 or less gives E.
                    if (ratingPoints == 15)
                    {
                        endingGrade = "A";
                    }
                    else if (ratingPoints > 10)
                    {
                        endingGrade = "B";
                    }
                    else if (ratingPoints > 5)
                    {
                        endingGrade = "C";
                    }
                    else if (ratingPoints > 4)
                    {
                        endingGrade = "D";
                    }
                    if (cycleEndings)
                    {
                        // Java's % keeps the sign, so an endingCycle of -1 matches no case and the
                        // computed grade stands.
                        switch (endingCycle % 5)
                        {
                            case 0:
                                endingGrade = "A";
                                break;
                            case 1:
                                endingGrade = "B";
                                break;
                            case 2:
                                endingGrade = "C";
                                break;
                            case 3:
                                endingGrade = "D";
                                break;
                            case 4:
                                endingGrade = "E";
                                break;
                            default:
                                break;
                        }
                    }
                    loadPack(8);
                    bufferGraphics.setClip(0, 0, 132, 188);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 132, 188);
                    tempImage = loadImage(3);
                    bufferGraphics.drawImage(tempImage, 66, 94, 3);
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    String title = barredText;
                    int portrait = 0;
                    // Grade A shows portrait 2 with one title, B or C shows portrait 1 with
                    // another, and D or E shows portrait 0 with the barred title.
                    if (endingGrade == "A")
                    {
                        title = pubMightText;
                        portrait = 2;
                    }
                    else if (endingGrade == "B" || endingGrade == "C")
                    {
                        title = titanicTerryText;
                        portrait = 1;
                    }
                    tempImage = loadImage(portrait);
                    bufferGraphics.drawImage(tempImage, 72, 62, 17);
                    drawText(bufferGraphics, title, 72, 47, 17, false, 0);
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    drawText(bufferGraphics, overallRankingText + endingGrade, 72, 144, 17, false, 0);
                    if (endingGrade == "A")
                    {
                        text = bestEndingText;
                    }
                    else if (endingGrade != "B" && endingGrade != "C")
                    {
                        text = badEndingText;
                    }
                    else
                    {
                        text = goodEndingText;
                    }
                    unloadPack();
                    playSound(9);
                    break;
                }
            default:
                break;
        }
        tempImage = null;
        System.gc();
    }

    /**
     * Draws one frame for the current state and advances its timers. Because it is synchronized
     * with select, attack and serveDrink, their changes land between frames. Exceptions are
     * printed and end the frame early.
     */
    public final synchronized void paint(Graphics graphics)
    {
        try
        {
            // blink alternates 1, 0, 1, 0: from 1 it drops to 0, and from 0 it goes below zero and
            // resets to 1.
            if (--blink < 0)
            {
                blink = 1;
            }
            if (++colourCycle > 7)
            {
                colourCycle = 0;
            }
            // drawBackground restores the backdrop for the state first, so everything below draws
            // on a clean base.
            drawBackground(graphics);
            switch (state)
            {
                case 0:
                    if (--timer < 0)
                    {
                        returnToMenu();
                    }
                    break;
                case 1:
                    // After landing, bounce halves and flips sign each frame, giving offsets -8,
                    // 4, -2, 1 and then 0, and after 20 more frames the menu is built.
                    if (logoY < 70)
                    {
                        logoY += 20;
                    }
                    else
                    {
                        bounce = -(bounce >> 1);
                        if (++timer > 20)
                        {
                            state = 2;
                            // state is set before buildScreen(0) so that the full menu, not just
                            // the logo backdrop, is composed.
                            buildScreen(0);
                        }
                    }
                    graphics.drawImage(screenImage, 66, logoY + bounce, 3);
                    break;
                case 2:
                    if (!instructionsVisible)
                    {
                        if (!aboutVisible)
                        {
                            // Arrow y follows the 15-pixel row spacing from y 46, dropped 2
                            // pixels; the right arrow is clipped from the second 14-pixel half of
                            // the same image.
                            int y = 46 + menuSelection * 15 + 2;
                            graphics.setClip(6, y, 14, 9);
                            graphics.drawImage(menuArrowImage, 6, y, 20);
                            graphics.setClip(112, y, 14, 9);
                            graphics.drawImage(menuArrowImage, 98, y, 20);
                        }
                        graphics.setClip(0, 0, 132, 188);
                    }
                    else
                    {
                        graphics.setClip(0, 0, 132, 188);
                        // The panel text is drawn only once the slide reaches x 0, and select does
                        // not page until then.
                        if (heroX < 0)
                        {
                            heroX += slideSpeed;
                            if (slideSpeed > 4)
                            {
                                slideSpeed >>= 1;
                            }
                        }
                        else
                        {
                            fillBox(graphics, 16777215, 50, 8, 74, 98, true);
                            graphics.setColor(0);
                            graphics.drawRoundRect(49, 8, 74, 98, 9, 9);
                            graphics.drawImage(instructionsArrowImage, 68, 106, 20);
                            for (int i = page * 7; i < page * 7 + 7; i++)
                            {
                                if (textLines[i] != null)
                                {
                                    drawText(graphics, "" + textLines[i], 87, 12 + (i - page * 7) * 13, 17, false, 0);
                                }
                            }
                        }
                        graphics.drawImage(screenImage, heroX, 72, 20);
                    }
                    // From select's starting value of 10, the box shows on the next frame and
                    // newGame runs on the third.
                    if (loading)
                    {
                        if (++loadingTimer > 10)
                        {
                            drawLoading(graphics);
                        }
                        if (loadingTimer > 12)
                        {
                            graphics.setClip(0, 0, 132, 188);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 132, 188);
                            newGame();
                        }
                    }
                    break;
                case 3:
                    hudDirty = true;
                    if (bonusRound)
                    {
                        bufferGraphics.setColor(0);
                        bufferGraphics.setClip(0, 0, 132, 188);
                        bufferGraphics.fillRect(0, 159, 132, 10);
                    }
                    drawHud(graphics);
                    // The wipe runs only outside the bonus round; once it finishes, or straight
                    // away in a bonus round, introStep starts counting.
                    if (!bonusRound && ++wipeStep <= 66)
                    {
                        graphics.setClip(66 - wipeStep * 2, 0, wipeStep * 4, 188);
                        graphics.drawImage(screenImage, 66, 94, 3);
                    }
                    else
                    {
                        introStep++;
                    }
                    if (introStep > 0)
                    {
                        graphics.setClip(0, 0, 132, 188);
                        fillBox(graphics, 8204101, 2, 46, 128, 96, true);
                        switch (level)
                        {
                            case 0:
                                text = title1960Text;
                                break;
                            case 1:
                                text = title1970Text;
                                break;
                            case 2:
                                text = title1980Text;
                                break;
                            case 3:
                                text = title1990Text;
                                break;
                            case 4:
                                text = title2004Text;
                                break;
                            default:
                                break;
                        }
                        if (bonusRound)
                        {
                            text = bonusRoundText;
                        }
                        if (survivalMode)
                        {
                            text = survivalModeText;
                        }
                        drawText(graphics, "" + text, 66, 52, 17, true, 16777215);
                        // animFrame counts 0 to 7 for a 4-frame demo walk; the bonus round pins it
                        // to level * 2 so the demo shows that era's customer column.
                        if (++animFrame >> 1 > 3)
                        {
                            animFrame = 0;
                        }
                        if (bonusRound)
                        {
                            animFrame = level << 1;
                        }
                        // The first page shows up to four lines for 69 frames.
                        if (introStep < 70)
                        {
                            introPage = 0;
                            for (int i = 0; i < (lineCount < 4 ? lineCount : 4); i++)
                            {
                                drawText(graphics, "" + textLines[i], 66, 71 + 16 * i, 17, false, 16777215);
                            }
                        }
                        else if (introStep < 140)
                        {
                            // For each later page, reaching 70 advances introPage; at 139, if
                            // lines remain, introStep jumps back to 69, so the next frame is 70
                            // again and the following page shows.
                            if (introStep == 70)
                            {
                                introPage++;
                            }
                            // With no lines left for this page, the card skips to the controls
                            // help.
                            if (lineCount <= introPage * 4)
                            {
                                introStep = 140;
                            }
                            else
                            {
                                for (int i = introPage * 4; i < lineCount && i < (introPage + 1) * 4; i++)
                                {
                                    drawText(graphics, "" + textLines[i], 66, 71 + 16 * (i - introPage * 4), 17, false,
                                            16777215);
                                }
                            }
                            if (introStep == 139 && lineCount > (introPage + 1) * 4)
                            {
                                introStep = 69;
                            }
                        }
                        else if (introStep < 220)
                        {
                            // Era 4 skips the controls help by jumping past 220.
                            if (level == 4)
                            {
                                introStep = 9999;
                            }
                            else
                            {
                                // The help shows the high attack with enemy sheet 0 until 180,
                                // then the low attack with sheet 1; bonus rounds name the two
                                // customer types instead.
                                int example = 0;
                                for (int line = 0; line < 3; line++)
                                {
                                    switch (line)
                                    {
                                        case 0:
                                            if (bonusRound)
                                            {
                                                if (introStep < 180)
                                                {
                                                    text = serveBlokesText;
                                                    break;
                                                }
                                                text = serveBirdsText;
                                                break;
                                            }
                                            if (introStep < 180)
                                            {
                                                text = punchText;
                                                break;
                                            }
                                            text = kickText;
                                            break;
                                        case 1:
                                            text = usingText;
                                            break;
                                        case 2:
                                            if (introStep < 180)
                                            {
                                                text = upperKeysText;
                                                break;
                                            }
                                            text = lowerKeysText;
                                            example = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    drawText(graphics, text, 85, 82 + line * 16, 17, false, 16777215);
                                }
                                drawSprite(graphics, enemyWalkImages[example], 30, 102 - (enemyFrameHeight[example][0] >> 1),
                                        enemyFrameWidth[example][0], enemyFrameHeight[example][0], animFrame >> 1, 4, 1);
                            }
                        }
                    }
                    // Leaving the card frees the wrapped lines; fights go on to the entrance
                    // (state 4), and bonus rounds go straight to serving (state 6) with tune 5.
                    if (introStep >= 220)
                    {
                        hudDirty = true;
                        textLines = null;
                        System.gc();
                        if (!bonusRound)
                        {
                            state = 4;
                            break;
                        }
                        state = 6;
                        playSound(5);
                    }
                    break;
                case 4:
                    {
                        drawHud(graphics);
                        switch (level)
                        {
                            // Era 0: after 20 frames the entrance plays five frames of two ticks
                            // each, placed by introOffsetX and introOffsetY, and play starts when
                            // animTick reaches 10.
                            case 0:
                                if (introTimer > 20)
                                {
                                    int drawX = heroX + introOffsetX[animTick >> 1];
                                    int drawY = floorY - introOffsetY[animTick >> 1];
                                    int drawFrame = animTick >> 1;
                                    drawSprite(graphics, heroImages[1], drawX, drawY, heroFrameWidth[1], heroFrameHeight[1],
                                            drawFrame, 5, 0);
                                    if (++animTick >> 1 > 4)
                                    {
                                        beginPlay();
                                    }
                                }
                                break;
                            case 1:
                                {
                                    int startX = heroX;
                                    int startY = introY;
                                    // Era 1: frames 0 to 2 play over introTimer 20 to 43. Then the
                                    // hero alternates frames 3 and 4 and steps left and down each
                                    // frame until heroX reaches 66, which takes 16 frames from 114
                                    // at 3 pixels per step.
                                    int drawFrame = (introTimer - 20) / 8;
                                    if (drawFrame < 0)
                                    {
                                        drawFrame = 0;
                                    }
                                    if (drawFrame > 2)
                                    {
                                        if (animTick < 2)
                                        {
                                            drawFrame = 3;
                                        }
                                        else
                                        {
                                            drawFrame = 4;
                                        }
                                        if (++animTick > 3)
                                        {
                                            animTick = 0;
                                        }
                                        if (heroX > 66)
                                        {
                                            if (introY < 45)
                                            {
                                                heroX--;
                                            }
                                            else
                                            {
                                                heroX -= 3;
                                            }
                                        }
                                        if (introY < floorY - heroFrameHeight[1])
                                        {
                                            introY += 2;
                                        }
                                    }
                                    // The sprite is drawn at the position captured before this
                                    // frame's move, so it lags the coordinates by one frame.
                                    drawShadow(graphics, startX, startY + heroFrameHeight[1]);
                                    drawSprite(graphics, heroImages[1], startX, startY, heroFrameWidth[1], heroFrameHeight[1],
                                            drawFrame, 5, 0);
                                    if (heroX <= 66)
                                    {
                                        beginPlay();
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    // Era 2: heroImages[1] holds five frames of different widths,
                                    // so each is shown through a clip of introClipWidth at
                                    // introClipOffset, switching at introTimer 20, 35, 40, 45 and
                                    // 47.
                                    int doorX = 75;
                                    int drawFrame = animTick >> 1;
                                    if (introTimer < 20)
                                    {
                                        drawFrame = 0;
                                        introClipWidth = 50;
                                        introClipOffset = 0;
                                    }
                                    else if (introTimer < 35)
                                    {
                                        drawFrame = 1;
                                        introClipWidth = 57;
                                        introClipOffset = 50;
                                    }
                                    else if (introTimer < 40)
                                    {
                                        drawFrame = 2;
                                        introClipWidth = 30;
                                        introClipOffset = 107;
                                    }
                                    else if (introTimer < 45)
                                    {
                                        drawFrame = 3;
                                        introClipWidth = 29;
                                        introClipOffset = 137;
                                    }
                                    else if (introTimer < 47)
                                    {
                                        drawFrame = 4;
                                        introClipWidth = 27;
                                        introClipOffset = 166;
                                    }
                                    drawShadow(graphics, 66, floorY);
                                    graphics.setClip(52, floorY - 41, introClipWidth, 41);
                                    graphics.drawImage(heroImages[1], 52 - introClipOffset, floorY - 41, 20);
                                    // From introTimer 20 the door advances one step per frame
                                    // until propOffset reaches 9, showing door frames 0 to 4.
                                    if (drawFrame > 0 && propOffset < 9)
                                    {
                                        propOffset++;
                                    }
                                    // The door clip at x 100, 23 pixels wide, covers the same spot
                                    // that drawBackground uses during play.
                                    graphics.setClip(doorX + 25, floorY - 25, 23, 8);
                                    graphics.drawImage(doorImage, doorX + 25 - (propOffset >> 1) * 23, floorY - 25, 20);
                                    if (introTimer > 48)
                                    {
                                        beginPlay();
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    int drawX = 66;
                                    int drawY = floorY - heroFrameHeight[1];
                                    int drawFrame = animTick >> 1;
                                    // Era 3: introTimer rises twice per frame here, so the walk
                                    // loop runs for 30 frames; after that animTick keeps climbing
                                    // until its half reaches 5, and then play starts.
                                    if (++introTimer < 60 && ++animTick > 3)
                                    {
                                        animTick = 0;
                                    }
                                    drawShadow(graphics, drawX, drawY + heroFrameHeight[1]);
                                    drawSprite(graphics, heroImages[1], drawX, drawY, heroFrameWidth[1], heroFrameHeight[1],
                                            drawFrame, 5, 0);
                                    if (introTimer > 60 && ++animTick >> 1 >= 5)
                                    {
                                        beginPlay();
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    int drawX = 66;
                                    int drawFrame;
                                    // Era 4: introTimer also rises twice per frame, so the frames
                                    // switch at 20, 30, 70 and 78 and play starts past 85, about
                                    // 43 frames in.
                                    if (++introTimer < 20)
                                    {
                                        drawFrame = 0;
                                    }
                                    else if (introTimer < 30)
                                    {
                                        drawFrame = 1;
                                    }
                                    else if (introTimer < 70)
                                    {
                                        drawFrame = 2;
                                    }
                                    else if (introTimer < 78)
                                    {
                                        drawFrame = 3;
                                    }
                                    else
                                    {
                                        drawFrame = 4;
                                    }
                                    drawShadow(graphics, drawX, floorY);
                                    drawSprite(graphics, heroImages[1], drawX, floorY - heroFrameHeight[1], heroFrameWidth[1],
                                            heroFrameHeight[1], drawFrame, 5, 0);
                                    if (introTimer > 85)
                                    {
                                        beginPlay();
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        introTimer++;
                        break;
                    }
                case 5:
                    // Fight: enemies move and draw first, then the hero over them, then the spark,
                    // banner, popups and HUD.
                    updateEnemies(graphics);
                    drawHero(graphics);
                    drawWaveStatus(graphics);
                    break;
                case 6:
                    updateCustomers(graphics);
                    updateDrinks(graphics);
                    drawBarman(graphics);
                    drawBonusStatus(graphics);
                    break;
                // Game over: enemies stay frozen, since advanceEnemy runs only while the hero is
                // up, under the game-over picture for 26 frames.
                case 7:
                    updateEnemies(graphics);
                    graphics.setClip(0, 0, 132, 188);
                    graphics.drawImage(screenImage, 66, 94, 3);
                    if (--gameOverTimer < 0)
                    {
                        returnToMenu();
                    }
                    break;
                case 8:
                    graphics.setClip(0, 0, 132, 188);
                    graphics.drawImage(bufferImage, 66, 94, 3);
                    graphics.setClip(-2, 0, 143, 188);
                    // The headline scrolls from x 132 at 2 pixels per frame until timer passes
                    // tickerEnd - 400; after that the thanks line replaces it.
                    if (timer > tickerEnd - 400)
                    {
                        drawText(graphics, text, timer, 129, 20, false, 0);
                        timer -= 2;
                    }
                    else
                    {
                        drawText(graphics, thanksText, 72, 129, 17, false, 0);
                    }
                    // loadingTimer starts at 0 here, so the menu returns on the fourth frame of
                    // the box.
                    if (loading)
                    {
                        drawLoading(graphics);
                        if (++loadingTimer > 3)
                        {
                            returnToMenu();
                        }
                    }
                    break;
                case 9:
                    {
                        graphics.setClip(0, 0, 132, 188);
                        hudDirty = true;
                        drawHud(graphics);
                        fillBox(graphics, 8204101, 2, 46, 129, 96, true);
                        drawText(graphics, pausedText, 66, 57, 17, false, 16777215);
                        String option = "";
                        // The pause menu rows sit 18 pixels apart from y 80, and the selected row
                        // uses the highlight colour.
                        for (int i = 0; i < 3; i++)
                        {
                            switch (i)
                            {
                                case 0:
                                    option = continueText;
                                    break;
                                case 1:
                                    if (sound == 1)
                                    {
                                        option = soundOnText;
                                        break;
                                    }
                                    option = soundOffText;
                                    break;
                                case 2:
                                    option = quitText;
                                    break;
                                default:
                                    break;
                            }
                            if (menuSelection == i)
                            {
                                textColour = 16777215;
                            }
                            else
                            {
                                textColour = 2559256;
                            }
                            drawText(graphics, option, 66, 80 + i * 18, 17, false, textColour);
                        }
                        if (loading)
                        {
                            drawLoading(graphics);
                            if (++loadingTimer > 3)
                            {
                                returnToMenu();
                            }
                        }
                        break;
                    }
                // Closing wipe: black bands grow 4 pixels per frame from every edge; the loading
                // box appears past 76, and nextWave runs past 81, on the 21st frame.
                case 10:
                    drawHero(graphics);
                    hudDirty = true;
                    drawHud(graphics);
                    graphics.setClip(0, 0, 132, 188);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, timer);
                    graphics.fillRect(132 - timer, 0, timer, 188);
                    graphics.fillRect(0, 0, timer, 188);
                    graphics.fillRect(0, 188 - timer, 132, timer);
                    timer += 4;
                    if (timer > 76)
                    {
                        drawLoading(graphics);
                    }
                    if (timer > 81)
                    {
                        nextWave();
                    }
                    break;
                default:
                    break;
            }
            // One-pixel black lines mask the outer columns in every state.
            graphics.setClip(0, 0, 132, 188);
            graphics.setColor(0);
            graphics.drawLine(0, 0, 0, 188);
            graphics.drawLine(131, 0, 131, 188);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws the rounded box and centred loading text used by every loading wait.
     */
    public final void drawLoading(Graphics graphics)
    {
        fillBox(graphics, 8204101, 18, 78, 96, 32, true);
        drawText(graphics, loadingText, 66, 88, 17, true, 16777215);
    }

    /**
     * Advances the wave. After the third wave it awards 100 points, frees everything and moves to
     * the bonus round, or, after era 4, to the ending ticker.
     */
    public final void nextWave()
    {
        switch (++wave)
        {
            case 3:
                wave = 0;
                score += 100;
                unloadPack();
                releaseImages();
                System.gc();
                if (level < 4)
                {
                    startBonusRound();
                    break;
                }
                buildScreen(3);
                state = 8;
                // tickerEnd is measured with the bold font that buildScreen(3) just set, so it
                // matches the width drawText will use.
                tickerEnd = -font.stringWidth(text);
                timer = 132;
                break;
            default:
                startWave();
                break;
        }
    }

    /**
     * Turns an outcome code into points, a popup and round progress: -1 miss, 0 struck a type 2, 1
     * to 3 a poor, ok or great hit, 4 a type 2 reached the hero, 5 a customer served.
     */
    public final void showResult(int result, int x, int y)
    {
        popupColour = 16777215;
        int points = 0;
        switch (result)
        {
            case -1:
                popupText = MISS_TEXT;
                popupColour = 16711680;
                break;
            case 0:
                // In era 3 striking a type 2 pays 10 points and shows OW!; in other eras it costs
                // 10 points.
                if (level == 3)
                {
                    popupText = OW_TEXT;
                    points = 10;
                }
                else
                {
                    popupText = ARSE_TEXT;
                    points = -10;
                }
                // In survival this subtracts 5 and the ++ below adds 1, so a mistake costs 4.
                if (survivalMode)
                {
                    handledCount -= 5;
                }
                break;
            case 1:
                popupText = POOR_TEXT;
                points = 2;
                break;
            case 2:
                popupText = OK_TEXT;
                points = 5;
                break;
            case 3:
                popupText = GREAT_TEXT;
                points = 10;
                break;
            case 4:
                popupText = THANKS_TEXT;
                if (level == 3)
                {
                    points = 0;
                    break;
                }
                points = 10;
                break;
            case 5:
                popupText = CHEERS_TEXT;
                points = 10;
                break;
            default:
                break;
        }
        score += points;
        waveScore += points;
        // handledCount increments for every result of 0 or more, survival included, because the ++
        // runs before the survival test; only arcade waves and bonus rounds can end the round
        // here.
        if (result >= 0 && ++handledCount >= enemyCount && !survivalMode)
        {
            roundOver = true;
            if (!bonusRound)
            {
                // A wave's grade is its score as a percentage of 10 points per enemy: 20 enemies
                // and 185 points give 92, which is grade B.
                grades[level][wave] = gradeFor(waveScore * 100 / (enemyCount * 10));
                // Any grade below A costs one rating point.
                if (grades[level][wave] == "A")
                {
                    playSound(7);
                }
                else
                {
                    playSound(7);
                    ratingPoints--;
                }
            }
        }
        if (result >= 0 && survivalMode)
        {
            // Survival shows the running count as the popup, or ARSE! after a mistake, and copies
            // the count into score.
            score = handledCount;
            if (result == 0)
            {
                popupText = ARSE_TEXT;
            }
            else
            {
                popupText = "" + handledCount;
            }
        }
        popupVisible = true;
        popupSpeed = 16;
        popupTimer = 0;
        popupX = x;
        popupY = y;
        hudDirty = true;
    }

    /**
     * Maps a percentage to a letter: 100 or more gives A, 91 to 99 B, 81 to 90 C, 66 to 80 D, and
     * anything lower, negatives included, E.
     */
    public final String gradeFor(int percent)
    {
        String grade = "E";
        if (percent >= 100)
        {
            grade = "A";
        }
        else if (percent > 90)
        {
            grade = "B";
        }
        else if (percent > 80)
        {
            grade = "C";
        }
        else if (percent > 65)
        {
            grade = "D";
        }
        return grade;
    }

    /**
     * Copies the backdrop for the state: the splash on a filled screen in state 0, the whole
     * buffer on menus and the ending, and otherwise only the play area from y 34 to 153, leaving
     * the HUD bands to drawHud.
     */
    public final void drawBackground(Graphics graphics)
    {
        graphics.setClip(0, 0, 132, 188);
        switch (state)
        {
            case 0:
                fillBox(graphics, 16777215, 0, 0, 132, 188, false);
                graphics.drawImage(screenImage, 66, 94, 3);
                break;
            case 1:
            case 2:
            case 8:
                graphics.drawImage(bufferImage, 66, 0, 17);
                break;
            default:
                graphics.setClip(0, 34, 132, 120);
                graphics.drawImage(bufferImage, 66, 0, 17);
                if ((level != 4 && level != 2 || state != 5) && state != 4
                        || state != 5 && (state != 4 || introTimer <= (level == 4 ? 78 : 48)))
                {
                    break;
                }
                if (level == 4)
                {
                    if (!roundOver)
                    {
                        graphics.drawImage(foregroundImage, 47, 67, 20);
                    }
                    break;
                }
                if (level == 2)
                {
                    graphics.setClip(100, floorY - 25, 23, 8);
                    graphics.drawImage(doorImage, 8, floorY - 25, 20);
                }
                break;
        }
    }

    public final void drawShadow(Graphics graphics, int x, int y)
    {
        drawSprite(graphics, shadowImage, x, y - 2, 23, 5, 0, 1, 0);
    }

    public final void drawBonusStatus(Graphics graphics)
    {
        drawHud(graphics);
        drawPopup(graphics);
        if (roundOver)
        {
            graphics.setClip(0, 0, 132, 188);
            if (endTimer >= 10)
            {
                if (endTimer == 10)
                {
                    switch (bonusResult)
                    {
                        case 0:
                            text = bonusClearText;
                            lives++;
                            hudDirty = true;
                            break;
                        case 2:
                            text = TOO_SLOW_TEXT;
                            playSound(6);
                            break;
                        case 3:
                            text = ARSE_TEXT;
                            playSound(8);
                            break;
                        default:
                            break;
                    }
                }
                drawText(graphics, text, 66, 52, 17, true, 16777215);
            }
            if (++endTimer > 28)
            {
                drawLoading(graphics);
            }
            if (endTimer > 30)
            {
                bonusRound = false;
                level++;
                wave = 0;
                unloadPack();
                releaseImages();
                startLevel();
                startWave();
            }
        }
    }

    public final void drawBarman(Graphics graphics)
    {
        switch (heroState)
        {
            case 8:
                if (pouring)
                {
                    if (animFrame == 2)
                    {
                        int row = facing;
                        int pourX;
                        if (facing == -1)
                        {
                            row = 0;
                            pourX = 66 - (heroFrameWidth[heroState] >> 1) - 20;
                        }
                        else
                        {
                            pourX = 66 + (heroFrameWidth[heroState] >> 1);
                        }
                        graphics.setClip(pourX, 79, 20, 16);
                        graphics.drawImage(pourImage, pourX, 79 - row * 16, 20);
                    }
                    if (++animTick >> 1 >= heroFrameCount[heroState])
                    {
                        pouring = false;
                        animTick = 0;
                    }
                }
                else
                {
                    animTick = 0;
                }
                animFrame = animTick >> 1;
                drawSprite(graphics, heroImages[heroState], heroX, 101 - heroFrameHeight[heroState], heroFrameWidth[heroState],
                        heroFrameHeight[heroState], animFrame, 3, facing);
                drawSprite(graphics, heroImages[9], heroX, 101, heroFrameWidth[9], heroFrameHeight[9], 0, 1, facing);
                if (level > 0)
                {
                    int offsetX;
                    if (facing == -1)
                    {
                        offsetX = -10;
                        if (animFrame == 2)
                        {
                            offsetX--;
                        }
                    }
                    else
                    {
                        offsetX = -8;
                        if (animFrame == 2)
                        {
                            offsetX++;
                        }
                    }
                    graphics.setClip(66 + offsetX, 101 - heroFrameHeight[heroState] - 1, 19, 27);
                    graphics.drawImage(costumeImage, 66 + offsetX - (level - 1) * 19, 101 - heroFrameHeight[heroState] - 1, 20);
                }
                break;
            default:
                break;
        }
    }

    public final void updateCustomers(Graphics graphics)
    {
        if (!roundOver && ++bounce >> 2 > 1)
        {
            bounce = 0;
        }
        int inRange = 0;
        for (int i = 0; i < enemyCount; i++)
        {
            if (enemyState[i] == 0 && !roundOver)
            {
                if (enemyX[i] > 60 && enemyX[i] < 72)
                {
                    bonusResult = 2;
                    roundOver = true;
                }
                enemyX[i] += enemyDirection[i] * enemySpeed[i];
            }
            else if (enemyState[i] == 3)
            {
                enemyX[i] -= enemyDirection[i] * (enemySpeed[i] * 8);
                if (enemyX[i] < -16 || enemyX[i] > 148)
                {
                    enemyState[i] = 4;
                }
            }
            if (enemyX[i] > -30 && enemyX[i] < 162 && enemyState[i] != 4)
            {
                if (autoPlay && enemyX[i] - 15 < 102 && enemyX[i] + 15 > 30 && enemyState[i] == 0)
                {
                    inRange++;
                }
                drawSprite(graphics, enemyWalkImages[enemyType[i]], enemyX[i],
                        propOffset - enemyFrameHeight[enemyType[i]][0] + (bounce >> 2), enemyFrameWidth[enemyType[i]][0],
                        enemyFrameHeight[enemyType[i]][0], level, 4, enemyDirection[i]);
            }
        }
        graphics.setClip(0, propOffset, 176, 4);
        graphics.drawImage(bufferImage, 0, 0, 20);
        if (autoPlay && !pouring)
        {
            int active = 0;
            for (int i = 0; i < 8; i++)
            {
                if (drinkActive[i])
                {
                    active++;
                }
            }
            if (active < inRange && active < 8 && active + 1 < enemyX.length)
            {
                try
                {
                    // order customers by distance from the bar centre
                    int[] order = new int[enemyX.length];
                    for (int i = 0; i < order.length; i++)
                    {
                        int pos;
                        for (pos = 0; pos < i && Math.abs(66 - enemyX[i]) >= Math.abs(66 - enemyX[order[pos]]); pos++) {}
                        if (pos < i)
                        {
                            System.arraycopy(order, pos, order, pos + 1, i - pos);
                        }
                        order[pos] = i;
                    }
                    int target = order[active];
                    serveDrink(enemyX[target] < 66 ? -1 : 1, enemyType[target]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void updateDrinks(Graphics graphics)
    {
        for (int i = 0; i < 8; i++)
        {
            if (drinkActive[i])
            {
                if (!roundOver)
                {
                    drinkX[i] += drinkDirection[i] * 6;
                }
                for (int j = 0; j < enemyCount; j++)
                {
                    if (enemyState[j] == 0 && drinkX[i] < enemyX[j] + 8 && drinkX[i] > enemyX[j] - 8)
                    {
                        if (drinkType[i] == enemyType[j])
                        {
                            enemyState[j] = 3;
                            drinkActive[i] = false;
                            showResult(5, drinkX[i], 57);
                        }
                        else
                        {
                            bonusResult = 3;
                            roundOver = true;
                            drinkDirection[i] = 0;
                        }
                    }
                }
                if (drinkX[i] < -16 || drinkX[i] > 132)
                {
                    drinkActive[i] = false;
                }
                int row = drinkDirection[i];
                if (row < 0)
                {
                    row = 0;
                }
                graphics.setClip(0, 70, 132, 19);
                drawSprite(graphics, drinkImages[drinkType[i]], drinkX[i], 70, 10, 19, 0, 1, row);
            }
        }
    }

    public final synchronized void serveDrink(int direction, int type)
    {
        if (state == 6 && !roundOver)
        {
            for (int i = 0; i < 8; i++)
            {
                if (!drinkActive[i])
                {
                    drinkActive[i] = true;
                    drinkX[i] = 66;
                    drinkDirection[i] = direction;
                    drinkType[i] = type;
                    i = 99;
                }
            }
            pouring = true;
            facing = direction;
        }
    }

    public final void drawHero(Graphics graphics)
    {
        drawShadow(graphics, heroX + knockTimer * -facing * 5, floorY);
        switch (heroState)
        {
            case 0:
                drawSprite(graphics, heroImages[0], heroX + knockTimer * -facing * 5, floorY - heroFrameHeight[heroState],
                        heroFrameWidth[heroState], heroFrameHeight[heroState], 0, 0, facing);
                if (++knockTimer == 20)
                {
                    enemyState[attackerIndex] = 0;
                }
                if (knockTimer > 30)
                {
                    if (lives < 0)
                    {
                        state = 7;
                        gameOverTimer = 25;
                        unloadPack();
                        loadPack(5);
                        screenImage = loadImage(15);
                        break;
                    }
                    startWave();
                }
                break;
            case 2:
                if (++animTick >> 1 >= heroFrameCount[2])
                {
                    animTick = 0;
                }
                animFrame = animTick >> 1;
                drawSprite(graphics, heroImages[2], heroX, floorY - heroFrameHeight[2], heroFrameWidth[2], heroFrameHeight[2],
                        animFrame, 4, facing);
                break;
            case 3:
            case 4:
                {
                    int offset = 0;
                    animFrame = animTick >> 1;
                    if (heroState == 4)
                    {
                        if (animTick >> 1 == 2)
                        {
                            animFrame = 1;
                        }
                    }
                    else
                    {
                        offset = punchOffsets[level];
                        if (animTick >> 1 == 2)
                        {
                            animFrame = 0;
                        }
                    }
                    if (animFrame == 1 && !hitVisible)
                    {
                        checkHit();
                    }
                    drawSprite(graphics, heroImages[heroState], heroX + offset * facing, floorY - heroFrameHeight[heroState],
                            heroFrameWidth[heroState], heroFrameHeight[heroState], animFrame, 2, facing);
                    if (++animTick >> 1 >= heroFrameCount[heroState])
                    {
                        animTick = 0;
                        heroState = 2;
                    }
                    break;
                }
            case 5:
                animFrame = ++animTick >> 1;
                if (animFrame >= heroFrameCount[5])
                {
                    if (level != 2 && level != 3 && level != 4)
                    {
                        animFrame = 0;
                        animTick = 0;
                    }
                    else
                    {
                        animFrame = heroFrameCount[5] - 1;
                    }
                }
                drawSprite(graphics, heroImages[heroState], heroX, floorY - heroFrameHeight[heroState], heroFrameWidth[heroState],
                        heroFrameHeight[heroState], animFrame, 0, 0);
                break;
            default:
                break;
        }
    }

    public final void checkHit()
    {
        for (int i = 0; i < enemyCount; i++)
        {
            if (enemyState[i] == 0 && hitX > enemyX[i] - 15 && hitX < enemyX[i] + 15)
            {
                if (level != 4 && enemyType[i] == 2)
                {
                    playSound(8);
                    enemyState[i] = 1;
                    hitVisible = true;
                    showResult(0, enemyX[i], floorY - heroFrameHeight[2]);
                    i = enemyCount;
                }
                else if (attackType != enemyType[i] && (level != 4 || enemyType[i] != 2 || attackType != specialEnemyType))
                {
                    playSound(8);
                    showResult(-1, 66, floorY - heroFrameHeight[2]);
                    i = enemyCount;
                }
                else
                {
                    playSound(8);
                    enemyState[i] = 1;
                    hitVisible = true;
                    if (enemyDirection[i] == -1 && enemyX[i] > 82 || enemyDirection[i] == 1 && enemyX[i] < 50)
                    {
                        showResult(3, enemyX[i], floorY - heroFrameHeight[2]);
                    }
                    else if (enemyDirection[i] == -1 && enemyX[i] > 78 || enemyDirection[i] == 1 && enemyX[i] < 54)
                    {
                        showResult(2, enemyX[i], floorY - heroFrameHeight[2]);
                    }
                    else if (enemyDirection[i] == -1 && enemyX[i] > 74 || enemyDirection[i] == 1 && enemyX[i] < 58)
                    {
                        showResult(1, enemyX[i], floorY - heroFrameHeight[2]);
                    }
                }
            }
        }
    }

    public final void updateEnemies(Graphics graphics)
    {
        int rightReach = heroX + 15;
        int leftReach = heroX - 15;
        for (int i = 0; i < enemyCount; i++)
        {
            if (autoPlay && enemyState[i] == 0 && (level == 4 || enemyType[i] != 2))
            {
                if (rightReach > enemyX[i] - 15 && rightReach < enemyX[i] + 15)
                {
                    attack(1, enemyType[i]);
                }
                else if (leftReach > enemyX[i] - 15 && leftReach < enemyX[i] + 15)
                {
                    attack(-1, enemyType[i]);
                }
            }
            switch (enemyState[i])
            {
                case 0:
                    if (heroState != 0)
                    {
                        advanceEnemy(i);
                    }
                    if (enemyX[i] > -30 && enemyX[i] < 162)
                    {
                        drawShadow(graphics, enemyX[i], floorY);
                        enemyFrameCount = 4;
                        drawSprite(graphics, enemyWalkImages[enemyType[i]], enemyX[i], floorY - enemyFrameHeight[enemyType[i]][0],
                                enemyFrameWidth[enemyType[i]][0], enemyFrameHeight[enemyType[i]][0], enemyFrame[i] >> 1,
                                enemyFrameCount, enemyDirection[i]);
                    }
                    break;
                case 1:
                    if (blink == 0)
                    {
                        drawSprite(graphics, enemyFallImages[enemyType[i]], enemyX[i] + enemyFallTime[i] * (-enemyDirection[i] * 2),
                                floorY - enemyFrameHeight[enemyType[i]][1] - fallArc[enemyFallTime[i] / 3],
                                enemyFrameWidth[enemyType[i]][1], enemyFrameHeight[enemyType[i]][1], 0, 0, enemyDirection[i]);
                    }
                    if (++enemyFallTime[i] > 17)
                    {
                        enemyState[i] = 4;
                        if (survivalMode && i == (enemyCount >> 1) - 1)
                        {
                            wave++;
                            int savedFacing = facing;
                            setupWave();
                            facing = savedFacing;
                        }
                    }
                    break;
                case 2:
                    drawShadow(graphics, enemyX[i], floorY);
                    drawSprite(graphics, attackerImage, enemyX[i], floorY - enemyFrameHeight[enemyType[i]][2],
                            enemyFrameWidth[enemyType[i]][2], enemyFrameHeight[enemyType[i]][2], 0, 0, enemyDirection[i]);
                    break;
                default:
                    break;
            }
        }
    }

    public final void advanceEnemy(int index)
    {
        enemyX[index] += enemyDirection[index] * enemySpeed[index];
        if (++enemyFrame[index] >> 1 > 3)
        {
            enemyFrame[index] = 0;
        }
        if (enemyDirection[index] == 1 && enemyX[index] > heroX - 11 || enemyDirection[index] == -1 && enemyX[index] < heroX + 11)
        {
            if (level != 4 && enemyType[index] == 2)
            {
                enemyState[index] = 4;
                showResult(4, 66, floorY - heroFrameHeight[2]);
                if (survivalMode && index == enemyCount - 1 >> 1)
                {
                    wave++;
                    int savedFacing = facing;
                    setupWave();
                    facing = savedFacing;
                }
            }
            else
            {
                heroHit(index);
            }
        }
    }

    public final void drawSprite(Graphics graphics, Image image, int x, int y, int frameWidth, int frameHeight, int frame,
            int frameCount, int row)
    {
        int clipX = x - (frameWidth >> 1);
        if (x - (frameWidth >> 1) < 132 && x + (frameWidth >> 1) > 0)
        {
            graphics.setClip(clipX, y, frameWidth, frameHeight);
            if (row != 1)
            {
                row = 0;
            }
            graphics.drawImage(image, x - (frameWidth >> 1) - frame * frameWidth, y - row * frameHeight, 20);
        }
    }

    public final void drawWaveStatus(Graphics graphics)
    {
        drawHud(graphics);
        drawPopup(graphics);
        graphics.setClip(0, 0, 132, 188);
        if (hitVisible)
        {
            graphics.drawImage(hitImage, hitX, hitY, 17);
            if (++hitTimer > 2)
            {
                hitVisible = false;
            }
        }
        if (bannerStep < 66 && !survivalMode)
        {
            bannerStep += 2;
            graphics.setClip(66 - bannerStep * 2, 0, bannerStep * 4, 188);
            drawText(graphics, waveText + " " + (wave + 1), 66, 55, 17, true, 16777215);
        }
        if (roundOver)
        {
            endTimer++;
            if (endTimer == 10)
            {
                heroState = 5;
                animTick = 0;
                measureHero(5);
            }
            if (endTimer > 10 && endTimer < 30)
            {
                switch (winMessage)
                {
                    case 0:
                        text = haveItText;
                        break;
                    case 1:
                        text = sortedText;
                        break;
                    case 2:
                        text = learnYaText;
                        break;
                    case 3:
                        text = niceOneText;
                        break;
                    default:
                        break;
                }
                drawText(graphics, "" + text, 66, 50, 17, true, 16777215);
            }
            if (endTimer > 35)
            {
                fillBox(graphics, 8204101, 13, 47, 106, 95, true);
                drawText(graphics, rankingText, 66, 55, 17, false, 16777215);
                for (int i = 0; i <= level; i++)
                {
                    drawText(graphics, "" + levelYears[i], 19, 70 + i * 13, 20, false, 16777215);
                    for (int j = 0; j < 3; j++)
                    {
                        textColour = 16777215;
                        if (grades[i][j] == "A" && i == level && j == wave && endTimer < 50)
                        {
                            textColour = flashColours[colourCycle];
                        }
                        if (i != level || j != wave || blink == 1 || endTimer > 55)
                        {
                            drawText(graphics, "" + grades[i][j], 68 + j * 15, 70 + i * 13, 17, false, textColour);
                        }
                    }
                }
            }
            if (endTimer > 50 && blink == 0)
            {
                score += 50;
                hudDirty = true;
                if (wave >= 2)
                {
                    state = 10;
                    timer = 0;
                }
                else
                {
                    nextWave();
                }
            }
        }
    }

    public final void drawPopup(Graphics graphics)
    {
        if (popupVisible)
        {
            graphics.setClip(0, 0, 132, 188);
            popupSpeed >>= 1;
            popupY -= popupSpeed;
            drawText(graphics, popupText, popupX, popupY, 17, true, popupColour);
            if (popupSpeed <= 0 && ++popupTimer > 6)
            {
                popupVisible = false;
            }
        }
    }

    public final void drawHud(Graphics graphics)
    {
        if (hudDirty)
        {
            graphics.setClip(0, 0, 132, 29);
            graphics.drawImage(bufferImage, 66, 0, 17);
            graphics.setClip(0, 154, 132, 34);
            graphics.drawImage(bufferImage, 66, 0, 17);
            graphics.setClip(0, 0, 132, 188);
            if (lives < 4)
            {
                for (int i = 0; i < lives; i++)
                {
                    graphics.drawImage(lifeImage, 6 + i * 13, 17, 6);
                }
            }
            else
            {
                graphics.drawImage(lifeImage, 6, 17, 6);
                drawText(graphics, "x " + lives, 30, 14, 17, true, 16777215);
            }
            drawText(graphics, "" + (survivalMode ? survivalHighScore : arcadeHighScore), 66, 14, 17, true, 16777062);
            drawText(graphics, "" + score, 127, 14, 24, true, 16777215);
            hudDirty = false;
        }
    }

    public final void fillBox(Graphics graphics, int colour, int x, int y, int width, int height, boolean rounded)
    {
        graphics.setColor(colour);
        if (rounded)
        {
            graphics.fillRoundRect(x, y, width, height, 9, 9);
            graphics.setColor(16777215);
            graphics.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 9, 9);
        }
        else
        {
            graphics.fillRect(x, y, width, height);
        }
    }

    public final void returnToMenu()
    {
        if (survivalMode)
        {
            if (score > survivalHighScore)
            {
                survivalHighScore = score;
                saveSettings();
            }
        }
        else if (score > arcadeHighScore)
        {
            arcadeHighScore = score;
            saveSettings();
        }
        releaseImages();
        unloadPack();
        loadPack(5);
        randomInt(7);
        instructionsVisible = false;
        loading = false;
        loadingTimer = 0;
        menuSelection = 0;
        page = 0;
        timer = 1;
        state = 1;
        buildScreen(0);
        logoY = -30;
        bounce = 16;
        heroX = -88;
        playSound(9);
    }

    public final synchronized void attack(int direction, int type)
    {
        if (state == 5 && heroState == 2 && !roundOver || animTick >> 1 == 2 && (heroState == 3 || heroState == 4))
        {
            if (type == 0)
            {
                heroState = 3;
                hitY = floorY - 34;
            }
            else
            {
                heroState = 4;
                hitY = floorY - 20;
            }
            hitVisible = false;
            attackType = type;
            hitTimer = 0;
            animTick = 0;
            facing = direction;
            hitX = heroX + direction * 15;
        }
    }

    public final void heroHit(int index)
    {
        if (enemyDirection[index] == 1)
        {
            facing = -1;
        }
        else
        {
            facing = 1;
        }
        int variant = enemyType[index];
        attackerIndex = index;
        if (level == 4)
        {
            unloadPack();
            if (variant == 2)
            {
                variant = specialEnemyType;
            }
            loadPack(enemyPack[enemyType[index]]);
        }
        enemyState[index] = 2;
        attackerImage = loadImage(9 + variant * 3);
        enemyFrameWidth[enemyType[index]][2] = attackerImage.getWidth();
        enemyFrameHeight[enemyType[index]][2] = attackerImage.getHeight() >> 1;
        enemyState[index] = 2;
        heroState = 0;
        lives--;
        knockTimer = 0;
        animTick = 0;
        if (lives >= 0)
        {
            hudDirty = true;
        }
        playSound(6);
    }

    public final synchronized void select()
    {
        if (aboutVisible)
        {
            aboutVisible = false;
            buildScreen(0);
            return;
        }
        switch (state)
        {
            case 2:
                switch (menuSelection)
                {
                    case 0:
                        stopSound();
                        survivalMode = false;
                        loading = true;
                        loadingTimer = 10;
                        playSound(8);
                        if (cycleEndings)
                        {
                            endingCycle = 10;
                            buildScreen(3);
                            state = 8;
                            timer = 132;
                            loading = false;
                        }
                        break;
                    case 1:
                        stopSound();
                        survivalMode = true;
                        loading = true;
                        loadingTimer = 10;
                        playSound(8);
                        break;
                    case 2:
                        if (!instructionsVisible)
                        {
                            screenImage = loadImage(8);
                            instructionsArrowImage = loadImage(14);
                            heroX = -88;
                            slideSpeed = 32;
                            instructionsVisible = true;
                            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            wrapText(storyText);
                            break;
                        }
                        if (heroX >= 0 && ++page > lastPage)
                        {
                            page = 0;
                            textLines = null;
                            instructionsVisible = false;
                            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        }
                        break;
                    case 3:
                        {
                            if (sound == 1)
                            {
                                text = soundOffText;
                                stopSound();
                                sound = 0;
                            }
                            else
                            {
                                sound = 1;
                                text = soundOnText;
                                playSound(8);
                            }
                            bufferGraphics.setClip(0, 0, 132, 188);
                            bufferGraphics.setColor(0);
                            int width = 86;
                            bufferGraphics.fillRect(66 - (width >> 1), 91, width, 15);
                            drawBitmapText(bufferGraphics, text, 66, 91, 17);
                            saveSettings();
                            break;
                        }
                    case 4:
                        aboutVisible = true;
                        buildScreen(0);
                        break;
                    case 5:
                        stopSound();
                        saveSettings();
                        canvas.midlet.destroyApp(true);
                        canvas.midlet.notifyDestroyed();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                if (wipeStep < 132)
                {
                    wipeStep = 132;
                    break;
                }
                if (introStep < 70 && lineCount > 4)
                {
                    introStep = 69;
                    break;
                }
                if (introStep < 140)
                {
                    if (lineCount > (introPage + 1) * 4)
                    {
                        introStep = 69;
                        break;
                    }
                    introStep = 140;
                    break;
                }
                if (introStep < 180)
                {
                    introStep = 180;
                    break;
                }
                if (introStep < 220)
                {
                    introStep = 220;
                }
                break;
            case 8:
                if (cycleEndings)
                {
                    endingCycle--;
                    buildScreen(3);
                    if (endingCycle < 0)
                    {
                        loading = true;
                        loadingTimer = 0;
                    }
                    break;
                }
                loading = true;
                loadingTimer = 0;
                break;
            case 9:
                switch (menuSelection)
                {
                    case 0:
                        hudDirty = true;
                        if (pausedState == 3 && !bonusRound)
                        {
                            introStep = 0;
                            startWave();
                        }
                        state = pausedState;
                        break;
                    case 1:
                        if (sound == 1)
                        {
                            sound = 0;
                        }
                        else
                        {
                            sound = 1;
                            playSound(8);
                        }
                        saveSettings();
                        break;
                    case 2:
                        loading = true;
                        loadingTimer = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public final void moveUp()
    {
        switch (state)
        {
            case 2:
                if (--menuSelection < 0)
                {
                    menuSelection = 5;
                }
                break;
            case 9:
                if (--menuSelection < 0)
                {
                    menuSelection = 2;
                }
                break;
            default:
                break;
        }
    }

    public final void moveDown()
    {
        switch (state)
        {
            case 2:
                if (++menuSelection > 5)
                {
                    menuSelection = 0;
                }
                break;
            case 9:
                if (++menuSelection > 2)
                {
                    menuSelection = 0;
                }
                break;
            default:
                break;
        }
    }

    public final void drawText(Graphics graphics, String string, int x, int y, int anchor, boolean shadow, int colour)
    {
        graphics.setFont(font);
        if (shadow)
        {
            graphics.setColor(0);
            graphics.drawString(string, x + 1, y + 1, anchor);
        }
        graphics.setColor(colour);
        graphics.drawString(string, x, y, anchor);
    }

    public static int randomInt(int bound)
    {
        return Math.abs(random.nextInt()) % bound;
    }

    public final void drawBitmapText(Graphics graphics, String string, int x, int y, int anchor)
    {
        int startX = x;
        if (anchor == 17)
        {
            startX = x - string.length() * 3;
        }
        for (int i = 0; i < string.length(); i++)
        {
            // the font sheet holds 24 glyphs of 6x13 per row, starting at '!'
            int glyph = string.charAt(i) - 33;
            int sourceY = glyph / 24 * 13;
            int sourceX;
            if (glyph < 24)
            {
                sourceX = glyph * 6;
            }
            else if (glyph < 48)
            {
                sourceX = (glyph - 24) * 6;
            }
            else if (glyph < 72)
            {
                sourceX = (glyph - 48) * 6;
            }
            else
            {
                if (glyph >= 96)
                {
                    continue;
                }
                sourceX = (glyph - 72) * 6;
            }
            graphics.setClip(startX + i * 6, y, 6, 13);
            graphics.drawImage(fontImage, startX + i * 6 - sourceX, y - sourceY, 20);
        }
    }

    public final void wrapText(String string)
    {
        wrapText(string, 0, true);
    }

    public final void wrapText(String string, int margin, boolean retry)
    {
        String line = "";
        textLines = new String[45];
        int maxWidth = 119 - margin;
        if (instructionsVisible)
        {
            maxWidth = 65 - margin;
        }
        int lineIndex = 0;
        lineCount = 0;
        int breakIndex = 0;
        int breakLength = 0;
        int length = 0;
        for (int i = 0; i < string.length(); i++)
        {
            char character = string.charAt(i);
            length++;
            line = line + string.charAt(i);
            if ((character == ' ' || character == '.' || character == '!' || character == '?')
                    && (i + 1 >= string.length() || character != '.' && character != ' ' || string.charAt(i + 1) != '.'))
            {
                breakIndex = i;
                breakLength = length;
            }
            if (font.stringWidth(line) >= maxWidth || i >= string.length() - 1)
            {
                if (lineIndex >= textLines.length && lineIndex < 1000)
                {
                    String[] grown = new String[textLines.length + textLines.length / 2];
                    System.arraycopy(textLines, 0, grown, 0, textLines.length);
                    textLines = grown;
                }
                textLines[lineIndex] = line.substring(0, breakLength).trim();
                i = breakIndex;
                lineIndex++;
                lineCount++;
                line = "";
                length = 0;
            }
        }
        lastPage = (lineCount - 1) / 7;
        // avoid a page holding a single line by narrowing the text
        if (retry)
        {
            if (!instructionsVisible)
            {
                if (lineCount % 4 == 1)
                {
                    if (margin < 25)
                    {
                        wrapText(string, margin + 5, true);
                    }
                    else
                    {
                        wrapText(string, 0, false);
                    }
                }
            }
            else if (lineCount % 7 == 1)
            {
                if (margin < 25)
                {
                    wrapText(string, margin + 5, true);
                }
                else
                {
                    wrapText(string, 0, false);
                }
            }
        }
    }

    public final void unloadPack()
    {
        loadedPack = -1;
        packData = null;
        System.gc();
    }

    public final void loadPack(int pack)
    {
        try
        {
            if (pack == loadedPack)
            {
                return;
            }
            if (packData != null)
            {
                unloadPack();
            }
            InputStream resourceAsStream = getClass().getResourceAsStream(packNames[pack]);
            packData = new byte[(resourceAsStream.read() & 0xff) << 24 | (resourceAsStream.read() & 0xff) << 16
                    | (resourceAsStream.read() & 0xff) << 8 | resourceAsStream.read() & 0xff];
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.readFully(packData);
            stream.close();
            resourceAsStream.close();
        }
        catch (Exception e) {}
        loadedPack = pack;
    }

    // Rebuilds a tiled, palette-based image from the loaded pack; tiles with the high bit set are mirrored copies.
    public final Image loadImage(int index)
    {
        tempImage = null;
        System.gc();
        int offset = (packData[index * 6 + 2] & 0xff) << 24 | (packData[index * 6 + 3] & 0xff) << 16
                | (packData[index * 6 + 4] & 0xff) << 8 | packData[index * 6 + 5] & 0xff;
        int length = (packData[index * 6 + 6] & 0xff) << 8 | packData[index * 6 + 7] & 0xff;
        byte paletteIndex = packData[offset++];
        int tileWidth = packData[offset++] & 0xff;
        int tileHeight = packData[offset++] & 0xff;
        int columns = packData[offset++] & 0xff;
        int rows = packData[offset++] & 0xff;
        int paletteEntry = packData[0] + paletteIndex;
        int paletteOffset = (packData[paletteEntry * 6 + 2] & 0xff) << 24 | (packData[paletteEntry * 6 + 3] & 0xff) << 16
                | (packData[paletteEntry * 6 + 4] & 0xff) << 8 | packData[paletteEntry * 6 + 5] & 0xff;
        int paletteLength = (packData[paletteEntry * 6 + 6] & 0xff) << 8 | packData[paletteEntry * 6 + 7] & 0xff;
        byte[] palette = new byte[paletteLength];
        System.arraycopy(packData, paletteOffset, palette, 0, paletteLength);
        int dataPos = offset + columns * rows;
        byte[] pixels;
        if (palette.length > 48)
        {
            pixels = new byte[columns * rows * tileWidth * tileHeight];
        }
        else
        {
            pixels = new byte[(columns * tileWidth + 1 >> 1) * rows * tileHeight];
        }
        try
        {
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < columns; col++)
                {
                    if ((packData[offset + row * columns + col] & 0x80) == 0)
                    {
                        if (palette.length > 48)
                        {
                            for (int py = 0; py < tileHeight; py++)
                            {
                                for (int px = 0; px < tileWidth; px++)
                                {
                                    pixels[((row * tileHeight + py) * columns + col) * tileWidth + px] = packData[dataPos++];
                                }
                            }
                        }
                        else
                        {
                            for (int py = 0; py < tileHeight; py++)
                            {
                                int packed = 0;
                                int nibble = 0;
                                int px = 0;
                                while (px < tileWidth)
                                {
                                    if (nibble == 0)
                                    {
                                        packed = packData[dataPos++];
                                    }
                                    else
                                    {
                                        packed >>= 4;
                                    }
                                    if ((col * tileWidth + px & 1) == 0)
                                    {
                                        pixels[(row * tileHeight + py) * (columns * tileWidth + 1 >> 1) + (col * tileWidth + px >> 1)] |= (packed & 0xf)
                                                << 4;
                                    }
                                    else
                                    {
                                        pixels[(row * tileHeight + py) * (columns * tileWidth + 1 >> 1) + (col * tileWidth + px >> 1)] |= packed & 0xf;
                                    }
                                    px++;
                                    nibble = nibble + 1 & 1;
                                }
                            }
                        }
                    }
                    else
                    {
                        int sourceTile = packData[offset + row * columns + col] & 0x7f;
                        for (int sourceRow = 0; sourceRow < rows; sourceRow++)
                        {
                            for (int sourceCol = 0; sourceCol < columns; sourceCol++)
                            {
                                if (packData[offset + sourceRow * columns + sourceCol] == sourceTile)
                                {
                                    if (palette.length > 48)
                                    {
                                        for (int py = 0; py < tileHeight; py++)
                                        {
                                            for (int px = 0; px < tileWidth; px++)
                                            {
                                                pixels[((row * tileHeight + py) * columns + col) * tileWidth + px] = pixels[((sourceRow * tileHeight + py)
                                                        * columns + sourceCol) * tileWidth + tileWidth - 1 - px];
                                            }
                                        }
                                    }
                                    else
                                    {
                                        for (int py = 0; py < tileHeight; py++)
                                        {
                                            for (int px = 0; px < tileWidth; px++)
                                            {
                                                int value = pixels[(sourceRow * tileHeight + py) * (columns * tileWidth + 1 >> 1)
                                                        + (sourceCol * tileWidth + tileWidth - 1 - px >> 1)];
                                                if ((sourceCol * tileWidth + tileWidth - 1 - px & 1) == 0)
                                                {
                                                    value >>= 4;
                                                }
                                                if ((col * tileWidth + px & 1) == 0)
                                                {
                                                    pixels[(row * tileHeight + py) * (columns * tileWidth + 1 >> 1) + (col * tileWidth + px >> 1)] |= (value
                                                            & 0xf) << 4;
                                                }
                                                else
                                                {
                                                    pixels[(row * tileHeight + py) * (columns * tileWidth + 1 >> 1) + (col * tileWidth + px >> 1)] |= value
                                                            & 0xf;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            return hitImage;
        }
        byte[] png = buildPng(columns * tileWidth, rows * tileHeight, palette.length > 48 ? 8 : 4, pixels, palette, true);
        return Image.createImage(png, 0, png.length);
    }

    // Writes an indexed PNG with an uncompressed (stored) zlib stream.
    public static byte[] buildPng(int width, int height, int bitDepth, byte[] pixels, byte[] palette, boolean transparent)
    {
        int rowBytes = width * bitDepth + 7 >> 3;
        int dataLength = (rowBytes + 1) * height;
        byte[] png = new byte[80 + dataLength + palette.length + (transparent ? 13 : 0)];
        System.arraycopy(PNG_HEADER, 0, png, 0, 29);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        png[24] = (byte) bitDepth;
        // 1347179589 is the "PLTE" chunk type
        int pos = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), palette.length), 1347179589);
        System.arraycopy(palette, 0, png, pos, palette.length);
        int paletteEnd = pos + palette.length;
        int chunkPos = writeInt(png, paletteEnd, crc32(png, paletteEnd, palette.length + 4));
        if (transparent)
        {
            System.arraycopy(PNG_TRNS, 0, png, chunkPos, 13);
            chunkPos += 13;
        }
        // 1229209940 is the "IDAT" chunk type
        int dataPos = writeInt(png, writeInt(png, chunkPos, dataLength + 11), 1229209940);
        png[dataPos++] = 120;
        png[dataPos++] = -38;
        png[dataPos++] = 1;
        png[dataPos++] = (byte) dataLength;
        png[dataPos++] = (byte) (dataLength >> 8);
        png[dataPos++] = (byte) ~dataLength;
        png[dataPos++] = (byte) (~dataLength >> 8);
        for (int row = 0; row < height; row++)
        {
            png[dataPos++] = 0;
            System.arraycopy(pixels, row * rowBytes, png, dataPos, rowBytes);
            dataPos += rowBytes;
        }
        int dataEnd = dataPos;
        int adlerA = 1;
        int adlerB = 0;
        for (int i = dataEnd - dataLength; i < dataEnd; i++)
        {
            adlerA = (adlerA + (png[i] & 0xff)) % 65521;
            adlerB = (adlerB + adlerA) % 65521;
        }
        int adlerEnd = writeInt(png, dataEnd, (adlerB << 16) + adlerA);
        int endPos = writeInt(png, adlerEnd, crc32(png, adlerEnd, 15 + dataLength));
        System.arraycopy(PNG_END, 0, png, endPos, 12);
        return png;
    }

    public static int writeInt(byte[] bytes, int pos, int value)
    {
        bytes[pos++] = (byte) (value >> 24);
        bytes[pos++] = (byte) (value >> 16);
        bytes[pos++] = (byte) (value >> 8);
        bytes[pos++] = (byte) value;
        return pos;
    }

    public static int crc32(byte[] bytes, int end, int length)
    {
        int crc = -1;
        for (int i = end - length; i < end; i++)
        {
            int value = (crc ^ bytes[i]) & 0xff;
            for (int bit = 0; bit < 8; bit++)
            {
                if ((value & 1) == 1)
                {
                    value = 0xedb88320 ^ value >>> 1;
                }
                else
                {
                    value >>>= 1;
                }
            }
            crc = value ^ crc >>> 8;
        }
        return ~crc;
    }

    public final void playSound(int index)
    {
        if (sound != 0 && index >= 0 && index < 10)
        {
            if (sound == 1)
            {
                musicPlayer.playTune(index);
            }
        }
    }

    public final void stopSound()
    {
        musicPlayer.stopTune();
    }

    // Reads a little-endian int table from the level data; each entry holds offset and byte length.
    public final int[] readLevelData(int index)
    {
        int offset = (levelData[index << 2] & 0xff) + ((levelData[(index << 2) + 1] & 0xff) << 8);
        int[] values = new int[(levelData[(index << 2) + 2] & 0xff) + ((levelData[(index << 2) + 3] & 0xff) << 8) >> 2];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = (levelData[offset + (i << 2)] & 0xff) + ((levelData[offset + (i << 2) + 1] & 0xff) << 8)
                    + ((levelData[offset + (i << 2) + 2] & 0xff) << 16) + ((levelData[offset + (i << 2) + 3] & 0xff) << 24);
        }
        return values;
    }
}

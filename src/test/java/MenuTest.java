/*
 * Checks the main menu of the running game: moving over its items, the instructions and About
 * screens, the two key cheats, the Sound item with its saved settings record, and the menu theme.
 * The MIDlet starts once for the class, and toMenu brings each test back to the menu with auto
 * play, ending cycling and the score cleared. Every test drives the game only by painting frames
 * and pressing keys on the shared canvas, apart from the settings and music tests, which also call
 * the engine directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends GameHarness {

    /**
     * Runs once for the class, so every test shares one MIDlet, one engine and one settings store.
     */
    @BeforeClass
    public static void start() throws InterruptedException {
        startMidlet();
    }

    @Before
    public void menu() {
        toMenu();
    }

    @Test
    public void keysMoveOverTheSixItemsAndWrap() {
        press(Canvas.KEY_NUM8);
        assertEquals(1, game.menuSelection);
        // From item 1 the UP game action's key goes back to 0, and the 2 after it wraps from 0 to
        // the last item, 5.
        press(canvas.getKeyCode(Canvas.UP));
        press(Canvas.KEY_NUM2);
        assertEquals(5, game.menuSelection);
        // DOWN wraps from the last item back to 0, so the six items run from 0 to 5.
        press(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(0, game.menuSelection);
    }

    @Test
    public void instructionsSlideInAndPageThroughTheStory() {
        select(2);
        assertTrue(game.instructionsVisible);
        // This 5 comes while the picture is still sliding in, so the page must stay at 0.
        press(Canvas.KEY_NUM5);
        assertEquals("no page turns while the picture slides in", 0, game.page);
        // Ten frames let the slide finish at heroX 0, and from then on each 5 turns exactly one
        // page.
        frames(10);
        assertEquals(0, game.heroX);
        assertTrue(game.lastPage > 0);
        for (int page = 1; page <= game.lastPage; page++) {
            press(Canvas.KEY_NUM5);
            assertEquals(page, game.page);
        }
        // One 5 past the last page closes the instructions and leaves the game in state 2, the
        // menu.
        press(Canvas.KEY_NUM5);
        assertFalse(game.instructionsVisible);
        assertEquals(2, game.state);
    }

    @Test
    public void aboutShowsTheDescriptorAndAnyKeyClosesIt() {
        select(4);
        assertTrue(game.aboutVisible);
        assertEquals("www.example.com", game.text);
        // Closing with 1 rather than 5 shows that a key other than select closes About.
        press(Canvas.KEY_NUM1);
        assertFalse(game.aboutVisible);
        assertEquals(game.exitGameText, game.text);
    }

    @Test
    public void firstCheatTogglesAutoPlay() {
        // The two 8s in this sequence also move the menu cursor, but no 5 is pressed, so nothing
        // gets selected.
        int[] cheat = {Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM7};
        for (int i = 0; i < cheat.length; i++) {
            press(cheat[i]);
        }
        assertTrue(game.autoPlay);
        // The same eight keys entered a second time, after two other keys, turn auto play off
        // again, so the cheat toggles rather than sets.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM1);
        for (int i = 0; i < cheat.length; i++) {
            press(cheat[i]);
        }
        assertFalse(game.autoPlay);
    }

    @Test
    public void secondCheatMakesArcadeCycleThroughTheFiveEndings() {
        int[] cheat = {Canvas.KEY_NUM1, Canvas.KEY_NUM4, Canvas.KEY_NUM1, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM7, Canvas.KEY_NUM2};
        for (int i = 0; i < cheat.length; i++) {
            press(cheat[i]);
        }
        assertTrue(game.cycleEndings);
        // No key of the cheat selects anything.
        assertEquals("the cheat's two 2s moved up to About", 4, game.menuSelection);
        select(2);
        assertEquals("two 8s wrapped round to Arcade", 0, game.menuSelection);
        // cycleEndings sends Arcade straight to the ending screen, state 8.
        assertEquals(8, game.state);
        StringBuffer seen = new StringBuffer(game.endingGrade);
        // Each 5 moves to the next grade, A then E, D, C, B and round again, so the eleven grades
        // read show the cycle twice.
        for (int i = 0; i < 10; i++) {
            press(Canvas.KEY_NUM5);
            seen.append(game.endingGrade);
        }
        assertEquals("AEDCBAEDCBA", seen.toString());
        press(Canvas.KEY_NUM5);
        playUntilState(2, 40);
    }

    @Test
    public void soundItemTogglesSoundAndSavesIt() throws Exception {
        // The 5 inside select already toggles the sound, and the menu stays on that item, so the
        // next 5 toggles it back.
        select(3);
        assertEquals(0, game.sound);
        // Sound is the first big-endian int of the record.
        assertArrayEquals(new byte[] {0, 0, 0, 0}, firstBytesOfSettings(4));
        // A fresh engine loads the settings as it is built, so it shows what was saved.
        assertEquals(0, new PubBrawl(canvas).sound);
        press(Canvas.KEY_NUM5);
        assertEquals(1, game.sound);
        assertEquals(1, new PubBrawl(canvas).sound);
    }

    @Test
    public void themePlaysOnTheMenuOnlyWithSoundOn() {
        game.sound = 0;
        // Clearing the player first lets the null check prove that toMenu started nothing with the
        // sound off.
        game.musicPlayer.player = null;
        toMenu();
        assertNull(game.musicPlayer.player);
        game.sound = 1;
        toMenu();
        assertNotNull(game.musicPlayer.player);
        assertEquals(Player.STARTED, game.musicPlayer.player.getState());
        assertEquals("audio/midi", game.musicPlayer.player.getContentType());
        Player first = game.musicPlayer.player;
        // Returning to the menu again must close the player started before.
        toMenu();
        assertEquals("the theme played before is closed", Player.CLOSED, first.getState());
    }

    @Test
    public void aThemeThatFailsToLoadLeavesTheGameSilent() throws Exception {
        // MusicPlayer loaded anew by a loader that finds no MIDI file
        byte[] code = Files.readAllBytes(Paths.get(MusicPlayer.class.getResource("MusicPlayer.class").toURI()));
        // The loader defines MusicPlayer itself from the same bytecode, so that class's resource
        // lookups come here. Every other class goes to the parent, so PubBrawl stays the class
        // game belongs to and getConstructor matches.
        ClassLoader noTheme = new ClassLoader(MusicPlayer.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals("MusicPlayer") ? defineClass(name, code, 0, code.length) : super.loadClass(name, resolve);
            }

            public InputStream getResourceAsStream(String name) {
                return name.endsWith(".mid") ? null : super.getResourceAsStream(name);
            }
        };
        Class<?> musicPlayer = noTheme.loadClass("MusicPlayer");
        Object silent = musicPlayer.getConstructor(PubBrawl.class).newInstance(game);
        // Reflection is needed because this MusicPlayer is a different class from the compiled
        // one; if playTune or stopTune threw, invoke would wrap the exception and the test would
        // fail.
        musicPlayer.getMethod("playTune", int.class).invoke(silent, 9);
        musicPlayer.getMethod("stopTune").invoke(silent);
        assertNull(musicPlayer.getField("player").get(silent));
    }

    @Test
    public void settingsRecordHoldsSoundAndBothHighScoresBigEndian() throws Exception {
        game.sound = 0;
        game.arcadeHighScore = 0x01020304;
        game.survivalHighScore = 300;
        game.saveSettings();
        // Three big-endian ints: sound 0, then arcade 0x01020304 as 1 2 3 4, then survival 300 =
        // 1*256 + 44 as 0 0 1 44.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 3, 4, 0, 0, 1, 44}, firstBytesOfSettings(12));
        game.sound = 1;
        game.arcadeHighScore = 0;
        game.survivalHighScore = 0;
        // The fields hold other values first, so the asserts show that loadSettings read them from
        // the record.
        game.loadSettings();
        assertEquals(0, game.sound);
        assertEquals(0x01020304, game.arcadeHighScore);
        assertEquals(300, game.survivalHighScore);

        RecordStore.deleteRecordStore("PF");
        game.sound = 1;
        game.loadSettings();
        assertEquals("a missing store leaves the values", 1, game.sound);
        assertEquals(300, game.survivalHighScore);
    }

    public static byte[] firstBytesOfSettings(int count) throws Exception {
        // Opens the store without creating it, so it throws if nothing was saved; record 1 holds
        // the settings.
        RecordStore store = RecordStore.openRecordStore("PF", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        byte[] first = new byte[count];
        System.arraycopy(record, 0, first, 0, count);
        return first;
    }
}

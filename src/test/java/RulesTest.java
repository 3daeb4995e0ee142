/*
 * Checks the engine's rules by calling its methods on hand-set state instead of by play: how a
 * strike is graded, what regulars cost or give, wave and ending grades, image and level data
 * decoding, and text wrapping. The class starts the MIDlet once and leaves it in an arcade fight.
 * Because the game thread is stopped, the fields a test sets stay as set until it paints a frame
 * or calls a method. All tests share that one engine, so the level and level data that tests
 * change are put back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest extends GameHarness {

    @BeforeClass
    public static void start() throws InterruptedException {
        startMidlet();
        toMenu();
        startMode(0);
    }

    /** Puts a single walker on the floor of the wave in play, with the score cleared. */
    public static void oneEnemy(int level, int type, int x, int direction) {
        game.level = level;
        // One-element arrays replace the wave's own, so enemyCount 1 matches their length; score,
        // handled count and popup are cleared, so any result comes only from the call under test.
        game.enemyCount = 1;
        game.enemyType = new int[] {type};
        game.enemyX = new int[] {x};
        game.enemyDirection = new int[] {direction};
        game.enemyState = new int[] {0};
        game.enemyFrame = new int[1];
        game.enemySpeed = new int[] {2};
        game.score = 0;
        game.handledCount = 0;
        game.popupText = null;
    }

    public static String strike(int type, int x, int direction, int attackType) {
        oneEnemy(0, type, x, direction);
        game.attackType = attackType;
        // The hit point lies 15 pixels from 66, against the walking direction: 51 for a walker
        // going right (1) and 81 for one going left (-1).
        game.hitX = 66 - direction * 15;
        game.checkHit();
        // A null popup shows up as "null" in the result.
        return game.popupText + " " + game.score;
    }

    @Test
    public void checkHitGradesTheRightAttackByDistance() {
        // Going right with the hit point at 51: 49 is GREAT for 10, 50 to 53 is OK for 5, and 54
        // is POOR for 2.
        assertEquals("GREAT! 10", strike(0, 49, 1, 0));
        assertEquals("OK 5", strike(0, 50, 1, 0));
        assertEquals("OK 5", strike(0, 53, 1, 0));
        assertEquals("POOR 2", strike(0, 54, 1, 0));
        // Going left with the hit point at 81, the same grades mirror: 83 GREAT, 82 OK, 78 POOR.
        assertEquals("GREAT! 10", strike(1, 83, -1, 1));
        assertEquals("OK 5", strike(1, 82, -1, 1));
        assertEquals("POOR 2", strike(1, 78, -1, 1));
        assertEquals("! 0", strike(1, 83, -1, 0));
        assertEquals("the wrong attack leaves the thug walking", 0, game.enemyState[0]);
        // At 30 the thug is out of reach, so there is no popup and no score.
        assertEquals("null 0", strike(0, 30, 1, 0));
    }

    @Test
    public void regularsCostPointsWhenStruckAndThankYouWhenLetPastButNotIn1990() {
        assertEquals("ARSE! -10", strike(2, 49, 1, 0));
        // At level 3 the same strike on a regular gives OW! and +10.
        oneEnemy(3, 2, 49, 1);
        game.hitX = 51;
        game.checkHit();
        assertEquals("OW! 10", game.popupText + " " + game.score);

        oneEnemy(0, 2, 54, 1);
        // advanceEnemy moves the regular on from 54; it thanks the player for 10 at level 0 and
        // for nothing at level 3.
        game.advanceEnemy(0);
        assertEquals("Thanks! 10", game.popupText + " " + game.score);
        oneEnemy(3, 2, 54, 1);
        game.advanceEnemy(0);
        assertEquals("Thanks! 0", game.popupText + " " + game.score);
        // Level goes back to 0 for the tests that read it without setting it.
        game.level = 0;
    }

    @Test
    public void gradeForBounds() {
        // Bounds: 100 is A, 91 to 99 is B, 81 to 90 is C, 66 to 80 is D, and 65 is E.
        assertEquals("A", game.gradeFor(100));
        assertEquals("B", game.gradeFor(99));
        assertEquals("B", game.gradeFor(91));
        assertEquals("C", game.gradeFor(90));
        assertEquals("C", game.gradeFor(81));
        assertEquals("D", game.gradeFor(80));
        assertEquals("D", game.gradeFor(66));
        assertEquals("E", game.gradeFor(65));
    }

    @Test
    public void endingGradeAndHeadlineFollowTheRatingPoints() {
        int[] points = {15, 14, 11, 10, 6, 5, 4};
        String[] grades = {"A", "B", "B", "C", "C", "D", "E"};
        String[] headlines = {game.bestEndingText, game.goodEndingText, game.goodEndingText, game.goodEndingText, game.goodEndingText, game.badEndingText, game.badEndingText};
        for (int i = 0; i < points.length; i++) {
            game.ratingPoints = points[i];
            // 15 points give A with the best headline, 11 to 14 give B and 6 to 10 give C with the
            // good one, 5 gives D and 4 gives E with the bad one.
            game.buildScreen(3);
            assertEquals(grades[i], game.endingGrade);
            assertEquals(headlines[i], game.text);
        }
    }

    /** A pack holding one image record and one palette record, the palette in slot 1. */
    public static byte[] pack(byte[] image, byte[] palette) {
        // A 14-byte header comes before the records, with slots six bytes apart from offset 2: the
        // offset is written by writeInt and the length fits in one byte, so each record must stay
        // under 256 bytes.
        byte[] pack = new byte[14 + image.length + palette.length];
        pack[0] = 1;
        PubBrawl.writeInt(pack, 2, 14);
        pack[7] = (byte) image.length;
        PubBrawl.writeInt(pack, 8, 14 + image.length);
        pack[13] = (byte) palette.length;
        System.arraycopy(image, 0, pack, 14, image.length);
        System.arraycopy(palette, 0, pack, 14 + image.length, palette.length);
        return pack;
    }

    public static int[] decode(byte[] image, int colours) {
        byte[] palette = new byte[colours * 3];
        // Three bytes per colour: colour 1 becomes red, colour 2 blue, and colour 0 stays black,
        // which the expected pixels show as clear.
        palette[3] = (byte) 0xff;
        palette[8] = (byte) 0xff;
        game.packData = pack(image, palette);
        Image decoded = game.loadImage(0);
        int[] argb = new int[8];
        // Reads the 4 by 2 pixels, two 2x2 tiles side by side.
        decoded.getRGB(argb, 0, 4, 0, 0, 4, 2);
        // Setting loadedPack to -1 keeps the game from treating the test pack as the one it has
        // loaded.
        game.loadedPack = -1;
        return argb;
    }

    @Test
    public void loadImageDecodesFourAndEightBitTilesAndMirrorsFlaggedOnes() {
        int red = 0xffff0000;
        int blue = 0xff0000ff;
        // two 2x2 tiles, the second a mirrored copy of the first: red blue / clear red
        int[] expected = {red, blue, blue, red, 0, red, red, 0};
        // The same picture given as 4-bit pixels with 3 colours and as 8-bit pixels with 17
        // colours must decode alike.
        assertArrayEquals(expected, mask(decode(new byte[] {0, 2, 2, 2, 1, 0, (byte) 0x80, 0x21, 0x10}, 3)));
        assertArrayEquals(expected, mask(decode(new byte[] {0, 2, 2, 2, 1, 0, (byte) 0x80, 1, 2, 0, 1}, 17)));
    }

    /** Clears the colour of transparent pixels, which carry no colour of their own. */
    public static int[] mask(int[] argb) {
        for (int i = 0; i < argb.length; i++) {
            if ((argb[i] >>> 24) == 0) {
                argb[i] = 0;
            }
        }
        return argb;
    }

    @Test
    public void readLevelDataReadsLittleEndianIntTablesThroughTheSlots() {
        byte[] saved = game.levelData;
        // The ints after the slot offsets are little-endian: 44 1 0 0 is 44 + 256 = 300, and 112
        // 17 1 0 is 112 + 17*256 + 65536 = 70000.
        game.levelData = new byte[] {8, 0, 8, 0, 16, 0, 4, 0, -2, -1, -1, -1, 44, 1, 0, 0, 112, 17, 1, 0};
        assertArrayEquals(new int[] {-2, 300}, game.readLevelData(0));
        assertArrayEquals(new int[] {70000}, game.readLevelData(1));
        game.levelData = saved;
    }

    @Test
    public void wrapTextFitsTheLinesKeepsDotsTogetherAndNarrowsToAvoidAPageOfOneLine() {
        game.instructionsVisible = true;
        game.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        game.wrapText(game.survivalIntroText);
        // Instruction lines must stay under 65 pixels, intro lines under 119.
        assertLinesFit(game.survivalIntroText, 65);
        assertEquals("eight lines would leave one on the second page", 9, game.lineCount);
        assertEquals(1, game.lastPage);
        game.instructionsVisible = false;
        game.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        String wells = "Well...";
        // The text is thirteen "Well..." words, and each must stay whole on its line.
        for (int i = 1; i < 13; i++) {
            wells += " Well...";
        }
        game.wrapText(wells);
        assertLinesFit(wells, 119);
        assertEquals("five lines would leave one on the second intro page", 7, game.lineCount);
    }

    public static void assertLinesFit(String text, int width) {
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < game.lineCount; i++) {
            // Each line is narrower than the width, and joining the lines with single spaces gives
            // back the text, so breaks fall only at spaces and nothing is lost or split.
            assertTrue(game.textLines[i], game.font.stringWidth(game.textLines[i]) < width);
            joined.append(i > 0 ? " " : "").append(game.textLines[i]);
        }
        assertEquals(text, joined.toString());
    }
}

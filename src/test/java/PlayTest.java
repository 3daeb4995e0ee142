/*
 * Plays the game through its keys and frames: an arcade wave fought well, a game lost, bonus
 * rounds won and lost, auto play to the ending, a survival run and the pause menu. The MIDlet
 * starts once for the class, and each test begins at the menu with the random source reseeded to
 * 7. The walkers therefore come in the same order on every run, so counts, scores and grades can
 * be checked exactly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest extends GameHarness {

    @BeforeClass
    public static void start() throws InterruptedException {
        startMidlet();
    }

    @Before
    public void menu() {
        toMenu();
    }

    @Test
    public void arcadeWaveFoughtWithTheRightAttacksIsGradedAndScored() {
        startMode(0);
        assertEquals(6, game.enemyCount);
        playUntil(() -> game.wave == 1, true, 1000);
        assertEquals("A", game.grades[0][0]);
        // 110 = five thugs at 10 each for GREAT, 10 for the regular let past and 50 for the wave.
        assertEquals("five GREATs, a regular let past and the wave bonus", 5 * 10 + 10 + 50, game.score);
        assertEquals(3, game.lives);
    }

    @Test
    public void wrongAttackMissesAndThugsTakeEveryLifeUntilGameOver() {
        startMode(0);
        // Once the first walker is in reach it is answered with 4, which with this seed is the
        // wrong attack, so MISS shows and nothing scores.
        playUntil(() -> game.enemyX[0] >= 38, false, 200);
        press(Canvas.KEY_NUM4);
        frames(2);
        assertEquals(PubBrawl.MISS_TEXT, game.popupText);
        assertEquals(0, game.score);
        // Each pass waits for the hero to stand again after a hit (heroState 0), checks that one
        // life is gone, then waits for the next hit; no key is pressed, so the thugs keep landing.
        for (int lives = 2; lives >= 0; lives--) {
            playUntil(() -> game.heroState == 0, false, 400);
            assertEquals(lives, game.lives);
            playUntil(() -> game.heroState != 0, false, 400);
        }
        // The hit taken with no lives left ends the fight in state 7, and the menu follows.
        playUntil(() -> game.heroState == 0, false, 400);
        playUntil(() -> game.state != 5, false, 100);
        assertEquals("game over", 7, game.state);
        playUntilState(2, 100);
    }

    @Test
    public void eraEndsInABonusRoundWhereTheRightDrinkScoresAndAWrongOneEndsIt() {
        startMode(0);
        playUntil(() -> game.state == 6, true, 2000);
        assertTrue(game.bonusRound);
        // 490 = the 24 walkers of the waves of 6, 8 and 10 at 10 each, plus 150 for three waves
        // and 100 for the era.
        assertEquals("waves of 6, 8 and 10 handled, three wave bonuses and the era bonus", 240 + 3 * 50 + 100, game.score);
        int score = game.score;
        // The customer at index count/2 - 1 is served from the left with 1 or 4, and the next one
        // from the right with 3 or 6.
        int left = game.enemyCount / 2 - 1;
        playUntil(() -> game.enemyX[left] >= 0, false, 200);
        press(game.enemyType[left] == 0 ? Canvas.KEY_NUM1 : Canvas.KEY_NUM4);
        frames(10);
        assertEquals(PubBrawl.CHEERS_TEXT, game.popupText);
        assertEquals(score + 10, game.score);
        int right = left + 1;
        playUntil(() -> game.enemyX[right] <= 132, false, 200);
        // The keys are swapped here, 6 for type 0 and 3 otherwise, so this drink is wrong and the
        // round ends.
        press(game.enemyType[right] == 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM3);
        frames(20);
        assertTrue(game.roundOver);
        assertEquals(PubBrawl.ARSE_TEXT, game.text);
        // The round was not clean, so the next era's fight starts at level 1 with no life added.
        playUntilState(5, 400);
        assertEquals(1, game.level);
        assertEquals("no extra life", 3, game.lives);
    }

    @Test
    public void bonusRoundEndsTooSlowWhenACustomerReachesTheBar() {
        // startBonusRound is called straight from the menu, with level and lives set first.
        game.level = 2;
        game.lives = 3;
        game.startBonusRound();
        playUntilState(6, 400);
        // No drink is served, so the round ends by itself, and 12 more frames bring up the text.
        playUntil(() -> game.roundOver, false, 300);
        frames(12);
        assertEquals(PubBrawl.TOO_SLOW_TEXT, game.text);
        assertEquals(3, game.lives);
    }

    @Test
    public void aDrinkPassesACustomerWhoHasWalkedOut() {
        game.level = 0;
        game.startBonusRound();
        playUntilState(6, 400);
        int left = game.enemyCount / 2 - 1;
        // A customer placed past the left edge in state 3 is marked as walked out, state 4, on the
        // next frame.
        game.enemyX[left] = -4;
        game.enemyState[left] = 3;
        frames(1);
        assertEquals("walked out past the left edge", 4, game.enemyState[left]);
        // 1 - type gives the other drink type, one that would be wrong for this customer; with the
        // customer gone, the drink must pass and vanish within 16 frames without ending the round.
        game.serveDrink(-1, 1 - game.enemyType[left]);
        frames(16);
        assertFalse(game.drinkActive[0]);
        assertFalse(game.roundOver);
    }

    @Test
    public void autoPlayFightsAndServesThroughTheFiveErasToTheEnding() {
        game.autoPlay = true;
        select(0);
        playUntilState(8, 10000);
        // Four clean bonus rounds give 3 + 4 lives, and 14 rating points give grade B.
        assertEquals("every bonus round clean, an extra life each", 3 + 4, game.lives);
        assertEquals(4, game.level);
        assertEquals(14, game.ratingPoints);
        assertEquals("B", game.endingGrade);
        assertEquals(game.goodEndingText, game.text);
        // Waits until timer is 400 below tickerEnd, then a 5 leaves the ending.
        playUntil(() -> game.timer <= game.tickerEnd - 400, false, 1000);
        press(Canvas.KEY_NUM5);
        playUntilState(2, 40);
    }

    @Test
    public void survivalSendsRunsOf256AndTheFirstHitEndsItSavingTheBest() {
        game.survivalHighScore = 0;
        startMode(1);
        assertTrue(game.survivalMode);
        assertEquals(256, game.enemyCount);
        assertEquals(0, game.lives);
        playUntil(() -> game.handledCount > 0, true, 200);
        // The first walker handled scores 1, and its popup shows 1.
        assertEquals(1, game.score);
        assertEquals("1", game.popupText);
        // Without fighting, the next thug lands and ends the run at once.
        playUntilState(7, 400);
        playUntilState(2, 100);
        assertEquals(1, game.survivalHighScore);
        assertEquals("loaded at start", 1, new PubBrawl(canvas).survivalHighScore);
    }

    @Test
    public void pauseOffersContinueSoundAndQuitSavingABeatenHighScore() throws Exception {
        game.arcadeHighScore = 0;
        startMode(0);
        playUntil(() -> game.score > 0, true, 200);
        // # pauses the game in state 9 and keeps the fight's state 5 to return to.
        press(Canvas.KEY_POUND);
        assertEquals(9, game.state);
        assertEquals(5, game.pausedState);
        // 8 moves to Sound and 5 toggles it and saves it at once; byte 3 is the low byte of the
        // sound int.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertEquals(0, game.sound);
        assertEquals(0, MenuTest.firstBytesOfSettings(4)[3]);
        press(Canvas.KEY_NUM5);
        assertEquals(1, game.sound);
        // 2 goes back up to Continue, and 5 resumes the fight.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        assertEquals(5, game.state);

        // Being hidden pauses the game just as # does.
        canvas.hideNotify();
        assertEquals(9, game.state);
        // From Continue, 2 wraps to Quit; quitting saves the 10 scored, since it beats the high
        // score of 0.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        playUntilState(2, 40);
        assertEquals(10, game.arcadeHighScore);
        assertEquals("loaded at start", 10, new PubBrawl(canvas).arcadeHighScore);
    }
}

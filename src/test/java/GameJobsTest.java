/*
 * Drives GameCanvas through whole player tasks by pressing keys and stepping frames through Phone,
 * on the canvas that boot left at the main menu. The tests share the game's static state, so most
 * of them reset it first with Phone.menu or Phone.play, and the fixed name order keeps the exit
 * test last. Cells are addressed as x + y * 22 on the 22 by 22 board, and the counts expect the 84
 * border cells to be captured from the start. Phone pins the enemies and removes bonus cells, so
 * that each tap moves the player exactly one cell.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job of the game, played with keys on the real canvas. EXIT, which ends the MIDlet, runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
    /**
     * Phone.boot starts the MIDlet only once per JVM, so this class and GameRulesTest share one
     * canvas and its static state.
     */
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.boot();
    }

    @Test
    public void job01StartShowsTheSplashThenLoadsIntoTheMenu()
    {
        // Boot recorded the display's current screen when the menu first appeared, and that screen
        // must be the canvas itself.
        assertSame(GameCanvas.instance, Phone.currentAtMenu);
        // splashFrames is the frame count seen when the state first left the splash, so a value
        // over 50 means the splash ran its full length before loading began.
        assertTrue(Phone.splashFrames > 50);
        // Every image slot must hold an image after loading, and the image's name serves as the
        // failure message.
        for (int i = 0; i < GameCanvas.NUMIMAGES; i++)
        {
            assertNotNull(GameCanvas.imageNames[i], GameCanvas.images[i]);
        }
        // PLAY: the new record store holds no saved game
        assertEquals(3, Phone.menuSelAtStart);

        // the splash again, stepped: it lasts 50 frames, and a key ends it at once
        GameCanvas.gameState = GameCanvas.STATE_SPLASH;
        GameCanvas.frameCount = 0;
        // Phone.frame counts before it updates, so after 50 frames frameCount is 50 and the splash
        // holds. The 51st frame, at 51, moves on to loading.
        Phone.frames(50);
        assertEquals(GameCanvas.STATE_SPLASH, GameCanvas.gameState);
        Phone.frame();
        assertEquals(GameCanvas.STATE_LOAD, GameCanvas.gameState);
        GameCanvas.gameState = GameCanvas.STATE_SPLASH;
        GameCanvas.frameCount = 0;
        // The key press lands before the tap's frame, so that single frame already leaves the
        // splash, with frameCount only at 1.
        Phone.tap(Phone.UP);
        assertEquals(GameCanvas.STATE_LOAD, GameCanvas.gameState);
        // The test expects one frame of loading to reach the menu here, because every image is
        // still held from boot.
        Phone.frame();
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.gameState);
    }

    @Test
    public void job02ArrowsMoveOverTheMenuButNotOntoCONTWithoutASave()
    {
        Phone.menu(false);
        // Expected trace from PLAY at 3: LEFT stays at 3, then UP climbs to 2 and then 1. It stops
        // at 1 because CONT at 0 needs a save. RIGHT jumps to 4, DOWN reaches 5 and stops there,
        // and LEFT lands on 2.
        int[] keys = {Phone.LEFT, Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.LEFT};
        int[] sel = {3, 2, 1, 1, 4, 5, 5, 2};
        for (int i = 0; i < keys.length; i++)
        {
            Phone.tap(keys[i]);
            assertEquals("after key " + i, sel[i], GameCanvas.menuSel);
        }
        // With a save, the menu opens on CONT instead of PLAY.
        Phone.menu(true);
        assertEquals(0, GameCanvas.menuSel);
        // RIGHT followed by LEFT, starting from CONT, must come back to 0.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.LEFT);
        assertEquals(0, GameCanvas.menuSel);
    }

    @Test
    public void job03PlayStartsLevelOneAfterGetReady()
    {
        Phone.menu(false);
        // SELECT on PLAY starts a fresh game on level 0, with three lives and no score.
        Phone.tap(Phone.SELECT);
        assertEquals(GameCanvas.STATE_GAME, GameCanvas.gameState);
        assertEquals(0, GameCanvas.level);
        assertEquals(3, GameCanvas.lives);
        assertEquals(0, GameCanvas.score);
        // Get Ready spans the tap's own frame plus 19 more, and the 21st frame starts play. This
        // is why Phone.steady steps 20 frames after its tap.
        Phone.frames(19);
        assertEquals(GameCanvas.PHASE_LEVEL_SPLASH, GameCanvas.phase);
        Phone.frame();
        assertEquals(GameCanvas.PHASE_PLAYING, GameCanvas.phase);
    }

    @Test
    public void job04AClosedPathCapturesTheSmallerSide()
    {
        Phone.play();
        // The player starts at (10, 21) on the bottom border. Two steps up leave a path to (10,
        // 19), and LEFT adds the step to (9, 19), which is recorded as bit 1 on cell (9, 19).
        Phone.walk(Phone.UP, 2);
        Phone.tap(Phone.LEFT);
        assertEquals(1, GameCanvas.pathState);
        assertTrue((GameCanvas.cells[9 + 19 * 22] & 1) != 0);
        // back along the path erases it
        Phone.tap(Phone.RIGHT);
        // Stepping back onto the previous point removes the last edge.
        assertEquals(10, GameCanvas.playerX);
        assertEquals(0, GameCanvas.cells[9 + 19 * 22] & 1);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.DOWN);
        // onto the path's own corner: refused
        Phone.tap(Phone.RIGHT);
        assertEquals(9, GameCanvas.playerX);
        // Reaching the border at (9, 21) closes the path. The two cells inside the narrow loop,
        // (9, 19) and (9, 20), are captured, and their neighbours outside the loop are not.
        Phone.tap(Phone.DOWN);
        assertEquals(0, GameCanvas.pathState);
        assertTrue(Phone.captured(9, 19) && Phone.captured(9, 20));
        assertFalse(Phone.captured(10, 19) || Phone.captured(8, 20));
        // Score traced: 10 * 2 * 100 / 484 = 2000 / 484, which is 4 in integer division. This is
        // the same formula that GameRulesTest checks with larger captures.
        assertEquals(84 + 2, GameCanvas.cellsCaptured);
        assertEquals(2000 / 484, GameCanvas.score);
    }

    @Test
    public void job05TouchingAnEnemyCostsALifeUntilGameOver()
    {
        int best = GameCanvas.hiScore;
        Phone.play();
        // a small capture first, for a score; the path ends back at (10, 21)
        Phone.walk(Phone.LEFT, 2);
        Phone.walk(Phone.UP, 2);
        Phone.walk(Phone.RIGHT, 2);
        Phone.walk(Phone.DOWN, 2);
        int score = GameCanvas.score;
        assertTrue(score > 0);
        // Three rounds, one for each starting life, where lives is the count expected after each
        // loss.
        for (int lives = 2; lives >= 0; lives--)
        {
            // up column 10, past the capture, into the enemies held at the centre, (88, 104)
            for (int i = 0; i < 20 && GameCanvas.phase == GameCanvas.PHASE_PLAYING; i++) Phone.tap(Phone.UP);
            assertEquals(GameCanvas.PHASE_EXPLODING, GameCanvas.phase);
            assertEquals(10, GameCanvas.playerY);
            // The explosion holds for the hit frame plus 8 more, and the ninth frame after the hit
            // takes the life.
            Phone.frames(8);
            assertEquals(GameCanvas.PHASE_EXPLODING, GameCanvas.phase);
            Phone.frame();
            assertEquals(lives, GameCanvas.lives);
            if (lives > 0)
            {
                // back where the path left the captured area, with the path gone
                assertEquals(GameCanvas.PHASE_PLAYING, GameCanvas.phase);
                assertEquals(10, GameCanvas.playerX);
                assertEquals(19, GameCanvas.playerY);
                // Cell (10, 15) lay on the path just walked, so its clear bit 4 shows that the
                // path was erased.
                assertEquals(0, GameCanvas.cells[10 + 15 * 22] & 4);
            }
        }
        // The third loss ends the game, and the game counts as lost rather than won.
        assertEquals(GameCanvas.PHASE_AFTERGAME, GameCanvas.phase);
        assertFalse(GameCanvas.levelWon);
        // SELECT leaves the end screen for the menu with no saved game, so PLAY at 3 is selected.
        // The high score keeps the larger of the old best and this game's score.
        Phone.tap(Phone.SELECT);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.gameState);
        assertFalse(GameCanvas.hasSave);
        assertEquals(3, GameCanvas.menuSel);
        assertEquals(Math.max(best, score), GameCanvas.hiScore);
    }

    @Test
    public void job06ABonusGivesThePowerUpAndTheWeaponShootsASmallEnemy()
    {
        Phone.play();
        // Bit 128 is the bonus bit that Phone.steady clears from the whole board. Here it is set
        // on (10, 19) so that the next path crosses it.
        GameCanvas.cells[10 + 19 * 22] |= (byte) 128;
        GameCanvas.blinkOn = true;
        java.util.Random random = GameCanvas.random;
        // the draw picks power-up 1, the weapon
        GameCanvas.random = new java.util.Random()
        {
            public int nextInt()
            {
                return 1;
            }
        };
        try
        {
            // The square runs from (10, 21) to (9, 21) along the border, up to (9, 19), right
            // through the bonus at (10, 19) to (11, 19), and down to (11, 21).
            Phone.tap(Phone.LEFT);
            Phone.walk(Phone.UP, 2);
            Phone.walk(Phone.RIGHT, 2);
            Phone.walk(Phone.DOWN, 2);
        }
        finally
        {
            GameCanvas.random = random;
        }
        // Capturing the bonus clears its bit and fills the first power slot with the weapon, which
        // runs for 99 with bullets enabled.
        assertEquals(0, GameCanvas.cells[10 + 19 * 22] & 128);
        assertEquals(1, GameCanvas.powerSlots[0]);
        assertEquals(99, GameCanvas.weaponTimer);
        assertTrue(GameCanvas.bulletsOn);

        // up column 11, below the enemies
        Phone.walk(Phone.UP, 3);
        int score = GameCanvas.score;
        // The shot plus 10 frames must add exactly 200, the worth of one small enemy.
        Phone.tap(Phone.SELECT);
        Phone.frames(10);
        assertEquals(score + 200, GameCanvas.score);
        // The != between the two tests holds only when exactly one of small enemies 1 and 2 was
        // removed.
        assertTrue((GameCanvas.enemyX[1] == -1) != (GameCanvas.enemyX[2] == -1));
    }

    @Test
    public void job07SeventyPercentWinsAndFireStartsTheNextLevel()
    {
        Phone.play();
        // Traced positions: LEFT 1 puts the first cut up column 9, and RIGHT 4 along the top puts
        // the second down column 13. The third cut then goes up column 17 and the last goes down
        // column 15.
        Phone.cut(Phone.LEFT, 1, Phone.UP);
        Phone.cut(Phone.RIGHT, 4, Phone.DOWN);
        // the enemies were captured
        assertEquals(-1, GameCanvas.enemyX[1]);
        assertEquals(-1, GameCanvas.enemyX[2]);
        Phone.cut(Phone.RIGHT, 4, Phone.UP);
        assertEquals(GameCanvas.PHASE_PLAYING, GameCanvas.phase);
        Phone.cut(Phone.LEFT, 2, Phone.DOWN);
        // 338 is 484 * 70 / 100 rounded down, and the capture must reach it beyond the 84 border
        // cells.
        assertTrue(GameCanvas.cellsCaptured - 84 >= 338);
        assertTrue(GameCanvas.levelWon);
        assertEquals(GameCanvas.PHASE_AFTERGAME, GameCanvas.phase);
        // The after-game screen must give way to the spacer within 10 frames.
        for (int i = 0; i < 10 && GameCanvas.phase == GameCanvas.PHASE_AFTERGAME; i++) Phone.frame();
        assertEquals(GameCanvas.PHASE_SPACER, GameCanvas.phase);
        // SELECT in the spacer after a win starts the next level with one more life, 3 + 1 = 4,
        // and shows Get Ready again.
        Phone.tap(Phone.SELECT);
        assertEquals(1, GameCanvas.level);
        assertEquals(4, GameCanvas.lives);
        assertEquals(GameCanvas.PHASE_LEVEL_SPLASH, GameCanvas.phase);

        // the sixth level won
        GameCanvas.level = 5;
        GameCanvas.phase = GameCanvas.PHASE_SPACER;
        Phone.tap(Phone.SELECT);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.gameState);
        assertFalse(GameCanvas.hasSave);
    }

    @Test
    public void job08BackGoesToTheMenuAndCONTResumes()
    {
        Phone.play();
        Phone.walk(Phone.UP, 2);
        // A copy of the board is taken before BACK so it can be compared after resuming.
        byte[] cells = GameCanvas.cells.clone();
        // POUND is BACK. In mid-game it keeps the game, so the menu opens on CONT at 0.
        Phone.tap(Phone.POUND);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.gameState);
        assertEquals(0, GameCanvas.menuSel);
        // CONT resumes straight into play rather than through Get Ready, with the player still on
        // row 19 and the board unchanged.
        Phone.tap(Phone.SELECT);
        assertEquals(GameCanvas.STATE_GAME, GameCanvas.gameState);
        assertEquals(GameCanvas.PHASE_PLAYING, GameCanvas.phase);
        assertEquals(19, GameCanvas.playerY);
        assertArrayEquals(cells, GameCanvas.cells);
    }

    @Test
    public void job09TheRecordGivesBackTheGameAndTheHighScore()
    {
        Phone.play();
        Phone.walk(Phone.UP, 2);
        byte[] cells = GameCanvas.cells.clone();
        int best = GameCanvas.hiScore;
        // Writes the record with the path in progress. Phone.play then overwrites the live game,
        // so only loadGame can bring the first one back.
        GameCanvas.saveProgress();

        Phone.play();
        // These are cleared so that the asserts prove loadGame itself sets the flag and the high
        // score.
        GameCanvas.hasSave = false;
        GameCanvas.hiScore = -1;
        assertTrue(GameCanvas.loadGame());
        assertTrue(GameCanvas.hasSave);
        assertEquals(best, GameCanvas.hiScore);
        assertEquals(19, GameCanvas.playerY);
        assertEquals(1, GameCanvas.pathState);
        assertArrayEquals(cells, GameCanvas.cells);

        // A record saved without a game still holds the high score, so loadGame reports no game
        // but still restores the best score.
        GameCanvas.hasSave = false;
        GameCanvas.saveProgress();
        GameCanvas.hiScore = -1;
        assertFalse(GameCanvas.loadGame());
        assertEquals(best, GameCanvas.hiScore);
    }

    @Test
    public void job10TheSoundItemAndStarToggleSound()
    {
        boolean on = GameCanvas.soundOn;
        Phone.menu(false);
        // From PLAY at 3, two UPs reach item 1, the sound toggle.
        Phone.walk(Phone.UP, 2);
        Phone.tap(Phone.SELECT);
        assertEquals(!on, GameCanvas.soundOn);
        // Traced: the label reads "Sound " while soundOn is false and "Mute " while it is true.
        assertEquals(on ? "Sound " : "Mute ", GameCanvas.soundLabel());
        // STAR toggles sound from the menu as well, which restores the starting setting.
        Phone.tap(Phone.STAR);
        assertEquals(on, GameCanvas.soundOn);
        assertEquals(on ? "Mute " : "Sound ", GameCanvas.soundLabel());
    }

    @Test
    public void job11ScoresShowAndFireOrBackReturn()
    {
        // Both FIRE and BACK must close the scores screen, and the loop rebuilds the menu before
        // each try.
        int[] leave = {Phone.SELECT, Phone.POUND};
        for (int i = 0; i < leave.length; i++)
        {
            Phone.menu(false);
            Phone.tap(Phone.DOWN);
            Phone.tap(Phone.SELECT);
            assertEquals(GameCanvas.STATE_SCORES, GameCanvas.screenState);
            // One frame runs on the scores screen before the leaving key is pressed.
            Phone.frame();
            Phone.tap(leave[i]);
            assertEquals(GameCanvas.STATE_MAINMENU, GameCanvas.screenState);
        }
    }

    @Test
    public void job12HelpScrollsWithinTheScreenAndReturns()
    {
        Phone.menu(false);
        // UP from PLAY reaches item 2, which is help.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SELECT);
        assertEquals(GameCanvas.STATE_HELP, GameCanvas.screenState);
        // The first frame places the text at -207, one pixel above the -206 reached on the next
        // frame.
        Phone.frame();
        assertEquals(-207, GameCanvas.scrollY);
        // the frame scrolls one pixel, then the key jumps
        Phone.tap(Phone.DOWN);
        assertEquals(-206 + 104, GameCanvas.scrollY);
        Phone.frame();
        assertEquals(-206 + 104, GameCanvas.scrollY);
        // UP takes the 104 back off, returning to -206.
        Phone.tap(Phone.UP);
        assertEquals(-206, GameCanvas.scrollY);
        Phone.tap(Phone.POUND);
        assertEquals(GameCanvas.STATE_MAINMENU, GameCanvas.screenState);

        Phone.tap(Phone.UP);
        Phone.tap(Phone.SELECT);
        int frames = 0;
        // With no keys pressed, the text scrolls one pixel a frame until help closes by itself.
        // The cap of 5000 ends the loop if help never closes.
        while (GameCanvas.screenState == GameCanvas.STATE_HELP && frames < 5000)
        {
            Phone.frame();
            frames++;
        }
        // The expected count is 208, the height of Phone's screen image, plus the text height plus
        // one frame.
        assertEquals(208 + GameCanvas.textHeight + 1, frames);
        assertTrue(GameCanvas.textLines.size() > 10);
        for (int i = 0; i < GameCanvas.textLines.size(); i++)
        {
            // Each help line must fit within the 176 pixel width, and the line itself is the
            // failure message.
            assertTrue(GameCanvas.getLine(i), GameCanvas.fontText.stringWidth(GameCanvas.getLine(i)) < 176);
        }
    }

    @Test
    public void job13AHiddenCanvasGoesToTheMenuAndCONTResumes() throws Exception
    {
        Phone.play();
        Phone.walk(Phone.UP, 3);
        Display display = Display.getDisplay(GameMidlet.instance);
        // Showing another screen hides the canvas. That happens on the emulator's own thread, so
        // the test polls for up to 2 seconds for the menu.
        display.setCurrent(new Form("incoming call"));
        for (int i = 0; i < 200 && GameCanvas.gameState != GameCanvas.STATE_MENU; i++) Thread.sleep(10);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.gameState);
        assertEquals(0, GameCanvas.menuSel);

        // The canvas already exists, so startApp only shows it again, and the test waits for the
        // display to switch.
        GameMidlet.instance.startApp();
        for (int i = 0; i < 200 && display.getCurrent() != GameCanvas.instance; i++) Thread.sleep(10);
        assertSame(GameCanvas.instance, display.getCurrent());
        Phone.tap(Phone.SELECT);
        assertEquals(GameCanvas.STATE_GAME, GameCanvas.gameState);
        // CONT resumes on row 18, three steps up from row 21.
        assertEquals(18, GameCanvas.playerY);

        // a call while the images load: loading goes on, then the menu comes
        GameCanvas.loadIndex = 0;
        GameCanvas.images[GameCanvas.NUMIMAGES - 1] = null;
        GameCanvas.gameState = GameCanvas.STATE_LOAD;
        display.setCurrent(new Form("call while loading"));
        for (int i = 0; i < 200 && display.getCurrent() == GameCanvas.instance; i++) Thread.sleep(10);
        final boolean[] hidden = {false};
        // The runnable runs on the display's event thread, and waiting for it lets the hide be
        // handled before any frames are stepped.
        display.callSerially(new Runnable()
        {
            public void run()
            {
                hidden[0] = true;
            }
        });
        for (int i = 0; i < 200 && !hidden[0]; i++) Thread.sleep(10);
        // The test expects NUMIMAGES frames to finish loading, bring the last image back and end
        // at the menu.
        Phone.frames(GameCanvas.NUMIMAGES);
        assertEquals(GameCanvas.STATE_MENU, GameCanvas.gameState);
        assertNotNull(GameCanvas.images[GameCanvas.NUMIMAGES - 1]);
    }

    @Test
    public void job14ExitSavesThenEndsTheMIDlet()
    {
        Phone.play();
        // Four steps up reach row 17. BACK then opens the menu on CONT, and five DOWNs reach EXIT.
        Phone.walk(Phone.UP, 4);
        Phone.tap(Phone.POUND);
        Phone.walk(Phone.DOWN, 5);
        Phone.tap(Phone.SELECT);
        // EXIT ends the MIDlet, after which the emulator keeps no context for it.
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));

        // playerY is zeroed so that the value 17 can only come from the record written on the way
        // out.
        GameCanvas.playerY = 0;
        assertTrue(GameCanvas.loadGame());
        assertEquals(17, GameCanvas.playerY);
    }
}

/*
 * Checks, one rule at a time, the parts of GameCanvas that the jobs rely on. These are key
 * mapping, capture and path tracing, fixed-point sine and cosine, stream and record-store reading,
 * and enemy movement, spawning and clearing. The class shares the booted MIDlet with GameJobsTest
 * through Phone.boot and mostly sets up state directly through static fields. Cells are read as x
 * + y * 22, where bit 8 marks a captured cell and bits 1 and 4 mark path edges.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class GameRulesTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.boot();
    }

    @Test
    public void keysMapSoftKeysPoundAndKeypadFirstThenTheDevice()
    {
        // Codes 50 to 56 are the MIDP keypad digits 2, 4, 5, 6 and 8, which must map to the four
        // directions and FIRE. Code 49, the 1 key, must give GAME_A, and an unknown code gives 0.
        int[] keys = {Phone.SOFT_RIGHT, Phone.POUND, Phone.SOFT_LEFT, 50, 52, 53, 54, 56, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.SELECT, 49, 12345};
        int[] actions = {GameCanvas.ACTION_BACK, GameCanvas.ACTION_BACK, Canvas.FIRE, Canvas.UP, Canvas.LEFT, Canvas.FIRE,
                Canvas.RIGHT, Canvas.DOWN, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, Canvas.GAME_A, 0};
        for (int i = 0; i < keys.length; i++)
        {
            assertEquals("key " + keys[i], actions[i], GameCanvas.keyToAction(keys[i]));
        }

        // Key 8 sets the held flag for down while it is pressed and clears it on release.
        GameCanvas.instance.keyPressed(56);
        assertTrue(GameCanvas.keyHeld[GameCanvas.dirDown]);
        GameCanvas.instance.keyReleased(56);
        assertFalse(GameCanvas.keyHeld[GameCanvas.dirDown]);
        // BACK is seen only through the key queue
        boolean[] held = GameCanvas.keyHeld.clone();
        // Pressing BACK changes no held flag.
        GameCanvas.instance.keyPressed(Phone.SOFT_RIGHT);
        assertArrayEquals(held, GameCanvas.keyHeld);
        // Zeroing the queue count drops the BACK just queued, so it cannot reach a later test's
        // frame.
        GameCanvas.keyCount = 0;
    }

    @Test
    public void captureFillsTheSideWithoutTheHeadEnemy()
    {
        // head at the centre, outside the loop the cut makes with the left border
        Phone.playLevel(1);
        // Traced: the strip x 1 to 4 by y 1 to 20 holds 4 * 20 = 80 cells, and the score is 10 *
        // 80 * 100 / 484 = 165.
        Phone.cut(Phone.LEFT, 5, Phone.UP);
        assertTrue(Phone.captured(4, 10));
        assertFalse(Phone.captured(5, 10));
        assertEquals(84 + 80, GameCanvas.cellsCaptured);
        assertEquals(10 * 80 * 100 / 484, GameCanvas.score);

        // head in the loop: the other side is captured
        Phone.playLevel(1);
        // Pixel (20, 116) lies inside the left strip. The right part, 16 * 20 = 320 cells, is
        // therefore captured instead, scoring 320000 / 484 = 661, still short of a win.
        GameCanvas.enemyX[0] = 20;
        GameCanvas.enemyY[0] = 116;
        Phone.cut(Phone.LEFT, 5, Phone.UP);
        assertFalse(Phone.captured(4, 10));
        assertTrue(Phone.captured(5, 10) && Phone.captured(20, 20));
        assertEquals(84 + 320, GameCanvas.cellsCaptured);
        assertEquals(10 * 320 * 100 / 484, GameCanvas.score);
        assertFalse(GameCanvas.levelWon);
    }

    /**
     * Counts path edges over the board. Each set bit 1 or bit 4 is one edge, so a single cell can
     * add two.
     */
    static int pathEdges()
    {
        int n = 0;
        for (int i = 0; i < 22 * 22; i++)
        {
            if ((GameCanvas.cells[i] & 1) != 0) n++;
            if ((GameCanvas.cells[i] & 4) != 0) n++;
        }
        return n;
    }

    @Test
    public void computePathGoesRoundTheBorderOrClosesTheLoopAtTheStart()
    {
        GameCanvas.generateLevel();
        GameCanvas.playerX = 10;
        GameCanvas.playerY = 21;
        // From (10, 21) with no cut, the path runs all round the inside of the border ring, 4 * 20
        // = 80 edges, and it starts at the player.
        GameCanvas.computePath(false);
        assertEquals(80, pathEdges());
        assertEquals(10, GameCanvas.pathStartX);
        assertEquals(21, GameCanvas.pathStartY);

        // a cut up column 9 has reached the top; the walk back goes left first
        GameCanvas.generateLevel();
        GameCanvas.playerX = 9;
        GameCanvas.playerY = 1;
        GameCanvas.pathStartX = 9;
        GameCanvas.pathStartY = 21;
        // Traced: 8 edges left along the top from x 9 to x 1, 20 down the left side, and 8 right
        // along the bottom back to x 9, 36 in all. No edge is laid past the start at (9, 21).
        GameCanvas.computePath(true);
        assertEquals(8 + 20 + 8, pathEdges());
        assertTrue((GameCanvas.cells[1 + 1 * 22] & 4) != 0 && (GameCanvas.cells[8 + 21 * 22] & 1) != 0);
        assertEquals(0, GameCanvas.cells[9 + 21 * 22] & 1);
    }

    @Test
    public void sineAndCosineCoverEveryQuadrantAndNegativeAngles()
    {
        // Angles run 256 to a full turn, and sines are fixed point with 65536 as 1. So 32 is an
        // eighth turn and 46340 is about 65536 / sqrt 2. 0x50, which is 80, must equal table entry
        // 48, its mirror at 128 - 80. Angles 255 and -64 give values below zero, and 288 wraps
        // round to 32.
        int[] angles = {0, 32, 64, 0x50, 128, 192, 255, -64, 256 + 32};
        int[] sines = {0, 46340, 65536, GameCanvas.sineTable[48], 0, -65536, -1608, -65536, 46340};
        for (int i = 0; i < angles.length; i++)
        {
            assertEquals("sine of " + angles[i], sines[i], GameCanvas.sineOf(angles[i]));
        }
        // Cosine is checked at a full turn, a half turn and five eighths of a turn, and at -256, a
        // full turn backwards.
        assertEquals(65536, GameCanvas.cosineOf(0));
        assertEquals(-65536, GameCanvas.cosineOf(128));
        assertEquals(-46340, GameCanvas.cosineOf(160));
        assertEquals(65536, GameCanvas.cosineOf(-256));
    }

    @Test
    public void readAllReadsPastItsFirstBuffer()
    {
        // 3000 bytes, more than one buffer, must come back byte for byte, and so must 1024 zero
        // bytes. A null stream gives null.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        assertArrayEquals(data, GameCanvas.readAll(new ByteArrayInputStream(data)));
        byte[] full = new byte[1024];
        assertArrayEquals(full, GameCanvas.readAll(new ByteArrayInputStream(full)));
        assertNull(GameCanvas.readAll(null));
    }

    /**
     * Serialises the current game with writeState into a byte array.
     */
    static byte[] written() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameCanvas.writeState(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void readStateGivesBackEveryFieldThatWriteStateWrote() throws Exception
    {
        Phone.playLevel(2);
        Phone.walk(Phone.UP, 2);
        GameCanvas.weaponTimer = 7;
        GameCanvas.bulletsOn = true;
        // A running weapon and a fired bullet put those fields into the written state as well.
        GameCanvas.fireBullet();
        byte[] state = written();
        // Reading zeros of the same length must overwrite the game, as the zero lives show, before
        // the real bytes go back in.
        GameCanvas.readState(new DataInputStream(new ByteArrayInputStream(new byte[state.length])));
        assertEquals(0, GameCanvas.lives);
        GameCanvas.readState(new DataInputStream(new ByteArrayInputStream(state)));
        // Writing again after reading the real bytes must give the same bytes, so every written
        // field is read back.
        assertArrayEquals(state, written());
    }

    @Test
    public void anEmptyOrCutRecordStoreGivesNoSavedGame() throws Exception
    {
        RecordStore kept = GameCanvas.recordStore;
        int best = GameCanvas.hiScore;
        // A fresh store in the emulator's in-memory record system replaces the game's store, and
        // the finally block puts back both the store and the high score.
        GameCanvas.recordStore = RecordStore.openRecordStore("rules-empty", true);
        try
        {
            // An empty store has no first record, which is given as -1, and so there is no saved
            // game.
            assertEquals(-1, GameCanvas.firstRecordId());
            assertFalse(GameCanvas.loadGame());
            // a saved game that stops after the high score
            GameCanvas.recordStore.addRecord(new byte[] {1, 0, 0, 0, 7}, 0, 5);
            // The test expects the high score 7 from this short record, while the cut-off game is
            // refused and no save is flagged.
            assertFalse(GameCanvas.loadGame());
            assertFalse(GameCanvas.hasSave);
            assertEquals(7, GameCanvas.hiScore);
        }
        finally
        {
            GameCanvas.recordStore.closeRecordStore();
            GameCanvas.recordStore = kept;
            GameCanvas.hiScore = best;
        }
    }

    @Test
    public void enemiesBounceOffCapturedCellsAndTheBoardsEdge()
    {
        // moveEnemy, called directly, still moves an enemy even though play holds the enemies
        // still.
        Phone.play();
        // x 12 - 8 lies in the captured left ring
        GameCanvas.enemyX[1] = 12;
        GameCanvas.enemyY[1] = 100;
        GameCanvas.enemyDX[1] = -8;
        GameCanvas.enemyDY[1] = 8;
        // Traced: x would become 4, inside the captured border, so x stays 12 and dx turns to 8. y
        // is unblocked and moves to 100 + 8 = 108.
        GameCanvas.moveEnemy(1);
        assertEquals(12, GameCanvas.enemyX[1]);
        assertEquals(8, GameCanvas.enemyDX[1]);
        assertEquals(108, GameCanvas.enemyY[1]);

        // past the board's bottom edge
        GameCanvas.enemyX[1] = 100;
        GameCanvas.enemyY[1] = 204;
        GameCanvas.enemyDX[1] = 1;
        GameCanvas.enemyDY[1] = 5;
        // Traced: y would reach 204 + 5 = 209, past the bottom edge, so y stays 204 and dy turns
        // to -5.
        GameCanvas.moveEnemy(1);
        assertEquals(204, GameCanvas.enemyY[1]);
        assertEquals(-5, GameCanvas.enemyDY[1]);
    }

    /**
     * Counts live small enemies in the slots after the head at 0 and the tail at 1 to tailLength,
     * up to enemyTotal, where an x of -1 marks an empty slot.
     */
    static int smallEnemies()
    {
        int n = 0;
        for (int i = 1 + GameCanvas.tailLength; i < GameCanvas.enemyTotal; i++)
        {
            if (GameCanvas.enemyX[i] != -1) n++;
        }
        return n;
    }

    @Test
    public void spawnEnemyAddsAtMostTwoAndNoneOnTheFirstLevel()
    {
        Phone.playLevel(4);
        GameCanvas.clearEnemies();
        // On level 4 after clearing, one spawn adds two enemies, the first placed one of its own
        // steps from the head's x. Two more spawns bring the total to four.
        GameCanvas.spawnEnemy();
        assertEquals(2, smallEnemies());
        int i = 1 + GameCanvas.tailLength;
        assertEquals(GameCanvas.enemyX[0] + GameCanvas.enemyDX[i], GameCanvas.enemyX[i]);
        GameCanvas.spawnEnemy();
        GameCanvas.spawnEnemy();
        assertEquals(4, smallEnemies());

        // On the first level, a spawn adds no enemies.
        Phone.play();
        GameCanvas.clearEnemies();
        GameCanvas.spawnEnemy();
        assertEquals(0, smallEnemies());
    }

    @Test
    public void clearEnemiesScoresEachSmallEnemyAndLeavesTheTail()
    {
        Phone.playLevel(2);
        // The head moves once before the tail's x is kept for comparison.
        GameCanvas.moveEnemy(0);
        short tail = GameCanvas.enemyX[1];
        int score = GameCanvas.score;
        GameCanvas.clearEnemies();
        // Level 2 starts with two small enemies, each worth 200 when cleared, so the score rises
        // by 400.
        assertEquals(score + 2 * 200, GameCanvas.score);
        assertEquals(0, smallEnemies());
        assertEquals(tail, GameCanvas.enemyX[1]);
    }

    @Test
    public void anEnemyOnThePathSendsRunnersThatKillThePlayer()
    {
        Phone.play();
        // Five steps up leave the player at (10, 16), with a path running up from row 21.
        Phone.walk(Phone.UP, 5);
        // beside the path's edge from (10, 18) to (10, 19), 20 px below the player
        GameCanvas.enemyX[1] = 84;
        GameCanvas.enemyY[1] = 180;
        // After one frame the path is active, and two more frames end in an explosion. Bit 32 is
        // left on (10, 17), on the path between the touched edge and the player.
        Phone.frame();
        assertTrue(GameCanvas.pathActive);
        Phone.frames(2);
        assertEquals(GameCanvas.PHASE_EXPLODING, GameCanvas.phase);
        assertTrue((GameCanvas.cells[10 + 17 * 22] & 32) != 0);
    }

    @Test
    public void aWonLevelAddsALifeUpToFive()
    {
        Phone.play();
        // A won level already at five lives keeps five while moving on to level 1.
        GameCanvas.lives = 5;
        GameCanvas.levelWon = true;
        GameCanvas.phase = GameCanvas.PHASE_SPACER;
        Phone.tap(Phone.SELECT);
        assertEquals(1, GameCanvas.level);
        assertEquals(5, GameCanvas.lives);
    }
}

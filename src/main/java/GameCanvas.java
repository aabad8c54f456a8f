/*
 * Runs a territory-capture arcade game on a Nokia FullCanvas. One game thread loops in run(): it
 * calls updateState, then processKeys, then repaints synchronously and sleeps out the rest of a
 * 100 ms frame. Key presses arrive on the UI thread and are queued in keyBuffer under the canvas
 * lock. gameState picks splash, image loading, menu or game, and inside the game phase picks level
 * intro, play, explosion, game over or the continue screen. Play happens on a 22 x 22 grid of flag
 * bytes in cells: the player walks grid points and lays path edges through open area, and on
 * touching captured area again captureArea fills one side and repaints the off-screen levelImage.
 * Enemies, enemy projectiles and bullets live in parallel short arrays where -1 marks an empty
 * slot, and the game state and high score are written to one RMS record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Set by the constructor. The static code reaches the canvas through it for repaints and
     * getGameAction, so the constructor must run before startGameThread.
     */
    static GameCanvas instance;
    static GameMidlet midlet;

    /**
     * The frame loop in run keeps going while this is non-null.
     */
    static Thread gameThread;

    // Game states
    static final int STATE_LOAD    = 1;
    static final int STATE_SPLASH  = 2;
    static final int STATE_MENU    = 3;
    static final int STATE_GAME    = 4;

    /**
     * When false, run stops updating and repainting and only drains queued keys.
     */
    static boolean running = true;
    /**
     * Target frame length in milliseconds. 100 gives about ten frames per second, so the frame
     * counts used for timing below read as tenths of a second.
     */
    static long frameDelay = 100;
    /**
     * Incremented once per frame by run. Play timings are taken modulo this, such as the bonus
     * blink every 30 frames and the enemy spawn checks every 20 or 30.
     */
    static int frameCount;
    static Graphics graphics;
    /**
     * Start-up goes splash, then load, then menu; STATE_GAME is entered from the menu.
     */
    static int gameState = STATE_SPLASH;
    static Random random = new Random();

    /**
     * Indexes into keyHeld. They are separate from the DIR_ constants (1..4) that are stored in
     * lastDir.
     */
    static int dirLeft = 0;
    static int dirRight = 1;
    static int dirUp = 2;
    static int dirDown = 3;
    static int dirFire = 4;

    /**
     * Held state per direction and fire. Both key callbacks write it, and updatePlaying reads it
     * each frame for continuous movement.
     */
    static boolean keyHeld[] = {false, false, false, false, false};

    /**
     * Queue of raw key codes pressed since the last processKeys; keyCount is its fill level.
     */
    static int keyBufferSize = 32;
    static int keyBuffer[] = new int[keyBufferSize];
    static int keyCount = 0;
    /**
     * processKeys sets these for each queued key before calling processActions, so every handler
     * reads the key and action from here rather than from parameters.
     */
    static int currentKey = 0;
    static int currentAction = 0;

    /**
     * fontText sets the help text's lineHeight and is also used for the continue prompt.
     */
    static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font fontText = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // LINES OF TEXT ================================
    static Vector textLines = null;
    /**
     * scrollY is how far the help text has moved up: a line's screen y is its offset minus
     * scrollY. textHeight is lineHeight times the lines laid out so far.
     */
    static int scrollY, textHeight, lineHeight;
    /**
     * True while the help text scrolls by itself; a manual page key clears it.
     */
    static boolean scrolling;
    static int textLength;
    static String textSource;
    static StringBuffer lineBuffer, wordBuffer;
    static int lineWidth, charIndex, spaceWidth;
    static boolean textDone;

    static int tickCounter = 0;

    // LOAD ====================
    static int loadIndex = 0;

    // quarter sine wave in 16.16 fixed point, 64 steps per quarter turn
    static int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9615, 11203, 12785, 14358, 15923, 17478, 19023,
            20557, 22077, 23585, 25079, 26557, 28019, 29465, 30892, 32301, 33691, 35060, 36409, 37735, 39039, 40319,
            41574, 42805, 44010, 45189, 46340, 47463, 48558, 49623, 50659, 51664, 52638, 53580, 54490, 55367, 56211,
            57021, 57796, 58537, 59243, 59913, 60546, 61144, 61704, 62227, 62713, 63161, 63571, 63943, 64276, 64570,
            64826, 65042, 65220, 65358, 65456, 65516, 65536};

    /**
     * True from initLevel onward. It makes the menu's CONT. item selectable and makes saveRecord
     * write the game state after the high score. Game over and finishing the last level clear it.
     */
    static boolean hasSave;
    static int hiScore; // high score
    /**
     * checkLevelEnd sets it when score beats hiScore, drawGameOver reads it, and initLevel clears
     * it.
     */
    static boolean newHiScore;

    /**
     * Values of lastDir, the player's last attempted move, which fireBullet turns into a bullet
     * angle.
     */
    static final int DIR_LEFT = 1;
    static final int DIR_RIGHT = 2;
    static final int DIR_UP = 3;
    static final int DIR_DOWN = 4;

    static int lastDir;

    /**
     * Pixel origin of the grid. Grid point (x, y) is drawn at boardX + x * cellW, boardY + y *
     * cellH, and cell (i, j) has its top-left corner at that point.
     */
    static int boardX = 0;
    static int boardY = 32;

    static int boardPad = 0;

    /**
     * The power-up icon row sits 3 pixels below the board top.
     */
    static final int iconY = boardY + 3;

    /**
     * Top-left corner of the progress bar images 35 and 36.
     */
    static int barX = 110;
    static int barY = 23;

    static int hudPad = 7;

    /**
     * Right edge and top of the six-digit score; drawNumber draws leftwards from scoreX.
     */
    static int scoreX = 170;
    static int scoreY = 34;

    /**
     * Centre of the first spare-life icon; further icons follow 10 pixels apart.
     */
    static int lifeX = 120;
    static int lifeY = 10;

    /**
     * Extra shift applied to the level pictures, which are drawn at the board origin.
     */
    static int offsetX = 0;
    static int offsetY = 0;

    static int spareCounter = 4;

    /**
     * Values of levelTable column 1, copied into weaponType. spawnTick uses them to fire the whole
     * volley at once or one projectile at a time.
     */
    static final int _SPREADFIRE_ = 1;
    static final int _SINGLEFIRE_ = 2;

    /**
     * Values of levelTable column 2, copied into enemyMode. moveEnemies uses them to pick how the
     * head enemy moves.
     */
    static final int _OPPOSITE_DIRECTION_ = 1;
    static final int _RANDOM_DIRECTION_ = 2;
    static final int _HOMING_DIRECTION_ = 3;

    // per level: snake enemy (1 = yes), spawn fire type, enemy movement, spawn count, enemy count
    static final int[][] levelTable = {
        {0, 1, 1, 3, 3},
        {0, 2, 2, 4, 3},
        {1, 1, 1, 3, 3},
        {0, 2, 3, 4, 4},
        {1, 1, 2, 4, 5},
        {1, 2, 3, 5, 4},
    };

    /**
     * Cap that handleLevelWin keeps lives under when it adds a life for a won level.
     */
    static int maxLives = 5;
    static int boardGap = 25;

    /**
     * Cell size in pixels: (176 - 0) / 22 = 8 wide and (208 - 32) / 22 = 8 high, so the 22 x 22
     * grid fills the screen below the 32-pixel HUD.
     */
    static int cellW = (176 - 2 * boardX) / 22;
    static int cellH = (208 - (boardY + boardPad)) / 22;
    /**
     * 22 * 22 cells; progress and score percentages divide by this. generateLevel resets
     * startCells to the size of the captured ring.
     */
    static int totalCells = 484;
    static int startCells = 84;

    /**
     * Toggled every 30 frames during play. Bonus cells are drawn only while it is true, and
     * enclosing one grants a power-up only while it is true.
     */
    static boolean blinkOn;

    /**
     * Length of the bullet arrays. initLevel reallocates them at this size, and the save format
     * writes this many entries.
     */
    static int maxBullets = 15;
    static Random random2 = new Random();

    /**
     * Off-screen 176 x 208 picture of the level. initBgImages, drawFills and drawWalls paint the
     * background, revealed cells and border lines into it, and drawBoard copies it to the screen
     * each frame.
     */
    static Image levelImage;
    static Graphics levelGfx;

    /**
     * animTick counts level-intro frames, animCounter selects the explosion frame, and waitCounter
     * counts frames after the game or level ends.
     */
    static int animTick;
    static int sparkTick = 0;
    static int animCounter = 0;
    static int waitCounter = 0;
    static int unusedFlag = 0;

    /**
     * Largest enemy step per axis in pixels, min(8, 8) = 8. Random velocities are drawn as
     * randomInt(16) - 8, which gives -8..7.
     */
    static int maxVelocity = Math.min(cellW, cellH);

    // ENEMIES
    static int tailLength = 2;
    /**
     * turnInterval is the number of frames between random direction changes of a wandering head.
     * homingInterval is the number of frames between aims at the player.
     */
    static int turnInterval;
    static int homingInterval;
    static int enemyMode;

    /**
     * Contact test half-widths. The head hits when both axis distances are below playerRadius + 6
     * = 18 pixels, and other enemies when they are below hitDistance + 6 = 12. Bullets use
     * hitDistance alone.
     */
    static int playerRadius = 12;
    static int hitDistance = 6;

    /**
     * spawnEnemy revives at most maxSpawn small enemies per call, and spawnInterval is the frame
     * period of that attempt.
     */
    static int maxSpawn = 2;
    static int spawnInterval = 30;
    /**
     * Number of projectile slots in use this level, taken from levelTable column 3 and at most
     * MAXSPAWN; it is 0 on level 0.
     */
    static int spawnCount;
    /**
     * Next projectile slot for single fire. It also keeps spread fire from repeating its burst.
     */
    static int spawnStep;
    static int weaponType;
    /**
     * Image index of the head: 7 with a tail, 9 without.
     */
    static int headImage;

    // SCREENS =============================================
    static final int STATE_MAINMENU = 2;
    /**
     * Values of screenState, the sub-screen shown inside STATE_MENU. They share numbers with the
     * gameState constants but live in a separate variable.
     */
    static final int STATE_SCORES = 4;
    static final int STATE_HELP = 5;

    static int screenState = 1;

    /**
     * Glyph sheet for drawChar, with 10 glyphs of 16 x 24 pixels per row.
     */
    static Image fontImage;

    /**
     * Slots for the images named by loadImageTable. The drawing code refers to them by fixed
     * index, so the order of names there matters.
     */
    static final int NUMIMAGES = 37;
    static Image images[] = new Image[NUMIMAGES];
    static String imageNames[] = new String[NUMIMAGES];
    static int imageFrames[] = new int[NUMIMAGES];

    // MENU ==================
    static int menuX = 176 / 2;
    /**
     * Selected menu item, 0..5. Items 0..2 are the left column (CONT., sound, HELP) and 3..5 the
     * right column (PLAY, SCR., EXIT); the row is menuSel % 3.
     */
    static int menuSel = 0;
    static int menuY = 120;
    /**
     * Top of the first menu row and the row height; both the highlight clip and the item labels
     * are placed from these.
     */
    static int menuItemY = 74, menuRowH = 30;
    static int menuItemX1 = 40, menuItemY1 = menuItemY + 4;
    static int menuItemX2 = 140, menuItemY2 = menuItemY + 4;
    static int menuItemX3 = 40, menuItemY3 = menuItemY + 34;
    static int menuItemX4 = 140, menuItemY4 = menuItemY + 34;
    static int menuItemX5 = 140, menuItemY5 = menuItemY + 64;
    static int menuItemX6 = 40, menuItemY6 = menuItemY + 64;

    static Image logoImage;
    static Font fontMenu = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Glyph order of the font sheet: a character at index k sits at column k % 10 and row k / 10.
     */
    static String charMap = "ABCDEFGHIJKLMNOPQRSTUVWXYZ,.?!0123456789";

    /**
     * Opened on the first load or save; it stays null if opening fails.
     */
    static RecordStore recordStore = null;
    static String recordName = "sparetsave";

    // GAME PHASES
    static final int PHASE_PLAYING = 1;
    static final int PHASE_AFTERGAME = 2;
    static final int PHASE_SPACER = 3;
    static final int PHASE_EXPLODING = 4;
    static final int PHASE_LEVEL_SPLASH = 5;

    /**
     * Sub-state of STATE_GAME, read by updatePhase, drawPhase and processPhaseActions. It is saved
     * with the game.
     */
    static int phase;

    // BOARD
    /**
     * cell flags: 1 = horizontal path edge, 4 = vertical path edge, 8 = captured,
     * 16 = area marker, 32 / 64 = vertical / horizontal edge reached by an enemy, 128 = bonus
     */
    static byte[] cells = new byte[22 * 22];

    // LEVEL & LIVES & SCORE
    static int level;
    /**
     * Lives including the current one; drawBoard shows lives - 1 spare icons.
     */
    static int lives;
    static int score;

    // PLAYER
    static int playerX;
    /**
     * playerX and playerY are grid-point coordinates 0..21, not pixels. Grid point (x, y) is the
     * corner shared by cells (x - 1, y - 1), (x, y - 1), (x - 1, y) and (x, y).
     */
    static int playerY;

    // PATH START
    static int pathState, pathStartX, pathStartY;
    /**
     * Captured cells, including the 84-cell ring; progress is measured as cellsCaptured -
     * startCells.
     */
    static int cellsCaptured;

    // POWERUPS
    static int stunTimer, weaponTimer, speedTimer, bonusTimer;
    /**
     * True while the weapon timer runs, which lets FIRE shoot. updatePlaying sets it again each
     * frame from weaponTimer.
     */
    static boolean bulletsOn;

    // path CELL
    static int[] pathX = new int[2], pathY = new int[2], pathCellX = new int[2], pathCellY = new int[2];

    /**
     * Becomes true once an enemy or projectile touches the open path. Two runners then start at
     * pathCellX/Y and walk the path in opposite directions, with pathX/Y holding each runner's
     * previous point. A runner that reaches the player kills it.
     */
    static boolean pathActive;

    // GAME META
    static boolean levelWon;

    /**
     * Number of enemy slots in use: levelTable column 4 plus tailLength. Loops over enemies stop
     * here, and slots at or past it are ignored.
     */
    static int enemyTotal;

    /**
     * Enemy array size. The largest enemyTotal the table can produce is 5 + 6 = 11.
     */
    static final int MAXENEMIES = 12;
    /**
     * Slot layout: 0 head, 1..tailLength tail, then small enemies. -1 in x and y marks an empty
     * slot.
     */
    static short[] enemyX = new short[MAXENEMIES], enemyY = new short[MAXENEMIES], enemyDX = new short[MAXENEMIES], enemyDY = new short[MAXENEMIES];

    //E-SPAWNS ====================
    static final int MAXSPAWN = 5;
    /**
     * Enemy projectiles, indexed 0..spawnCount - 1. spawnAngle holds each one's direction in
     * sineOf units.
     */
    static short[] spawnX = new short[MAXSPAWN], spawnY = new short[MAXSPAWN], spawnDX = new short[MAXSPAWN], spawnDY = new short[MAXSPAWN];
    static short[] spawnAngle = new short[MAXSPAWN];
    /**
     * True while any projectile is on or near the board; updatePlaying recomputes it each frame.
     */
    static boolean spawning;

    // BULLETS
    static short[] bulletX = new short[maxBullets], bulletY = new short[maxBullets], bulletDX = new short[maxBullets], bulletDY = new short[maxBullets];
    /**
     * Bullet direction in sineOf units: 0 is right, 64 down, 128 left and 192 up.
     */
    static short[] bulletDir = new short[maxBullets];

    // power ups
    static int[] powerSlots = new int[3];

    static boolean soundOn = true;

    // internal action codes
    static final int ACTION_NOTHING = 10000;
    /**
     * ACTION_BACK and ACTION_NOTHING lie well above the MIDP game action codes, so a keyToAction
     * result can hold either kind without a clash.
     */
    static final int ACTION_BACK    = 10001;

    // SOUNDS ========================================
    static final String soundTable[] = {
        ".amr", "audio/amr",
        ".wav", "audio/x-wav",
        ".mid", "audio/midi",
        ".mmf", "application/x-smaf",
        ".ton", "audio/x-tone-seq",
        ".ota", "audio/nokia-ota"
    };

    /**
     * Indexes into sounds. loadSounds fills slots 0..5 from the files sound0 to sound5 with
     * soundExt appended.
     */
    static final int SND_SELECT = 0;
    static final int SND_FIRE = 1;
    static final int SND_EXPLOSION = 2;
    static final int SND_SHOOT = 3;
    static final int SND_TIMERPU = 4;
    static final int SND_CAPTURELEVEL = 5;

    static Sound sounds[] = new Sound[16];
    static Sound currentSound = null;
    /**
     * Extension of the sound files; loadSounds does nothing when it is null.
     */
    static String soundExt = ".wav";

    /**
     * Publishes this canvas and its MIDlet to the static fields that the rest of the class uses.
     */
    public GameCanvas(GameMidlet parent)
    {
        instance = this;
        midlet = parent;
    }

    /**
     * Starts the frame loop, then reads the saved game on the calling thread. run begins with
     * loadResources, so loading resources and reading the record happen at the same time. The
     * record fills game fields and hiScore, which the splash screen does not draw.
     */
    static void startGameThread()
    {
        gameThread = new Thread(instance);
        gameThread.start();
        loadGame();
    }

    /**
     * Writes hasSave, the high score and, when hasSave is true, the whole game state.
     */
    static void saveProgress()
    {
        saveRecord();
    }

    /**
     * Turns a MIDP game action into a keyHeld index. Anything else, ACTION_BACK included, gives
     * -1, so those keys never count as held.
     */
    static int mapAction(int action)
    {
        switch (action)
        {
        case FIRE:
            return dirFire;
        case UP:
            return dirUp;
        case DOWN:
            return dirDown;
        case LEFT:
            return dirLeft;
        case RIGHT:
            return dirRight;
        default:
            return -1;
        }
    }

    /**
     * Maps a raw key code to a MIDP game action or to ACTION_BACK. Soft keys and number keys are
     * mapped first. Any other key falls back to getGameAction, and to 0 if that throws;
     * setKeyState treats 0 as no action.
     */
    static int keyToAction(int keyCode)
    {
        switch (keyCode)
        {
        case -7:    // right soft key
        case KEY_POUND:
            return ACTION_BACK;
        case -6:    // left soft key
            return FIRE;
        case KEY_NUM2:    // up
            return UP;
        case KEY_NUM4:    // left
            return LEFT;
        case KEY_NUM5:    // fire
            return FIRE;
        case KEY_NUM6:    // right
            return RIGHT;
        case KEY_NUM8:    // down
            return DOWN;
        default:
            try
            {
                return instance.getGameAction(keyCode);
            }
            catch (Exception e)
            {
                return 0;
            }
        }
    }

    /**
     * Keeps keyHeld in step with presses and releases of the five direction and fire keys.
     */
    static void setKeyState(int keyCode, boolean held)
    {
        int action = keyToAction(keyCode);
        if (action > 0)
        {
            action = mapAction(action);
            if (action >= 0)
            {
                keyHeld[action] = held;
            }
        }
    }

    /**
     * Synchronized on the canvas, together with processKeys.
     */
    public synchronized void keyPressed(int keyCode)
    {
        setKeyState(keyCode, true);

        // Runs on the UI thread; the game thread drains the queue in processKeys, and the canvas's
        // lock keeps the two apart. Presses beyond 32 per frame are dropped, but keyHeld is still
        // updated.
        if (keyCount < keyBufferSize)
        {
            keyBuffer[keyCount++] = keyCode;
        }
    }

    /**
     * Only clears the held state; releases are not queued.
     */
    public void keyReleased(int keyCode)
    {
        setKeyState(keyCode, false);
    }

    /**
     * Runs on the game thread and handles each queued key in press order, setting currentKey and
     * currentAction and then calling processActions. A handler that changes gameState therefore
     * changes how later keys in the same batch are handled. The handlers run under the canvas
     * lock, so keyPressed waits until they finish.
     */
    public synchronized void processKeys()
    {
        for (int i = 0; i < keyCount; i++)
        {
            currentKey = keyBuffer[i];
            currentAction = keyToAction(currentKey);
            processActions();
        }
        keyCount = 0;
    }

    /**
     * Keeps the Graphics in a static field because every draw helper paints through it; it is only
     * meaningful during this call.
     */
    public void paint(Graphics g)
    {
        graphics = g;
        drawState();
    }

    /**
     * Called by the platform when the canvas is hidden.
     */
    protected void hideNotify()
    {
        handleHide();
    }

    /**
     * serviceRepaints waits until paint has run, so each frame is on screen before the game thread
     * sleeps.
     */
    static void flushRepaint()
    {
        instance.repaint();
        instance.serviceRepaints();
    }

    // load image from /res
    static Image loadImage(String name)
    {
        // Any failure, a missing file included, gives null. drawMainMenu and drawLoading check for
        // null before drawing.
        try
        {
            return Image.createImage("/res/" + name + ".png");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Frame loop. nextFrame is fixed before the update, so the frame's own work counts toward
     * frameDelay. The sleep then runs in 10 ms steps until that time, and at least one step runs
     * even when the frame is late. An exception anywhere in a frame ends that frame quietly, and
     * the loop goes on.
     */
    public void run()
    {
        loadResources();
        while (gameThread != null)
        {
            if (running == false)
            {
                processKeys();
            }
            else
            {
                try
                {
                    long nextFrame = System.currentTimeMillis() + frameDelay;
                    frameCount++;

                    updateState();
                    processKeys();
                    flushRepaint();
                    do
                    {
                        Thread.sleep(10);
                        Thread.yield();
                    }
                    while (System.currentTimeMillis() < nextFrame);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Returns a value in 0..n - 1, for n > 0, from the shared generator.
     */
    static int randomInt(int n)
    {
        return Math.abs(random.nextInt()) % n;
    }

    /**
     * Resets the word wrap for new text. The line buffer starts with two spaces, so the first line
     * is indented. textHeight starts at 0 because no line has been laid out yet.
     */
    static void initText(String text)
    {
        textLength = text.length();
        textSource = text;

        // reset
        textLines = new Vector();
        lineHeight = fontText.getHeight() + 1;
        lineBuffer = new StringBuffer("  ");
        wordBuffer = new StringBuffer();
        lineWidth = measureWidth(lineBuffer);
        charIndex = 0;
        spaceWidth = fontText.charWidth(' ');
        textHeight = lineHeight * textLines.size();
        textDone = false;
    }

    /**
     * Wraps more of textSource until textLines holds linesRequired lines or the text ends, so
     * drawText lays out only as far as the screen shows. Characters collect in wordBuffer. A space
     * or newline then decides whether the word fits on the current line, measured in pixels
     * against the 176-pixel screen width.
     */
    static void layoutText(int linesRequired)
    {
        if (textDone) return;

        while (charIndex <= textLength && textLines.size() < linesRequired)
        {
            // Past the last character a newline is fed once, which flushes the final word and
            // line.
            char sym = (charIndex == textLength) ? '\n' : textSource.charAt(charIndex);
            if (sym == ' ' || sym == '\n')
            {
                int wordWidth = measureWidth(wordBuffer);
                // Example: with lineWidth 150, a 4-pixel space and a 30-pixel word the sum is 184
                // >= 176. The current line is stored, and the word starts the next line without a
                // leading space.
                if (lineWidth + spaceWidth + wordWidth >= 176)
                {
                    textLines.addElement(new String(lineBuffer));
                    lineBuffer = wordBuffer;
                    lineWidth = wordWidth;
                    wordBuffer = new StringBuffer();
                }
                else
                {
                    // Otherwise the word joins the line after one space, and the whole line is
                    // measured again.
                    lineBuffer.append(" " + wordBuffer);
                    lineWidth = measureWidth(lineBuffer);
                    wordBuffer = new StringBuffer();
                }
                // A newline also ends the line at once. Two newlines in a row therefore store a
                // line holding a single space, which shows as a blank gap.
                if (sym == '\n')
                {
                    textLines.addElement(new String(lineBuffer));
                    lineBuffer = wordBuffer;
                    lineWidth = 0;
                    wordBuffer = new StringBuffer();
                }
            }
            else
            {
                wordBuffer.append(sym);
            }
            charIndex++;
        }
        textHeight = lineHeight * textLines.size();

        // Once the end is reached, later calls return at once.
        if (charIndex >= textLength)
        {
            textDone = true;
        }
    }

    // measure width
    static int measureWidth(StringBuffer sb)
    {
        return fontText.stringWidth(new String(sb));
    }

    /**
     * scrollY -208 puts the first line's top at y 208, just below the screen. From there the text
     * scrolls up one pixel per frame.
     */
    static void showText(String text)
    {
        initText(text);
        scrollY = -208;
        scrolling = true;
    }

    /**
     * Draws the laid-out lines centred at x 88, lineHeight apart and starting at y = -scrollY.
     * Lines above the screen are still drawn, and only the screen clip hides them.
     */
    static void drawText(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setFont(fontText);
        // Lays out just enough lines to reach the bottom of the screen: one line at scrollY -208,
        // one plus 208 / lineHeight at scrollY 0.
        layoutText(1 + (208 + scrollY) / lineHeight);

        g.setColor(0xffffff);
        int y = -scrollY;
        for (int i = 0; i < textLines.size(); i++)
        {
            g.drawString(getLine(i), 88, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }
    }

    // get line
    static String getLine(int n)
    {
        return (String) textLines.elementAt(n);
    }

    /**
     * Advances the automatic scroll and repaints. Returns true once scrollY has passed textHeight,
     * when every laid-out line is above the top of the screen.
     */
    static boolean stepScroll()
    {
        if (scrolling) scrollY++;
        flushRepaint();
        return scrolling && scrollY > textHeight;
    }

    /**
     * Called each frame on the help screen; returns to the main menu once the text has scrolled
     * away.
     */
    static void scrollAndExit()
    {
        if (stepScroll()) endScroll();
    }

    /**
     * UP and DOWN move half a screen, 104 pixels, and stop the automatic scroll. Fire, back and
     * the no-op action leave the text.
     */
    static void handleScrollKey(int key)
    {
        if (key == UP && scrollY > -208)
        {
            scrollY -= 208 / 2;
            scrolling = false;
        }
        else if (key == DOWN && scrollY < textHeight)
        {
            scrollY += 208 / 2;
            scrolling = false;
        }
        else if (key == FIRE || key == ACTION_BACK || key == ACTION_NOTHING)
        {
            endScroll();
        }
    }

    /**
     * Only screenState changes, because gameState is already STATE_MENU while help is shown.
     */
    static void endScroll()
    {
        screenState = STATE_MAINMENU;
    }

    /**
     * Loads up to two images per frame so the progress bar moves between frames. The 37 images
     * take 19 frames, and the frame after that switches to the menu.
     */
    static void loadStep()
    {
        if (loadIndex >= NUMIMAGES)
        {
            prepareMenu();
            gameState = STATE_MENU;
            screenState = STATE_MAINMENU;
        }
        else
        {
            images[loadIndex] = loadImage(imageNames[loadIndex]);
            loadIndex++;
            if (loadIndex < NUMIMAGES)
            {
                images[loadIndex] = loadImage(imageNames[loadIndex]);
                loadIndex++;
            }
        }
    }

    /**
     * Once image 0 is loaded it is shown as the backdrop, with a bar loadIndex * 156 / 37 pixels
     * wide; after 20 images the bar is 84 pixels wide.
     */
    static void drawLoading()
    {
        if (images[0] != null)
        {
            graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

            graphics.setColor(0xF09000);
            graphics.fillRect(10, 208 - 7, loadIndex * 156 / NUMIMAGES, 5);
        }
    }

    static void updateLoading()
    {
    }

    /**
     * Sine of an angle given in 256 units per turn, returned in 16.16 fixed point. Only a quarter
     * wave is stored, so the angle is masked to 0..255 and folded by quadrant. For example, 0xA0
     * falls in the third quadrant and returns -sineTable[0x20], the negative of the value for
     * 0x20.
     */
    static int sineOf(int a)
    {
        a &= 0xff;
        if (a <= 0x40) return sineTable[a];
        if (a <= 0x80) return sineTable[0x80 - a];
        if (a <= 0xc0) return -sineTable[a - 0x80];
        return -sineTable[0x100 - a];
    }

    /**
     * Returns sine at a quarter turn (0x40) further on.
     */
    static int cosineOf(int a)
    {
        return sineOf(a + 0x40);
    }

    /**
     * Runs at the start of the game thread. The logo loads first so the splash can show it, then
     * the image name table with only the font loaded now, then the sounds.
     */
    static void loadResources()
    {
        logoImage = loadImage("logo_impossible");
        loadImageTable();
        loadSounds();
    }

    /**
     * One update step per frame for the current top-level state.
     */
    static void updateState()
    {
        switch (gameState)
        {
        case STATE_LOAD:
            loadStep();
            break;
        case STATE_SPLASH:
            updateSplash();
            break;
        case STATE_MENU:
            updateMenu();
            break;
        case STATE_GAME:
            updatePhase();
            break;
        default:
            break;
        }
    }

    /**
     * Clears the screen to black, then draws the current state.
     */
    static void drawState()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        switch (gameState)
        {
        case STATE_LOAD:
            drawLoading();
            break;
        case STATE_SPLASH:
            drawSplash();
            break;
        case STATE_MENU:
            drawMenu();
            break;
        case STATE_GAME:
            drawPhase();
            break;
        default:
            break;
        }
    }

    /**
     * Routes one queued key to the handler of the current state.
     */
    static void processActions()
    {
        switch (gameState)
        {
        case STATE_LOAD:
            updateLoading();
            break;
        case STATE_SPLASH:
            skipSplash();
            break;
        case STATE_MENU:
            processMenu();
            break;
        case STATE_GAME:
            processPhaseActions();
            break;
        default:
            break;
        }
    }

    /**
     * Sets level 0, three lives and no score; initLevel then builds the board.
     */
    static void startNewGame()
    {
        level = 0;
        lives = 3;
        score = 0;
        initLevel();
    }

    /**
     * Per-frame update of the in-game sub-state.
     */
    static void updatePhase()
    {
        switch (phase)
        {
        case PHASE_PLAYING: updatePlaying(); break;
        case PHASE_AFTERGAME: checkLevelEnd(); break;
        case PHASE_SPACER: updateSpacer(); break;
        case PHASE_EXPLODING: tickSpark(); break;
        case PHASE_LEVEL_SPLASH: tickWait(); break;
        default: break;
        }
    }

    static void drawPhase()
    {
        switch (phase)
        {
        case PHASE_PLAYING: drawBoard(); break;
        case PHASE_AFTERGAME: drawGameOver(); break;
        case PHASE_SPACER: drawContinue(); break;
        case PHASE_EXPLODING: drawExplosion(); break;
        case PHASE_LEVEL_SPLASH: drawLevelIntro(); break;
        default: break;
        }
    }

    /**
     * ACTION_BACK switches to the menu here, but the switch below still runs on the old phase with
     * the same action. The phase handlers that test for back do the same menu switch.
     */
    static void processPhaseActions()
    {
        if (currentAction == ACTION_BACK)
        {
            prepareMenu();
            gameState = STATE_MENU;
            screenState = STATE_MAINMENU;
        }
        switch (phase)
        {
        case PHASE_PLAYING: handleAction(); break;
        case PHASE_AFTERGAME: handleGameOverAction(); break;
        case PHASE_SPACER: handleLevelWin(); break;
        case PHASE_LEVEL_SPLASH: handleLevelIntroAction(); break;
        default: break;
        }
    }

    /**
     * Holds the level intro for 20 frames, about two seconds, then starts play.
     */
    static void tickWait()
    {
        animTick++;
        if (animTick % 20 == 0)
        {
            animTick = 0;
            phase = PHASE_PLAYING;
        }
    }

    /**
     * Shows the level number 1-based over the board.
     */
    static void drawLevelIntro()
    {
        drawBoard();
        drawString("Level " + (level + 1), 88, 89, 0);
        drawString("Get Ready", 88, 89 + 30, 0);
    }

    static void handleLevelIntroAction()
    {
        if (currentAction == ACTION_BACK)
        {
            prepareMenu();
            gameState = STATE_MENU;
            screenState = STATE_MAINMENU;
        }
    }

    /**
     * Rebuilds everything that comes from cells and level rather than from the save: the
     * off-screen level picture and the per-level enemy settings from setupEnemies. When the player
     * is on the border, computePath(false) first marks the border edges so that drawWalls can draw
     * them. The menu's CONT. relies on this after a load.
     */
    static void resetLevel()
    {
        initBgImages();
        setupEnemies();

        if (pathState == 0) computePath(false);

        drawFills();
        drawWalls();
    }

    /**
     * Sets up a fresh board for the current level. generateLevel must run before computePath,
     * which walks the captured ring, and spawnEnemies must run before resetLevel. Play starts in
     * the level intro phase.
     */
    static void initLevel()
    {
        generateLevel();

        blinkOn = true;

        newHiScore = false;
        for (int i = 0; i < 3; i++) powerSlots[i] = -1;

        lastDir = DIR_UP;

        levelWon = false;

        // Grid point (10, 21) lies on the bottom border: the cells below it belong to the captured
        // ring and the cells above it are open.
        playerX = 10;
        playerY = 21;
        pathState = 0;
        computePath(false);
        stunTimer = 0;
        weaponTimer = 0;
        speedTimer = 0;
        spawnEnemies();
        bulletsOn = false;
        bulletX = new short[maxBullets];
        bulletY = new short[maxBullets];
        bulletDir = new short[maxBullets];
        bulletDX = new short[maxBullets];
        bulletDY = new short[maxBullets];
        // -1 in both coordinates marks a free bullet slot.
        for (int i = 0; i < maxBullets; i++) { bulletX[i] = -1; bulletY[i] = -1; }

        // -1 marks a runner with no previous point; pathStep uses this to steer the second runner
        // away from the first.
        pathX[0] = -1; pathY[0] = -1; pathCellX[0] = -1; pathCellY[0] = -1;
        pathX[1] = -1; pathY[1] = -1; pathCellX[1] = -1; pathCellY[1] = -1;
        pathActive = false;

        resetLevel();
        hasSave = true;
        phase = PHASE_LEVEL_SPLASH;
    }

    /**
     * One frame of play, in this order: player moves, bullets, power-up timers, enemy movement and
     * spawning, projectiles, then contact with the path and with enemies.
     */
    static void updatePlaying()
    {
        // MOVE PLAYER (MAX 2X SPEED)
        if (keyHeld[dirUp])
        {
            moveUp();
            // While speedTimer runs, each held direction steps twice per frame. Both steps go
            // through the full move rules, so the second may capture or be refused.
            if (speedTimer > 0) moveUp(); //2x
        }
        if (keyHeld[dirDown])
        {
            moveDown();
            if (speedTimer > 0) moveDown(); //2x
        }
        if (keyHeld[dirLeft])
        {
            moveLeft();
            if (speedTimer > 0) moveLeft(); //2x
        }
        if (keyHeld[dirRight])
        {
            moveRight();
            if (speedTimer > 0) moveRight(); //2x
        }

        // Flips every 30 frames, which is three seconds at 100 ms per frame.
        if (frameCount % 30 == 0) blinkOn = !blinkOn;

        updateBullets();

        // POWERUP TIME
        if (speedTimer > 0) speedTimer--;
        if (bonusTimer > 0) bonusTimer--;
        // The timers count frames, so a weaponTimer of 100 gives ten seconds of firing.
        if (weaponTimer > 0)
        {
            weaponTimer--;
            bulletsOn = true;
        }
        else bulletsOn = false;

        // ENEMIES MOVE AND SPAWN
        if (stunTimer != 0)
        {
            // While stunned, enemies neither move nor spawn, but projectiles already in flight
            // still move.
            stunTimer--;
        }
        else
        {
            moveEnemies();
            // Every 20 frames there is a 20% chance to start a new volley. On other frames that
            // are multiples of spawnInterval there is a 50% chance to revive small enemies. A
            // frame such as 60, a multiple of both, only gets the volley roll.
            if (frameCount % 20 == 0)
            {
                if (randomInt(100) < 20)
                {
                    spawnStep = 0;
                    spawnTick();
                }
            }
            else if (frameCount % spawnInterval == 0 && randomInt(100) < 50)
            {
                spawnEnemy();
            }
        }

        if (spawning)
        {
            // one spawn per 3 frames
            if (spawnStep < spawnCount && frameCount % 3 == 0) spawnTick();

            if (updateSpawns())
            { // spawn reached player
                playSoundOnce(SND_EXPLOSION);
                phase = PHASE_EXPLODING;
            }

            // remove spawns that left the board
            spawning = false;
            for (int i = 0; i < spawnCount; i++)
            {
                // A projectile is kept while it is within 6 pixels of the board: x -6..182 and y
                // 26..214.
                if (spawnX[i] >= boardX - 6 && spawnX[i] <= 176 - boardX + 6
                        && spawnY[i] >= boardY - 6 && spawnY[i] <= 214)
                {
                    spawning = true;
                }
                else
                {
                    spawnX[i] = -1;
                    spawnY[i] = -1;
                }
            }

            if (!spawning)
            {
                // With every projectile gone, the next volley starts again from slot 0.
                spawnStep = 0;
            }
        }

        // CHECK PLAYER-ENEMY CONTACT
        if (pathState == 1) // on path
        {
            // Enemy contact only counts while the player is off the border; on captured border the
            // player is safe.
            checkCollision();

            if (pathActive)
            {
                pathStep(0); pathStep(1);
                pathStep(0); pathStep(1); //4x speed
            }
            else
            {
                // Until a runner exists, any enemy touching the path starts one.
                markPath();
            }
        }
    }

    /**
     * Draws the level picture, HUD, live path, bonuses, power-up icons, player, enemies,
     * projectiles and bullets, in that order, so later items cover earlier ones.
     */
    static void drawBoard()
    {
        graphics.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < lives - 1; i++)
        {
            graphics.drawImage(images[4], lifeX + 10 * i, lifeY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // DRAW SCORE, LEVEL BAR
        int progress = (cellsCaptured - startCells) * 100 / totalCells;

        drawNumber(score, 6, scoreX, scoreY);

        graphics.setColor(255);
        graphics.drawImage(images[35], barX, barY, Graphics.TOP | Graphics.LEFT);
        // progress is the percent captured beyond the ring: 121 new cells give 121 * 100 / 484 =
        // 25. Image 36 is clipped to that share of image 35's width, so at the 70% win threshold
        // the bar is 70% full.
        graphics.setClip(barX, barY, progress * images[35].getWidth() / 100, images[35].getHeight());
        graphics.drawImage(images[36], barX, barY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);

        // DRAW BOARD
        if (phase != PHASE_AFTERGAME)
        {
            // The path is drawn live each frame rather than into levelImage: blue, or red where a
            // runner has passed (bits 5 and 6).
            for (int i = 0; i < 22; i++)
            {
                for (int j = 0; j < 22; j++)
                {
                    if ((cells[i + j * 22] & (1 << 2)) != 0)
                    { // vertical path edge
                        if ((cells[i + j * 22] & (1 << 5)) != 0) graphics.setColor(0xff0000);
                        else graphics.setColor(0x0000ff);

                        int x = boardX + i * cellW, y = boardY + j * cellH;
                        graphics.drawLine(x, y, x, y + cellH - 1);

                        // Adds one pixel at the bottom when a horizontal path edge meets this
                        // line's lower end from the left, which closes the corner.
                        if ((cells[i - 1 + (j + 1) * 22] & (1 << 0)) != 0)
                        {
                            graphics.drawLine(x, y + cellH - 1, x, y + cellH);
                        }
                    }
                    if ((cells[i + j * 22] & (1 << 0)) != 0)
                    { // horizontal path edge
                        if ((cells[i + j * 22] & (1 << 6)) != 0) graphics.setColor(0xff0000);
                        else graphics.setColor(0x0000ff);
                        int x = boardX + i * cellW, y = boardY + j * cellH;
                        graphics.drawLine(x, y, x + cellW - 1, y);
                    }

                    // Bonus sprites cycle over six frames as images 26, 27, 28, 28, 27, 26.
                    if ((cells[i + j * 22] & (1 << 7)) != 0 && blinkOn)
                    {
                        int x = boardX + i * cellW, y = boardY + j * cellH;
                        switch (frameCount % 6)
                        {
                        case 0:
                        case 5: graphics.drawImage(images[26], x, y, Graphics.LEFT | Graphics.TOP); break;
                        case 1:
                        case 4: graphics.drawImage(images[27], x, y, Graphics.LEFT | Graphics.TOP); break;
                        case 2:
                        case 3: graphics.drawImage(images[28], x, y, Graphics.LEFT | Graphics.TOP); break;
                        default: break;
                        }
                    }
                }
            }
        }

        // POWERICONS
        for (int slot = 0; slot < 3; slot++)
        {
            // Icon images 29..32 follow the slot's power-up type.
            if (powerSlots[slot] != -1)
            {
                graphics.drawImage(images[29 + powerSlots[slot]], 10 + slot * 20, iconY, Graphics.TOP | Graphics.LEFT);

                // Slot type picks its timer: 0 speedTimer, 1 weaponTimer, 2 stunTimer, 3
                // bonusTimer. The icon is drawn once more on the frame its timer reaches 0, then
                // the slot is freed.
                switch (powerSlots[slot])
                {
                case 0:
                    if (speedTimer <= 0) powerSlots[slot] = -1;
                    break;
                case 1:
                    if (weaponTimer <= 0) powerSlots[slot] = -1;
                    break;
                case 2:
                    if (stunTimer <= 0) powerSlots[slot] = -1;
                    break;
                case 3:
                    if (bonusTimer <= 0) powerSlots[slot] = -1;
                    break;
                default:
                    break;
                }
            }
        }

        // DRAW PLAYER
        if (phase == PHASE_PLAYING || (phase == PHASE_AFTERGAME && pathState == 0))
        {
            // The player is shown during play, and after the game only when it ended on the
            // border.
            int x = boardX + playerX * cellW, y = boardY + playerY * cellH;
            // Image 23 is used off the border, image 4 on it.
            if (pathState == 1) // on path
            {
                graphics.drawImage(images[23], x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                graphics.drawImage(images[4], x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        graphics.setColor(0x00ff00);

        // Level 0 has no head enemy, so neither a head nor a tail is drawn.
        if (level > 0)
        {
            // Only even tail slots from tailLength down to 2 are drawn, so a six-slot tail shows
            // slots 6, 4 and 2.
            for (int i = tailLength; i > 1; i--)
            {
                if (enemyX[i] != -1 && enemyY[i] != -1 && i % 2 == 0)
                {
                    graphics.drawImage(images[8], enemyX[i], enemyY[i], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            graphics.drawImage(images[headImage], enemyX[0], enemyY[0], Graphics.HCENTER | Graphics.VCENTER);
        }

        graphics.setColor(0x00f0ff);

        // Small enemies start after the head and its tail slots.
        for (int i = 1 + tailLength; i < enemyTotal; i++)
        {
            if (enemyX[i] == -1 || enemyY[i] == -1) continue;
            graphics.drawImage(images[6], enemyX[i], enemyY[i], Graphics.HCENTER | Graphics.VCENTER);
        }

        // DRAW SPAWNS
        if (spawning)
        {
            graphics.setColor(0xff00ff);
            for (int i = 0; i < spawnCount; i++)
            {
                if (spawnX[i] == -1 || spawnY[i] == -1) continue;
                graphics.drawImage(images[10], spawnX[i], spawnY[i], Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // DRAW BULLETS
        if (bulletsOn)
        {
            graphics.setColor(0xff00ff);
            for (int i = 0; i < maxBullets; i++)
            {
                if (bulletX[i] == -1 || bulletY[i] == -1) continue;
                graphics.drawImage(images[33], bulletX[i], bulletY[i], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * FIRE shoots only while the weapon power-up runs; ACTION_BACK returns to the menu.
     */
    static void handleAction()
    {
        if (currentAction == FIRE && bulletsOn)
        {
            playSoundOnce(SND_SHOOT);
            fireBullet();
        }
        if (currentAction == ACTION_NOTHING) {}
        if (currentAction == ACTION_BACK)
        {
            prepareMenu();
            gameState = STATE_MENU;
            screenState = STATE_MAINMENU;
        }
    }

    /**
     * Moves the player one grid point left, crossing the edge between cell (x - 1, y - 1) above
     * and cell (x - 1, y) below. If exactly one of them is captured the edge is border and is
     * walked freely. If neither is captured the area is open: the path starts if needed, an
     * existing edge is erased, or a new one is laid unless the target point already has another
     * edge. Reaching captured area closes the path. If both are captured the move is refused, so
     * the player keeps to points 1..21.
     */
    static void moveLeft()
    {
        lastDir = DIR_LEFT;
        boolean blocked = (cells[playerX - 1 + playerY * 22] & (1 << 3)) != 0;
        if (blocked ^ ((cells[playerX - 1 + (playerY - 1) * 22] & (1 << 3)) != 0))
        { // walking along the border
            playerX--;
        }
        else if (!blocked)
        {
            if (pathState == 0)
            {
                pathStartX = playerX;
                pathStartY = playerY;
                pathState = 1;
            }
            if ((cells[playerX - 1 + playerY * 22] & (1 << 0)) != 0)
            {
                // Walking back over the last edge erases it, so the path can be retraced.
                cells[playerX - 1 + playerY * 22] &= ~(1 << 0);
            }
            else
            {
                // A move that would touch another part of the path is refused, although lastDir
                // has already been set.
                if (crossesPath(DIR_LEFT, playerX - 1, playerY)) return;
                cells[playerX - 1 + playerY * 22] |= (1 << 0);
            }
            playerX--;
            // touchesFilled is true at the first point that meets captured area again, which ends
            // the path.
            if (touchesFilled(playerX, playerY)) captureArea();
        }
    }

    /**
     * Mirror of moveLeft: the edge crossed lies between cells (x, y - 1) and (x, y) and is stored
     * as bit 0 of cell (x, y).
     */
    static void moveRight()
    {
        lastDir = DIR_RIGHT;
        boolean blocked = (cells[playerX + playerY * 22] & (1 << 3)) != 0;
        if (blocked ^ ((cells[playerX + (playerY - 1) * 22] & (1 << 3)) != 0))
        {
            playerX++;
        }
        else if (!blocked)
        {
            if (pathState == 0)
            {
                pathStartX = playerX;
                pathStartY = playerY;
                pathState = 1;
            }
            if ((cells[playerX + playerY * 22] & (1 << 0)) != 0)
            {
                cells[playerX + playerY * 22] &= ~(1 << 0);
            }
            else
            {
                if (crossesPath(DIR_RIGHT, playerX + 1, playerY)) return;
                cells[playerX + playerY * 22] |= (1 << 0);
            }
            playerX++;
            if (touchesFilled(playerX, playerY)) captureArea();
        }
    }

    /**
     * Vertical form of moveLeft: the edge lies between cells (x - 1, y - 1) and (x, y - 1) and is
     * stored as bit 2 of cell (x, y - 1).
     */
    static void moveUp()
    {
        lastDir = DIR_UP;
        boolean blocked = (cells[playerX + (playerY - 1) * 22] & (1 << 3)) != 0;
        if (blocked ^ ((cells[playerX - 1 + (playerY - 1) * 22] & (1 << 3)) != 0))
        {
            playerY--;
        }
        else if (!blocked)
        {
            if (pathState == 0)
            {
                pathStartX = playerX;
                pathStartY = playerY;
                pathState = 1;
            }
            if ((cells[playerX + (playerY - 1) * 22] & (1 << 2)) != 0)
            {
                cells[playerX + (playerY - 1) * 22] &= ~(1 << 2);
            }
            else
            {
                if (crossesPath(DIR_UP, playerX, playerY - 1)) return;
                cells[playerX + (playerY - 1) * 22] |= (1 << 2);
            }
            playerY--;
            if (touchesFilled(playerX, playerY)) captureArea();
        }
    }

    /**
     * Vertical form of moveLeft: the edge lies between cells (x - 1, y) and (x, y) and is stored
     * as bit 2 of cell (x, y).
     */
    static void moveDown()
    {
        lastDir = DIR_DOWN;
        boolean blocked = (cells[playerX + playerY * 22] & (1 << 3)) != 0;
        if (blocked ^ ((cells[playerX - 1 + playerY * 22] & (1 << 3)) != 0))
        {
            playerY++;
        }
        else if (!blocked)
        {
            if (pathState == 0)
            {
                pathStartX = playerX;
                pathStartY = playerY;
                pathState = 1;
            }
            if ((cells[playerX + playerY * 22] & (1 << 2)) != 0)
            {
                cells[playerX + playerY * 22] &= ~(1 << 2);
            }
            else
            {
                if (crossesPath(DIR_DOWN, playerX, playerY + 1)) return;
                cells[playerX + playerY * 22] |= (1 << 2);
            }
            playerY++;
            if (touchesFilled(playerX, playerY)) captureArea();
        }
    }

    // true if any of the four cells around the grid point is captured
    static boolean touchesFilled(int x, int y)
    {
        if ((cells[x + y * 22] & (1 << 3)) != 0) return true;
        if ((cells[x - 1 + y * 22] & (1 << 3)) != 0) return true;
        if ((cells[x - 1 + (y - 1) * 22] & (1 << 3)) != 0) return true;
        if ((cells[x + (y - 1) * 22] & (1 << 3)) != 0) return true;
        return false;
    }

    // true if the grid point already has a path edge other than the one we come from
    static boolean crossesPath(int dir, int x, int y)
    {
        // Bit 0 of cell (x, y) is the edge from point (x, y) to (x + 1, y), and bit 2 is the edge
        // from (x, y) to (x, y + 1). These four tests therefore cover the edges above, left of,
        // below and right of point (x, y).
        if (dir != DIR_UP && (cells[x + (y - 1) * 22] & (1 << 2)) != 0) return true;
        if (dir != DIR_LEFT && (cells[x - 1 + y * 22] & (1 << 0)) != 0) return true;
        if (dir != DIR_DOWN && (cells[x + y * 22] & (1 << 2)) != 0) return true;
        if (dir != DIR_RIGHT && (cells[x + y * 22] & (1 << 0)) != 0) return true;
        return false;
    }

    // walks the border of the captured area from the player back to the path start, marking its edges
    static void computePath(boolean closing)
    {
        // A step is allowed along an edge whose two side cells differ in captured state, that is,
        // along the border, but not straight back to the previous point. Each step sets that
        // edge's path bit. With closing true the walk goes from the end of the new path along the
        // old border to pathStartX/Y, so the new path and these edges form a closed loop. With
        // closing false, pathStart is set to the player on the first pass and the walk goes all
        // the way round, marking the whole border for drawWalls.
        int prevX = -1;
        int prevY = -1;
        int x = playerX;
        int y = playerY;
        boolean first = true;
        if (!closing)
        {
            pathStartX = -1;
            pathStartY = -1;
        }
        while (x != pathStartX || y != pathStartY)
        {
            if (!closing && first)
            {
                pathStartX = playerX;
                pathStartY = playerY;
            }
            first = false;
            boolean moved = false;
            if ((((cells[x - 1 + y * 22] & (1 << 3)) != 0) ^ ((cells[x - 1 + (y - 1) * 22] & (1 << 3)) != 0))
                    && (prevX != x - 1 || prevY != y))
            {
                prevX = x;
                prevY = y;
                cells[prevX - 1 + prevY * 22] |= (1 << 0);
                x--;
                moved = true;
            }
            if (!moved
                    && (((cells[x + y * 22] & (1 << 3)) != 0) ^ ((cells[x + (y - 1) * 22] & (1 << 3)) != 0))
                    && (prevX != x + 1 || prevY != y))
            {
                prevX = x;
                prevY = y;
                cells[prevX + prevY * 22] |= (1 << 0);
                x++;
                moved = true;
            }
            if (!moved
                    && (((cells[x - 1 + (y - 1) * 22] & (1 << 3)) != 0) ^ ((cells[x + (y - 1) * 22] & (1 << 3)) != 0))
                    && (prevX != x || prevY != y - 1))
            {
                prevX = x;
                prevY = y;
                cells[prevX + (prevY - 1) * 22] |= (1 << 2);
                y--;
                moved = true;
            }
            if (!moved
                    && (((cells[x + y * 22] & (1 << 3)) != 0) ^ ((cells[x - 1 + y * 22] & (1 << 3)) != 0))
                    && (prevX != x || prevY != y + 1))
            {
                prevX = x;
                prevY = y;
                cells[prevX + prevY * 22] |= (1 << 2);
                y++;
            }
        }
    }

    // closes the path and fills the side that was cut off
    static void captureArea()
    {
        // Uses ray parity. Each column is scanned top to bottom, and every horizontal path edge
        // crossed flips in. Cells within the loop get marker bit 4 and are counted in inside; all
        // the rest, already captured cells included, are counted in outside.
        int inside = 0;
        int outside = 0;
        computePath(true);
        for (int i = 0; i < 22; i++)
        {
            boolean in = false;
            for (int j = 0; j < 22; j++)
            {
                if ((cells[i + j * 22] & (1 << 0)) != 0)
                {
                    in = !in;
                }
                if (in)
                {
                    inside++;
                    cells[i + j * 22] |= (1 << 4);
                }
                else
                {
                    outside++;
                    cells[i + j * 22] &= ~(1 << 4);
                }
            }
        }
        // outside - cellsCaptured is the open area outside the loop. For example, 100 inside and
        // 300 open cells outside, with cellsCaptured 84, give outside 384 and gained 300.
        int gained = outside - cellsCaptured;
        // Enemy pixel positions converted to cell indexes.
        int[] enemyCellX = new int[enemyTotal];
        int[] enemyCellY = new int[enemyTotal];
        for (int i = 0; i < enemyTotal; i++)
        {
            if (enemyX[i] != -1 && enemyY[i] != -1)
            {
                enemyCellX[i] = (enemyX[i] - boardX) / cellW;
                enemyCellY[i] = (enemyY[i] - boardY) / cellH;
            }
        }
        int fillSide;
        // Level 0 has no head, so the smaller side is filled; other levels fill the side the head
        // is not on. Score is 10 times the percent gained, evaluated left to right: 50 cells give
        // 10 * 5000 / 484 = 103.
        if (level == 0)
        {
            if (gained > inside)
            {
                fillSide = 1;
                cellsCaptured += inside;
                score += 10 * (inside * 100) / totalCells;
            }
            else
            {
                fillSide = 0;
                cellsCaptured += gained;
                score += 10 * (gained * 100) / totalCells;
            }
        }
        else if ((cells[enemyCellX[0] + enemyCellY[0] * 22] & (1 << 4)) != 0)
        {
            fillSide = 0;
            cellsCaptured += gained;
            score += 10 * (gained * 100) / totalCells;
        }
        else
        {
            fillSide = 1;
            cellsCaptured += inside;
            score += 10 * (inside * 100) / totalCells;
        }
        // Fills the chosen side: a cell is filled when its marker matches fillSide, 1 for inside
        // and 0 for outside.
        for (int i = 0; i < 22; i++)
        {
            for (int j = 0; j < 22; j++)
            {
                boolean wasFilled = (cells[i + j * 22] & (1 << 3)) != 0;
                if (((cells[i + j * 22] & (1 << 4)) != 0 ? 1 : 0) == fillSide)
                {
                    cells[i + j * 22] |= (1 << 3);
                    if ((cells[i + j * 22] & (1 << 7)) != 0)
                    {
                        cells[i + j * 22] &= ~(1 << 7);
                        // A bonus inside the filled area is removed in any case, but it grants a
                        // power-up only while blinkOn is true.
                        if (blinkOn)
                        {
                            playSoundOnce(SND_TIMERPU);
                            int slot;
                            // Picks the first free icon slot.
                            for (slot = 0; powerSlots[slot] != -1 && slot < 3; slot++) {}
                            int bonus;
                            // Level 0 draws only from the first three power-ups, leaving out the
                            // one that clears enemies.
                            if (level == 0)
                            {
                                bonus = randomInt(3);
                            }
                            else
                            {
                                bonus = randomInt(4);
                            }
                            switch (bonus)
                            {
                            case 0:
                                powerSlots[slot] = 0;
                                speedTimer = 40;
                                break;
                            case 1:
                                powerSlots[slot] = 1;
                                weaponTimer = 100;
                                bulletsOn = true;
                                break;
                            case 2:
                                powerSlots[slot] = 2;
                                stunTimer = 40;
                                break;
                            case 3:
                                powerSlots[slot] = 3;
                                bonusTimer = 10;
                                clearEnemies();
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    if (enemyCellX[0] == i && enemyCellY[0] == j && level != 0)
                    { // main enemy enclosed
                        playSoundOnce(SND_CAPTURELEVEL);
                        levelWon = true;
                        phase = PHASE_AFTERGAME;
                    }
                    // Small enemies in filled cells are removed for 200 points each. Tail slots
                    // 1..tailLength are not checked.
                    for (int k = 1 + tailLength; k < enemyTotal; k++)
                    {
                        if (enemyX[k] != -1 && enemyY[k] != -1 && enemyCellX[k] == i && enemyCellY[k] == j)
                        {
                            enemyX[k] = -1;
                            enemyY[k] = -1;
                            score += 200;
                        }
                    }
                }
                // Leaves bit 4 set on the newly filled cells for drawWalls to reveal. With
                // fillSide 1 the inside markers already are those cells. With fillSide 0 the
                // markers are moved to outside cells that were not filled before.
                if (fillSide == 0)
                {
                    if ((cells[i + j * 22] & (1 << 4)) != 0)
                    {
                        cells[i + j * 22] &= ~(1 << 4);
                    }
                    else if (!wasFilled)
                    {
                        cells[i + j * 22] |= (1 << 4);
                    }
                }
                // Clears all path bits; computePath(false) below marks the new border.
                cells[i + j * 22] &= ~(1 << 2);
                cells[i + j * 22] &= ~(1 << 0);
                cells[i + j * 22] &= ~(1 << 5);
                cells[i + j * 22] &= ~(1 << 6);
            }
        }
        // The level is won at 70% of the board beyond the ring: 70 * 484 / 100 = 338 cells.
        if (cellsCaptured - startCells >= 70 * totalCells / 100)
        {
            playSoundOnce(SND_CAPTURELEVEL);
            levelWon = true;
            phase = PHASE_AFTERGAME;
        }
        pathX[0] = -1; pathY[0] = -1; pathCellX[0] = -1; pathCellY[0] = -1;
        pathX[1] = -1; pathY[1] = -1; pathCellX[1] = -1; pathCellY[1] = -1;
        pathActive = false;
        // Rebuilds the border marks starting from the player's point. drawWalls then paints the
        // new fill and border into levelImage and clears those bits.
        computePath(false);
        pathState = 0;
        drawWalls();
    }

    /**
     * After a won level below the last one, only the board is shown until checkLevelEnd switches
     * to the continue screen.
     */
    static void drawGameOver()
    {
        drawBoard();
        if (levelWon && level < 5) return;
        if (newHiScore)
        {
            drawString("You have a", 88, 134, 0);
            drawString("highScore", 88, 164, 0);
        }

        drawString(levelWon ? "You Win" : "Game over", 88, 74, 0);
    }

    /**
     * FIRE after a lost game clears the save and returns to the menu; after a win FIRE is ignored
     * here.
     */
    static void handleGameOverAction()
    {
        switch (currentAction)
        {
        case FIRE:
            if (levelWon)
                return;
            hasSave = false;

            prepareMenu();
            gameState = STATE_MENU;
            screenState = STATE_MAINMENU;
            break;
        default:
            break;
        }
    }

    static void updateSpacer()
    {
    }

    /**
     * FIRE on the continue screen. Below level 5 with lives left it moves to the next level and
     * adds a life, up to maxLives. Otherwise the game ends, the save is cleared and the menu
     * shows. initLevel sets the level intro phase, replacing the PHASE_PLAYING set just before it.
     */
    static void handleLevelWin()
    {
        switch (currentAction)
        {
        case FIRE:
            if (level < 5 && lives > 0)
            {
                if (level < 5)
                {
                    level++;
                    if (lives < maxLives)
                        lives++;

                    phase = PHASE_PLAYING;
                    initLevel();
                }
                break;
            }
            prepareMenu();
            gameState = STATE_MENU;
            screenState = STATE_MAINMENU;
            hasSave = false;
            break;
        default:
            break;
        }
    }

    // ENEMIES

    static void setupEnemies()
    {
        // Derives the per-level enemy settings from levelTable; level 0 has no head, tail or
        // projectiles. These values are not saved, so resetLevel calls this again after a load.
        if (level == 0)
        {
            enemyX[0] = -1;
            enemyY[0] = -1;
            tailLength = 0;
            spawnCount = 0;
        }
        else
        {
            if (levelTable[level][0] == 1)
            {
                tailLength = 6;
                headImage = 7;
            }
            else
            {
                tailLength = 0;
                headImage = 9;
            }

            weaponType = levelTable[level][1];
            spawnCount = levelTable[level][3];
            enemyMode = levelTable[level][2];

            // homingInterval is set only here. moveEnemyChase, used only in homing mode, takes
            // frameCount modulo it, and a value of 0 there would throw.
            if (enemyMode == _HOMING_DIRECTION_)
            {
                turnInterval = 10;
                homingInterval = 10 * 3;
            }
            else
            {
                turnInterval = 10;
            }
        }
    }

    /**
     * Places the enemies for a new level at the screen centre (88, 104), each with a random
     * non-zero velocity of -8..7 per axis. Slots from 1 up are cleared first, so tail slots start
     * empty and fill as the head moves.
     */
    static void spawnEnemies()
    {
        setupEnemies();
        spawning = false;
        spawnStep = 0;

        enemyTotal = levelTable[level][4] + tailLength;
        for (int i = 1; i < enemyTotal; i++) { enemyX[i] = -1; enemyY[i] = -1; }

        // Level 0 has no head. Its two small enemies take slots 1 and 2, which are the first
        // small-enemy slots when tailLength is 0.
        if (level == 0)
        {
            enemyX[1] = 88; enemyY[1] = 104;
            enemyDX[1] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
            while (enemyDX[1] == 0) enemyDX[1] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
            enemyDY[1] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
            while (enemyDY[1] == 0) enemyDY[1] = (short) (randomInt(2 * maxVelocity) - maxVelocity);

            enemyX[2] = 88; enemyY[2] = 104;
            enemyDX[2] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
            while (enemyDX[2] == 0) enemyDX[2] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
            enemyDY[2] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
            while (enemyDY[2] == 0) enemyDY[2] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
        }
        else
        {
            // FIRST ENEMY
            enemyX[0] = 88; enemyY[0] = 104;
            enemyDX[0] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
            while (enemyDX[0] == 0) enemyDX[0] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
            enemyDY[0] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
            while (enemyDY[0] == 0) enemyDY[0] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
        }
        // From level 2 on, two small enemies start with the head. Level 1 starts with none and
        // gets them later from spawnEnemy.
        if (level >= 2)
        {
            for (int i = 1 + tailLength; i < 3 + tailLength; i++)
            {
                enemyX[i] = 88; enemyY[i] = 104;
                enemyDX[i] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
                while (enemyDX[i] == 0) enemyDX[i] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
                enemyDY[i] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
                while (enemyDY[i] == 0) enemyDY[i] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
            }
        }
    }

    /**
     * Moves the head according to the level's mode, then moves each live small enemy, bouncing.
     */
    static void moveEnemies()
    {
        if (level > 0)
        {
            switch (enemyMode)
            {
            case _OPPOSITE_DIRECTION_:
                moveEnemy(0);
                break;
            case _RANDOM_DIRECTION_:
                moveEnemyWander();
                break;
            case _HOMING_DIRECTION_:
                moveEnemyChase();
                break;
            default:
                break;
            }
        }
        for (int i = 1 + tailLength; i < enemyTotal; i++)
        {
            if (enemyX[i] == -1 && enemyY[i] == -1) continue;

            moveEnemy(i);
        }
    }

    /**
     * Moves enemy i one velocity step, one axis at a time. If the new position is off screen or
     * inside a captured cell, the step on that axis is undone and that velocity reversed, so
     * enemies bounce off captured area. The X test uses the new X with the old Y; at x 100 with dx
     * 5, x becomes 105 and column 105 / 8 = 13 is tested.
     */
    static void moveEnemy(int i)
    {
        short oldHeadX = -1, oldHeadY = -1;
        if (i == 0) { oldHeadX = enemyX[i]; oldHeadY = enemyY[i]; }

        if (enemyX[i] == -1 || enemyY[i] == -1)
        {
            return;
        }

        enemyX[i] += enemyDX[i];
        if (enemyX[i] > boardX && enemyX[i] < 176 - boardX) // onscreen
        {
            if ((cells[(enemyX[i] - boardX) / cellW + ((enemyY[i] - boardY) / cellH) * 22] & (1 << 3)) != 0)
            {
                enemyX[i] -= enemyDX[i];
                enemyDX[i] = (short) (-enemyDX[i]);
            }
        }
        else
        {
            enemyX[i] -= enemyDX[i];
            enemyDX[i] = (short) (-enemyDX[i]);
        }

        enemyY[i] += enemyDY[i];
        if (enemyY[i] > boardY && enemyY[i] < 208) // onscreen
        {
            if ((cells[(enemyX[i] - boardX) / cellW + ((enemyY[i] - boardY) / cellH) * 22] & (1 << 3)) != 0)
            {
                enemyY[i] -= enemyDY[i];
                enemyDY[i] = (short) (-enemyDY[i]);
            }
        }
        else
        {
            enemyY[i] -= enemyDY[i];
            enemyDY[i] = (short) (-enemyDY[i]);
        }

        if (i == 0 && tailLength > 0)
        { // the tail segments follow the head
            // Copies from the back so each slot takes its neighbour's old position. With
            // tailLength 6, slot 6 gets 5's position, and so on down to slot 2 getting 1's; slot 1
            // then gets the head's old spot.
            for (int j = tailLength; j > 1; j--)
            {
                enemyX[j] = enemyX[j - 1];
                enemyY[j] = enemyY[j - 1];
            }
            enemyX[1] = oldHeadX;
            enemyY[1] = oldHeadY;
        }
    }

    /**
     * Moves the head, changing its direction at random every turnInterval frames.
     */
    static void moveEnemyWander()
    {
        if (frameCount % turnInterval == 0) //change direction
        {
            // randomInt(17) - 8 gives -8..8. Zero is allowed here, so the head may stand still on
            // one axis until the next change, every turnInterval (10) frames.
            enemyDX[0] = (short) (randomInt(2 * maxVelocity + 1) - maxVelocity);
            enemyDY[0] = (short) (randomInt(2 * maxVelocity + 1) - maxVelocity);
        }

        moveEnemy(0);
    }

    /**
     * Every homingInterval (30) frames the head aims at the player; on other frames it wanders.
     */
    static void moveEnemyChase()
    {
        if (frameCount % homingInterval == 0)
        {
            int rnd = randomInt(2 * maxVelocity) + 1;

            int ax = boardX + playerX * cellW - enemyX[0];
            int ay = boardY + playerY * cellH - enemyY[0];
            int m = Math.abs(ax) + Math.abs(ay);

            if (ax + ay != 0)
            { // head towards the player in 16.16 fixed point
                // Scales a random speed rnd (1..16) by ax / m in 16.16 fixed point. For ax 30, ay
                // -10, m 40 and rnd 8, ax / m is 49152 (0.75) and the result is 6; ay / m is
                // -16384 (-0.25) and the result is -2. Both are then capped at maxVelocity. This
                // happens only when ax + ay is not zero.
                enemyDX[0] = (short) ((int) ((long) (rnd << 16) * (int) (((long) (ax << 16) << 16) / (m << 16)) >> 16) >> 16);
                enemyDY[0] = (short) ((int) ((long) (rnd << 16) * (int) (((long) (ay << 16) << 16) / (m << 16)) >> 16) >> 16);
                if (Math.abs(enemyDX[0]) > maxVelocity)
                {
                    if (enemyDX[0] < 0) enemyDX[0] = (short) -maxVelocity;
                    else enemyDX[0] = (short) maxVelocity;
                }
                if (Math.abs(enemyDY[0]) > maxVelocity)
                {
                    if (enemyDY[0] < 0) enemyDY[0] = (short) -maxVelocity;
                    else enemyDY[0] = (short) maxVelocity;
                }
            }
            moveEnemy(0);
        }
        else
        {
            moveEnemyWander();
        }
    }

    /**
     * Spread fire launches the whole volley when spawnStep is 0 and ignores later ticks; single
     * fire adds one projectile per tick.
     */
    static void spawnTick()
    {
        switch (weaponType)
        {
        case _SPREADFIRE_: if (spawnStep == 0) spawnBurst(); break;
        case _SINGLEFIRE_: spawnSingle(); break;
        default: break;
        }
    }

    /**
     * Launches spawnCount projectiles from the head at random angles. Each moves 10 pixels per
     * frame (10 * cosine >> 16, so -10..10 per axis) and starts one step away from the head.
     */
    static void spawnBurst()
    {
        spawning = true;

        for (int i = 0; i < spawnCount; i++)
        {
            spawnAngle[i] = (short) (randomInt(256));
            spawnDX[i] = (short) ((10 * cosineOf(spawnAngle[i])) >> 16);
            spawnDY[i] = (short) ((10 * sineOf(spawnAngle[i])) >> 16);

            spawnX[i] = (short) (enemyX[0] + spawnDX[i]);
            spawnY[i] = (short) (enemyY[0] + spawnDY[i]);
        }
        spawnStep++;
    }

    /**
     * Launches one projectile into slot spawnStep. The first gets a random angle, and each later
     * one turns 25 units, about 35 degrees, from the one before, so a volley fans out. In
     * updatePlaying the per-frame call runs only while spawnStep < spawnCount.
     */
    static void spawnSingle()
    {
        spawning = true;

        int n = spawnStep;
        if (n == 0) spawnAngle[0] = (short) (randomInt(256));
        else spawnAngle[n] = (short) (spawnAngle[n - 1] + 25);

        spawnDX[n] = (short) ((10 * cosineOf(spawnAngle[n])) >> 16);
        spawnDY[n] = (short) ((10 * sineOf(spawnAngle[n])) >> 16);
        spawnX[n] = (short) (enemyX[0] + spawnDX[n]);
        spawnY[n] = (short) (enemyY[0] + spawnDY[n]);

        spawnStep++;
    }

    /**
     * Handles a projectile at pixel (x, y). If there is no runner yet and the point's cell lies
     * inside the ring and carries a path edge, that edge turns red and both runners start at the
     * cell's corner point. Returns true when the point is within 6 pixels of the player on both
     * axes.
     */
    static boolean checkHit(int x, int y)
    {
        if (!pathActive)
        {
            int cx = (x - boardX) / cellW;
            int cy = (y - boardY) / cellH;
            if (cx > 0 && cx < 21 && cy > 0 && cy < 21)
            {
                if ((cells[cx + cy * 22] & (1 << 2)) != 0)
                {
                    cells[cx + cy * 22] |= (1 << 5);
                    pathCellX[0] = cx;
                    pathCellY[0] = cy;
                    pathCellX[1] = cx;
                    pathCellY[1] = cy;
                    pathActive = true;
                }
                else if ((cells[cx + cy * 22] & (1 << 0)) != 0)
                {
                    cells[cx + cy * 22] |= (1 << 6);
                    pathCellX[0] = cx;
                    pathCellY[0] = cy;
                    pathCellX[1] = cx;
                    pathCellY[1] = cy;
                    pathActive = true;
                }
            }
        }

        // then check player contact
        if (Math.abs(boardX + playerX * cellW - x) < 6
                && Math.abs(boardY + playerY * cellH - y) < 6)
        {
            return true;
        }
        return false;
    }

    /**
     * Moves every projectile. While the player is drawing a path it also tests points along the
     * move, so a projectile cannot jump over a path edge. Returns true as soon as a projectile
     * reaches the player.
     */
    static boolean updateSpawns()
    {
        for (int i = 0; i < spawnCount; i++)
        {
            if (spawnX[i] == -1 || spawnY[i] == -1) continue;

            // store old position
            int probeX = spawnX[i];
            int probeY = spawnY[i];

            spawnX[i] += spawnDX[i];
            spawnY[i] += spawnDY[i];

            if (pathState == 1) // on path
            {
                // Probes in steps of one cell width along the angle. At angle 32 the cosine is
                // 46340, so a step is 8 * 46340 >> 16 = 5 pixels per axis while the move is 7. The
                // start point is probed, the probe then advances 5, the remaining 2 ends the loop,
                // and the endpoint is tested last.
                int stepX = cellW * cosineOf(spawnAngle[i]) >> 16;
                int stepY = cellW * sineOf(spawnAngle[i]) >> 16;
                while (Math.abs(probeX - spawnX[i]) > Math.abs(stepX)
                        && Math.abs(probeY - spawnY[i]) > Math.abs(stepY))
                {
                    if (checkHit(probeX, probeY)) return true;

                    probeX = probeX + stepX;
                    probeY = probeY + stepY;
                }

                if (checkHit(spawnX[i], spawnY[i])) return true;
            }
        }
        // nobody hit player
        return false;
    }

    /**
     * Box test around the player's point: 18 pixels per axis for the head and 12 for tail slots
     * and small enemies. Several hits in one frame just set the phase again.
     */
    static void checkCollision()
    {
        if (level > 0
                && Math.abs((boardX + playerX * cellW) - enemyX[0]) < (playerRadius + 6)
                && Math.abs((boardY + playerY * cellH) - enemyY[0]) < (playerRadius + 6))
        {
            playSoundOnce(SND_EXPLOSION);
            phase = PHASE_EXPLODING;
        }
        for (int i = 1; i < enemyTotal; i++)
        {
            if (enemyX[i] == -1 || enemyY[i] == -1) continue;

            if (Math.abs((boardX + playerX * cellW) - enemyX[i]) < (hitDistance + 6)
                    && Math.abs((boardY + playerY * cellH) - enemyY[i]) < (hitDistance + 6))
            {
                playSoundOnce(SND_EXPLOSION);
                phase = PHASE_EXPLODING;
            }
        }
    }

    // an enemy touching the open path starts running along it
    static void markPath()
    {
        // Checks the four path edges around the enemy's cell: its top (bit 0), its left (bit 2),
        // the top of the cell below and the left of the cell to the right. Both runners start at
        // the corner of the touched edge, and a later match in the same frame moves that start.
        for (int i = 0; i < enemyTotal; i++)
        {
            if (enemyX[i] == -1 || enemyY[i] == -1) continue;

            int cx = (enemyX[i] - boardX) / cellW;
            int cy = (enemyY[i] - boardY) / cellH;
            if ((cells[cx + cy * 22] & (1 << 0)) != 0)
            {
                cells[cx + cy * 22] |= (1 << 6);
                pathCellX[0] = cx; pathCellY[0] = cy;
                pathCellX[1] = cx; pathCellY[1] = cy;
                pathActive = true;
            }
            if ((cells[cx + cy * 22] & (1 << 2)) != 0)
            {
                cells[cx + cy * 22] |= (1 << 5);
                pathCellX[0] = cx; pathCellY[0] = cy;
                pathCellX[1] = cx; pathCellY[1] = cy;
                pathActive = true;
            }
            if ((cells[cx + (cy + 1) * 22] & (1 << 0)) != 0)
            {
                cells[cx + (cy + 1) * 22] |= (1 << 6);
                pathCellX[0] = cx; pathCellY[0] = cy + 1;
                pathCellX[1] = cx; pathCellY[1] = cy + 1;
                pathActive = true;
            }
            if ((cells[cx + 1 + cy * 22] & (1 << 2)) != 0)
            {
                cells[cx + 1 + cy * 22] |= (1 << 5);
                pathCellX[0] = cx + 1; pathCellY[0] = cy;
                pathCellX[1] = cx + 1; pathCellY[1] = cy;
                pathActive = true;
            }
        }
    }

    /**
     * Moves runner i one edge along the path, trying down, up, left, then right, but not straight
     * back to its previous point, and marks that edge red. A runner standing on the player's point
     * sets off the explosion. The first runner to move writes its new point as the other runner's
     * previous point while that is still -1, so a second runner on the same start heads the other
     * way. With no edge to follow, the runner stays put.
     */
    static void pathStep(int i)
    {
        if (pathCellX[i] == playerX && pathCellY[i] == playerY)
        {
            playSoundOnce(SND_EXPLOSION);
            phase = PHASE_EXPLODING;
        }
        else if ((cells[pathCellX[i] + pathCellY[i] * 22] & (1 << 2)) != 0
                && (pathX[i] != pathCellX[i] || pathY[i] != pathCellY[i] + 1))
        {
            pathX[i] = pathCellX[i]; pathY[i] = pathCellY[i];
            cells[pathCellX[i] + pathCellY[i] * 22] |= (1 << 5);
            pathCellY[i]++;

            if (pathX[(i + 1) % 2] == -1)
            {
                pathX[(i + 1) % 2] = pathCellX[i];
                pathY[(i + 1) % 2] = pathCellY[i];
            }
        }
        else if ((cells[pathCellX[i] + (pathCellY[i] - 1) * 22] & (1 << 2)) != 0
                && (pathX[i] != pathCellX[i] || pathY[i] != pathCellY[i] - 1))
        {
            pathX[i] = pathCellX[i]; pathY[i] = pathCellY[i];
            cells[pathCellX[i] + (pathCellY[i] - 1) * 22] |= (1 << 5);
            pathCellY[i]--;

            if (pathX[(i + 1) % 2] == -1)
            {
                pathX[(i + 1) % 2] = pathCellX[i];
                pathY[(i + 1) % 2] = pathCellY[i];
            }
        }
        else if ((cells[pathCellX[i] - 1 + pathCellY[i] * 22] & (1 << 0)) != 0
                && (pathX[i] != pathCellX[i] - 1 || pathY[i] != pathCellY[i]))
        {
            pathX[i] = pathCellX[i] - 1; pathY[i] = pathCellY[i];
            cells[pathCellX[i] - 1 + pathCellY[i] * 22] |= (1 << 6);
            pathCellX[i]--;

            if (pathX[(i + 1) % 2] == -1)
            {
                pathX[(i + 1) % 2] = pathCellX[i];
                pathY[(i + 1) % 2] = pathCellY[i];
            }
        }
        else if ((cells[pathCellX[i] + pathCellY[i] * 22] & (1 << 0)) != 0
                && (pathX[i] != pathCellX[i] + 1 || pathY[i] != pathCellY[i]))
        {
            pathX[i] = pathCellX[i]; pathY[i] = pathCellY[i];
            cells[pathCellX[i] + pathCellY[i] * 22] |= (1 << 6);
            pathCellX[i]++;

            if (pathX[(i + 1) % 2] == -1)
            {
                pathX[(i + 1) % 2] = pathCellX[i];
                pathY[(i + 1) % 2] = pathCellY[i];
            }
        }
        else if ((cells[pathCellX[i] + pathCellY[i] * 22] & (1 << 0)) != 0
                && (pathX[i] != pathCellX[i] + 1 || pathY[i] != pathCellY[i]))
        {
            pathX[i] = pathCellX[i] + 1;
            pathY[i] = pathCellY[i];
            cells[pathCellX[i] + pathCellY[i] * 22] |= (1 << 6);
            pathCellX[i]++;

            if (pathX[(i + 1) % 2] == -1)
            {
                pathX[(i + 1) % 2] = pathCellX[i];
                pathY[(i + 1) % 2] = pathCellY[i];
            }
        }
    }

    /**
     * Revives up to maxSpawn empty small-enemy slots at the head, one velocity step away from it;
     * level 0 gets none.
     */
    static void spawnEnemy()
    {
        int added = 0;
        if (level > 0)
        {
            for (int i = 1 + tailLength; i < enemyTotal; i++)
            {
                if (enemyX[i] == -1 && enemyY[i] == -1)
                {
                    if (added >= maxSpawn) return;
                    added++;
                    enemyDX[i] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
                    while (enemyDX[i] == 0) enemyDX[i] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
                    enemyDY[i] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
                    while (enemyDY[i] == 0) enemyDY[i] = (short) (randomInt(2 * maxVelocity) - maxVelocity);
                    enemyX[i] = (short) (enemyX[0] + enemyDX[i]);
                    enemyY[i] = (short) (enemyY[0] + enemyDY[i]);
                }
            }
        }
    }

    /**
     * Removes every small enemy, scoring 200 for each one still alive.
     */
    static void clearEnemies()
    {
        for (int i = 1 + tailLength; i < enemyTotal; i++)
        {
            if (enemyX[i] != -1 && enemyY[i] != -1)
            {
                score += 200;
            }
            enemyX[i] = -1;
            enemyY[i] = -1;
        }
    }

    /**
     * Paints image 11 + level into every captured cell of levelImage by clipping to the cell. The
     * image is anchored at the board origin, so each cell shows its own part of the picture.
     */
    static void drawFills()
    {
        levelGfx.setColor(0x606060);

        for (int i = 0; i < 22; i++)
        {
            for (int j = 0; j < 22; j++)
            {
                if ((cells[i + j * 22] & (1 << 3)) != 0)
                {
                    int x = boardX + i * cellW, y = boardY + j * cellH;

                    levelGfx.setClip(x, y, cellW, cellH);
                    levelGfx.drawImage(images[11 + level], boardX + offsetX, boardY + offsetY, Graphics.TOP | Graphics.LEFT);
                    levelGfx.setClip(0, 0, 176, 208);
                }
            }
        }
    }

    /**
     * Updates levelImage after a capture or rebuild. Cells carrying marker bit 4 are revealed as
     * in drawFills, and their marker is cleared. With the player on the border, the edges marked
     * by computePath are drawn and their bits cleared. Otherwise the border is drawn straight from
     * the captured flags, and the path bits stay for drawBoard. Lines sit one pixel on the open
     * side of the border, and the short extra segments lengthen a line where it meets a
     * perpendicular one.
     */
    static void drawWalls()
    {
        levelGfx.setColor(0x606060);

        for (int i = 0; i < 22; i++)
        {
            for (int j = 0; j < 22; j++)
            {
                // reveal newly captured cell
                if ((cells[i + j * 22] & (1 << 4)) != 0)
                {
                    int x = boardX + i * cellW, y = boardY + j * cellH;

                    levelGfx.setClip(x, y, cellW, cellH);
                    levelGfx.drawImage(images[11 + level], boardX + offsetX, boardY + offsetY, Graphics.TOP | Graphics.LEFT);
                    levelGfx.setClip(0, 0, 176, 208);
                    cells[i + j * 22] &= ~(1 << 4);
                }

                if (pathState == 0)
                {
                    if ((cells[i + j * 22] & (1 << 0)) != 0)
                    {
                        int x = boardX + i * cellW, y = boardY + j * cellH;
                        // horizontal inline
                        if ((cells[i + j * 22] & (1 << 3)) != 0)
                        {
                            levelGfx.drawLine(x + 1, y - 1, x + cellW - 1, y - 1);

                            if ((cells[i + 1 + j * 22] & (1 << 3)) == 0
                                    || ((cells[i + 1 + j * 22] & (1 << 3)) != 0 && (cells[i + 1 + (j - 1) * 22] & (1 << 3)) == 0))
                            {
                                levelGfx.drawLine(x + cellW - 1, y - 1, x + cellW, y - 1);
                            }
                            if ((cells[i - 1 + j * 22] & (1 << 3)) == 0
                                    || ((cells[i - 1 + j * 22] & (1 << 3)) != 0 && (cells[i - 1 + (j - 1) * 22] & (1 << 3)) == 0))
                            {
                                levelGfx.drawLine(x - 1, y - 1, x, y - 1);
                            }
                        }
                        else
                        {
                            levelGfx.drawLine(x, y, x + cellW - 1, y);

                            if ((cells[i + 1 + j * 22] & (1 << 3)) == 0)
                            {
                                levelGfx.drawLine(x + cellW - 1, y, x + cellW, y);
                            }
                            if ((cells[i - 1 + j * 22] & (1 << 3)) == 0)
                            {
                                levelGfx.drawLine(x - 1, y, x, y);
                            }
                        }

                        cells[i + j * 22] &= ~(1 << 0);
                    }
                    if ((cells[i + j * 22] & (1 << 2)) != 0)
                    {
                        int x = boardX + i * cellW, y = boardY + j * cellH;
                        // vertical inline
                        if ((cells[i + j * 22] & (1 << 3)) != 0)
                        {
                            levelGfx.drawLine(x - 1, y + 1, x - 1, y + cellH - 1);

                            if ((cells[i + (j + 1) * 22] & (1 << 3)) == 0
                                    || ((cells[i + (j + 1) * 22] & (1 << 3)) != 0 && (cells[i - 1 + (j + 1) * 22] & (1 << 3)) == 0))
                            {
                                levelGfx.drawLine(x - 1, y + cellH - 1, x - 1, y + cellH);
                            }
                            if ((cells[i + (j - 1) * 22] & (1 << 3)) == 0
                                    || ((cells[i + (j - 1) * 22] & (1 << 3)) != 0 && (cells[i - 1 + (j - 1) * 22] & (1 << 3)) == 0))
                            {
                                levelGfx.drawLine(x - 1, y, x - 1, y + 1);
                            }
                        }
                        else
                        {
                            levelGfx.drawLine(x, y, x, y + cellH - 1);

                            if ((cells[i + (j + 1) * 22] & (1 << 3)) == 0)
                            {
                                levelGfx.drawLine(x, y + cellH - 1, x, y + cellH);
                            }
                            if ((cells[i + (j - 1) * 22] & (1 << 3)) == 0)
                            {
                                levelGfx.drawLine(x, y, x, y + 1);
                            }
                        }

                        cells[i + j * 22] &= ~(1 << 2);
                    }
                }
                else
                {
                    // vertical
                    if (i > 0 && ((cells[i + j * 22] & (1 << 3)) != 0) ^ ((cells[i - 1 + j * 22] & (1 << 3)) != 0))
                    {
                        int x = boardX + i * cellW, y = boardY + j * cellH;
                        if ((cells[i + j * 22] & (1 << 3)) != 0) levelGfx.drawLine(x - 1, y, x - 1, y + cellH);
                        else levelGfx.drawLine(x, y, x, y + cellH);
                    }
                    // horizontal
                    if (j > 0 && ((cells[i + j * 22] & (1 << 3)) != 0) ^ ((cells[i + (j - 1) * 22] & (1 << 3)) != 0))
                    {
                        int x = boardX + i * cellW, y = boardY + j * cellH;
                        if ((cells[i + j * 22] & (1 << 3)) != 0) levelGfx.drawLine(x, y - 1, x + cellW, y - 1);
                        else levelGfx.drawLine(x, y, x + cellW, y);
                    }
                }
            }
        }
    }

    static void generateLevel()
    {
        // Clears every flag and captures the outer ring. Its 22 * 4 - 4 = 84 cells are the
        // starting cellsCaptured.
        for (int i = 0; i < 22; i++)
        {
            for (int j = 0; j < 22; j++)
            {
                cells[i + j * 22] &= ~(1 << 5);
                cells[i + j * 22] &= ~(1 << 6);
                cells[i + j * 22] &= ~(1 << 4);
                cells[i + j * 22] &= ~(1 << 2);
                cells[i + j * 22] &= ~(1 << 0);
                cells[i + j * 22] &= ~(1 << 3);
                cells[i + j * 22] &= ~(1 << 7);

                // the border is captured from the start
                if (i == 0) cells[i + j * 22] |= (1 << 3);
                if (i == 22 - 1) cells[i + j * 22] |= (1 << 3);
                if (j == 0) cells[i + j * 22] |= (1 << 3);
                if (j == 22 - 1) cells[i + j * 22] |= (1 << 3);
            }
        }

        // three bonuses
        for (int i = 0; i < 3;)
        {
            // Bonuses go to random interior cells 1..20. A cell that already holds one is drawn
            // again, so there are three distinct bonuses.
            int x = randomInt(22 - 2) + 1;
            int y = randomInt(22 - 2) + 1;
            if ((cells[x + y * 22] & (1 << 7)) == 0)
            {
                cells[x + y * 22] |= (1 << 7);
                i++;
            }
        }

        // number of border cells
        cellsCaptured = 84;
        // startCells keeps the ring size, so progress counts only newly captured cells.
        startCells = cellsCaptured;
    }

    /**
     * Shoots from the player's point in the direction of lastDir, into the first free bullet slot
     * found, at 10 pixels per frame. DIR_UP gives angle 192, whose sine is -1, so dy is -10, which
     * is up the screen.
     */
    static void fireBullet()
    {
        int slot = -1, i = 0;
        while (slot == -1 && i < maxBullets - 1)
        {
            if (bulletX[i] == -1 && bulletY[i] == -1)
            {
                slot = i;
            }
            i++;
        }

        if (slot != -1)
        {
            switch (lastDir)
            {
            case DIR_LEFT: bulletDir[slot] = 128; break;
            case DIR_RIGHT: bulletDir[slot] = 0; break;
            case DIR_UP: bulletDir[slot] = 192; break;
            case DIR_DOWN: bulletDir[slot] = 64; break;
            default: break;
            }

            bulletDX[slot] = (short) ((10 * cosineOf(bulletDir[slot])) >> 16);
            bulletDY[slot] = (short) ((10 * sineOf(bulletDir[slot])) >> 16);
            bulletX[slot] = (short) (boardX + playerX * cellW + bulletDX[slot]);
            bulletY[slot] = (short) (boardY + playerY * cellH + bulletDY[slot]);
        }
    }

    /**
     * Moves each bullet and tests small enemies against the segment it covered. An enemy is spared
     * only if, on some axis, both the old and the new bullet positions are at least hitDistance
     * away. A hit removes both enemy and bullet for 200 points, and bullets leaving the screen are
     * freed.
     */
    static void updateBullets()
    {
        boolean moving = false;
        for (int i = 0; i < maxBullets; i++)
        {
            if (bulletX[i] == -1 || bulletY[i] == -1) continue;
            moving = true;
            short prevBX = bulletX[i];
            short prevBY = bulletY[i];
            bulletX[i] += bulletDX[i];
            bulletY[i] += bulletDY[i];
            // hit small enemies along the covered segment
            for (int j = 1 + tailLength; j < enemyTotal; j++)
            {
                if (enemyX[j] == -1 || enemyY[j] == -1) continue;
                if (Math.abs(prevBX - enemyX[j]) >= hitDistance && Math.abs(bulletX[i] - enemyX[j]) >= hitDistance) continue;
                if (Math.abs(prevBY - enemyY[j]) >= hitDistance && Math.abs(bulletY[i] - enemyY[j]) >= hitDistance) continue;

                enemyX[j] = -1; enemyY[j] = -1;
                bulletX[i] = -1; bulletY[i] = -1;
                score += 200;

                break;
            }

            if (bulletX[i] < 0 || bulletX[i] > 176 || bulletY[i] < 0 || bulletY[i] > 208) { bulletX[i] = -1; bulletY[i] = -1; }
        }
        // updatePlaying sets bulletsOn again from weaponTimer right after this.
        if (!moving) bulletsOn = false;
    }

    /**
     * Runs each frame after the game or a level ends. It records a new high score and clears the
     * save on a loss or after level 5. After a win it moves to the continue screen once
     * waitCounter reaches a multiple of 10, within about one second; after a loss it stays until
     * FIRE.
     */
    static void checkLevelEnd()
    {
        if (score > hiScore) { hiScore = score; newHiScore = true; }
        if (!levelWon) hasSave = false;
        if (level == 5) hasSave = false;

        waitCounter++;

        if (waitCounter % 10 == 0 && levelWon)
        {
            phase = PHASE_SPACER;
            waitCounter = 0;
        }
    }

    /**
     * levelImage is created once and reused. Each level repaints it with image 24 and then picture
     * 17 + level at the board origin.
     */
    static void initBgImages()
    {
        if (levelImage == null)
        {
            levelImage = Image.createImage(176, 208);
            levelGfx = levelImage.getGraphics();
        }

        levelGfx.setColor(0x000000);
        levelGfx.fillRect(0, 0, 176, 208);
        levelGfx.drawImage(images[24], 0, 0, Graphics.TOP | Graphics.LEFT);
        levelGfx.drawImage(images[17 + level], boardX + offsetX, boardY + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    static void drawMenu()
    {
        switch (screenState)
        {
        case STATE_MAINMENU: drawMainMenu(); break;
        case STATE_SCORES: drawScores(); break;
        case STATE_HELP: drawText(graphics); break;
        default: break;
        }
    }

    static void updateMenu()
    {
        switch (screenState)
        {
        case STATE_MAINMENU: updateMainMenu(); break;
        case STATE_SCORES: updateScores(); break;
        case STATE_HELP: scrollAndExit(); break;
        default: break;
        }
    }

    /**
     * Routes the queued key to the current menu sub-screen.
     */
    static void processMenu()
    {
        switch (screenState)
        {
        case STATE_MAINMENU: handleMenuKey(); break;
        case STATE_SCORES: handleScoresKey(); break;
        case STATE_HELP: handleHelpKey(); break;
        default: break;
        }
    }

    /**
     * Back and FIRE leave help for the menu; other actions go to handleScrollKey.
     */
    static void handleHelpKey()
    {
        if (currentAction != ACTION_BACK && currentAction != FIRE)
        {
            handleScrollKey(currentAction);
        }
        else
        {
            prepareMenu();
            gameState = STATE_MENU;
            screenState = STATE_MAINMENU;
        }
    }

    // returns to the menu with the selection on CONT. or PLAY
    static void prepareMenu()
    {
        clearState();
        // CONT. is preselected only when there is a game to continue.
        menuSel = hasSave ? 0 : 3;
    }

    static void updateMainMenu()
    {
    }

    /**
     * Draws menu image 2, then image 3 clipped to the selected cell, which highlights it. For
     * menuSel 4 the clip is x 88..175 and y 104..133, the right column in row 1.
     */
    static void drawMainMenu()
    {
        // backdrop
        if (images[25] != null && images[2] != null && images[3] != null)
        {
            graphics.drawImage(images[25], 0, 0, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(images[2], menuX, menuY, Graphics.HCENTER | Graphics.VCENTER);

            // highlighted item
            if (menuSel < 3)
                graphics.setClip(0, menuItemY + (menuSel % 3) * menuRowH, 88, menuRowH);
            else
                graphics.setClip(88, menuItemY + (menuSel % 3) * menuRowH, 88, menuRowH);
            graphics.drawImage(images[3], menuX, menuY, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(0, 0, 176, 208);

            drawString("CONT.", menuItemX1, menuItemY1, 0);
            drawString("PLAY", menuItemX2, menuItemY2, 0);
            drawString(soundLabel(), menuItemX3, menuItemY3, 0);
            drawString("SCR.", menuItemX4, menuItemY4, 0);
            drawString("HELP", menuItemX6, menuItemY6, 0);
            drawString("EXIT", menuItemX5, menuItemY5, 0);
        }
    }

    /**
     * The sound item names what FIRE will do.
     */
    static String soundLabel()
    {
        if (soundOn) { return "Mute "; }
        return "Sound ";
    }

    /**
     * '*' toggles sound directly. The arrows move through the two-column grid. The extra tests
     * keep CONT. (item 0) out of reach without a save, because UP from 1 and LEFT from 3 are the
     * only moves onto it. FIRE acts on the selected item.
     */
    static void handleMenuKey()
    {
        if (currentKey == KEY_STAR)
        {
            soundOn = !soundOn;
            return;
        }
        switch (currentAction)
        {
        case UP:
            playSoundOnce(SND_SELECT);
            if (menuSel > 0 && (menuSel - 1 != 0 || hasSave)) { playSoundOnce(SND_SELECT); menuSel--; }
            break;
        case LEFT:
            if (menuSel > 2 && (menuSel - 3 != 0 || hasSave)) { playSoundOnce(SND_SELECT); menuSel -= 3; }
            break;
        case RIGHT:
            if (menuSel < 3 && (menuSel + 3 != 0 || hasSave)) { playSoundOnce(SND_SELECT); menuSel += 3; }
            break;
        case DOWN:
            if (menuSel < 5 && (menuSel + 1 != 0 || hasSave)) { playSoundOnce(SND_SELECT); menuSel++; }
            break;

        case FIRE:
            playSoundOnce(SND_FIRE);
            // PLAY: startNewGame ends in initLevel, so play begins with the level intro.
            if (menuSel == 3)
            {
                gameState = STATE_GAME;
                phase = PHASE_PLAYING;
                startNewGame();
            }
            // CONT.: keeps the game fields loaded from the record or left from the last session,
            // and resetLevel redraws the board and restores the per-level settings.
            if (menuSel == 0)
            {
                resetLevel();
                gameState = STATE_GAME;
                if (!hasSave)
                {
                    initLevel();
                    phase = PHASE_PLAYING;
                }
            }
            if (menuSel == 2)
            {
                showText("Welcome to SpaReT,\na.k.a.\nthe Space Rescue Team!\n\n" +
                        "Aliens have captured your space fleet, so now the Earth is withouth protection. Only one spaceship left, you must use it to recapture the entire fleet\n\n" +
                        "To capture back your spaceships, you have to capture back territory from the enemy. But beware: after entering in the enemy teritory, you must avoid the aliens!\n\n" +
                        "Controls: use the joystick or the keys 2,4,6,8 to move. When you collected a weapon, you can press FIRE or key 5 to fire. However, keep in mind that the weapon is good only against small enemies!"
                );
                screenState = STATE_HELP;
            }

            if (menuSel == 4)
            {
                screenState = STATE_SCORES;
            }
            if (menuSel == 1)
            {
                soundOn = !soundOn;
            }

            if (menuSel == 5)
            {
                GameMidlet.instance.exitRequested();
            }
            break;
        default:
            break;
        }
    }

    static void updateScores()
    {
    }

    static void drawScores()
    {
        graphics.drawImage(images[25], 0, 0, Graphics.LEFT | Graphics.TOP);
        drawString("highScore", 176 / 2, 60, 0);
        drawString("" + hiScore, 176 / 2, 114, 0);
    }

    static void handleScoresKey()
    {
        if (currentAction == ACTION_BACK || currentAction == FIRE)
        {
            prepareMenu();
            gameState = STATE_MENU;
            screenState = STATE_MAINMENU;
        }
    }

    /**
     * Counts nine explosion frames (animCounter 0..8), then takes a life.
     */
    static void tickSpark()
    {
        sparkTick++;

        if (animCounter >= 8)
        {
            nextLife();
            animCounter = 0;
        }
        else
            animCounter++;
    }

    /**
     * Takes a life. With lives left, the player returns to pathStartX/Y, where the current path
     * began, and the path and runners are wiped while captured area stays. With no lives left, the
     * game ends.
     */
    static void nextLife()
    {
        lives--;
        if (lives > 0)
        {
            phase = PHASE_PLAYING;
            playerX = pathStartX;
            playerY = pathStartY;
            pathState = 0;
            for (int i = 0; i < 22; i++)
            {
                for (int j = 0; j < 22; j++)
                {
                    cells[i + j * 22] &= ~(1 << 2);
                    cells[i + j * 22] &= ~(1 << 0);
                    cells[i + j * 22] &= ~(1 << 5);
                    cells[i + j * 22] &= ~(1 << 6);
                }
            }

            pathX[0] = -1; pathY[0] = -1; pathCellX[0] = -1; pathCellY[0] = -1;
            pathX[1] = -1; pathY[1] = -1; pathCellX[1] = -1; pathCellY[1] = -1;
            pathActive = false;
        }
        else
        {
            phase = PHASE_AFTERGAME;
        }
    }

    /**
     * The prompt blinks two frames on, two frames off.
     */
    static void drawContinue()
    {
        graphics.drawImage(images[24], 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(images[11 + level], boardX + offsetX, boardY + offsetY, Graphics.LEFT | Graphics.TOP);

        if (((frameCount / 2) & 1) == 0)
        {
            graphics.setFont(fontText);
            graphics.setColor(0xffff00);
            graphics.drawString("Press FIRE", 176 / 2, 208 - fontText.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("to continue!", 176 / 2, 208, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Image 34 is a strip of 40-pixel frames. Shifting it left by animCounter * 40 under a 40 x 40
     * clip centred on the player shows frame animCounter.
     */
    static void drawExplosion()
    {
        drawBoard();
        // explosion frames around the player
        int x = boardX + playerX * cellW, y = boardY + playerY * cellH;
        graphics.setClip(x - 20, y - 20, 40, 40);
        graphics.drawImage(images[34], x - 20 - (animCounter * 40), y, Graphics.LEFT | Graphics.VCENTER);
        graphics.setClip(0, 0, 176, 208);
    }

    static void clearState()
    {
    }

    /**
     * Fills the name table that loadStep loads from. Its order sets the indexes the drawing code
     * uses: 0 loading backdrop, 1 digits, 2 and 3 menu, 4 and 23 player, 6 to 10 enemies, 11 to 16
     * and 17 to 22 per-level pictures, 24 game backdrop, 25 menu backdrop, 26 to 28 bonus frames,
     * 29 to 32 power-up icons, 33 bullet, 34 explosion, 35 and 36 progress bar. The font is loaded
     * here at once into fontImage, and loadStep loads slot 5 again.
     */
    static void loadImageTable()
    {
        int c = 0;

        imageNames[c] = "logo";
        imageFrames[c++] = 1;
        imageNames[c] = "digs";
        imageFrames[c++] = 3;
        imageNames[c] = "menu0";
        imageFrames[c++] = 2;
        imageNames[c] = "menu1";
        imageFrames[c++] = 2;
        imageNames[c] = "hero";
        imageFrames[c++] = 3;
        imageNames[c] = "font";
        imageFrames[c++] = 3;
        imageNames[c] = "nmy0";
        imageFrames[c++] = 3;
        imageNames[c] = "nmy1";
        imageFrames[c++] = 3;
        imageNames[c] = "nmy2";
        imageFrames[c++] = 3;
        imageNames[c] = "nmy3";
        imageFrames[c++] = 3;
        imageNames[c] = "nmy4";
        imageFrames[c++] = 3;
        imageNames[c] = "bg0";
        imageFrames[c++] = 4;
        imageNames[c] = "bg1";
        imageFrames[c++] = 4;
        imageNames[c] = "bg2";
        imageFrames[c++] = 4;
        imageNames[c] = "bg3";
        imageFrames[c++] = 4;
        imageNames[c] = "bg4";
        imageFrames[c++] = 4;
        imageNames[c] = "bg5";
        imageFrames[c++] = 4;
        imageNames[c] = "fg0";
        imageFrames[c++] = 4;
        imageNames[c] = "fg1";
        imageFrames[c++] = 4;
        imageNames[c] = "fg2";
        imageFrames[c++] = 4;
        imageNames[c] = "fg3";
        imageFrames[c++] = 4;
        imageNames[c] = "fg4";
        imageFrames[c++] = 4;
        imageNames[c] = "fg5";
        imageFrames[c++] = 4;

        imageNames[c] = "hero2";
        imageFrames[c++] = 3;
        imageNames[c] = "gamebg";
        imageFrames[c++] = 3;
        imageNames[c] = "back";
        imageFrames[c++] = 2;
        imageNames[c] = "bonus0";
        imageFrames[c++] = 3;
        imageNames[c] = "bonus1";
        imageFrames[c++] = 3;
        imageNames[c] = "bonus2";
        imageFrames[c++] = 3;

        imageNames[c] = "bicon0";
        imageFrames[c++] = 3;
        imageNames[c] = "bicon1";
        imageFrames[c++] = 3;
        imageNames[c] = "bicon2";
        imageFrames[c++] = 3;
        imageNames[c] = "bicon3";
        imageFrames[c++] = 3;
        imageNames[c] = "bullet";
        imageFrames[c++] = 3;

        imageNames[c] = "expl";
        imageFrames[c++] = 3;

        imageNames[c] = "bar0";
        imageFrames[c++] = 3;
        imageNames[c] = "bar1";
        imageFrames[c++] = 3;

        images[5] = loadImage("font");
        fontImage = images[5];
    }

    /**
     * The splash lasts 50 frames, about five seconds, unless a key skips it.
     */
    static void updateSplash()
    {
        if (frameCount > 50)
        {
            startLoading();
        }
    }

    static void drawSplash()
    {
        // clear
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 208);

        // draw url
        graphics.setColor(0xFB7115);
        graphics.setFont(fontMenu);
        graphics.drawString("www.studio.example", 176 / 2, 208, Graphics.HCENTER | Graphics.BOTTOM);

        // draw logo centered
        if (logoImage == null)
        {
            return;
        }

        graphics.drawImage(logoImage, 176 / 2, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    static void skipSplash()
    {
        startLoading();
    }

    /**
     * Drops the logo reference and asks for garbage collection before the images load.
     */
    static void startLoading()
    {
        logoImage = null;
        System.gc();
        gameState = STATE_LOAD;
    }

    static void handleHide()
    {
        // Hiding the canvas returns to the menu, but for the splash and loading, which go on to it
        // themselves. Game state in memory stays, so CONT. can resume it.
        if (gameState == STATE_SPLASH || gameState == STATE_LOAD) return;
        prepareMenu();
        gameState = STATE_MENU;
        screenState = STATE_MAINMENU;
    }

    /**
     * Draws the iw x ih part of img that starts at (bx, by), placing it at (x, y).
     */
    static void drawClipped(Image img, int x, int y, int bx, int by, int iw, int ih)
    {
        graphics.setClip(x, y, iw, ih);
        graphics.drawImage(img, x - bx, y - by, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Digit n is the n-th 5 x 6 cell of image 1.
     */
    static void drawDigit(int n, int x, int y)
    {
        int sh = 6;
        int sw = 5;
        drawClipped(images[1], x, y, n * sw, 0, sw, sh);
    }

    // draws d digits right aligned to x
    static void drawNumber(int n, int d, int x, int y)
    {
        // Leading zeros fill the width: 1234 with d 6 at x 170 puts 4 at 165 and 3 at 160, and so
        // on, with zeros at 145 and 140.
        while (d > 0)
        {
            x -= 5;
            d--;

            drawDigit(n % 10, x, y);
            n /= 10;
        }
    }

    /**
     * Looks up the upper-cased character in charMap and draws its 16 x 24 glyph. 'B' is index 1,
     * at cell (16, 0), and '0' is index 30, at cell (0, 72). Characters not in the map, space
     * included, draw nothing.
     */
    static void drawChar(char c, int x, int y)
    {
        int k = Character.toUpperCase(c);
        k = charMap.indexOf(k);
        if (k < 0)
            return;
        int w = 16, h = 24;
        int cx = (k % 10) * w;
        int cy = (k / 10) * h;
        drawClipped(fontImage, x, y, cx, cy, w, h);
    }

    // anchor: 0 = centered, 1 = right aligned, other = left aligned
    static void drawString(String s, int x, int y, int anchor)
    {
        int l = s.length();
        // Glyphs advance 12 pixels, narrower than their 16-pixel cells. Centring "PLAY" at x 140
        // starts it at 140 - 48 / 2 = 116.
        int w = l * 12;

        if (anchor == 0)
            x -= w / 2;
        else if (anchor == 1)
            x -= w;

        for (int i = 0; i < l; i++)
        {
            drawChar(s.charAt(i), x, y);
            x += 12;
        }
    }

    /**
     * Reads a stream to its end into a buffer that doubles when full, then returns an exact-size
     * copy; 1500 bytes grow the buffer from 1024 to 2048 and return 1500 bytes. Any read error
     * gives null.
     */
    static byte[] readAll(InputStream stream)
    {
        int size = 1024;
        byte[] data = new byte[size];
        int pos = 0;

        try
        {
            while (true)
            {
                int bytesRead = stream.read(data, pos, size - pos);
                if (bytesRead == -1)
                {
                    break;
                }
                pos += bytesRead;

                if (size == pos)
                {
                    // resize buffer
                    size *= 2;
                    byte[] temp = new byte[size];
                    System.arraycopy(data, 0, temp, 0, data.length);
                    data = null;
                    System.gc();

                    data = temp;
                }
            }
        }
        catch (Exception ex)
        {
            return null;
        }

        // resize to minimum
        byte[] temp = new byte[pos];
        System.arraycopy(data, 0, temp, 0, pos);
        data = null;
        System.gc();

        return temp;
    }

    /**
     * Opens the record store, creating it when missing.
     */
    static void openRecords()
    {
        try
        {
            recordStore = RecordStore.openRecordStore(recordName, true);
        }
        catch (RecordStoreException ex)
        {
        }
    }

    /**
     * Returns the id of the first record, -1 when the store is empty, or 0 if the enumeration
     * throws.
     */
    static int firstRecordId()
    {
        try
        {
            RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
            e.reset();

            int recordId = -1;

            if (e.hasNextElement())
            {
                recordId = e.nextRecordId();
            }
            e.destroy();

            return recordId;
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * These read and write helpers move count entries from start in the DataInput/DataOutput
     * big-endian format, so each read must match its write in type and count.
     */
    static void readIntArray(DataInputStream stream, int[] array, int start, int count) throws Exception
    {
        for (int i = 0; i < count; i++)
            array[start + i] = stream.readInt();
    }

    static void writeIntArray(DataOutputStream stream, int[] array, int start, int count) throws Exception
    {
        for (int i = 0; i < count; i++)
            stream.writeInt(array[start + i]);
    }

    static void readShortArray(DataInputStream stream, short[] array, int start, int count) throws Exception
    {
        for (int i = 0; i < count; i++)
            array[start + i] = stream.readShort();
    }

    static void writeShortArray(DataOutputStream stream, short[] array, int start, int count) throws Exception
    {
        for (int i = 0; i < count; i++)
            stream.writeShort(array[start + i]);
    }

    static void readByteArray(DataInputStream stream, byte[] array, int start, int count) throws Exception
    {
        for (int i = 0; i < count; i++)
            array[start + i] = stream.readByte();
    }

    static void writeByteArray(DataOutputStream stream, byte[] array, int start, int count) throws Exception
    {
        for (int i = 0; i < count; i++)
            stream.writeByte(array[start + i]);
    }

    /**
     * Record layout: hasSave, then hiScore, then the full state from writeState only when hasSave
     * is true. The high score is restored even when there is no saved game, and a read error
     * clears hasSave.
     */
    static boolean loadGame()
    {
        if (recordStore == null)
            openRecords();

        int recordId = firstRecordId();

        if (recordId < 0)
            return false;

        try
        {
            byte[] rec = recordStore.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));

            hasSave = dis.readBoolean();
            hiScore = dis.readInt();

            if (!hasSave)
                return false;

            readState(dis);

            return true;
        }
        catch (Exception ex)
        {
            hasSave = false;
            return false;
        }
    }

    /**
     * Writes the layout that loadGame reads, replacing the first record or adding one when the
     * store is empty. Returns false if anything throws.
     */
    static boolean saveRecord()
    {
        if (recordStore == null)
            openRecords();

        int recordId = firstRecordId();

        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeBoolean(hasSave);
            dos.writeInt(hiScore);

            if (hasSave)
                writeState(dos);

            // write bytes
            byte[] buffer = bos.toByteArray();
            if (recordId < 0)
            {
                recordStore.addRecord(buffer, 0, buffer.length);
            }
            else
            {
                // write to first record
                recordStore.setRecord(recordId, buffer, 0, buffer.length);
            }
        }
        catch (Exception ex)
        {
            return false;
        }

        return true;
    }

    /**
     * Reads the fields in the same order writeState writes them, with arrays of fixed length
     * MAXENEMIES, MAXSPAWN, maxBullets and 3. Per-level settings such as tailLength and
     * spawnCount, and levelImage itself, are not stored; resetLevel rebuilds them.
     */
    static void readState(DataInputStream dis) throws Exception
    {
        phase = dis.readInt();
        readByteArray(dis, cells, 0, 22 * 22);
        level = dis.readInt();
        lives = dis.readInt();
        score = dis.readInt();
        playerX = dis.readInt();
        playerY = dis.readInt();
        pathState = dis.readInt();
        pathStartX = dis.readInt();
        pathStartY = dis.readInt();
        cellsCaptured = dis.readInt();
        stunTimer = dis.readInt();
        weaponTimer = dis.readInt();
        speedTimer = dis.readInt();
        bonusTimer = dis.readInt();
        bulletsOn = dis.readBoolean();
        readIntArray(dis, pathX, 0, 2);
        readIntArray(dis, pathY, 0, 2);
        readIntArray(dis, pathCellX, 0, 2);
        readIntArray(dis, pathCellY, 0, 2);
        pathActive = dis.readBoolean();
        levelWon = dis.readBoolean();
        enemyTotal = dis.readInt();
        readShortArray(dis, enemyX, 0, MAXENEMIES);
        readShortArray(dis, enemyY, 0, MAXENEMIES);
        readShortArray(dis, enemyDX, 0, MAXENEMIES);
        readShortArray(dis, enemyDY, 0, MAXENEMIES);
        readShortArray(dis, spawnX, 0, MAXSPAWN);
        readShortArray(dis, spawnY, 0, MAXSPAWN);
        readShortArray(dis, spawnDX, 0, MAXSPAWN);
        readShortArray(dis, spawnDY, 0, MAXSPAWN);
        readShortArray(dis, spawnAngle, 0, MAXSPAWN);
        spawning = dis.readBoolean();
        readShortArray(dis, bulletX, 0, maxBullets);
        readShortArray(dis, bulletY, 0, maxBullets);
        readShortArray(dis, bulletDX, 0, maxBullets);
        readShortArray(dis, bulletDY, 0, maxBullets);
        readShortArray(dis, bulletDir, 0, maxBullets);
        readIntArray(dis, powerSlots, 0, 3);
    }

    /**
     * A field added here must be read at the same position in readState.
     */
    static void writeState(DataOutputStream dos) throws Exception
    {
        dos.writeInt(phase);
        writeByteArray(dos, cells, 0, 22 * 22);
        dos.writeInt(level);
        dos.writeInt(lives);
        dos.writeInt(score);
        dos.writeInt(playerX);
        dos.writeInt(playerY);
        dos.writeInt(pathState);
        dos.writeInt(pathStartX);
        dos.writeInt(pathStartY);
        dos.writeInt(cellsCaptured);
        dos.writeInt(stunTimer);
        dos.writeInt(weaponTimer);
        dos.writeInt(speedTimer);
        dos.writeInt(bonusTimer);
        dos.writeBoolean(bulletsOn);
        writeIntArray(dos, pathX, 0, 2);
        writeIntArray(dos, pathY, 0, 2);
        writeIntArray(dos, pathCellX, 0, 2);
        writeIntArray(dos, pathCellY, 0, 2);
        dos.writeBoolean(pathActive);
        dos.writeBoolean(levelWon);
        dos.writeInt(enemyTotal);
        writeShortArray(dos, enemyX, 0, MAXENEMIES);
        writeShortArray(dos, enemyY, 0, MAXENEMIES);
        writeShortArray(dos, enemyDX, 0, MAXENEMIES);
        writeShortArray(dos, enemyDY, 0, MAXENEMIES);
        writeShortArray(dos, spawnX, 0, MAXSPAWN);
        writeShortArray(dos, spawnY, 0, MAXSPAWN);
        writeShortArray(dos, spawnDX, 0, MAXSPAWN);
        writeShortArray(dos, spawnDY, 0, MAXSPAWN);
        writeShortArray(dos, spawnAngle, 0, MAXSPAWN);
        dos.writeBoolean(spawning);
        writeShortArray(dos, bulletX, 0, maxBullets);
        writeShortArray(dos, bulletY, 0, maxBullets);
        writeShortArray(dos, bulletDX, 0, maxBullets);
        writeShortArray(dos, bulletDY, 0, maxBullets);
        writeShortArray(dos, bulletDir, 0, maxBullets);
        writeIntArray(dos, powerSlots, 0, 3);
    }

    // find sound index in table by file extension, -1 if not found
    static int soundIndex(String name)
    {
        // The table holds pairs of extension and MIME type, so i / 2 is the pair number; ".wav" is
        // pair 1.
        for (int i = 0; i < soundTable.length; i += 2)
            if (name.endsWith(soundTable[i]))
                return i / 2;

        return -1;
    }

    /**
     * Loads one sound resource into slot n. Pair 1 (.wav) is created as WAV data, any other type
     * as tone data, and any failure leaves the slot null.
     */
    static void loadSound(int n, String name)
    {
        try
        {
            InputStream stream = instance.getClass().getResourceAsStream("/res/" + name);
            byte[] data = readAll(stream);
            stream.close();
            int type = soundIndex(name) == 1 ? Sound.FORMAT_WAV : Sound.FORMAT_TONE;

            sounds[n] = new Sound(data, type);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Does nothing when sound is muted or the slot is empty. play gets 0 when loop is true and 1
     * otherwise.
     */
    static void playSound(int n, boolean loop)
    {
        if (!soundOn)
            return;
        try
        {
            currentSound = sounds[n];

            if (currentSound != null)
                currentSound.play(loop ? 0 : 1);
        }
        catch (Exception ex)
        {
        }
    }

    static void playSoundOnce(int n)
    {
        playSound(n, false);
    }

    /**
     * Loads sound0 to sound5, with soundExt appended, into slots 0..5, matching the SND_
     * constants.
     */
    static void loadSounds()
    {
        if (soundExt == null)
            return;

        for (int i = 0; i < 6; i++)
            loadSound(i, "sound" + i + soundExt);
    }
}

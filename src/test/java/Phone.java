import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Test harness: starts GameMidlet once per JVM in MicroEmulator's headless host and lets its game
 * loop run to the main menu, then ends the loop as GameMidlet does, so that tests step frames and
 * press keys themselves.
 */
class Phone
{
    // the emulator's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int POUND = 35, STAR = 42;

    static Displayable currentAtMenu;
    static int splashFrames = -1;
    static int menuSelAtStart = -1;
    static Image screen;

    static synchronized void boot() throws Exception
    {
        if (screen != null) return;
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        Thread loop = GameCanvas.gameThread;
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState != GameCanvas.STATE_MENU && System.currentTimeMillis() < end)
        {
            if (splashFrames < 0 && GameCanvas.gameState != GameCanvas.STATE_SPLASH) splashFrames = GameCanvas.frameCount;
            Thread.sleep(2);
        }
        menuSelAtStart = GameCanvas.menuSel;
        currentAtMenu = Display.getDisplay(GameMidlet.instance).getCurrent();
        GameCanvas.gameThread = null;
        loop.join(5000);
        screen = Image.createImage(176, 208);
    }

    /** One pass of the game loop's body, drawn to an offscreen image. */
    static void frame()
    {
        GameCanvas.frameCount++;
        GameCanvas.updateState();
        GameCanvas.instance.processKeys();
        GameCanvas.instance.paint(screen.getGraphics());
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++) frame();
    }

    /** Holds a key down for one frame. */
    static void tap(int key)
    {
        GameCanvas.instance.keyPressed(key);
        frame();
        GameCanvas.instance.keyReleased(key);
    }

    static void walk(int key, int steps)
    {
        for (int i = 0; i < steps; i++) tap(key);
    }

    /** Slides along the border, then crosses the board, 20 steps, to the border on the other side. */
    static void cut(int slide, int steps, int across)
    {
        walk(slide, steps);
        walk(across, 20);
    }

    /** The main menu as BACK leaves it, with or without a saved game. */
    static void menu(boolean saved)
    {
        GameCanvas.hasSave = saved;
        GameCanvas.prepareMenu();
        GameCanvas.gameState = GameCanvas.STATE_MENU;
        GameCanvas.screenState = GameCanvas.STATE_MAINMENU;
    }

    /**
     * PLAY from the menu and past Get Ready. So that play does not depend on chance, the enemies
     * are held where they start, as the stun power-up holds them, and the board has no bonus cells.
     */
    static void play()
    {
        menu(false);
        tap(SELECT);
        steady();
    }

    static void steady()
    {
        GameCanvas.stunTimer = 100000;
        for (int i = 0; i < 22 * 22; i++) GameCanvas.cells[i] &= ~128;
        frames(20);
    }

    /** A later level, started as a won level starts the next one. */
    static void playLevel(int level)
    {
        play();
        GameCanvas.level = level;
        GameCanvas.initLevel();
        steady();
    }

    static boolean captured(int x, int y)
    {
        return (GameCanvas.cells[x + y * 22] & 8) != 0;
    }
}

/*
 * Hosts the game: the first startApp builds the one GameCanvas, shows it and starts its loop
 * thread, while a later startApp only shows that canvas again. Destroy and a requested exit both
 * run stopGame, and exit then reports the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    static GameMidlet instance;

    public GameMidlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        if (GameCanvas.instance == null)
        {
            Display.getDisplay(this).setCurrent(new GameCanvas(this));
            GameCanvas.startGameThread();
        }
        else
        {
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        stopGame();
    }

    void exitRequested()
    {
        stopGame();
        notifyDestroyed();
    }

    // saves the record, then ends the game loop, which run() tests
    static void stopGame()
    {
        GameCanvas.saveProgress();
        GameCanvas.gameThread = null;
    }
}

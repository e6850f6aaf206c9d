/*
 * Runs the MIDlet's lifecycle. The first startApp fills GameConfig, loads the title image, calls
 * init and only then shows the screen and starts its frame thread. Later startApp calls show the
 * same screen again, and its thread is still running. pauseApp does nothing, since losing the
 * screen is caught by GameCanvas.hideNotify, and destroyApp ends the loop and stops the sound.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start creates the screen, fills GameConfig and starts the frame loop. A
 * later start, after a pause, shows the same screen again.
 */
public class GmodeBoot extends MIDlet
{
    Display display;
    private GameScreen screen;

    protected void startApp()
    {
        if (screen != null)
        {
            // The screen and its thread survive the pause, so nothing is created twice.
            display.setCurrent(screen);
            return;
        }
        GameConfig.midlet = this;
        display = Display.getDisplay(this);
        screen = new GameScreen();
        GameConfig.width = screen.getWidth();
        GameConfig.height = screen.getHeight();
        // A 240×400 screen gives marginX 0 and marginY (400 − 320) / 2 = 40; a screen narrower
        // than 240 gives a negative value, clamped to 0.
        GameConfig.marginX = Math.max(0, (GameConfig.width - 240) / 2);
        GameConfig.marginY = Math.max(0, (GameConfig.height - 320) / 2);
        try
        {
            // A missing title image leaves titleImage null and the start goes on.
            GameConfig.titleImage = Image.createImage("/title.png");
        }
        catch (IOException e)
        {
        }
        // init runs on this thread before the loop thread exists, so update never runs before it.
        screen.init();
        display.setCurrent(screen);
        new Thread(screen).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        screen.running = false;
        // Players are stopped but not closed.
        SoundPlayer.stop();
    }
}

/*
 * Base for the game's tests. startGame boots GmodeBoot once per JVM in MicroEmulator's headless
 * runner on a 240×320 device and waits for the main menu. Tests then send key codes straight to
 * the screen with press and hold, wait on mode and soft-key state with waitForScreen, and read
 * each frame as text through shown, which redraws it onto a recording Graphics. setCounter writes
 * GameScreen fields by reflection.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet GmodeBoot in MicroEmulator's headless runner, once per test JVM (Surefire
 * gives each test class a fresh one), plays it with the key codes that MicroEmulator sends and
 * reads the text that the game draws.
 */
abstract class GameTestCase
{
    /**
     * Key codes as MicroEmulator sends them; keyBit maps -6 and -7 to the soft keys and the others
     * through getGameAction.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static GmodeBoot midlet;
    static GameScreen screen;
    /**
     * Sticky: set if any poll during start-up saw the loading text.
     */
    static boolean loadingBarShown;
    /**
     * The main menu's cursor, which the game keeps across screens.
     */
    static int menuCursor;

    @BeforeClass
    public static void startGame() throws Exception
    {
        // Later test classes in the same JVM find the game already running and skip the start.
        if (screen != null)
        {
            return;
        }
        // In-memory record store, so every JVM starts with no saved data; the 240×320 device
        // matches the panel, so both margins are 0.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "GmodeBoot.jad",
                "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "GmodeBoot"});
        midlet = (GmodeBoot) GameConfig.midlet;
        waitUntil(5000, () -> midlet.display.getCurrent() != null);
        screen = (GameScreen) midlet.display.getCurrent();
        // Up to 20 s for the loading screen to give way to mode 1 or later.
        waitUntil(20000, () ->
        {
            loadingBarShown |= shown().indexOf("Загружаюсь") >= 0;
            return GameScreen.mode != 0;
        });
        waitForScreen(1);
    }

    /**
     * Waits until the game shows mode and takes keys there: its soft keys are no longer the blank
     * pair that every fade sets.
     */
    static void waitForScreen(int mode) throws InterruptedException
    {
        waitForScreen(mode, 10000);
    }

    static void waitForScreen(final int mode, long timeout) throws InterruptedException
    {
        if (!waitUntil(timeout, () -> GameScreen.mode == mode
                && (!isBlank(GameCanvas.leftSoftCommand) || !isBlank(GameCanvas.rightSoftCommand))))
        {
            throw new AssertionError("mode " + mode + " not reached; mode is " + GameScreen.mode + ", showing " + shown());
        }
        // One more frame so the new screen has drawn and reads keys.
        frames(1);
    }

    static void waitForText(final String text, long timeout) throws InterruptedException
    {
        if (!waitUntil(timeout, () -> shown().indexOf(text) >= 0))
        {
            throw new AssertionError(text + " not shown; showing " + shown());
        }
    }

    /**
     * Polls the condition every 20 ms until it holds or the timeout passes; returns whether it held.
     */
    static boolean waitUntil(long timeout, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        // The condition is checked before the clock, so one that already holds returns true at
        // once.
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private static boolean isBlank(Command command)
    {
        // A label of one space is the blank that fades set.
        return command == null || " ".equals(command.getLabel());
    }

    /**
     * Taps the key and waits two frames for the game to read it.
     */
    static void press(int keyCode) throws InterruptedException
    {
        // Pressed and released at once: the game sees the tap through its pressed and frame bits,
        // not as a key still down.
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        frames(2);
    }

    static void hold(int keyCode, int count) throws InterruptedException
    {
        screen.keyPressed(keyCode);
        frames(count);
        screen.keyReleased(keyCode);
    }

    static void frames(int count) throws InterruptedException
    {
        // Half a frame of margin over the 100 ms frames: frames(2) waits 250 ms.
        Thread.sleep(count * 100 + 50);
    }

    /**
     * Moves the main menu's cursor down to item and confirms it.
     */
    static void openMenuItem(int item) throws InterruptedException
    {
        waitForScreen(1);
        while (menuCursor != item)
        {
            press(DOWN);
            // Only moves down, wrapping over 8 items: from 6 to item 1 takes three presses (7, 0,
            // 1).
            menuCursor = (menuCursor + 1) % 8;
        }
        press(FIRE);
    }

    /**
     * The text of the frame the game draws now, one drawString a line.
     */
    static String shown()
    {
        final StringBuffer text = new StringBuffer();
        // draw runs on the test thread beside the game thread; only drawString lines and fillArc
        // marks are recorded, and getFont returns a real font so text widths can be measured.
        screen.draw(new Graphics()
        {
            public void drawString(String s, int x, int y, int anchor)
            {
                text.append(s).append('\n');
            }

            public Font getFont()
            {
                return Font.getDefaultFont();
            }

            public void setColor(int rgb)
            {
            }

            public void setClip(int x, int y, int w, int h)
            {
            }

            public void fillRect(int x, int y, int w, int h)
            {
            }

            public void drawRect(int x, int y, int w, int h)
            {
            }

            public void drawLine(int x0, int y0, int x1, int y1)
            {
            }

            public void fillArc(int x, int y, int w, int h, int start, int angle)
            {
                text.append("fillArc\n");
            }

            public void drawImage(Image image, int x, int y, int anchor)
            {
            }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
            {
            }
        });
        return text.toString();
    }

    /**
     * Sets one of the game's counters, standing in for play that a test cannot script.
     */
    static void setCounter(String name, int value) throws Exception
    {
        // getDeclaredField looks only in GameScreen itself; a renamed field throws
        // NoSuchFieldException.
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(screen, value);
    }
}

/*
 * Static state shared across the game: screen size and margins set once by GmodeBoot, the MIDlet,
 * the pause flag and step that GameCanvas.hideNotify writes, the title image and a pending-clear
 * flag. It also builds fonts and draws the soft-key labels from GameCanvas's static commands. The
 * class has no instances.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The running MIDlet, the screen's figures and the pause flag, shared by the game's classes.
 */
final class GameConfig
{
    static int width;
    static int height;
    /**
     * Half the spare width and height around the 240×320 panel, 0 where there is none.
     */
    static int marginX;
    static int marginY;
    static MIDlet midlet;
    /**
     * Set when the screen is lost. pauseStep is the resume screen's step.
     */
    static boolean paused;
    static int pauseStep;
    static Image titleImage;
    /**
     * Starts true, so a clear is pending before any showNotify.
     */
    private static boolean clearPending = true;
    /**
     * Indexed by createFont's size: 0 small, 1 medium, 2 large; any other size throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    private GameConfig()
    {
    }

    static int colorOf(int rgb)
    {
        // Returns the 0xRRGGBB value unchanged.
        return rgb;
    }

    static Font createFont(int size)
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSizes[size]);
    }

    /**
     * Draws the soft-key labels in the bottom corners, white on black.
     */
    static void drawOverlay(Graphics g)
    {
        if (GameCanvas.leftSoftCommand != null)
        {
            drawLabel(g, GameCanvas.leftSoftCommand.getLabel(), 0, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (GameCanvas.rightSoftCommand != null)
        {
            drawLabel(g, GameCanvas.rightSoftCommand.getLabel(), width, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private static void drawLabel(Graphics g, String label, int x, int anchor)
    {
        Font font = g.getFont();
        int w = font.stringWidth(label);
        g.setColor(colorOf(0));
        // fillRect takes the top-left corner, so a right-anchored box starts w to the left of x: a
        // 30 px label at x = 240 fills 210 to 240, one font height tall at the bottom edge.
        g.fillRect((anchor & Graphics.RIGHT) != 0 ? x - w : x, height - font.getHeight(), w, font.getHeight());
        g.setColor(colorOf(0xffffff));
        // Uses g's current font and leaves the colour white for the caller.
        g.drawString(label, x, height, anchor);
    }

    static boolean needsClear()
    {
        // Reading does not reset the flag; the caller clears it with setNeedsClear(false).
        return clearPending;
    }

    static void setNeedsClear(boolean clear)
    {
        clearPending = clear;
    }
}

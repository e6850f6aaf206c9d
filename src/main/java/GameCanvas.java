/*
 * Turns key events into bit masks and drives a fixed 100 ms frame loop that a subclass fills with
 * init, update and draw. keyPressed and keyReleased arrive on the UI thread and write three masks
 * under the canvas lock, while the game thread reads them through wasPressed and isHeld during
 * update. refresh paints at once and then ends the frame's taps. hideNotify raises GameConfig's
 * pause flag and showNotify asks for a full redraw. init must run before the run thread starts,
 * which GmodeBoot does.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that GameScreen runs on. Keys become bits: numeric key n is 1 << n, * is
 * 1 << 10, # is 1 << 11, the game actions UP, LEFT, RIGHT, DOWN and FIRE are 1 << 12 to 1 << 16,
 * and the left and right soft keys (key codes -6 and -7) are 1 << 17 and 1 << 18. The loop calls
 * update() once every 100 ms, and paint() draws through draw().
 */
abstract class GameCanvas extends Canvas implements Runnable
{
    /**
     * The soft-key labels set by setCommands, drawn by GameConfig.drawOverlay.
     */
    static Command leftSoftCommand;
    static Command rightSoftCommand;
    GameCanvas canvas = this;
    /**
     * Checked once per frame; GmodeBoot.destroyApp clears it, and the loop ends after the update
     * that is running.
     */
    boolean running = true;
    /**
     * Keys pressed since wasPressed or isHeld last read them, keys down now, and keys pressed during
     * the current frame, so that a tap still counts as held for one frame.
     */
    private int pressedKeys;
    private int downKeys;
    private int frameKeys;
    /**
     * Bits of the game actions, indexed by getGameAction: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
     */
    private static int[] actionBits = {0, 1 << 12, 1 << 13, 0, 0, 1 << 14, 1 << 15, 0, 1 << 16};

    GameCanvas()
    {
        // Set in the constructor, so the sizes GmodeBoot reads just after construction are those
        // of the full screen.
        setFullScreenMode(true);
    }

    public abstract void init();

    public abstract void update();

    public abstract void draw(Graphics g);

    public void run()
    {
        // Each pass times update and sleeps the rest of 100 ms, so an update of 30 ms sleeps 70
        // ms; an update of 100 ms or more starts the next frame at once, with no catch-up.
        while (running)
        {
            long start = System.currentTimeMillis();
            update();
            long wait = 100 - (System.currentTimeMillis() - start);
            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * All drawing goes through draw; paint adds nothing to it.
     */
    protected void paint(Graphics g)
    {
        draw(g);
    }

    protected void hideNotify()
    {
        GameConfig.paused = true;
        // The resume screen starts from its first step each time the screen is lost.
        GameConfig.pauseStep = 0;
    }

    protected void showNotify()
    {
        // Only asks for a clear; the pause flag stays set until the game lifts it.
        GameConfig.setNeedsClear(true);
    }

    private int keyBit(int keyCode)
    {
        // Digits are checked first, so a digit key that is also a game action gives its digit bit:
        // KEY_NUM5 (53) minus KEY_NUM0 (48) gives 1 << 5 = 32, never the FIRE bit.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return 1 << keyCode - KEY_NUM0;
        }
        switch (keyCode)
        {
            case KEY_STAR:
                return 1 << 10;
            case KEY_POUND:
                return 1 << 11;
            case -6:
                return 1 << 17;
            case -7:
                return 1 << 18;
            default:
                int action = getGameAction(keyCode);
                // Actions past index 8, and the zero entries, give no bit, so those keys are
                // ignored.
                return action < actionBits.length ? actionBits[action] : 0;
        }
    }

    protected synchronized void keyPressed(int keyCode)
    {
        // Sets the same bit in all three masks, so a tap is seen both as a press and as held for
        // this frame.
        int bit = keyBit(keyCode);
        pressedKeys |= bit;
        downKeys |= bit;
        frameKeys |= bit;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        // Only downKeys is cleared, so a press and release between two frames still reads once
        // through wasPressed and as held until refresh.
        downKeys &= ~keyBit(keyCode);
    }

    synchronized boolean wasPressed(int mask)
    {
        // True if any bit of the mask was pressed; the bits are then consumed, so the next call
        // returns false until a new press.
        boolean pressed = (pressedKeys & mask) != 0;
        pressedKeys &= ~mask;
        return pressed;
    }

    /**
     * Also drops the pending presses of the bits it reads, so that keys read during play don't act
     * on the next screen that reads them through wasPressed.
     */
    synchronized boolean isHeld(int mask)
    {
        pressedKeys &= ~mask;
        // Held means down now or tapped since the last refresh.
        return ((downKeys | frameKeys) & mask) != 0;
    }

    synchronized void clearKeys()
    {
        // Keys still physically down read as up until they are pressed again, since only
        // keyPressed sets downKeys.
        pressedKeys = 0;
        downKeys = 0;
        frameKeys = 0;
    }

    /**
     * Paints the frame now and ends it for isHeld.
     */
    void refresh()
    {
        // serviceRepaints waits for paint to finish, so frameKeys is cleared only after the frame
        // is drawn; a tap landing during the paint loses its frame bit but keeps its pressed bit.
        repaint();
        serviceRepaints();
        synchronized (this)
        {
            frameKeys = 0;
        }
    }

    /**
     * Static, so the labels are shared by every canvas; a null command hides its corner in
     * drawOverlay.
     */
    void setCommands(Command left, Command right)
    {
        leftSoftCommand = left;
        rightSoftCommand = right;
    }
}

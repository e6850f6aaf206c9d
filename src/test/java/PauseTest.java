/*
 * Drives the pause menu in the endless hunt and in a stage. It covers resume, restart with its
 * dialog, options, help and leaving. It also checks that keys read during play do not carry into
 * the menu, that the clock can run out on resume, that another stage can be picked, and that
 * losing the screen pauses play and music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends GameTestCase
{
    /**
     * Play stays in mode 3 while paused, so the pause is found by its text, not by a mode.
     */
    private static void openPause() throws Exception
    {
        waitForScreen(3);
        press(LEFT_SOFT);
        waitForText("[ПАУЗА]", 2000);
    }

    @Test
    public void pauseMenuResumesRestartsAfterYesOpensOptionsAndHelpAndLeaves() throws Exception
    {
        // Sound off first, so the options toggle below turns it on.
        GameScreen.saveData[0] = 0;
        openMenuItem(1);
        openPause();
        assertTrue(shown().indexOf("Заново этап") >= 0);
        // Item 1 resumes.
        press(DOWN);
        press(FIRE);
        waitForScreen(3);
        assertTrue(shown().indexOf("[ПАУЗА]") < 0);
        openPause();
        press(FIRE);
        assertTrue(shown().indexOf("Переиграть этап?") >= 0);
        // the dialog's right soft key cancels
        press(RIGHT_SOFT);
        String paused = shown();
        assertTrue(paused.indexOf("Переиграть этап?") < 0);
        assertTrue(paused.indexOf("[ПАУЗА]") >= 0);
        // Item 0 asks again, and this time the left soft key confirms the restart.
        press(FIRE);
        press(LEFT_SOFT);
        waitForText("Начинается великая", 3000);
        openPause();
        press(DOWN);
        // Options at item 2 keep the cursor, so later single DOWN presses reach help (3) and then
        // leave (4).
        press(DOWN);
        press(FIRE);
        assertTrue(shown().indexOf("[ОПЦИИ]") >= 0);
        press(FIRE);
        assertTrue(SoundPlayer.isPlaying(0));
        press(RIGHT_SOFT);
        assertTrue(shown().indexOf("[ПАУЗА]") >= 0);
        press(DOWN);
        press(FIRE);
        assertTrue(shown().indexOf("1 / 5") >= 0);
        press(RIGHT_SOFT);
        assertTrue(shown().indexOf("[ПАУЗА]") >= 0);
        press(DOWN);
        press(FIRE);
        assertTrue(shown().indexOf("Выйти в меню?") >= 0);
        press(LEFT_SOFT);
        waitForScreen(1);
    }

    @Test
    public void keysReadDuringPlayDoNotActOnThePauseMenu() throws Exception
    {
        openMenuItem(1);
        waitForScreen(3);
        // Play reads these keys through isHeld, which drops their pending presses; if they carried
        // over, UP would move to leave and FIRE would ask to leave.
        press(UP);
        press(FIRE);
        openPause();
        String paused = shown();
        assertTrue(paused.indexOf("Выйти в меню?") < 0);
        assertTrue(paused.indexOf("Переиграть этап?") < 0);
        // the cursor is on item 0, so confirm asks to restart
        press(FIRE);
        assertTrue(shown().indexOf("Переиграть этап?") >= 0);
        press(RIGHT_SOFT);
        // UP from item 0 wraps to leave, and the left soft key confirms it.
        press(UP);
        press(FIRE);
        press(LEFT_SOFT);
        waitForScreen(1);
    }

    @Test
    public void resumingOnTheTickTheEndlessClockRunsOutEndsTheHunt() throws Exception
    {
        openMenuItem(1);
        openPause();
        // Set while paused, so play resumes right at the endless time limit.
        setCounter("playTicks", 6000);
        press(DOWN);
        press(FIRE);
        // the time-out banner, then the result and the records, which close by themselves
        waitForText("Свирепые звери!", 5000);
        waitForScreen(4);
        waitForScreen(2);
        waitForScreen(1, 15000);
    }

    @Test
    public void pauseInAStageOffersAnotherStageAndBackResumesIt() throws Exception
    {
        openMenuItem(0);
        waitForScreen(6);
        press(FIRE);
        openPause();
        assertTrue(shown().indexOf("Другой этап") >= 0);
        // In a stage, item 0 offers another stage.
        press(FIRE);
        assertTrue(shown().indexOf("Выбрать другой этап?") >= 0);
        press(LEFT_SOFT);
        waitForScreen(6);
        // back from the stage select returns to the paused stage's pause menu
        press(RIGHT_SOFT);
        waitForScreen(3);
        waitForText("[ПАУЗА]", 2000);
        press(UP);
        press(FIRE);
        press(LEFT_SOFT);
        waitForScreen(1);
    }

    @Test
    public void losingTheScreenPausesUntilTheLeftSoftKeyResumesPlayAndMusic() throws Exception
    {
        // Sound on, so the play music starts with the hunt.
        GameScreen.saveData[0] = 1;
        openMenuItem(1);
        waitForScreen(3, 15000);
        // the play music, one bar long, loops
        frames(25);
        assertTrue(SoundPlayer.isPlaying(0));
        // Showing another Displayable hides the canvas, so hideNotify raises the pause and the
        // game stops the music.
        midlet.display.setCurrent(new Form("call"));
        frames(2);
        assertTrue(GameConfig.paused);
        assertFalse(SoundPlayer.isPlaying(0));
        midlet.display.setCurrent(screen);
        frames(2);
        assertTrue(shown().indexOf("Перевёл QuietFox") >= 0);
        // FIRE does not resume from this screen; only the left soft key does.
        press(FIRE);
        assertTrue(GameConfig.paused);
        assertEquals(3, GameScreen.mode);
        press(LEFT_SOFT);
        assertFalse(GameConfig.paused);
        assertTrue(SoundPlayer.isPlaying(0));
        assertTrue(shown().indexOf("Перевёл QuietFox") < 0);
        openPause();
        press(UP);
        press(FIRE);
        press(LEFT_SOFT);
        waitForScreen(1);
    }
}

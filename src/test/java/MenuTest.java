/*
 * Tests each main-menu screen and brings the cursor back to the menu after each one. They check
 * wrapping and the digit keys in the menu, the option toggles with their sound, vibration and
 * saved record, the help pages, the records table and the credits. readRecord reads the record
 * store straight from the emulator's RMS, so tests can check what the game saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameTestCase
{
    @Test
    public void mainMenuWrapsBothWaysAndConfirmsItems() throws Exception
    {
        openMenuItem(0);
        waitForScreen(6);
        press(RIGHT_SOFT);
        waitForScreen(1);
        // up from the first item wraps to the last, exit
        press(UP);
        press(FIRE);
        waitForScreen(9);
        press(LEFT_SOFT);
        waitForScreen(1);
        // 6 moves down, wrapping back to the first item, and 5 confirms
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        waitForScreen(6);
        press(RIGHT_SOFT);
        waitForScreen(1);
        // The cursor moved without openMenuItem, so the tracked value is set back to item 0, where
        // it now stands.
        menuCursor = 0;
    }

    @Test
    public void optionsToggleSoundVibrationAndAutoAttackAndSaveOnBack() throws Exception
    {
        openMenuItem(3);
        frames(2);
        assertTrue(shown().indexOf("[ОПЦИИ]") >= 0);
        assertEquals(0, GameScreen.saveData[0]);
        // Item 0 toggles saveData[0], the sound; turning it on starts the music.
        press(FIRE);
        assertEquals(1, GameScreen.saveData[0]);
        assertTrue(SoundPlayer.isPlaying(0));
        press(FIRE);
        assertEquals(0, GameScreen.saveData[0]);
        assertFalse(SoundPlayer.isPlaying(0));
        press(DOWN);
        // The first press on item 1 turns vibration off.
        press(FIRE);
        assertEquals(0, GameScreen.saveData[1]);
        // A raw tap without waiting, so the short vibration that turning it back on gives is
        // caught while it runs.
        screen.keyPressed(FIRE);
        screen.keyReleased(FIRE);
        assertTrue(waitUntil(1000, () -> VibrationController.running));
        frames(3);
        assertEquals(1, GameScreen.saveData[1]);
        assertFalse(VibrationController.running);
        press(DOWN);
        press(FIRE);
        assertEquals(0, GameScreen.saveData[2]);
        press(RIGHT_SOFT);
        waitForScreen(1);
        // In readRecord's order, index 0 holds saveData[1] and index 2 holds saveData[2];
        // saveData[0] is not part of the record.
        int[] saved = readRecord();
        assertEquals(1, saved[0]);
        assertEquals(0, saved[2]);
        // what was saved loads back
        GameScreen.saveData[2] = 1;
        GameScreen.saveData[5] = 0;
        Method load = GameScreen.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(0, GameScreen.saveData[2]);
        assertEquals(5000, GameScreen.saveData[5]);
    }

    @Test
    public void helpTurnsFivePagesBothWays() throws Exception
    {
        openMenuItem(4);
        frames(2);
        assertTrue(shown().indexOf("1 / 5") >= 0);
        press(RIGHT);
        assertTrue(shown().indexOf("2 / 5") >= 0);
        // Left from page 1 wraps to page 5.
        press(LEFT);
        press(LEFT);
        String page = shown();
        assertTrue(page.indexOf("5 / 5") >= 0);
        assertTrue(page.indexOf("-СПРАВКА-") >= 0);
        press(RIGHT_SOFT);
        waitForScreen(1);
    }

    @Test
    public void recordsShowTheFiveBestWithNames() throws Exception
    {
        openMenuItem(5);
        waitForScreen(2);
        String table = shown();
        assertTrue(table.indexOf("РЕКОРДЫ") >= 0);
        // Each row is drawn as place, three separate letters and the score.
        assertTrue(table.indexOf("1.\nA\nA\nA\n5000 кг") >= 0);
        assertTrue(table.indexOf("5.\nE\nE\nE\n1000 кг") >= 0);
        press(RIGHT_SOFT);
        waitForScreen(1);
    }

    @Test
    public void creditsShowNineLinesAndReturn() throws Exception
    {
        openMenuItem(6);
        waitForScreen(8);
        assertTrue(shown().indexOf("Разработчик игры:\nAcme Studio\nКитай, 2011 год.") >= 0);
        press(RIGHT_SOFT);
        waitForScreen(1);
    }

    /**
     * The record of "GenShi" as the game writes it: [1], [3], [2], [4], the scores, the names.
     */
    static int[] readRecord() throws Exception
    {
        // false means the store is not created; a missing store throws.
        RecordStore store = RecordStore.openRecordStore("GenShi", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // 24 ints: four settings, five scores and five three-letter names.
        int[] values = new int[24];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = in.readInt();
        }
        store.closeRecordStore();
        return values;
    }
}

/*
 * Plays the endless hunt (menu item 1, mode 3) through GameTestCase's key helpers and reads the
 * drawn text. The first test seeds the records, checks the charge glow, the deer after 30 kills
 * and a result below the table, then follows the records screen back to the menu. The second
 * empties the lower table so a 0 kg score ranks, types a name on the letter grid and checks the
 * table and the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndlessTest extends GameTestCase
{
    @Test
    public void endlessHuntChargesFightsEndsAtDeathAndAnUnrankedScoreGoesToTheRecords() throws Exception
    {
        for (int i = 0; i < 5; i++)
        {
            // Scores 5000, 4000, 3000, 2000, 1000 in slots 5 to 9, so a score under 1000 takes no
            // place.
            GameScreen.saveData[5 + i] = 5000 - i * 1000;
        }
        openMenuItem(1);
        waitForScreen(3);
        // a held 5 charges the axe, drawn as a growing glow
        boolean glow = false;
        screen.keyPressed(Canvas.KEY_NUM5);
        // Polls for up to 40 × 25 ms = 1 s, since the glow shows only after the key has been held
        // a while.
        for (int i = 0; i < 40 && !glow; i++)
        {
            glow = shown().indexOf("fillArc") >= 0;
            Thread.sleep(25);
        }
        screen.keyReleased(Canvas.KEY_NUM5);
        assertTrue(glow);
        // 30 kills bring the deer
        setCounter("kills", 30);
        waitForText("Олени идут!", 3000);
        long end = System.currentTimeMillis() + 90000;
        // Alternates moving and attacking until the game leaves mode 3 or 90 s pass;
        // waitForScreen(4) then fails if play has not ended.
        while (GameScreen.mode == 3 && System.currentTimeMillis() < end)
        {
            hold(RIGHT, 4);
            press(Canvas.KEY_NUM5);
            hold(LEFT, 4);
        }
        waitForScreen(4);
        String result = shown();
        assertTrue(result.indexOf(" кг пищи") >= 0);
        // No place line, since the score is below the fifth record.
        assertTrue(result.indexOf("место") < 0);
        waitForScreen(2);
        // records shown after a game close by themselves
        waitForScreen(1, 15000);
    }

    @Test
    public void aRankingScoreTakesSharedPlaceAndTheTypedNameIsSavedAndHighlighted() throws Exception
    {
        // With slots 7 to 9 at 0, a 0 kg result equals the third score.
        GameScreen.saveData[7] = 0;
        GameScreen.saveData[8] = 0;
        GameScreen.saveData[9] = 0;
        openMenuItem(1);
        waitForScreen(3);
        // standing still, the hunter starves and is bitten to death with 0 kg
        waitForScreen(4, 90000);
        assertTrue(shown().indexOf("Заняли 3 место") >= 0);
        assertEquals(0, GameScreen.saveData[7]);
        assertEquals(99, GameScreen.saveData[16]);
        assertEquals(2, GameScreen.saveData[19]);
        press(FIRE);
        waitForScreen(5);
        press(FIRE);
        // the right soft key clears the name and homes the cursor
        press(RIGHT_SOFT);
        // delete with an empty name does nothing: the cursor goes up to row 3, left to the arrow
        press(UP);
        press(LEFT);
        press(LEFT);
        // The moves that follow pick letters on the grid; the table check below shows the name
        // they spell.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(UP);
        press(LEFT);
        press(FIRE);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        // after the third letter the cursor stands on OK
        press(FIRE);
        waitForScreen(2);
        // equal scores share their place
        assertTrue(shown().indexOf("3.\nG\nH\nA\n0 кг\n3.\nC\nC\nC\n0 кг") >= 0);
        // In readRecord's layout the names start at index 9, three letters each, so 15 to 17 is
        // the third name (G = 6, H = 7, A = 0 counted from A) and 21 begins the fifth, which now
        // holds the name pushed down from fourth place.
        int[] saved = MenuTest.readRecord();
        assertEquals(6, saved[15]);
        assertEquals(7, saved[16]);
        assertEquals(0, saved[17]);
        assertEquals(3, saved[21]);
    }
}

/*
 * Checks the state after game start: the loading-bar flag is set, GameScreen.mode is 1, and
 * saveData holds fixed default values in the slots it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestCase
{
    @Test
    public void startShowsLoadingBarThenMainMenuWithDefaultRecords()
    {
        assertTrue(loadingBarShown);
        assertEquals(1, GameScreen.mode);
        int[] scores = new int[5];
        // Slots 5 through 9 of saveData are copied out so the five records compare as one array,
        // highest first.
        System.arraycopy(GameScreen.saveData, 5, scores, 0, 5);
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1000}, scores);
        assertEquals(0, GameScreen.saveData[4]);
        assertEquals(1, GameScreen.saveData[1]);
    }
}

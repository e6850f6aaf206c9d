/*
 * Walks the stage select (mode 6) to a stage and plays it, setting counters by reflection to meet
 * or fail its rule. It checks the lock on stages past the newest cleared one and the unlock after
 * a clear, with its record and jingle. It also checks that replays unlock nothing, that the time
 * and bite rules fail a stage, and the picture after the last stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest extends GameTestCase
{
    /**
     * Turns the stage select to stage number (1..26).
     */
    private static String showStage(int number) throws Exception
    {
        // Stops as soon as the stage shows, after at most 26 presses, and returns the frame either
        // way.
        for (int i = 0; i < 26 && shown().indexOf("Уровень " + number + "/26") < 0; i++)
        {
            press(RIGHT);
        }
        return shown();
    }

    private static void startStage(int number) throws Exception
    {
        showStage(number);
        press(FIRE);
        waitForScreen(3);
    }

    @Test
    public void lockedStagesDoNotStartAndClearingTheNewestUnlocksTheNext() throws Exception
    {
        // saveData[4] is the cleared-stage count; with 0, only stage 1 is open.
        GameScreen.saveData[4] = 0;
        openMenuItem(0);
        waitForScreen(6);
        String first = showStage(1);
        assertTrue(first.indexOf("60 секунд, чтобы") >= 0);
        assertTrue(first.indexOf("[Не пройдено]") >= 0);
        String second = showStage(2);
        assertTrue(second.indexOf("[Закрыт]") >= 0);
        press(FIRE);
        // Eight frames on a locked stage and the select is still showing.
        frames(8);
        assertEquals(6, GameScreen.mode);
        press(LEFT);
        // Sound on only for this stage, to hear the clear jingle.
        GameScreen.saveData[0] = 1;
        startStage(1);
        // stage 1: reach 3000 kg within 60 s; the clear jingle plays once, within the banner
        setCounter("meatWeight", 3000);
        // Within 12 frames the jingle has started; the wait that follows sees it end while play is
        // still in mode 3, behind the banner.
        frames(12);
        assertTrue(SoundPlayer.isPlaying(0));
        assertTrue(waitUntil(4000, () -> !SoundPlayer.isPlaying(0)));
        assertEquals(3, GameScreen.mode);
        GameScreen.saveData[0] = 0;
        waitForScreen(6);
        assertEquals(1, GameScreen.saveData[4]);
        // Record index 3 holds saveData[4] in readRecord's order.
        assertEquals(1, MenuTest.readRecord()[3]);
        // After a clear the select moves on to the new stage.
        assertTrue(shown().indexOf("Уровень 2/26\n") >= 0);
        press(RIGHT_SOFT);
        waitForScreen(1);
    }

    @Test
    public void replayingAnOlderStageUnlocksNothingAndFailRulesEndTheStage() throws Exception
    {
        GameScreen.saveData[4] = 2;
        openMenuItem(0);
        waitForScreen(6);
        // stage 2: kill 10 animals
        startStage(2);
        setCounter("kills", 10);
        waitForScreen(6);
        assertEquals(2, GameScreen.saveData[4]);
        // stage 1 fails at its 60 s limit
        startStage(1);
        // 600 frames of 100 ms are the 60 s limit.
        setCounter("playTicks", 600);
        waitForScreen(6);
        assertTrue(shown().indexOf("Уровень 1/26") >= 0);
        // stage 2 fails at the first bite
        startStage(2);
        // Up to 60 s for an animal to bite the idle hunter.
        waitForScreen(6, 60000);
        assertTrue(shown().indexOf("Уровень 2/26") >= 0);
        assertEquals(2, GameScreen.saveData[4]);
        press(RIGHT_SOFT);
        waitForScreen(1);
    }

    @Test
    public void clearingStage26ShowsTheAllClearedPicture() throws Exception
    {
        // 25 cleared, so stage 26 is open and its clear brings the count to 26.
        GameScreen.saveData[4] = 25;
        openMenuItem(0);
        waitForScreen(6);
        startStage(26);
        setCounter("meatWeight", 10000);
        waitForScreen(6);
        assertEquals(26, GameScreen.saveData[4]);
        assertTrue(shown().indexOf("所有任务完成") >= 0);
        // the picture gives way to the list by itself
        waitForText("Уровень 1/26", 10000);
        press(RIGHT_SOFT);
        waitForScreen(1);
    }
}

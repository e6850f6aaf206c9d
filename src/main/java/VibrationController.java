/**
 * Keeps track of the vibration motor that GameScreen starts with Display.vibrate, so that a
 * running motor can be stopped.
 */
final class VibrationController
{
    /**
     * Set from the options; while false, setRunning(true) records nothing.
     */
    private static boolean enabled;
    /**
     * Tests poll this to see whether a vibration is in progress.
     */
    static boolean running;

    private VibrationController()
    {
    }

    static void setEnabled(boolean on)
    {
        enabled = on;
    }

    /**
     * true records that the motor was started. false stops a running motor.
     */
    static void setRunning(boolean on)
    {
        // vibrate(0) stops the motor; this needs GameConfig.midlet to be a GmodeBoot with its
        // display set.
        if (!on && running)
        {
            ((GmodeBoot) GameConfig.midlet).display.vibrate(0);
        }
        // With vibration off, setRunning(true) leaves running false, so a later setRunning(false)
        // makes no vibrate call.
        running = on && enabled;
    }
}

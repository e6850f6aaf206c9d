/*
 * Asks the phone to open the suite's more-games address on a thread of its own, so the caller does
 * not wait on platformRequest. platformRequest returns true when the MIDlet must exit before the
 * request is served; only then, and only with exitIfNeeded, does the MIDlet end itself.
 */
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Opens the more-games address, the suite's MIDlet-Info-URL attribute, through the phone. With
 * exitIfNeeded set, the MIDlet exits when the phone must close it before opening the address.
 */
final class MoreGamesThread extends Thread
{
    private boolean exitIfNeeded;

    MoreGamesThread(boolean exitIfNeeded)
    {
        this.exitIfNeeded = exitIfNeeded;
    }

    public void run()
    {
        try
        {
            // platformRequest is always called; the exit needs both its result and the flag, and a
            // ConnectionNotFoundException is dropped without a message.
            if (GameConfig.midlet.platformRequest(GameConfig.midlet.getAppProperty("MIDlet-Info-URL")) && exitIfNeeded)
            {
                GameConfig.midlet.notifyDestroyed();
            }
        }
        catch (ConnectionNotFoundException e)
        {
        }
    }
}

/*
 * Holds one MMAPI player per channel in a static array. load replaces a channel's player with a
 * realized, prefetched one; play then sets its looping and starts it. setVolume and stop act on
 * every loaded channel, and isPlaying reports whether a channel is started. play and isPlaying
 * need a channel in range, and play also needs a loaded player.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the MIDI tracks through MMAPI, one player per channel.
 */
final class SoundPlayer
{
    /**
     * One slot, so channel 0 is the only valid index.
     */
    private static Player[] players = new Player[1];

    /**
     * Loads the MIDI resource name into the channel, realized and prefetched, and closes the
     * channel's last player.
     */
    void load(int channel, String name) throws IOException, MediaException
    {
        if (players[channel] != null)
        {
            players[channel].close();
        }
        // The slot is emptied before the new player is built, so if creating, realizing or
        // prefetching throws, the channel stays empty and isPlaying returns false.
        players[channel] = null;
        Player player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
        // Realizing and prefetching here leaves less work for start in play.
        player.realize();
        player.prefetch();
        players[channel] = player;
    }

    /**
     * Variant 0 loops until stopped, 1 plays once.
     */
    static void play(int channel, int variant) throws MediaException
    {
        // In MMAPI a loop count of -1 repeats without end; any variant other than 0 plays once.
        players[channel].setLoopCount(variant == 0 ? -1 : 1);
        players[channel].start();
    }

    /**
     * Applies the level only to players loaded now; a player loaded later keeps its own level.
     */
    static void setVolume(int level)
    {
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                VolumeControl volume = (VolumeControl) players[i].getControl("VolumeControl");
                if (volume != null)
                {
                    volume.setLevel(level);
                }
            }
        }
    }

    static void stop()
    {
        for (int i = 0; i < players.length; i++)
        {
            try
            {
                if (players[i] != null)
                {
                    // A stopped player stays loaded, and a later start resumes from where it
                    // stopped.
                    players[i].stop();
                }
            }
            catch (MediaException e)
            {
            }
        }
    }

    static boolean isPlaying(int channel)
    {
        // STARTED holds only while sound plays, so a once-played track that has ended reads false,
        // as the stage test relies on.
        return players[channel] != null && players[channel].getState() == Player.STARTED;
    }
}

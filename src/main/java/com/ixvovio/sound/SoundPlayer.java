package com.ixvovio.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.ixvovio.game.GameMIDletDRV;

/**
 * Plays the songs, resource set 4, through the host's media API, one at a time.
 */
public class SoundPlayer
{
    private GameMIDletDRV midlet;
    private Player player;
    private int[] numbers;
    private int[] loops;
    private boolean soundEnabled;
    private boolean vibrationEnabled;

    public SoundPlayer(GameMIDletDRV midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Song i is resource numbers[i] of set 4, played loops[i] times.
     */
    public void load(int[] numbers, int[] loops)
    {
        this.numbers = numbers;
        this.loops = loops;
    }

    /**
     * Plays the song in place of the current one and, with vibration on, vibrates for the given
     * milliseconds. A song the host cannot play is skipped.
     */
    public void play(int song, int vibrate)
    {
        stop();
        if (soundEnabled)
        {
            try
            {
                player = Manager.createPlayer(GameMIDletDRV.resources.getStream(4, numbers[song]), "audio/midi");
                player.setLoopCount(loops[song]);
                player.start();
                midlet.musicPlaying = true;
            }
            catch (Exception ex)
            {
                player = null;
            }
        }
        if (vibrationEnabled && vibrate > 0)
        {
            GameMIDletDRV.display.vibrate(vibrate);
        }
    }

    public void stop()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }

    public void stopMusic()
    {
        stop();
        midlet.musicPlaying = false;
    }

    public void stopAll()
    {
        stopMusic();
        GameMIDletDRV.display.vibrate(0);
    }

    public void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
        if (!enabled)
        {
            stopMusic();
        }
    }

    public void setVibrationEnabled(boolean enabled)
    {
        vibrationEnabled = enabled;
    }
}

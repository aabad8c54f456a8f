/*
 * Stand-in for Nokia's UI API (com.nokia.mid.sound), which no package registry serves.
 * Only what GameCanvas uses. WAV data is played through the JDK's javax.sound.sampled; where
 * the machine has no audio line, play throws, and the caller's catch takes it.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private final byte[] data;
    private Clip clip;

    public Sound(byte[] data, int type)
    {
        if (type != FORMAT_WAV)
        {
            throw new IllegalArgumentException("only WAV sounds are played here");
        }
        this.data = data;
    }

    /**
     * loop 0 plays endlessly, n plays n times.
     */
    public void play(int loop)
    {
        try
        {
            if (clip == null)
            {
                Clip c = AudioSystem.getClip();
                c.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
                clip = c;
            }
            clip.stop();
            clip.setFramePosition(0);
            clip.loop(loop == 0 ? Clip.LOOP_CONTINUOUSLY : loop - 1);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("sound cannot be played: " + e);
        }
    }
}

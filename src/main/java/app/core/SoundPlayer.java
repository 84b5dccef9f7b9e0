/*
 * Loads sounds named through ResourceIds into a SoundPool and plays them, remembering the latest
 * stream so stopSound can stop it. stopSound also switches playback off, and nothing plays again
 * until enable is called; while off, playSound returns 0.
 */
package app.core;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

public final class SoundPlayer
{
    private final Activity activity;
    private final ResourceIds idLookup;

    private final SoundPool soundPool;
    private final int maxStreams;

    private int streamId = -1;
    private boolean playing;

    private boolean enabled = true;

    private SoundPlayer() { this.activity = null; this.idLookup = null; this.soundPool = null; this.maxStreams = 0; this.playing = false; }

    public SoundPlayer(final Activity activity, final ResourceIds idLookup)
    {
        this.playing = false;

        this.activity = activity;

        this.idLookup = idLookup;

        // Up to four streams at once on the music stream; the last argument is the sample-rate
        // quality.
        this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

        this.maxStreams = 2;
    }

    public final int playSound(final int id, final int priority)
    {
        int streamId = 0;

        if(this.enabled)
        {
            // Full volume on both channels, no loop, normal rate; SoundPool returns 0 when it
            // cannot play.
            streamId = this.soundPool.play(id, 1.0f, 1.0f, priority, 0, 1.0f);
            this.streamId = streamId;

            this.playing = false;
        }

        return streamId;
    }

    public final int loadSound(final String filename)
    {
        int id = this.idLookup.findSoundId(filename);
        if(id > 0)
        {
            // A positive lookup is replaced by the pool's sound id, which is what playSound
            // expects; otherwise the lookup result is returned unchanged.
            id = this.soundPool.load(this.activity, id, 1);
        }

        return id;
    }

    public final void enable() { this.enabled = true; }

    protected final void playIfEnabled(final int soundId)
    {
        // Sound ids of zero or below are skipped, and the priority is fixed at 10.
        if(this.enabled && soundId > 0)
        {
            this.playSound(soundId, 10);
        }
    }

    public final void stopSound()
    {
        if(this.streamId >= 0)
        {
            this.soundPool.stop(this.streamId);

            this.streamId = -1;
        }

        this.playing = false;
        this.enabled = false;
    }
}

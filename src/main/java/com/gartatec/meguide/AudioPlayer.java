/*
 * Wraps one MediaPlayer for a single sound and tracks whether asynchronous preparation has
 * finished, so duration, seek support and stopping are used only once the player is ready. A
 * player is prepared once and released once; a new sound needs a new AudioPlayer.
 */
package com.gartatec.meguide;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * The player of an AudioService: one sound on an android.media.MediaPlayer.
 */
public class AudioPlayer {
    /**
     * What a player can do only with some sounds.
     */
    public enum Capability {
        /** Moving to a position: not in a stream that has no duration. */
        SEEK_TO
    }

    /**
     * The MediaPlayer that plays the sound.
     */
    final MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * If the sound has been prepared.
     */
    private boolean prepared = false;

    /**
     * Prepares the sound asynchronously; the listener is called once it can be started.
     *
     * @param sound the path or URL of the sound
     * @param attributes the audio attributes to play with, from API 21
     * @param listener called when the sound is prepared
     * @param completionListener called when the sound has played to its end
     * @throws IOException when the sound can't be opened
     */
    void prepare(final String sound, final AudioAttributes attributes,
                 final MediaPlayer.OnPreparedListener listener,
                 final MediaPlayer.OnCompletionListener completionListener) throws IOException {
        // Attributes or stream type must be set before the player is prepared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mediaPlayer.setAudioAttributes(attributes);
        } else {
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        this.mediaPlayer.setDataSource(sound);
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                // Set before the caller's listener runs, so that listener already sees
                // isPrepared() return true.
                AudioPlayer.this.prepared = true;
                listener.onPrepared(mediaPlayer);
            }
        });
        this.mediaPlayer.setOnCompletionListener(completionListener);
        // Returns at once; onPrepared comes later, and the player must not be started before then.
        this.mediaPlayer.prepareAsync();
    }

    /**
     * @return true once the sound is prepared
     */
    boolean isPrepared() {
        return this.prepared;
    }

    /**
     * Whether the prepared sound allows the capability.
     *
     * @param capability the capability
     * @return true when it can be used
     */
    public boolean supports(final Capability capability) {
        // SEEK_TO is the only capability.
        return this.prepared && (this.mediaPlayer.getDuration() > 0);
    }

    /**
     * @param position the position to move to, in ms
     */
    public void seekTo(final int position) {
        this.mediaPlayer.seekTo(position);
    }

    /**
     * @return the duration of the sound in ms, or -1 when it has none
     */
    int getDuration() {
        // An unprepared player answers -1 without asking MediaPlayer, whose duration is not valid
        // before preparation.
        return this.prepared ? this.mediaPlayer.getDuration() : -1;
    }

    void start() {
        this.mediaPlayer.start();
    }

    void pause() {
        // MediaPlayer's pause() is valid only in some states, so a player that is still preparing
        // or already paused is left alone.
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
    }

    /**
     * Stops the sound and frees the MediaPlayer; the player can't be used again.
     */
    void release() {
        // stop() is not valid while preparing, so a player released before its onPrepared skips
        // it.
        if (this.prepared) {
            this.mediaPlayer.stop();
        }
        this.mediaPlayer.release();
    }
}

/*
 * Shared core of the playback services: it moves a single AudioPlayer through Stopped, Preparing,
 * Playing and Paused. prepare replaces the player and waits for MediaPlayer's callback, which
 * hands over to the subclass's onPrepared unless the user paused in the meantime. Starting then
 * requests audio focus and reports a new track once. Completion and skip both go through playNext,
 * which follows the static playlist shared by all instances. pause rewrites the foreground
 * notification, whose buttons start this same service class with its actions.
 */
package com.gartatec.meguide;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedMetaData;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The base of the services that play audio: it prepares and plays one sound at a time on an
 * AudioPlayer, keeps the playback and audio focus states, and shows the playback in a foreground
 * notification whose buttons send the service's actions.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /** The extra naming the sound to play: a path or a URL. */
    public static final String EXTRA_SOUND = "com.gartatec.meguide.extra.SOUND";
    /** The extra giving the URL of the sound to play with the URL action. */
    public static final String EXTRA_URL = "com.gartatec.meguide.extra.URL";
    /** The extra giving the title of the sound. */
    public static final String EXTRA_TITLE = "com.gartatec.meguide.extra.TITLE";

    /**
     * The states of the playback.
     */
    public enum PlaybackState {
        /**
         * No player is held here after stop(), which releases it first.
         */
        Stopped,
        /**
         * Set from prepare until MediaPlayer reports the sound ready; play() also returns to it
         * when a sound paused while preparing is played again.
         */
        Preparing,
        Playing,
        /**
         * Also the result of a focus loss; a prepare callback arriving in this state is held back.
         */
        Paused
    }

    /**
     * Whether the service holds the audio focus.
     */
    public enum FocusState {
        FOCUSED,
        UNFOCUSED
    }

    /**
     * Requests and abandons the audio focus, and pauses the playback when the focus is lost.
     */
    protected class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusListener(final AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(final AudioFocusRequest request) {
            // The API 26 form, taking an AudioFocusRequest; the stream-based form is below.
            return this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestStreamFocus(final int stream) {
            // Registers this object as the change listener, so onAudioFocusChange hears of losses
            // of this focus.
            return this.audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(final AudioFocusRequest request) {
            return this.audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonStreamFocus() {
            return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Any other value, transient losses and ducking included, counts as a loss below.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                AudioService.this.focusState = FocusState.FOCUSED;
            } else {
                // Every loss: the request is given up, and the focus has to be requested again
                // before playing.
                AudioService.this.abandonAudioFocus();
                AudioService.this.focusState = FocusState.UNFOCUSED;
                // ignoreIfStopped keeps a focus loss from turning a stopped service into a paused
                // one with a notification.
                AudioService.this.pause(true);
            }
        }
    }

    /**
     * The playlist that the playlist manager loaded or expanded last, whose tracks SKIP moves through.
     */
    static volatile Playlist playlist = null;

    /**
     * Read by the notification to choose its Play or Pause button, and by the prepared callback to
     * hold back a paused sound.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * In this class only the focus listener writes it; UNFOCUSED until a GAIN change arrives.
     */
    protected FocusState focusState = FocusState.UNFOCUSED;
    /** The player of the current sound, or null when none is prepared. */
    protected AudioPlayer player = null;
    /** Created in onCreate. */
    protected AudioFocusListener focusListener = null;

    /**
     * The path or URL last passed to prepare; compared with EXTRA_SOUND in play and with track
     * files in playNext.
     */
    private String currentSound = null;
    /**
     * The given title, or the sound itself when none was given; used in notifications and
     * onTrackChanged.
     */
    private String currentTitle = "";
    /** The index in the playlist of the track playing, where SKIP or a completion started it; else -1. */
    private int currentTrack = -1;
    /** Set when a new sound is prepared, so that onTrackChanged is called when it starts. */
    private boolean trackChanged = false;

    /**
     * Called by the playlist manager when it has loaded a playlist: the audio services keep it.
     *
     * @param loaded the playlist
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Called by the playlist manager when it has expanded the loaded playlist: the audio services
     * keep the expanded one.
     *
     * @param expanded the playlist
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        // Replaces the loaded playlist; a track index kept in currentTrack is checked against the
        // new one in playNext.
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.focusListener = new AudioFocusListener((AudioManager) this.getSystemService(Context.AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification must name an existing channel; low importance shows it
            // without sound. Creating an existing channel again changes nothing.
            final NotificationChannel channel = new NotificationChannel("audio_playback",
                    this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is freed before focus is given up, so no sound keeps playing without focus.
        this.releasePlayer();
        this.abandonAudioFocus();
        super.onDestroy();
    }

    /** @return the kind of notification this service shows; 1 has the media buttons */
    abstract int getType();

    /** @return the kind of this service, which is also the id of its notification */
    abstract int getServiceType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /** Requests the audio focus; called before playing. */
    abstract void requestAudioFocus();

    /** Abandons the audio focus; called when the playback stops. */
    abstract void abandonAudioFocus();

    /** @return the request of the audio focus, from API 26 */
    abstract AudioFocusRequest getAudioFocusRequest();

    /** Called with the timed metadata that a playing stream carries. */
    protected abstract void onMetadata(String metadata);

    /** Called when a newly prepared sound starts, with its title and its duration in ms (-1 if none). */
    protected abstract void onTrackChanged(String name, long duration);

    protected abstract void onPlayStarted();

    protected abstract void onPlayStopped();

    protected abstract void onPlayPaused();

    protected abstract void onPlaySkipped();

    /**
     * Plays the sound that the intent names, or goes on with the current sound when the intent
     * names none or the same one.
     *
     * @param intent the intent naming the sound in EXTRA_SOUND, with its title in EXTRA_TITLE
     */
    void play(final Intent intent) {
        final String sound = intent.getStringExtra(EXTRA_SOUND);
        // With the same sound or none named, the current player is resumed instead of prepared
        // again. With no player, as after stop(), a named sound is prepared anew.
        if ((this.player != null) && ((sound == null) || sound.equals(this.currentSound))) {
            // A Preparing player is left to its pending callback.
            if ((this.playbackState == PlaybackState.Playing) || (this.playbackState == PlaybackState.Paused)) {
                if (this.player.isPrepared()) {
                    // The prepared player starts again as when it was first prepared.
                    this.onPrepared(this.player.mediaPlayer);
                } else {
                    // Paused while preparing: it plays once it is prepared.
                    this.setPlaybackState(PlaybackState.Preparing);
                }
            }
        } else if (sound != null) {
            this.prepare(sound, intent.getStringExtra(EXTRA_TITLE));
        }
    }

    /**
     * Plays the sound given by URL.
     *
     * @param intent the intent with the URL in EXTRA_URL and the title in EXTRA_TITLE
     */
    void playUrl(final Intent intent) {
        final String url = intent.getStringExtra(EXTRA_URL);
        // A missing URL is ignored; unlike play, the same URL is always prepared again from its
        // start.
        if (url != null) {
            this.prepare(url, intent.getStringExtra(EXTRA_TITLE));
        }
    }

    /**
     * Pauses the playback.
     *
     * @param ignoreIfStopped leave a stopped player alone
     */
    void pause(final boolean ignoreIfStopped) {
        if (ignoreIfStopped && (this.playbackState == PlaybackState.Stopped)) {
            return;
        }
        if (this.player != null) {
            this.player.pause();
        }
        // The state is set before the notification is built, so it shows the Play button rather
        // than Pause.
        this.setPlaybackState(PlaybackState.Paused);
        // This calls startForeground again, so a paused service stays in the foreground with its
        // notification.
        this.updateNotification(this.getCurrentTitle() + " (" + this.getString(R.string.audio_notification_paused) + ')');
        this.onPlayPaused();
    }

    void pauseIfPlaying() {
        if (this.playbackState == PlaybackState.Playing) {
            this.pause(true);
        }
    }

    void resumeIfPaused(final Intent intent) {
        // Only a paused service resumes; a stopped or preparing one ignores the intent.
        if (this.playbackState == PlaybackState.Paused) {
            this.play(intent);
        }
    }

    /**
     * Ends the current sound and plays the next one, where there is one.
     */
    void skip() {
        // The subclass hears of the skip before the next track is prepared and the current player
        // released.
        this.onPlaySkipped();
        this.playNext();
    }

    /**
     * Stops the playback, abandons the audio focus and removes the notification.
     */
    void stop() {
        // Releasing first leaves player null, so a later play() naming a sound prepares it fresh.
        this.releasePlayer();
        this.setPlaybackState(PlaybackState.Stopped);
        this.abandonAudioFocus();
        // true removes the notification along with the foreground state.
        this.stopForeground(true);
        this.onPlayStopped();
    }

    /**
     * Moves the current sound back to its start, where it can seek.
     */
    void rewind() {
        // supports() is false before preparation and for sounds with no positive duration, such as
        // streams.
        if ((this.player != null) && this.player.supports(AudioPlayer.Capability.SEEK_TO)) {
            this.player.seekTo(0);
        }
    }

    void setPlaybackState(final PlaybackState state) {
        this.playbackState = state;
    }

    String getCurrentTitle() {
        return this.currentTitle;
    }

    /**
     * Requests the audio focus and starts the prepared player.
     */
    void startPlayer() {
        // Focus is requested first, each time the player starts or resumes.
        this.requestAudioFocus();
        this.player.start();
        // Cleared before the callback, so a later resume of the same sound does not report it
        // again; prepare sets it for each new sound.
        if (this.trackChanged) {
            this.trackChanged = false;
            // The duration is read only now, once the player is prepared, so it is the sound's own
            // and not the -1 of an unprepared player.
            this.onTrackChanged(this.currentTitle, this.player.getDuration());
        }
        this.onPlayStarted();
    }

    AudioAttributes getAudioAttributes() {
        // Passed to AudioPlayer.prepare for every sound; used only from API 21.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Shows the foreground notification of the playback.
     *
     * @param text the text of the notification
     */
    void updateNotification(final String text) {
        // The same channel id as the one created in onCreate.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        // Buttons in order: rewind, play or pause as the state calls for, stop, skip.
        if (this.getType() == 1) {
            this.addAction(builder, android.R.drawable.ic_media_rew, this.getRewindAction());
            if (this.playbackState == PlaybackState.Playing) {
                this.addAction(builder, android.R.drawable.ic_media_pause, this.getPauseAction());
            } else {
                this.addAction(builder, android.R.drawable.ic_media_play, this.getPlayAction());
            }
            this.addAction(builder, android.R.drawable.ic_menu_close_clear_cancel, this.getStopAction());
            this.addAction(builder, android.R.drawable.ic_media_next, this.getSkipAction());
        }
        // Each call replaces the notification with this id rather than adding another.
        this.startForeground(this.getServiceType(), builder.build());
    }

    private void addAction(final NotificationCompat.Builder builder, final int icon, final String action) {
        // An explicit intent for the running subclass, so a tap starts this same service with the
        // button's action.
        final Intent intent = new Intent(action, null, this, this.getClass());
        // The label is the action's last segment, so an action ending in .PAUSE shows PAUSE; the
        // hashCode request code gives each button its own PendingIntent.
        builder.addAction(icon, action.substring(action.lastIndexOf('.') + 1),
                PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Prepares a new sound; onPrepared is called once it can play.
     */
    private void prepare(final String sound, final String title) {
        // The old player is freed before the new one is made, so only one MediaPlayer is held.
        this.releasePlayer();
        this.currentSound = sound;
        this.currentTitle = (title != null) ? title : sound;
        this.currentTrack = -1;
        this.trackChanged = true;
        this.player = new AudioPlayer();
        // Preparing is set before prepareAsync, so a pause() during preparation can move it to
        // Paused, which the callback below checks.
        this.setPlaybackState(PlaybackState.Preparing);
        // Timed metadata listeners exist from API 23; the bytes are decoded as UTF-8 text for the
        // subclass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.player.mediaPlayer.setOnTimedMetaDataAvailableListener(new MediaPlayer.OnTimedMetaDataAvailableListener() {
                @Override
                public void onTimedMetaDataAvailable(final MediaPlayer mediaPlayer, final TimedMetaData data) {
                    AudioService.this.onMetadata(new String(data.getMetaData(), StandardCharsets.UTF_8));
                }
            });
        }
        try {
            this.player.prepare(sound, this.getAudioAttributes(), new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    // A sound paused while preparing stays paused until it is played.
                    if (AudioService.this.playbackState != PlaybackState.Paused) {
                        AudioService.this.onPrepared(mediaPlayer);
                    }
                }
            }, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mediaPlayer) {
                    // Completion goes straight to the next track, or stops when there is none.
                    AudioService.this.playNext();
                }
            });
        } catch (IOException e) {
            // A sound that can't be opened stops playback and removes the notification.
            this.stop();
        }
    }

    /**
     * Plays the playlist's track after the one playing, where there is one; else stops. A sound
     * that PLAY or URL started is looked up by its file, and is followed by the track after its
     * first one (the first track when it is not in the playlist).
     */
    private void playNext() {
        // Read once into a local, since the volatile field may be replaced by the playlist manager
        // during the walk.
        final Playlist current = playlist;
        if (current != null) {
            // With tracks a, b, c: after SKIP started a, currentTrack is 0, next is 1, and track 0
            // is still a, so b is prepared.
            int next = this.currentTrack + 1;
            // next == 0 means the index is unknown; an index past the end or a file mismatch means
            // the playlist changed. If PLAY started b, the search finds it at 1 and next becomes
            // 2, so c follows.
            if ((next == 0) || (next > current.tracks.size())
                    || !current.tracks.get(next - 1).file.equals(this.currentSound)) {
                next = 0;
                for (int i = 0; i < current.tracks.size(); i++) {
                    if (current.tracks.get(i).file.equals(this.currentSound)) {
                        next = i + 1;
                        break;
                    }
                }
            }
            // From the last track c, next is 3, which is not below the size 3, so playback stops.
            if (next < current.tracks.size()) {
                this.prepare(current.tracks.get(next).file, current.tracks.get(next).title);
                // Set after prepare, because prepare resets it to -1.
                this.currentTrack = next;
                return;
            }
        }
        this.stop();
    }

    private void releasePlayer() {
        if (this.player != null) {
            // release() also stops a prepared player, so no separate stop is needed.
            this.player.release();
            this.player = null;
        }
    }
}

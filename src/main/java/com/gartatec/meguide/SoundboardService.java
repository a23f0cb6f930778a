package com.gartatec.meguide;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * The SoundboardService is a dedicated service intended to extend
 * AudioService to manage the audio on the soundboards.</p>
 */
public class SoundboardService extends AudioService {
    /**
     * Built lazily by getAudioFocusRequest and kept, so that requesting and abandoning focus use
     * the same instance.
     */
    protected AudioFocusRequest focusRequest = null;

    /**
     * Initialize the Soundboard service.</p>
     *
     *
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Listen to the "becoming noisy" intent (where the headset is
            //  removed) so that we stop playing the soundboard in this case.
            final IntentFilter commandFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Registered on the application context, so onDestroy must unregister from that same
            // context. If this throws, the error is swallowed and the service runs without
            // headset-removal handling.
            this.getApplicationContext().registerReceiver(this.noisyReceiver, commandFilter);
        }
        catch (final Exception e) {
        }
    }

    /**
     * Clean up the service at shutdown.</p>
     *
     *
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that was never registered throws IllegalArgumentException. The
        // catch covers the case where registration failed in onCreate.
        try {
            // Stop listening for the "becoming noisy" intent.
            this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
        }
        catch (Exception e) {
        }
    }

    /**
     * Get the binder for this service.  For this service we just use the
     * simple, internal "ServiceBinder" class.</p>
     *
     * @param intent The binding intent.
     * @return The binder to use for this binding.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Handle an intent from the application which is requesting this service
     * take an action, such as by changing the soundboard audio.</p>
     *
     * @param intent The intent from the application.
     * @param flags Additional data identifying the start request.
     * @param startId A unique ID for this request to start the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // If we were sent a null intent, quit right now.
        if (intent == null) {
            // There is nothing to act on without an intent.
            return Service.START_NOT_STICKY;
        }

        // Based on the intent, perform the desired action.
        final String action = intent.getAction();

        // These action strings must match those returned by the get*Action methods below.
        // Unrecognised actions fall through and are ignored.
        if ("com.gartatec.meguide.soundboard.action.PLAY".equals(action)) {
            // Request the play.
            this.play(intent);
        }
        else if ("com.gartatec.meguide.soundboard.action.PAUSE".equals(action)) {
            // Request the pause.
            this.pause(true);
        }
        else if ("com.gartatec.meguide.soundboard.action.SKIP".equals(action)) {
            this.skip();
        }
        else if ("com.gartatec.meguide.soundboard.action.STOP".equals(action)) {
            this.stop();
        }
        else if ("com.gartatec.meguide.soundboard.action.REWIND".equals(action)) {
            this.rewind();
        }
        else if ("com.gartatec.meguide.soundboard.action.URL".equals(action)) {
            // Handle the URL request.
            this.playUrl(intent);
        }
        else if ("com.gartatec.meguide.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            // Pause if we're playing.
            this.pauseIfPlaying();
        }
        else if ("com.gartatec.meguide.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            // Resume if we were paused.
            this.resumeIfPaused(intent);
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until another command is sent.
        return Service.START_NOT_STICKY;
    }

    /**
     * When the playing audio is prepared for playback, start the playback.
     *
     * @param mediaPlayer The prepared player.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // The state and notification are updated before startPlayer, so they already read Playing
        // when playback begins.
        this.setPlaybackState(AudioService.PlaybackState.Playing);
        this.updateNotification(this.getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ')');
        this.startPlayer();
    }

    /**
     * Get the type of notifications to display.
     */
    @Override
    final int getType() {
        return 1;
    }

    /**
     * Get the type of the service.
     */
    @Override
    final int getServiceType() {
        return 2;
    }

    /**
     * Get the play action intent for this service.
     */
    @Override
    public final String getPlayAction() {
        return "com.gartatec.meguide.soundboard.action.PLAY";
    }

    /**
     * Get the pause action intent for this service.
     */
    @Override
    public final String getPauseAction() {
        return "com.gartatec.meguide.soundboard.action.PAUSE";
    }

    /**
     * Get the stop action intent for this service.
     */
    @Override
    public final String getStopAction() {
        return "com.gartatec.meguide.soundboard.action.STOP";
    }

    /**
     * Get the skip action intent for this service.
     */
    @Override
    public final String getSkipAction() {
        return "com.gartatec.meguide.soundboard.action.SKIP";
    }

    /**
     * Get the rewind action intent for this service.
     */
    @Override
    public final String getRewindAction() {
        return "com.gartatec.meguide.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, and older versions use the stream-based call.
        // Focus is requested only when it is not already held and a listener exists, and the state
        // changes only on success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((this.focusState != FocusState.FOCUSED) && (this.focusListener != null) && this.focusListener.requestFocus(this.getAudioFocusRequest())) {
                this.focusState = FocusState.FOCUSED;
            }
        } else if ((this.focusState != FocusState.FOCUSED) && (this.focusListener != null) && this.focusListener.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
            this.focusState = FocusState.FOCUSED;
        }
    }

    @Override
    final void abandonAudioFocus() {
        // The state drops to UNFOCUSED only if abandoning succeeds. On failure it stays FOCUSED,
        // so a later call tries again.
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((this.focusState == FocusState.FOCUSED) && (this.focusListener != null)) {
                result = this.focusListener.abandonFocus(this.getAudioFocusRequest());
            }
        } else if ((this.focusState == FocusState.FOCUSED) && (this.focusListener != null)) {
            result = this.focusListener.abandonStreamFocus();
        }

        if (result) {
            this.focusState = FocusState.UNFOCUSED;
        }
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // The focus listener is captured when the request is first built, so later changes to
        // focusListener do not reach this cached request.
        if (this.focusRequest == null) {
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(this.getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusListener)
                    .build();
        }

        return this.focusRequest;
    }

    @Override
    final protected void onMetadata(String metadata) {

    }

    @Override
    final protected void onTrackChanged(final String name, final long duration) {

    }

    @Override
    final protected void onPlayStarted() {
        // Do nothing.
    }

    @Override
    final protected void onPlayStopped() {
        // Do nothing.
    }

    @Override
    final protected void onPlayPaused() {
        // Do nothing.
    }

    @Override
    final protected void onPlaySkipped() {
        // Do nothing.
    }

    @Override
    final void play(final Intent intent) {
        // If we're currently playing then we should return to the beginning.
        if ((this.playbackState == PlaybackState.Playing) && (this.player != null)) {
            // If the player supports seeking, use seeking.
            if (this.player.supports(AudioPlayer.Capability.SEEK_TO)) {
                this.player.seekTo(0);
            }
        }

        // Invoke the base method.
        super.play(intent);
    }

    /**
     * Used to receive notifications when the headset is removed.  If that
     * occurs, then we need to pause the playback.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only admits ACTION_AUDIO_BECOMING_NOISY, so action is non-null here.
            final String action = intent.getAction();

            // Handle the 'audio becoming noisy' case.
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Request a pause as if the "pause" button was pressed.
                final Intent pauseIntent = new Intent("com.gartatec.meguide.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.gartatec.meguide.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // The intent is handled synchronously in this instance rather than delivered
                // through startService, so its AudioService component plays no part in routing.
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
}

/*
 * Tests the soundboard audio service under Robolectric, sending its actions through onStartCommand
 * and checking playback state, the shadow MediaPlayer, the foreground notification's text and
 * audio focus. setUp registers three sources with ShadowMediaPlayer: a 5 s bell, a 60 s stream,
 * and a 60 s stream that takes 1 s to prepare. It also clears the playlist shared through
 * AudioService and creates the service. send idles the main looper after each command so that
 * prepare callbacks and posted work finish before asserting, and idleFor moves the clock forward
 * to advance the playback position.
 */
package com.gartatec.meguide;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.gartatec.meguide.AudioService.PlaybackState;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    static final String ACTION = "com.gartatec.meguide.soundboard.action.";
    static final String BELL = "/sounds/bell.mp3";
    static final String STREAM = "http://127.0.0.1/stream";
    static final String SLOW = "http://127.0.0.1/slow";

    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    @Before
    public void setUp() {
        // The host's part: the media that the player can open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BELL), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SLOW), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        // The playlist is shared through AudioService, so it is cleared here; with none, SKIP
        // stops playback.
        AudioService.onPlaylistLoaded(null);
        this.service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action, Intent intent) {
        // Flags 0 and start id 1; idling runs the player's callbacks, and BELL prepares with no
        // delay.
        this.service.onStartCommand(intent.setAction(ACTION + action), 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void send(String action) {
        send(action, new Intent());
    }

    private void playBell() {
        send("PLAY", new Intent().putExtra(AudioService.EXTRA_SOUND, BELL).putExtra(AudioService.EXTRA_TITLE, "Bell"));
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) this.app.getSystemService(Context.AUDIO_SERVICE));
    }

    private String notificationText() {
        Notification notification = shadowOf(this.service).getLastForegroundNotification();
        // The notification text reads as title plus state, e.g. "Bell (Playing)".
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playPreparesAndPlaysTheSoundWithFocus() {
        playBell();
        assertEquals(PlaybackState.Playing, this.service.playbackState);
        assertTrue(this.service.player.mediaPlayer.isPlaying());
        assertEquals("Bell (Playing)", notificationText());
        assertNotNull(audio().getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioService.FocusState.FOCUSED, this.service.focusState);
    }

    @Test
    public void playWhilePlayingStartsAgainFromZero() {
        playBell();
        // 1500 ms of clock moves the position past 1000, so the restart below is seen as a drop
        // under 1000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(this.service.player.mediaPlayer.getCurrentPosition() >= 1000);
        playBell();
        assertTrue(this.service.player.mediaPlayer.getCurrentPosition() < 1000);
        assertTrue(this.service.player.mediaPlayer.isPlaying());
    }

    @Test
    public void controlsActOnPlayerAndState() {
        playBell();
        send("PAUSE");
        assertEquals(PlaybackState.Paused, this.service.playbackState);
        assertFalse(this.service.player.mediaPlayer.isPlaying());
        assertEquals("Bell (Paused)", notificationText());
        send("PLAY_IF_PAUSED");
        assertTrue(this.service.player.mediaPlayer.isPlaying());
        send("PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Paused, this.service.playbackState);
        send("PLAY");
        assertEquals(PlaybackState.Playing, this.service.playbackState);

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1500 ms of play, REWIND must bring the position back under 1000.
        send("REWIND");
        assertTrue(this.service.player.mediaPlayer.getCurrentPosition() < 1000);

        send("STOP");
        assertEquals(PlaybackState.Stopped, this.service.playbackState);
        // STOP releases the player, leaves the foreground and gives up audio focus.
        assertNull(this.service.player);
        assertTrue(shadowOf(this.service).isForegroundStopped());
        assertNotNull(audio().getLastAbandonedAudioFocusRequest());

        playBell();
        // With no playlist loaded, SKIP stops playback.
        send("SKIP");
        assertEquals(PlaybackState.Stopped, this.service.playbackState);
    }

    @Test
    public void skipMovesThroughThePlaylist() {
        // Three tracks with empty description and type arrays; the bell is played first, so each
        // SKIP moves one track on.
        AudioService.onPlaylistLoaded(new Playlist.Expander("sounds", "Sounds").setTracks(new String[] {BELL, STREAM, BELL},
                new String[] {"Bell", "Stream", "Bell again"}, new String[0], new String[0]).build());
        playBell();
        send("SKIP");
        assertEquals("Stream (Playing)", notificationText());
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(this.service.player.mediaPlayer).getDataSource());
        send("SKIP");
        assertEquals("Bell again (Playing)", notificationText());
        // SKIP past the last track stops playback.
        send("SKIP");
        assertEquals(PlaybackState.Stopped, this.service.playbackState);
    }

    @Test
    public void urlPlaysTheSoundAtTheUrl() {
        send("URL", new Intent().putExtra(AudioService.EXTRA_URL, STREAM));
        assertEquals(PlaybackState.Playing, this.service.playbackState);
        // A URL sound has no title, so the notification shows the URL itself.
        assertEquals(STREAM + " (Playing)", notificationText());
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(this.service.player.mediaPlayer).getDataSource());
    }

    @Test
    public void pauseWhilePreparingHoldsTheSoundUntilPlayed() {
        // SLOW takes 1000 ms to prepare, so this PAUSE arrives while it is still preparing; after
        // 1500 ms it is prepared but must stay paused.
        send("URL", new Intent().putExtra(AudioService.EXTRA_URL, SLOW));
        send("PAUSE");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(PlaybackState.Paused, this.service.playbackState);
        assertFalse(this.service.player.mediaPlayer.isPlaying());
        send("PLAY_IF_PAUSED");
        assertTrue(this.service.player.mediaPlayer.isPlaying());

        // Resumed before it is prepared: it plays once it is. The player acts on a wrong state as a device's does.
        send("URL", new Intent().putExtra(AudioService.EXTRA_URL, SLOW));
        shadowOf(this.service.player.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        send("PAUSE");
        send("PLAY_IF_PAUSED");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(PlaybackState.Playing, this.service.playbackState);
        assertTrue(this.service.player.mediaPlayer.isPlaying());
    }

    @Test
    public void headsetUnpluggedPauses() {
        playBell();
        this.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();
        assertEquals(PlaybackState.Paused, this.service.playbackState);
    }

    @Test
    public void lossOfFocusPausesAndGivesUpTheRequest() {
        playBell();
        // The listener is called directly with a transient loss, which pauses playback and marks
        // focus as lost.
        this.service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, this.service.playbackState);
        assertEquals(AudioService.FocusState.UNFOCUSED, this.service.focusState);
        send("STOP");
        // STOP must abandon the same request object that was used to gain focus.
        assertSame(this.service.focusRequest, audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void onBindHandsTheServiceOn() {
        assertSame(this.service, ((ServiceBinder<?>) this.service.onBind(new Intent())).getService());
    }

    @Test
    public void pauseOfStoppedPlayerAndNullIntentChangeNothing() {
        send("PAUSE");
        assertEquals(PlaybackState.Stopped, this.service.playbackState);
        assertNull(shadowOf(this.service).getLastForegroundNotification());
        // A null intent is ignored and returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, this.service.onStartCommand(null, 0, 1));
        assertEquals(PlaybackState.Stopped, this.service.playbackState);
    }
}

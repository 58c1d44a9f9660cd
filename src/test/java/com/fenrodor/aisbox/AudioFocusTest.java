/*
 * Drives a real RadioService under Robolectric and checks how it reacts to focus changes and
 * network speed. Before each test, Wi-Fi is made the active network, the stream address is
 * registered as a fake 60000 ms stream with a 500 ms prepare delay, and the service is created,
 * asked to play and idled 500 ms so that it is really playing. A focus change is delivered by
 * fetching the listener from the shadow AudioManager's last focus request, calling it as the
 * system would, and then running the main looper. The last test checks
 * Connectivity.isConnectedFast against Wi-Fi, fast and slow mobile, disconnected and missing
 * networks.
 */
package com.fenrodor.aisbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** RadioService's answers to audio focus changes, told through AudioFocusHelper. */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private RadioService service;
    private ShadowMediaPlayer mediaPlayer;

    @Before
    public void playOnWifi() {
        network(ConnectivityManager.TYPE_WIFI, 0);
        // MediaInfo(60000, 500) gives a 60000 ms duration and a 500 ms prepare delay, so idle(500)
        // below is exactly long enough for the prepare to complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioPlayerActivity.radioStreamURL),
                new MediaInfo(60000, 500));
        // Keeps the shadow of the most recently created player, so later assertions look at the
        // player the service is actually using.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
        service = Robolectric.buildService(RadioService.class).create().get();
        service.play();
        idle(500);
        assertTrue(mediaPlayer.isReallyPlaying());
    }

    private void idle(int millis) {
        // Moves the paused main looper's clock ahead, running prepare callbacks and posted work
        // that are due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void network(int type, int subtype) {
        network(NetworkInfo.DetailedState.CONNECTED, type, subtype, NetworkInfo.State.CONNECTED);
    }

    private void network(NetworkInfo.DetailedState detail, int type, int subtype, NetworkInfo.State state) {
        // The true argument marks the network as available; whether it counts as connected comes
        // from the state arguments.
        shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(detail, type, subtype, true, state));
    }

    private void focus(int change) {
        // The listener is the AudioFocusHelper the service registered with its request, so this
        // reaches RadioService through onLostAudioFocus or onGainedAudioFocus.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        idle(0);
    }

    @Test
    public void focusLostWhilePlayingPausesOnWifiAndStopsOnSlowMobile() {
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(RadioService.MediaState.Paused, service.getMediaState());
        assertFalse(mediaPlayer.isReallyPlaying());

        // Play again, then switch to EDGE, which isConnectedFast rejects, so the same kind of loss
        // is now expected to stop the stream rather than pause it.
        service.play();
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(RadioService.MediaState.Stopped, service.getMediaState());
        assertFalse(mediaPlayer.isReallyPlaying());
    }

    @Test
    public void focusLostWhilePausedStartsNothing() {
        service.pause();
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(RadioService.MediaState.Paused, service.getMediaState());
        assertFalse(mediaPlayer.isReallyPlaying());
    }

    @Test
    public void duckingLowersTheVolumeAndRegainedFocusRestoresItAndResumes() {
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(service.DUCK_VOLUME, mediaPlayer.getLeftVolume(), 0f);
        assertTrue(mediaPlayer.isReallyPlaying());

        // Even after a user pause, regaining focus is expected to restore full volume and resume
        // playback.
        service.pause();
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, mediaPlayer.getLeftVolume(), 0f);
        assertEquals(RadioService.MediaState.Playing, service.getMediaState());
        assertTrue(mediaPlayer.isReallyPlaying());
    }

    @Test
    public void stoppingOrDestroyingGivesUpFocus() {
        service.stop();
        // stop is expected to abandon focus with the very listener that requested it.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().listener,
                shadowOf(audio).getLastAbandonedAudioFocusListener());

        service.play();
        idle(500);
        // Playing again must win focus back before onDestroy is expected to drop the state to
        // NoFocusNoDuck.
        assertEquals(RadioService.AudioFocus.Focused, service.mAudioFocus);
        service.onDestroy();
        assertEquals(RadioService.AudioFocus.NoFocusNoDuck, service.mAudioFocus);
    }

    @Test
    public void connectedFastOnWifiAndFastMobileOnly() {
        assertTrue(Connectivity.isConnectedFast(app));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(Connectivity.isConnectedFast(app));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
        assertFalse(Connectivity.isConnectedFast(app));
        // A Wi-Fi network that is present but disconnected fails the isConnected check before its
        // type is looked at.
        network(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                NetworkInfo.State.DISCONNECTED);
        assertFalse(Connectivity.isConnectedFast(app));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Connectivity.isConnectedFast(app));
    }
}

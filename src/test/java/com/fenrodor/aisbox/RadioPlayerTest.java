/*
 * Runs the player screen and RadioService together as the app joins them. Robolectric only records
 * startService and bindService, so the setup builds the service itself, answers binds to it with
 * that service's binder, and hands each recorded start command to onStartCommand. The service then
 * broadcasts its state and the screen's receiver shows it. Every media player is set to fail the
 * test on any call that Android's MediaPlayer would refuse in its current state. The tests cover
 * the buttons, the notification, restarting a completed stream, staying stopped after an error,
 * and a reopened screen picking up the current state.
 */
package com.fenrodor.aisbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The player screen and RadioService, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A 60000 ms stream that takes 500 ms to prepare; the tests idle by these amounts to reach
     * "Playing" or the stream's end.
     */
    private final MediaInfo stream = new MediaInfo(60000, 500);
    private RadioService service;
    private RadioPlayerActivity player;
    private MediaPlayer mediaPlayer;

    @Before
    public void openPlayer() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioPlayerActivity.radioStreamURL), stream);
        // A call in a state that Android's MediaPlayer refuses fails the test.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            // Keeps the newest player so that the error test can put that player into its Error
            // state.
            mediaPlayer = created;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        service = Robolectric.buildService(RadioService.class).create().get();
        // Makes the bindService call in the screen's onCreate connect to this same service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.onBind(null));
        player = open();
    }

    /** Opens the screen, and delivers the start command that it sends as Android would. */
    private RadioPlayerActivity open() {
        RadioPlayerActivity activity = Robolectric.buildActivity(RadioPlayerActivity.class).setup().get();
        // Pops the start intent the screen recorded, confirming that it targets RadioService
        // before the intent is delivered.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.class.getName(), start.getComponent().getClassName());
        service.onStartCommand(start, 0, 1);
        // Runs the looper so that the state broadcast sent in response to the start command
        // reaches the screen's receiver.
        idle(0);
        return activity;
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int button) {
        // Clicking only enabled buttons makes every step also check the controls that showState
        // leaves enabled.
        assertTrue(player.findViewById(button).isEnabled());
        player.findViewById(button).performClick();
        idle(0);
    }

    private String status(RadioPlayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void playPauseAndStopFromTheScreen() {
        assertEquals("Stopped", status(player));
        assertFalse(player.findViewById(R.id.pause).isEnabled());
        assertFalse(player.findViewById(R.id.stop).isEnabled());

        click(R.id.play);
        assertEquals("Buffering...", status(player));
        assertEquals(RadioService.MediaState.Buffering, service.getMediaState());
        // After the 500 ms prepare delay, the screen is expected to move from "Buffering..." to
        // "Playing".
        idle(500);
        assertEquals("Playing", status(player));
        assertEquals(RadioService.MediaState.Playing, service.getMediaState());
        assertFalse(player.findViewById(R.id.play).isEnabled());

        Notification notification = notifications().get(0);
        assertEquals("Aisbox Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent is expected to reopen the player screen, which is the
        // last of its saved intents.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(RadioPlayerActivity.class.getName(),
                opened[opened.length - 1].getComponent().getClassName());

        click(R.id.pause);
        assertEquals("Paused", status(player));
        assertEquals(RadioService.MediaState.Paused, service.getMediaState());

        click(R.id.stop);
        assertEquals("Stopped", status(player));
        assertEquals(RadioService.MediaState.Stopped, service.getMediaState());
        assertTrue(notifications().isEmpty());

        // Stopping before the 500 ms prepare finishes must not let the late prepare start
        // playback.
        click(R.id.play);
        click(R.id.stop);
        idle(500);
        assertEquals("Stopped", status(player));
        // Called directly because no service controller manages this instance.
        service.onDestroy();
    }

    @Test
    public void aStreamThatCompletesWhileWantedIsPreparedAgain() {
        click(R.id.play);
        idle(500);
        // Running to the stream's 60000 ms end triggers completion while play is still wanted, so
        // the stream is expected to prepare again and play 500 ms later.
        idle(stream.duration);
        assertEquals("Buffering...", status(player));
        idle(500);
        assertEquals("Playing", status(player));
        assertEquals(RadioService.MediaState.Playing, service.getMediaState());
    }

    @Test
    public void anErrorShowsErrorAndIsNotRestarted() {
        click(R.id.play);
        idle(500);
        // As Android reports an error: the player is in its Error state, and onCompletion
        // follows when onError returns false.
        shadowOf(mediaPlayer).setState(ShadowMediaPlayer.State.ERROR);
        if (!service.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)) {
            service.onCompletion(mediaPlayer);
        }
        idle(0);
        assertEquals("Error", status(player));
        // Five seconds later the status is still "Error", so nothing has restarted the stream.
        idle(5000);
        assertEquals("Error", status(player));
        assertEquals(RadioService.MediaState.Error, service.getMediaState());
        assertTrue(player.findViewById(R.id.play).isEnabled());
        assertFalse(player.findViewById(R.id.stop).isEnabled());
    }

    @Test
    public void aStartCommandBroadcastsTheCurrentState() {
        click(R.id.play);
        idle(500);
        // A second screen gets only the broadcast sent in response to its own start command, which
        // must report "Playing" and enable pause.
        RadioPlayerActivity reopened = open();
        assertEquals("Playing", status(reopened));
        assertTrue(reopened.findViewById(R.id.pause).isEnabled());
    }
}

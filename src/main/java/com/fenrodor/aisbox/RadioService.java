package com.fenrodor.aisbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/**
 * Background service that owns the single MediaPlayer for the stream. It reports each state change
 * as a broadcast whose action is one of the MODE_ strings, and mirrors the status text in an
 * ongoing notification.
 */
public class RadioService extends Service implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnInfoListener, IMusicFocusable {

	private MediaPlayer mediaPlayer;
	private final String radioStreamURL = RadioPlayerActivity.radioStreamURL;
	
	private boolean isPrepared = false;

	public final static String MODE_CREATED = "CREATED";
	public final static String MODE_DESTROYED = "DESTROYED";
	public final static String MODE_INITIALIZED = "INITIALIZED";
	public final static String MODE_PREPARED = "PREPARED";
	public final static String MODE_COMPLETED = "COMPLETED";
	public final static String MODE_PLAYING = "PLAYING";
	public final static String MODE_STARTED = "STARTED";
	public final static String MODE_PAUSED = "PAUSED";
	public final static String MODE_ERROR = "ERROR";
	public final static String MODE_STOPPED = "STOPPED";
	public final static String MODE_BUFFERING_START = "BUFFERING_START";
	public final static String MODE_BUFFERING_END = "BUFFERING_END";
	
	private final IBinder binder = new RadioBinder();

	/**
	 * Tracks what the user asked for, not only what the player is doing. It stays Playing while
	 * onCompletion restarts the stream, and onStartCommand uses it to resume preparation.
	 */
	MediaState mediaState = MediaState.Initialized;

	NotificationCompat.Builder notifyBuilder;
	private NotificationManager notifyMgr = null;
	private static final int NOTIFY_ME_ID = 12345;

	/**
	 * The volume we set the media player to when we lose audio focus, but are
	 * allowed to reduce the volume instead of stopping playback.
	 */
	public final float DUCK_VOLUME = 0.1f;


	/**
	 * Do we have audio focus?
	 */
	enum AudioFocus {
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can play at a low volume
						// ("ducking")
		Focused // we have full audio focus
	}

	AudioFocusHelper mAudioFocusHelper = null;
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	@Override
	public void onCreate() {
		super.onCreate();
		sendBroadcast(new Intent(MODE_CREATED));

		// AudioFocusHelper is only built on Froyo and later. On older releases focus is treated as
		// always held, so tryToGetAudioFocus and giveUpAudioFocus do nothing there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(),
					this);
		} else {
			mAudioFocus = AudioFocus.Focused; 
		}
		print("RadioService: created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// clean up
		if (this.mediaPlayer != null) {
			if (this.isPrepared)
				this.mediaPlayer.stop();
			this.mediaPlayer.reset();
			this.mediaPlayer.release();
		}
		isPrepared=false;
		clearNotification();
		giveUpAudioFocus();
		sendBroadcast(new Intent(MODE_DESTROYED));
		print("RadioService: destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sendBroadcast(new Intent(MODE_INITIALIZED));
		// Re-broadcasts the current state on every start command, so a screen that just appeared
		// can set its controls without binding first.
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			updateStatus("Playing");
			sendBroadcast(new Intent(MODE_PLAYING));
		} else if (this.mediaPlayer != null
				&& getMediaState() == MediaState.Buffering) {
			updateStatus("Buffering...");
			sendBroadcast(new Intent(MODE_STARTED));
		} else if (this.isPrepared) {
			updateStatus("Paused");
			sendBroadcast(new Intent(MODE_PAUSED));
		} else if (getMediaState() == MediaState.Playing) {
			prepare();
		}
		print("RadioService: started");
		print("MediaState: " + mediaState);
		// START_STICKY asks the system to recreate the service after it is killed. That restart
		// passes a null intent, which this method never reads.
		return START_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		updateStatus("Ready");
		sendBroadcast(new Intent(MODE_PREPARED));
		// isPrepared must be set before play(), or play() takes its last branch and calls
		// prepare() again.
		this.isPrepared = true;
		play();
		print("RadioService: prepared");
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// After an error the player is in its Error state, where stop() throws; reset() is allowed.
		if (getMediaState() != MediaState.Error)
			mediaPlayer.stop();
		mediaPlayer.reset();
		this.isPrepared = false;
		updateStatus("Stopped");
		clearNotification();
		sendBroadcast(new Intent(MODE_COMPLETED));
		print("RadioService: completed");
		// A stream that ends is treated as a dropout. If the user state is still Playing, play()
		// prepares again, because the player was just reset and isPrepared is false.
		if (getMediaState() == MediaState.Playing) {
			this.play();
		}
	}

	/**
	 * Sets the stream URL and starts asynchronous preparation, and onPrepared then starts
	 * playback. setDataSource needs an idle player, which is why stop() and onCompletion reset it
	 * first. Exceptions are only logged, and the state still becomes Buffering.
	 */
	public void prepare() {
		if (this.mediaPlayer != null) {
			try {
				this.mediaPlayer.setDataSource(this.radioStreamURL);
				this.mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			setMediaState(MediaState.Buffering);
			print("RadioService: preparing");
		}
	}

	/**
	 * Three cases. With no player yet, it creates one, wires the listeners, shows the foreground
	 * notification and prepares. With a prepared player, it starts it and requests audio focus.
	 * With an unprepared player, it prepares again.
	 */
	public void play() {
		if (this.mediaPlayer == null) {
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setOnCompletionListener(this);
			this.mediaPlayer.setOnErrorListener(this);
			this.mediaPlayer.setOnPreparedListener(this);
			this.mediaPlayer.setOnInfoListener(this);
			showNotification();
			updateStatus("Buffering...");
			sendBroadcast(new Intent(MODE_STARTED));
			setMediaState(MediaState.Buffering);
			this.prepare();
		} else if (this.isPrepared) {      
			this.mediaPlayer.start();
			print("RadioService: play");
			showNotification();
			updateStatus("Playing");
			sendBroadcast(new Intent(MODE_PLAYING));
			setMediaState(MediaState.Playing);
			// Focus is requested after start, so later focus callbacks find a running player whose
			// volume they can change or which they can pause.
			tryToGetAudioFocus();
		} else {
			sendBroadcast(new Intent(MODE_STARTED));
			this.prepare();
		}
	}

	public void pause() {
		this.mediaPlayer.pause();
		setMediaState(MediaState.Paused);
		updateStatus("Paused");
		sendBroadcast(new Intent(MODE_PAUSED));
		print("RadioService: pause");
	}

	/**
	 * reset() returns the player to idle so a later prepare() can set the data source again.
	 * isPrepared is cleared to match. stop() is refused while the player is idle or preparing.
	 */
	public void stop() {
		if (this.isPrepared)
			this.mediaPlayer.stop();
		this.mediaPlayer.reset();
		setMediaState(MediaState.Stopped);
		this.isPrepared = false;
		updateStatus("Stopped");
		clearNotification();
		giveUpAudioFocus();
		sendBroadcast(new Intent(MODE_STOPPED));
		print("RadioService: stop");
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			updateStatus("Buffering...");
			sendBroadcast(new Intent(MODE_BUFFERING_START));
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			updateStatus("Playing");
			sendBroadcast(new Intent(MODE_BUFFERING_END));
		}
		// Returning false leaves the info event unconsumed.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		updateStatus("Error");
		sendBroadcast(new Intent(MODE_ERROR));
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Log.v("ERROR", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK "
					+ extra);
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.v("ERROR", "MEDIA ERROR SERVER DIED " + extra);
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.v("ERROR", "MEDIA ERROR UNKNOWN " + extra);
			break;
		}
		setMediaState(MediaState.Error);
		print("RadioService: error (" + what + ")");
		// Returning false makes MediaPlayer call onCompletion next. The state is already Error, so
		// that call resets the player without restarting it.
		return false;
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	public class RadioBinder extends Binder {
		RadioService getService() {
		    return RadioService.this;
		}
	}

	public MediaState getMediaState() {
		return this.mediaState;
	}

	public void setMediaState(MediaState state) {
		this.mediaState = state;
	}

	public void updateStatus(String status) {
		try {
			if (this.notifyBuilder != null) {
				if (notifyMgr != null) {
					// Reuses NOTIFY_ME_ID so the existing notification is replaced in place.
					// Nothing is posted until showNotification has created both the builder and
					// the manager.
					this.notifyBuilder.setContentText(status).setWhen(0);
					notifyMgr.notify(NOTIFY_ME_ID, notifyBuilder.build());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showNotification() {
		// Build notification
		this.notifyBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("Aisbox Radio")
		.setContentText("");

		// This is Start Activity
		Intent resultIntent = new Intent(this, RadioPlayerActivity.class);
		resultIntent
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack
		stackBuilder.addParentStack(RadioPlayerActivity.class);
		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		this.notifyBuilder.setContentIntent(resultPendingIntent);
		notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.notify(NOTIFY_ME_ID, this.notifyBuilder.build());
		Notification notification = this.notifyBuilder.build();
		// The same id turns the notification just posted into the service's foreground
		// notification. clearNotification's stopForeground(true) removes it again.
		startForeground(NOTIFY_ME_ID, notification);
	}

	public void clearNotification() {
		stopForeground(true);
		if (notifyMgr != null) {
			notifyMgr.cancel(NOTIFY_ME_ID);
		}
	}

	@Override
	public void onGainedAudioFocus() {
		mAudioFocus = AudioFocus.Focused;

		// restart media player with new focus settings
		configAndStartMediaPlayer();
		say("Gained audio focus.");
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck
				: AudioFocus.NoFocusNoDuck;
				
				// start/restart/pause media player with new focus settings
				configAndStartMediaPlayer();
				say("Lossed audio focus. " + (canDuck ? "(can duck)" : "(no duck)"));
	}
	
	/**
	 * Requests audio focus for playback if we don't hold it yet.
	 */
	private void tryToGetAudioFocus() {
		// request focus for playback
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}

	/** Abandons audio focus if we hold it. */
	void giveUpAudioFocus() {
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.abandonFocus())
			mAudioFocus = AudioFocus.NoFocusNoDuck;
	}

	/**
	 * Reconfigures MediaPlayer according to audio focus settings and starts/restarts it. If we
	 * don't have focus and can't duck, a playing MediaPlayer is paused (or stopped when the
	 * connection isn't fast); if we may duck, the volume is lowered.
	 */
	void configAndStartMediaPlayer() {
		// Nothing to configure until play() has created the player.
		if (this.mediaPlayer != null) {
			if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
				// If we don't have audio focus and can't duck, we have to pause
				// or stop playback, and a player that isn't playing is not started.
				if (this.mediaPlayer.isPlaying()) {
					// On a fast connection losing focus pauses playback. Otherwise the player is
					// stopped and reset and the state becomes Stopped, so regaining focus later
					// does not restart it.
					if (Connectivity.isConnectedFast(getApplicationContext())) {
						this.pause();
					} else {
						this.stop();
					}
				}
				return;
			}
			else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
				this.mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // we'll be relatively quiet
			else
			this.mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
			// Play
			if (getMediaState() == MediaState.Paused) {
				this.play();
			} else if (getMediaState() == MediaState.Playing && !this.mediaPlayer.isPlaying()) {
				this.play();
			}
		}
	}
	
	/** Shows a short toast message */
	void say(String something) {
		Toast.makeText(this, something, Toast.LENGTH_SHORT).show();
	}
	
	/** debug */
	void print(String something) {
		System.out.println(something);
	}
	
	enum MediaState {
		Initialized, Error, Buffering, Playing, Paused, Stopped
	}
}

package com.fenrodor.aisbox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The radio player: starts and binds RadioService, offers play, pause and stop, and shows the
 * state that the service broadcasts. Closing it leaves the service playing.
 */
public class RadioPlayerActivity extends SherlockActivity implements View.OnClickListener {

    /** The station's real address is not in the source: this points at this machine. */
    public static String radioStreamURL = "http://localhost:8000/stream";

    private static final String[] MODES = { RadioService.MODE_CREATED,
            RadioService.MODE_DESTROYED, RadioService.MODE_INITIALIZED,
            RadioService.MODE_PREPARED, RadioService.MODE_COMPLETED, RadioService.MODE_PLAYING,
            RadioService.MODE_STARTED, RadioService.MODE_PAUSED, RadioService.MODE_ERROR,
            RadioService.MODE_STOPPED, RadioService.MODE_BUFFERING_START,
            RadioService.MODE_BUFFERING_END };

    private RadioService radioService;
    private TextView statusText;
    private Button playButton;
    private Button pauseButton;
    private Button stopButton;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            radioService = ((RadioService.RadioBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            radioService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showState(intent.getAction());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_player);
        statusText = (TextView) findViewById(R.id.status);
        playButton = (Button) findViewById(R.id.play);
        pauseButton = (Button) findViewById(R.id.pause);
        stopButton = (Button) findViewById(R.id.stop);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        for (String mode : MODES) {
            filter.addAction(mode);
        }
        registerReceiver(receiver, filter);
        // The start command re-broadcasts the service's state, which the receiver then shows.
        Intent service = new Intent(this, RadioService.class);
        startService(service);
        bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            radioService.play();
        } else if (v == pauseButton) {
            radioService.pause();
        } else {
            radioService.stop();
        }
    }

    /**
     * Shows the state that a MODE_ broadcast names and enables only the controls it allows:
     * pause needs a started player, stop one that is preparing, started or paused.
     */
    void showState(String mode) {
        boolean started = false, preparing = false;
        String status;
        switch (mode) {
        case RadioService.MODE_PLAYING:
        case RadioService.MODE_BUFFERING_END:
            status = "Playing";
            started = true;
            break;
        case RadioService.MODE_BUFFERING_START:
            status = "Buffering...";
            started = true;
            break;
        case RadioService.MODE_STARTED:
            status = "Buffering...";
            preparing = true;
            break;
        case RadioService.MODE_PREPARED:
            status = "Ready";
            preparing = true;
            break;
        case RadioService.MODE_PAUSED:
            status = "Paused";
            break;
        case RadioService.MODE_ERROR:
            status = "Error";
            break;
        case RadioService.MODE_COMPLETED:
            // Follows an error, whose text stays, or a dropout, which is prepared again.
            status = statusText.getText().toString();
            break;
        default:
            status = "Stopped";
        }
        statusText.setText(status);
        playButton.setEnabled(!started && !preparing);
        pauseButton.setEnabled(started);
        stopButton.setEnabled(started || preparing || mode.equals(RadioService.MODE_PAUSED));
    }
}

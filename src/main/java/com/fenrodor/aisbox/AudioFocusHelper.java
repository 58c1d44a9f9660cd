/*
 * Wraps the system AudioManager to ask for and give up full, lasting audio focus on the music
 * stream, and turns each focus change into a call on the IMusicFocusable given at construction.
 * The helper registers itself as the listener, so the same instance must make both the request and
 * the abandon. A full loss and a transient loss both report canDuck false, a duckable loss reports
 * true, and any other change code is ignored.
 */
package com.fenrodor.aisbox;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for the music stream, and reports each focus change to its
 * IMusicFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final IMusicFocusable focusable;

    public AudioFocusHelper(Context context, IMusicFocusable focusable) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    /** @return whether focus was granted */
    public boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** @return whether focus was abandoned */
    public boolean abandonFocus() {
        // The system matches an abandon to its request by listener, so passing this undoes the
        // request made in requestFocus.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
            focusable.onGainedAudioFocus();
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
        // A transient loss is handled exactly like a full loss: playback may not go on even at low
        // volume.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            focusable.onLostAudioFocus(false);
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            focusable.onLostAudioFocus(true);
            break;
        }
    }
}

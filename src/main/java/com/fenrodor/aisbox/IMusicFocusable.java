package com.fenrodor.aisbox;

/**
 * Told by AudioFocusHelper when the music stream's audio focus is gained or lost.
 */
public interface IMusicFocusable {

    /** Audio focus was gained: play at full volume. */
    void onGainedAudioFocus();

    /**
     * Audio focus was lost.
     *
     * @param canDuck whether playback may go on at a low volume
     */
    void onLostAudioFocus(boolean canDuck);
}

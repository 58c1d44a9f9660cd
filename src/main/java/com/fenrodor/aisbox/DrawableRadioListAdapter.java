package com.fenrodor.aisbox;

import android.content.Context;

/**
 * Adapter for the radio station list: the TV list's adapter with the names of
 * R.array.radio_station_names.
 */
public class DrawableRadioListAdapter extends DrawableListAdapter {

    public DrawableRadioListAdapter(Context context) {
        super(context, R.array.radio_station_names);
    }
}

package com.fenrodor.aisbox;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the station chosen in either list: its image and its name, from the extras
 * station_image and station_name.
 */
public class TVDetail extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.station_detail);
        Intent intent = getIntent();
        ((ImageView) findViewById(R.id.image)).setImageResource(intent.getIntExtra("station_image", 0));
        ((TextView) findViewById(R.id.name)).setText(intent.getStringExtra("station_name"));
    }
}

/*
 * Starts TVDetail with the four extras that a list click sends and checks that the drawable and
 * the name are shown. TVDetail reads only station_image and station_name; the type and id extras
 * are included as a list would send them.
 */
package com.fenrodor.aisbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TVDetailTest {

    @Test
    public void showsTheChosenStationsImageAndName() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TVDetail.class)
                .putExtra("station_type", 1)
                .putExtra("station_id", 1)
                .putExtra("station_image", R.drawable.radio_station_2)
                .putExtra("station_name", "Radio Station 2");
        TVDetail detail = Robolectric.buildActivity(TVDetail.class, intent).setup().get();

        ImageView image = (ImageView) detail.findViewById(R.id.image);
        // getCreatedFromResId shows which resource the ImageView's drawable was loaded from.
        assertEquals(R.drawable.radio_station_2, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("Radio Station 2", ((TextView) detail.findViewById(R.id.name)).getText().toString());
    }
}

/*
 * Opens each station list screen, waits for its loader to replace the progress view with the list,
 * and checks every row's drawable and name in order. The TV list expects four stations and type 0,
 * the radio list three and type 1. Clicking the last row must start TVDetail with that row's type,
 * index, drawable and name as extras.
 */
package com.fenrodor.aisbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    @Test
    public void tvListShowsEachStationAndOpensItsDetail() throws Exception {
        checkList(ShowStationList.class, R.array.tv_station_names, 0, R.drawable.tv_station_1,
                R.drawable.tv_station_2, R.drawable.tv_station_3, R.drawable.tv_station_4);
    }

    @Test
    public void radioListShowsEachStationAndOpensItsDetail() throws Exception {
        checkList(ShowRadioStationList.class, R.array.radio_station_names, 1,
                R.drawable.radio_station_1, R.drawable.radio_station_2, R.drawable.radio_station_3);
    }

    private void checkList(Class<? extends Activity> screen, int namesArray, int stationType,
            int... images) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        View progress = activity.findViewById(R.id.load);
        // The loader runs on a thread of its own and posts its result to the main looper.
        for (int i = 0; i < 250 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the loop ran out before the progress view was hidden.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_show).getVisibility());

        String[] names = activity.getResources().getStringArray(namesArray);
        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(images.length, adapter.getCount());
        View row = null;
        for (int i = 0; i < images.length; i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            row = adapter.getView(i, null, list);
            ImageView image = (ImageView) row.findViewById(R.id.image);
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(names[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
        }

        int last = images.length - 1;
        // Position and id are both the last index, matching DrawableListAdapter, whose item ids
        // equal positions.
        list.performItemClick(row, last, last);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TVDetail.class.getName(), detail.getComponent().getClassName());
        // The -1 and 0 defaults make a missing extra fail against the expected values.
        assertEquals(stationType, detail.getIntExtra("station_type", -1));
        assertEquals(last, detail.getIntExtra("station_id", -1));
        assertEquals(images[last], detail.getIntExtra("station_image", 0));
        assertEquals(names[last], detail.getStringExtra("station_name"));
    }
}

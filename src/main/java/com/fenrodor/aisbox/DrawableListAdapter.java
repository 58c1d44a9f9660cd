/*
 * Backs a ListView with drawable ids supplied after loading, pairing row i with entry i of a
 * string array that is read once in the constructor. getCount comes from the id list alone, so the
 * names array must hold at least as many entries as there are ids, or getStationName throws for
 * the extra rows. getView reuses a recycled row when one is given, inflates station_row otherwise,
 * and fills that row's image and name.
 */
package com.fenrodor.aisbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the TV station list: one row per drawable id that the loader delivers, with the
 * name at the same position in R.array.tv_station_names.
 */
public class DrawableListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String[] names;
    /**
     * Starts empty, so getCount is 0 until setData delivers ids.
     */
    private List<Integer> images = new ArrayList<Integer>();

    public DrawableListAdapter(Context context) {
        this(context, R.array.tv_station_names);
    }

    protected DrawableListAdapter(Context context, int namesArray) {
        this.inflater = LayoutInflater.from(context);
        this.names = context.getResources().getStringArray(namesArray);
    }

    /** Replaces the rows; null clears them. */
    public void setData(List<Integer> data) {
        // The caller's list is stored as is, and this method does not notify the view of the
        // change itself.
        images = data == null ? new ArrayList<Integer>() : data;
    }

    public int getImageResource(int position) {
        return images.get(position);
    }

    public String getStationName(int position) {
        return names[position];
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item click's id matches the row index used for both the image
        // and the name.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false lets the ListView add the row itself.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.station_row, parent, false);
        ((ImageView) row.findViewById(R.id.image)).setImageResource(getImageResource(position));
        ((TextView) row.findViewById(R.id.name)).setText(getStationName(position));
        return row;
    }
}

package com.fenrodor.aisbox;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity hosting a single list of TV stations. Choosing a row opens TVDetail with station_type
 * 0.
 */
public class ShowStationList extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();

        // Create the list fragment and add it as our sole content.
        if (fm.findFragmentById(android.R.id.content) == null) {
            AppListFragment list = new AppListFragment();
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }
    
    @Override
    protected void onDestroy() {
    	try {
    		super.onDestroy();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Fragment listing the station icons produced by StationListLoader, with a progress bar shown
     * until the first result arrives.
     */
    public static class AppListFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<Integer>>, AdapterView.OnItemClickListener {

    	private ListView listView;
    	private ProgressBar progressBar;
    	private TextView textView;
    	private FrameLayout layout;
    	
        // This is the Adapter being used to display the list's data.
        private DrawableListAdapter mAdapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            getActivity().setTitle(getResources().getString(R.string.app_name)); 
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        }

        public Loader<List<Integer>> onCreateLoader(int id, Bundle args) {
            return new StationListLoader(getActivity());
        }

        @Override public void onLoadFinished(Loader<List<Integer>> loader, List<Integer> data) {
        	
        	// The list container stays hidden from onCreateView until the loader delivers, so
        	// meanwhile only the progress bar is visible.
        	progressBar.setVisibility(View.GONE);
        	layout.setVisibility(View.VISIBLE);
        	
        	// With no names in R.array.tv_station_names, the result is empty and the message is
        	// shown. The adapter still receives the empty list.
        	if(data.size()==0){
        		textView.setText("No Stations Found");
        		textView.setVisibility(View.VISIBLE);
        	}
            // Set the new data in the adapter.
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
        }

        @Override public void onLoaderReset(Loader<List<Integer>> loader) {
            // Clear the data in the adapter.
            mAdapter.setData(null);
            mAdapter.notifyDataSetChanged();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		View v;
    		// initLoader with id 0 reattaches to an existing loader after recreation instead of
    		// starting a new one. If inflation or any lookup throws, the method returns a null
    		// view and the fragment shows nothing.
    		try{
    			v = inflater.inflate(R.layout.station_list, container, false);
    			listView = (ListView) v.findViewById(R.id.list);
    			progressBar = (ProgressBar) v.findViewById(R.id.load);
    			textView = (TextView) v.findViewById(R.id.empty);
    	    	layout = (FrameLayout) v.findViewById(R.id.list_show);
    	    	mAdapter = new DrawableListAdapter(getActivity());
    	    	listView.setAdapter(mAdapter);
    	    	listView.setOnItemClickListener(this);
    	    	progressBar.setVisibility(View.VISIBLE);
    	    	layout.setVisibility(View.GONE);
    	    	
    	        // Start out with a progress indicator until loading is finished
                // Initialize a Loader with id '0'.
                getLoaderManager().initLoader(0, null, this);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			v = null;
    		}
    		
    		return v;
    	}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent = new Intent(getActivity(), TVDetail.class);
			/* 1 for radio , 0 for tv */
			intent.putExtra("station_type", 0);
			// position counts from 0, while the loader's drawable names count from 1, so row 0
			// shows tv_station_1.
			intent.putExtra("station_id", position);
			intent.putExtra("station_image", mAdapter.getImageResource(position));
			intent.putExtra("station_name", mAdapter.getStationName(position));
			startActivity(intent);
		}

    }

    /**
     * Helper for loading a list of stations
     */
    public static class StationListLoader extends AsyncTaskLoader<List<Integer>> {

    	/**
    	 * Last delivered result, kept so onStartLoading can hand it over immediately.
    	 */
    	private List<Integer> stationsImage;
        Context context;

        public StationListLoader(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * @return List of Icons
         */
        @Override public List<Integer> loadInBackground() {
        	List<Integer> stationImage = new ArrayList<Integer>();

			Resources rs = this.context.getResources();
			// One entry per station name, in the same order, so list positions line up with names.
			// With 4 names it looks up tv_station_1 through tv_station_4.
			for(int i=1; i<=rs.getStringArray(R.array.tv_station_names).length;i++)
	        {
				int resID = rs.getIdentifier("tv_station_" + i, "drawable", this.context.getPackageName());
				// getIdentifier returns 0 when no drawable has that name. Such stations fall back
				// to tv_station_default.
				if(resID<=0)
					resID = rs.getIdentifier("tv_station_default", "drawable", this.context.getPackageName());
				stationImage.add(resID);
	        }
            return stationImage;
        }

        /**
         * Called when there is new data to deliver to the client.  The
         * super class will take care of delivering it; the implementation
         * here just adds a little more logic.
         */
        @Override public void deliverResult(List<Integer> images) {
            stationsImage = images;

            // A result that arrives while the loader is stopped is cached but not delivered.
            // onStartLoading delivers it later.
            if (isStarted()) {
                // If the Loader is in a started state, have the superclass deliver the
                // results to the client.
                super.deliverResult(images);
            }
        }

        /**
         * Handles a request to start the Loader.
         */
        @Override protected void onStartLoading() {
            if (stationsImage != null) {
                // If we currently have a result available, deliver it
                // immediately.
                deliverResult(stationsImage);
            }

            // forceLoad runs even after a cached result was delivered, so every start reloads and
            // the client receives a second delivery.
            forceLoad();
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override public void onCanceled(List<Integer> images) {
            super.onCanceled(images);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();
        }

        /**
         * Helper function to take care of releasing resources associated with an actively loaded data set.
         */
        protected void onReleaseResources(List<Integer> images) {
        	// nothing to do.
        }
    }
    
	
}

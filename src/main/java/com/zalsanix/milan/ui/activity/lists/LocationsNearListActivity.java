/*
 * Shows a paged, pull-to-refresh list of locations near the user, loaded through the shared
 * LocationsNearListManager singleton. onResume attaches loadingLocationsListerner and starts a
 * load unless one is running or a list is already held. When a load ends, the listener's
 * onPostExecute copies hasMore and the list, then runs returnRes, which builds a fresh adapter for
 * page 1 or appends the newest page. The scroll listener asks for the next page once the last row
 * is visible, with isLoading guarding against duplicate requests. An empty result opens the
 * out-of-area screen and closes this one; taps open a location's details or a map of the loaded
 * locations.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class LocationsNearListActivity extends ListAndBannerActivity {
    
	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";
	LocationsListManager localBuzzListManager;
	/**
	 * Set from the manager's getLocationList in onPostCreate and onPostExecute and passed to the
	 * map screen; it stays null until one of those runs.
	 */
	private ArrayList<Loc> locationsList;
	LocationsNearListManager locationListManager;
	LocationsListsCacheManager locationsListsCacheManager;
	LocationLoader locationLoader;
	private LocationsListAdapter locationAdapter;
	/**
	 * hasMore is copied from the manager after each load. isLoading is set when a load starts and
	 * cleared in onPostExecute, and stops the scroll listener from requesting another page
	 * meanwhile.
	 */
	private boolean hasMore = false,isLoading=false;
	/**
	 * Read from string resources in onCreate and sent with every tracking call.
	 */
	private String loginName="", loginPassword="";
	private ProgressDialog progressDialog;	
	OfferBannersManager offerBannersManager;
	/**
	 * Placeholder category with id and parent id -1, named after the screen title. Its id goes out
	 * as "-1" when views are recorded, and the object goes with each click track.
	 */
	private Category currentCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginName = getString(R.string.configurable_login_name);
		loginPassword = getString(R.string.configurable_login_password);
		
		// Every manager is a shared singleton, so a list loaded on an earlier visit outlives this
		// activity and is reused in onPostCreate.
		locationsListsCacheManager = LocationsListsCacheManager.getInstance();
    	localBuzzListManager = LocationsListManager.getInstance();
    	
    	locationLoader = LocationLoader.getInstance(milanapp);
    	
		locationListManager = LocationsNearListManager.getInstance(milanapp);
		
		
		getWindow().setBackgroundDrawableResource(R.color.color_white);		
		
		currentCategory =  new Category();
		currentCategory.setId(-1);
		currentCategory.setParent_id(-1);
		currentCategory.setName(getString(R.string.title_locations_near));
		
		
		// Only the plain list is shown; the other two containers are hidden.
		list.setVisibility(View.VISIBLE);
		svList.setVisibility(View.GONE);
		lyList.setVisibility(View.GONE);
		
		tvHeaderText = (HeaderTextView) findViewById(R.id.titleBarTitle);
    	tvHeaderText.setText(R.string.title_locations_near);
    	
    	
    	Button btnMap = (Button)findViewById(R.id.mapBttn);
    	findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		
    	btnMap.setOnClickListener(OnButtonClickListener);

		// The refresh header stays hidden; reloading is done by the pull gesture or the menu
		// entry.
		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
		
		try {
    		getWindow().setBackgroundDrawableResource(R.color.color_white);
    		// A transparent cache color hint keeps the white window background visible behind the
    		// list while it scrolls.
    		list.setCacheColorHint(Color.TRANSPARENT);
    		list.setOnItemClickListener(OICL);    		
    		list.setLockScrollWhileRefreshing(true);
            list.setShowLastUpdatedText(true);
          
    		// Pulling the list down reloads from the start through refresh.
    		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                	refresh();
                }
            });
        } catch (Exception ex) {
        	// Errors while setting up the list are logged and the activity goes on without a
        	// listener.
        	TextView tv = new TextView(this);
        	
        	tv.setText(getString(R.string.error) + ": " + ex.getMessage());
            Log.e(MY_DEBUG_TAG,"MilanMarketPlaceOfferLoadingError",ex);
            ex.printStackTrace();
        }
		
		isBuzz=false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// When the singleton already holds a list, the screen is filled at once with no new
		// request, and the views are recorded with the placeholder category id.
		locationsList = locationListManager.getLocationList();
		if(locationsList!=null && locationListManager.getHasList())
		{
			list.onRefreshComplete();
			runOnUiThread(returnRes);
			TrackUtil tu = new TrackUtil();
			tu.recordLocationsViewed(UrlUtil.getApiUrl(milanapp), loginName, loginPassword, locationListManager.getLocationList(), String.valueOf(currentCategory.getId()),
					UrlUtil.getCampaignId(milanapp),(MilanApp) getApplication());
			// Restoring hasMore lets scroll paging continue after the pages already held.
			hasMore = locationListManager.getHasMore();
		}
	}
	
	@Override
	public void onBackPressed() {
		// With the info panel open, back closes only the panel.
		if(svBuzzInfo.getVisibility()==View.VISIBLE)
		{
			svBuzzInfo.setVisibility(View.GONE);
		}else
		{
			super.onBackPressed();
			// Detaches this activity from the shared manager once it is leaving.
			locationListManager.setLoadingListener(null);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates are switched off while the screen is not in front.
		locationLoader.enableLocationManager(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Attached on every resume, because onBackPressed clears it and the manager outlives the
		// activity.
		locationListManager.setLoadingListener(loadingLocationsListerner);
    	// Three cases: nothing loading and no list starts a first load; a load already running
    	// only shows the indicator, and its result reaches the listener just attached; a held list
    	// needs nothing here.
    	if(!locationListManager.isLoadingLocations() && !locationListManager.getHasList())
    	{
    		locationListManager.startLoadingLocationsNear(loadingLocationsListerner, 10);
    		showLoadingCategories();
    	}
    	else if (locationListManager.isLoadingLocations()) {
    		showLoadingCategories();
		}
	}
	
	 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RADIUS_SELECT is the location select screen started from onClickHome. On RESULT_OK the
		// cached lists are cleared and RESULT_OK is passed back to this activity's caller.
		switch(requestCode) {
    	case (RADIUS_SELECT) : {
    		if (resultCode == Activity.RESULT_OK) {
    			LocationsListsCacheManager.getInstance().removeAll();
    			setResult(Activity.RESULT_OK);
    		}
    		break;
    	}
    	
		}
	}

		
	
	// Rebuilds the adapter when the first page is loaded, otherwise appends the last loaded page
	private Runnable returnRes = new Runnable() {	   
	    public void run() {
	    	hideLoadingStatusBar();
	    	findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
	    	list.onRefreshComplete();
	    	// Re-fetched if null, since the singleton supplies the page number and the data.
	    	if(locationListManager == null)
	    		locationListManager =  LocationsNearListManager.getInstance((MilanApp) getApplication());
	    	if (locationAdapter != null) {
	    		// Page 1 means a first load or a reload, so the old rows are cleared before a new
	    		// adapter is built.
	    		if(locationListManager.getPageNum() == 1)
	    		{
	    			locationAdapter.clear();
	    			locationAdapter.notifyDataSetChanged();
	    			if (locationListManager.getHasList())
					{
    					// ArrayList.clone gives the adapter a shallow copy, so it holds its own
    					// list separate from the manager's.
    					locationAdapter = new LocationsListAdapter(LocationsNearListActivity.this, R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) locationListManager.getLocationList().clone());
    					list.setAdapter(locationAdapter);
    					findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
    					// The scroll listener is attached only once an adapter exists, and refresh
    					// removes it, so paging cannot fire during a reload.
    					list.setOnScrollListener(onscroll);
					}else {
						showNoLocations();
					}
	    		}else {
	    			// For later pages only the newest page is appended. After page 2 loads,
	    			// getPageNum is 2 and just page 2's items are added below the rows already
	    			// shown.
	    			locationAdapter.addAllLocations(locationListManager.getLastPageLoadedList());
				}
			}else {
				// First result with no adapter yet: build one, or leave for the out-of-area screen
				// if the list is empty.
				if (locationListManager.getHasList())
		    	{
					locationAdapter = new LocationsListAdapter(LocationsNearListActivity.this, R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) locationListManager.getLocationList().clone());
		    		list.setAdapter(locationAdapter);
		    		findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		    		list.setOnScrollListener(onscroll);
		    	}else{
		    		showNoLocations();
		    	}
			}
	    }
	};
	
	
	/**
	 * Clears the manager's list, detaches paging and scrolls to the top, then starts a load. If
	 * one is already running, a toast asks the user to wait instead.
	 */
	private void refresh() {
		locationListManager.destroyList();
		if(locationListManager == null)
			locationListManager =  LocationsNearListManager.getInstance((MilanApp) getApplication());
		locationListManager.destroyList();
		list.setOnScrollListener(null);
		list.scrollTo(0,0);
    	if (!locationListManager.isLoadingLocations()){
    		// Set before the request so the scroll listener cannot start a second one.
    		isLoading = true;
    		locationListManager.startLoadingLocationsNear(loadingLocationsListerner, 10);
    	}else
        {
    		Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
        }
	}
	
	AdapterView.OnItemClickListener OICL=new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A row id of -1 is ignored; any other row opens its location.
			if(id != -1)
			{
				Loc clickedLocation = locationAdapter.getItem(position);
				if (clickedLocation != null)
					loadLocation(clickedLocation);
			}
			

		}
	};
	
    
    private void loadLocation(Loc clickedLoc) {
    	// Records the click with the placeholder category and the campaign id from resources, then
    	// opens the detail screen with the Loc and its name as extras.
    	TrackUtil trackUtil = new TrackUtil();
    	trackUtil.trackLocationClick(UrlUtil.getApiUrl(this), loginName, loginPassword, clickedLoc, currentCategory, getString(R.string.configurable_campaign_id),(MilanApp) getApplication());
    	Intent intent = new Intent(this, LocationShowActivity.class);
    	intent.putExtra("com.zalsanix.milan.api.pojos.Loc", clickedLoc);
    	intent.putExtra("trackerViewName", clickedLoc.getName());
    	startActivity(intent);
    	
    }
	
	
	AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener() {
		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
	
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
	
			// True when the last row is visible: first 5 plus 6 visible equals a total of 11. With
			// no more pages it only hides the status bar.
			if(firstVisibleItem+visibleItemCount==totalItemCount && !isLoading)
    		{
    			if (!hasMore)
    			{
    				hideLoadingStatusBar();
    			}
    			else
    			{
    				if(!isLoading)
    				{
	    				// Set before the call so later scroll events at the bottom do not repeat
	    				// the request.
	    				isLoading = true;
	    				locationListManager.startLoadingLocationsNear(loadingLocationsListerner, 10);	    				
    				}
    			}
    		}
		}
	};
	
	
	
	private void showNoLocations() {
		// When isHidden is false, the out-of-area screen opens with this title resource under the
		// key "tiitle", and this activity finishes so back does not return to an empty list.
		if (!isHidden) 
		{
			Intent intent = new Intent(getApplicationContext(), OutOfAreaActivity.class);
			intent.putExtra("tiitle", R.string.title_locations_near);
			startActivity(intent);
			finish();
		}
	}
	
	
	View.OnClickListener OnButtonClickListener = new View.OnClickListener() {
	       public void onClick(View v) {
	           int id = v.getId();
	           if (id == R.id.mapBttn)
	           {
	        	   Intent intent = new Intent(LocationsNearListActivity.this,LocationsMapActivity.class);
	        	   // Passes the locations loaded so far; if no load has finished yet,
	        	   // locationsList is still null.
	        	   intent.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locationsList);	        	   
	        	   intent.putExtra("trackerViewName", "Merchants Near Map");
	        	   startActivity(intent);
	           }
	       }
	};
	
	
	
	View.OnTouchListener OnButtonTouchListener = new View.OnTouchListener() {
		// Swaps the button image to its pressed look on ACTION_DOWN and back on any other action.
		// Returning false leaves the event for other handlers such as clicks.
		public boolean onTouch(View v, MotionEvent event) {			
			switch (event.getAction())
			{		
				case MotionEvent.ACTION_DOWN:
				((ImageButton)v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
				break;
				default:
				((ImageButton)v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
				break;
			}
			return false;
		}
	};
	
	
	//	///////Menu handling
	@Override
			public void onClickHome(View v) {
				// Opens the app's configured location select screen; its result arrives in
				// onActivityResult under RADIUS_SELECT.
				Intent intent = new Intent(getApplicationContext(), milanapp.getLocationSelectClass());
				startActivityForResult(intent, RADIUS_SELECT);
			}
	
	@Override
	public void onClickMenu(View v) {		
		openOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		// The near-locations entry reloads the list; any other item goes to the base class.
		if (itemId == R.id.menu_app_locations_near) {
			refresh();
		} else {
			result = super.onOptionsItemSelected(item);
        }
		return result;
	}
	
	@Override
	protected void showAlert( String message ) {
		
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        alertbox.setMessage(message);
       // Messages with "Error:" or the localized error prefix get Retry, which calls refresh, and
       // Cancel, which finishes. The catch in onPostExecute builds its message with that prefix,
       // so a failed load ends up here.
       if(message.contains("Error:") || message.contains(getString(R.string.error)+": "))
       {
    	   alertbox.setTitle(R.string.error);
    	   alertbox.setPositiveButton(R.string.menu_retry,
                   new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	   refresh();
               }
           });
    	   alertbox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	   finish();
            	   }
           });
       }else
       {
	        // Any other message gets a single OK button, which also closes the screen when the
	        // text contains "Offline".
	        alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	
	            public void onClick(DialogInterface dialog, int which) {
	            	if(message.contains("Offline"))
				       {
				        	finish();
				       }
	            }
	
	        }) ;
      }
        
        alertbox.show();
  }
	
	MilanTaskRunnerManager.LoadingDataListener loadingLocationsListerner = new MilanTaskRunnerManager.LoadingDataListener() {
		public void onPreExecute() {
			// Both branches show the indicator; only the first sets the flag, covering loads not
			// started from refresh or scrolling, such as the first one from onResume.
			if (!isLoading) {
				isLoading = true;
				showLoadingCategories();
			} else {
				showLoadingCategories();
			}
		}

		public void onProgressUpdate(final String message) {

		}

		public void onPostExecute() {
			try {
				// Re-reads the singleton, then copies hasMore and the list before hiding the
				// indicators and clearing isLoading.
				locationListManager = LocationsNearListManager.getInstance((MilanApp) getApplication());
				hasMore = locationListManager.getHasMore();
				if (locationListManager.getHasList()) {
					locationsList = locationListManager.getLocationList();
				} else {
					showNoLocations();

				}
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				hideLoadingStatusBar();
				list.onRefreshComplete();
				isLoading = false;

				// With no list the out-of-area screen is already open, so returnRes is not run.
				if (locationListManager.getHasList()) runOnUiThread(returnRes);
			} catch (Exception ex) {
				// Any exception while applying the result opens the error alert with Retry and
				// Cancel.
				showAlert(getString(R.string.error) + ": " + getString(R.string.warning_try_again_or_cancel_message));
			}
		}
	};
	
	

	
}

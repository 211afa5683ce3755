/*
 * Shows a paged, pull-to-refreshable list of nearby offers that is held by the shared
 * OffersNearListManager. onResume either re-attaches to a load already running, starts a fresh
 * load or redraws from the list the manager already has. Each finished load ends in returnRes,
 * which builds or extends the OfferAdapter, shows the map button and starts background loading of
 * offer locations. Scrolling to the bottom asks for the next page. Tapping an offer opens its
 * location, either from OfferLocationCacheManager or after LoadLocationTask fetches it. The
 * add-to-list button stores offer ids in shared preferences.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

public class OfferNearListActivity extends ListAndBannerActivity {

	/**
	 * Read from a string resource in onCreate; when true, the adapter is built with the
	 * add-to-list click handler and the list dividers are removed.
	 */
	boolean								_use_supermarket_offer_list_item;

	/**
	 * Holds the offer list, page number and loading state that every load, scroll and redraw in
	 * this activity reads.
	 */
	private OffersNearListManager		offersListManager;

	/**
	 * Stays null until the first returnRes that finds a list; after that it is rebuilt on page 1
	 * and appended to on later pages.
	 */
	OfferAdapter						offerAdapter;
	LocationLoader				locationLoader;
	private OfferLocationCacheManager	offerLocationCacheManager;

	/**
	 * Set in OICL before LoadLocationTask starts, because that task's onPostExecute uses it to
	 * find the location to open.
	 */
	private Offer									mClickedOffer;

	private final String				MY_DEBUG_TAG			= "MilanMarketplaceDebugTag";
	/**
	 * Replaced on every startLoadingOfferLocations call; LoadLocationTask cancels the current one
	 * before it fetches a single location.
	 */
	MilanOfferLocationTask	loadOfferLocationsTask;

	private ProgressDialog			m_ProgressDialog		= null;

	/**
	 * Filled from resources in onCreate and passed to LocationXmlParser with every location
	 * request.
	 */
	private String						loginName				= "";
	private String						loginPassword			= "";

	int									lastScrollY				= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.offerLocationCacheManager = OfferLocationCacheManager.getInstance();
		this.offersListManager = OffersNearListManager.getInstance(milanapp);

		this.locationLoader = LocationLoader.getInstance(milanapp);
		// Paired with enableLocationManager(false) in onDestroy.
		locationLoader.enableLocationManager(true);

		// Stores favorite offer ids, each saved with the id as both key and value by
		// _onAddToListClick.
		sp = getApplication().getSharedPreferences("MilanFavoriteOffers", Context.MODE_PRIVATE);

		_use_supermarket_offer_list_item = this.getString(R.string.use_supermarket_offer_list_item).contentEquals("true");

		tvHeaderText.setText(R.string.title_offers_near);
		setTitle(getString(R.string.title_offers_near));
		
		loginName = this.getResources().getString(R.string.configurable_login_name);
		loginPassword = this.getResources().getString(R.string.configurable_login_password);
		
		// hide the refresh spinner for now
		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
		
		// The search bar is shown only when this resource is "true"; its visibility later decides
		// whether refresh and loadNextPage pass the keyword to the manager.
		if (this.getString(R.string.enable_search_offers_keyword).contentEquals("true")) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			lySearchBar.setVisibility(View.VISIBLE);
			txtSearch.clearFocus();
			lySearchBar.requestFocus();
			btnSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

					Editor edit = searchPref.edit();
					edit.putString("milan_search_keyword", txtSearch.getText().toString());
					edit.commit();

					refresh();
				}
			});

			txtSearch.setText(searchPref.getString("milan_search_keyword", ""));
		}

		// Any failure while setting up the list is logged under MY_DEBUG_TAG instead of stopping
		// onCreate.
		try {
			getWindow().setBackgroundDrawableResource(R.color.color_white);

			list.setCacheColorHint(Color.TRANSPARENT);

			list.setOnItemClickListener(OICL);

			// A pull-to-refresh gesture calls refresh, which throws away the current list and
			// loads the first page again.
			list.setLockScrollWhileRefreshing(true);
			list.setShowLastUpdatedText(true);

			// Set a listener to be invoked when the list
			// should be refreshed.
			list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Do work to refresh the list here.
					refresh();
				}
			});
			
			if (_use_supermarket_offer_list_item) list.setDividerHeight(0);

		}
		catch (Exception ex) {

			TextView tv = new TextView(this);
			tv.setText(getString(R.string.error) + ": " + ex.getMessage());

			Log.e(MY_DEBUG_TAG, "LoadingOffersNearError", ex);

			ex.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Clears the manager's listener before leaving, so loadOffersListener is no longer
		// registered when this activity goes away.
		offersListManager.setLoadingListener(null);
		super.onBackPressed();
	}

	@Override
	protected void showLoadingCategories() {

		super.showLoadingCategories();
		
		// The map button stays hidden while offers load; returnRes makes it visible again once a
		// list is shown.
		findViewById(R.id.header_map_container).setVisibility(View.GONE);

				}
	
	@Override
	protected void onResume() {

		super.onResume();
		// Three cases: if a load is running, re-register the listener, since onBackPressed may
		// have cleared it; if there is no list, discard whatever is left and start loading with
		// 10; otherwise redraw from the existing list.
		if (offersListManager.isLoadingOffersNear()) {
			offersListManager.setLoadingListener(loadOffersListener);
			showLoadingCategories();
		}
		else if (!offersListManager.getHasList()) {
			showLoadingCategories();
			offersListManager.destroyList();
			offersListManager.startLoadingOffersNear(loadOffersListener, 10);
			}
		else {
			// Called from the main thread, so runOnUiThread runs returnRes right away.
			runOnUiThread(returnRes);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// showOutOfArea checks this flag, so no OutOfAreaActivity is started while this activity
		// is paused.
		isHidden = true;
	}

	@Override
	public void onDestroy() {

		locationLoader.enableLocationManager(false);

			list.setAdapter(null);
		super.onDestroy();
	}

	/**
	 * destroyList runs before the loading check, so the list is cleared even when a load is
	 * already running and only the wait toast appears.
	 */
	private void refresh() {
		offersListManager.destroyList();
		lastScrollY = 0;
		if (!offersListManager.isLoadingOffersNear()) {
			if (lySearchBar.getVisibility() == View.VISIBLE) offersListManager.startLoadingOffersNear(loadOffersListener, 10, txtSearch.getText().toString());
			else offersListManager.startLoadingOffersNear(loadOffersListener, 10);
					}
		else {

			Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list),
					Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Same as refresh without destroyList, so the manager goes on to the next page instead of
	 * starting over.
	 */
	private void loadNextPage() {
		if (!offersListManager.isLoadingOffersNear()) {
			if (lySearchBar.getVisibility() == View.VISIBLE) offersListManager.startLoadingOffersNear(loadOffersListener, 10, txtSearch.getText().toString());
			else offersListManager.startLoadingOffersNear(loadOffersListener, 10);
		}
		else {

			Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list),
					Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Saves the first visible row and its pixel offset and restores them at the end, so swapping
	 * the adapter keeps the scroll position; for example, row 12 with top -40 is reselected at
	 * -40.
	 */
	private Runnable	returnRes		= new Runnable() {

		@Override
		public void run() {
			
			int index, top;

			hideLoadingStatusBar();
			
			findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
			
			index = list.getFirstVisiblePosition();
			View v = list.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();

			if (offerAdapter != null) {

				// Page 1 means a fresh list, so the old rows are cleared and a new adapter is
				// built on a shallow clone of the manager's list. Later pages only append
				// getLastPageLoaded.
				if (offersListManager.getPageNum() == 1) {
					offerAdapter.clear();
					offerAdapter.notifyDataSetChanged();

					if (offersListManager.getHasList()) {
						if (_use_supermarket_offer_list_item) offerAdapter = new OfferAdapter(OfferNearListActivity.this, R.layout.milan_lib_ui_list_item_offer, (ArrayList<Offer>)offersListManager.getOfferList().clone(), false, false,null,_onAddToListClick);
						else offerAdapter = new OfferAdapter(OfferNearListActivity.this, R.layout.milan_lib_ui_list_item_offer, (ArrayList<Offer>)offersListManager.getOfferList().clone(), false, null);
						list.setAdapter(offerAdapter);
					}
					else {
						// A first page with no list sends the user to the out-of-area screen.
						showOutOfArea();
					}
				}
				else {
					offerAdapter.addAllOffers(offersListManager.getLastPageLoaded());
				}

				findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
				startLoadingOfferLocations();
			}
			else {

				// The first time a list is shown, the adapter is created and the scroll listener
				// is attached. Endless scrolling only starts after this first successful load.
				if (offersListManager.getHasList()) {
					if (_use_supermarket_offer_list_item) offerAdapter = new OfferAdapter(OfferNearListActivity.this, R.layout.milan_lib_ui_list_item_offer, (ArrayList<Offer>)offersListManager.getOfferList().clone(), false, false,null,_onAddToListClick);
					else offerAdapter = new OfferAdapter(OfferNearListActivity.this, R.layout.milan_lib_ui_list_item_offer, (ArrayList<Offer>)offersListManager.getOfferList().clone(), false, null);
					list.setAdapter(offerAdapter);
					list.setOnScrollListener(onscroll);

					// add the map button
					findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
					startLoadingOfferLocations();
				}
				else {
					showOutOfArea();
				}
			}
			
			list.setSelectionFromTop(index, top);

		}
	};

	/**
	 * Fires when the last row becomes visible, for example with first row 5, 5 visible rows and 10
	 * in total. The isLoadingOffersNear check stops the repeated onScroll calls from starting
	 * duplicate page loads.
	 */
	AbsListView.OnScrollListener	onscroll	= new AbsListView.OnScrollListener() {

													@Override
													public void onScrollStateChanged(AbsListView view, int scrollState) {

													}

													@Override
													public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

														if (firstVisibleItem + visibleItemCount == totalItemCount) {
															if (!offersListManager.isLoadingOffersNear()) {

																if (!offersListManager.getHasMore()) {
																	hideLoadingStatusBar();
																}

																else {
																	// lastScrollY is recorded here and reset to 0 in
																	// refresh.
																	lastScrollY = view.getScrollY();
																	loadNextPage();
																}
															}

														}

													}
												};

	private void showOutOfArea() {
		if (!isHidden) {

			Intent intent = new Intent(this.getApplicationContext(), OutOfAreaActivity.class);
			// The value is a string resource id, not text, and the key must match the one the
			// receiving activity reads.
			intent.putExtra("tiitle", R.string.title_offers_near);
			startActivity(intent);
			// This activity finishes, so Back does not return to an empty list.
			finish();
		}
	}

	/**
	 * Each call creates a new task over every offer in the manager's list, not just the last page.
	 */
	private void startLoadingOfferLocations() {
		loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance((MilanApp) getApplication(), null);
		loadOfferLocationsTask.execute(offersListManager.getOfferList().toArray());
	}

	/**
	 * The manager calls onPreExecute to show the loading state. onPostExecute hides the status
	 * bar, ends the pull-to-refresh indicator and posts returnRes to draw the results.
	 */
	MilanTaskRunnerManager.LoadingDataListener	loadOffersListener	= new MilanTaskRunnerManager.LoadingDataListener() {
		@Override
		public void onProgressUpdate(String message) {
		}
	
		@Override
		public void onPreExecute() {
			showLoadingCategories();
		}
	
		@Override
		public void onPostExecute() {
			hideLoadingStatusBar();
			list.onRefreshComplete();
			runOnUiThread(returnRes);
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		int id = item.getItemId();
	
		// Returns true only for the refresh item; every other item goes to the superclass.
		if (id == R.id.menu_app_offers_near) {
	
			refresh();
	
		}
		else return super.onOptionsItemSelected(item);
	
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// RADIUS_SELECT comes from onClickHome. A new selection clears the cached location
			// lists and passes RESULT_OK back to the caller.
			case (RADIUS_SELECT):
				if (resultCode == Activity.RESULT_OK) {
					LocationsListsCacheManager.getInstance().removeAll();
					setResult(RESULT_OK);
				}
				break;
	
		}
	}

	/**
	 * params[0] is the location id and params[1] the category id, in the order OICL passes them.
	 * It fetches one location behind a blocking progress dialog, caches it and opens it.
	 */
	private class LoadLocationTask extends AsyncTask<Integer, String, Loc> {

		private String				strMsg	= "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			m_ProgressDialog = ProgressDialog.show(OfferNearListActivity.this, getString(R.string.progress_text_please_wait), getString(R.string.progress_text_retrieving_data), true);
			// Stops the offer-location prefetch so this single fetch runs alone; onPostExecute
			// starts the prefetch again.
			if (loadOfferLocationsTask != null) loadOfferLocationsTask.cancelLoading();
		}

		@Override
		protected Loc doInBackground(Integer... params) {
			Loc loc = null;
			int locationId = params[0];
			int categoryId = params[1];
			
			try {

				Boolean includeOfferCategories = getString(R.string.include_offer_categories).contentEquals("true");

				String url = UrlUtil.composeLocationUrl(milanapp, locationId, categoryId, getString(R.string.configurable_locale), includeOfferCategories);

				LocationXmlParser xmlParser = new LocationXmlParser(url, OfferNearListActivity.this, loginName, loginPassword, includeOfferCategories);
				loc = xmlParser.parse(-1);
				
				
				// Every offer of the fetched location is marked untimed with "0" time left before
				// it is cached.
				if(loc.getOffers().size() > 0) {
					for(Offer offer: loc.getOffers()){
						offer.setTimed("false");
						offer.setTime_left("0");
					}
				}
				// Cached under locationId, so the next tap on an offer at this location opens it
				// straight from OICL.
				offerLocationCacheManager.addLocation(locationId, loc);

			}
			catch (Exception ex) {
				// On failure loc stays null and strMsg is set; the toast is shown in
				// onPostExecute, which runs on the UI thread, not here.
				Log.e("BACKGROUND_PROC", String.valueOf(ex.getMessage()));
				ex.printStackTrace();
				strMsg = getString(R.string.error) + ": " + ex.getMessage();
			}
			return loc;
		}

		@Override
		protected void onPostExecute(Loc loc) {

			super.onPostExecute(loc);

			if (strMsg.length() > 0) Toast.makeText(OfferNearListActivity.this, strMsg, Toast.LENGTH_LONG).show();

			// Opens the location only if the fetch returned a result and the cache now holds the
			// clicked offer's location id.
			if((loc != null) && (offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id()))) {
					
					Intent intent = new Intent(OfferNearListActivity.this, LocationShowActivity.class);
					
					intent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(mClickedOffer.getLocation_id()));
					intent.putExtra("trackerViewName", mClickedOffer.getLocation_name());
					
					startActivity(intent);
					
			}

			if (m_ProgressDialog != null) m_ProgressDialog.dismiss();
			
			// Restarts the prefetch that onPreExecute cancelled, whether or not the fetch worked.
			startLoadingOfferLocations();
		}
	}

	@Override
	public void onClickHome(View v) {
		// The result comes back in onActivityResult under RADIUS_SELECT.
		Intent intent = new Intent(this.getApplicationContext(), milanapp.getLocationSelectClass());
		startActivityForResult(intent, RADIUS_SELECT);
	}

	public void onClickMap(View v) {
		try {
			// The map opens only when there are offers; errors from the manager or the intent are
			// shown as a short toast.
			if (!offersListManager.getOfferList().isEmpty()) {

				Intent nextIntent = new Intent(OfferNearListActivity.this, LocationsMapActivity.class);
				// Passes the whole offer list, not just the visible page.
				nextIntent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", offersListManager.getOfferList());
				nextIntent.putExtra("MapTitle", getString(R.string.title_offers_near));
				startActivity(nextIntent);
			}
		}
		catch (Exception e) {
			Toast t = Toast.makeText(this, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_SHORT);
			t.show();
		}
	}
	AdapterView.OnItemClickListener	OICL				= new AdapterView.OnItemClickListener() {

															@Override
															public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

																// Rows with id -1 are ignored; any other row's
																// position goes directly to offerAdapter.getItem.
																if (id != -1) {
																	mClickedOffer = offerAdapter.getItem(position);
																	// it is possible that the location is loaded
																	// into the cache so check that first
																	if (offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id())) {
														
														// location is in cache so show it directly
														Intent intent = new Intent(OfferNearListActivity.this, LocationShowActivity.class);
														
														intent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(mClickedOffer.getLocation_id()));
														intent.putExtra("trackerViewName", mClickedOffer.getLocation_name());
														
														startActivity(intent);
													}
													else {
														// location is not in cache so load it
														new LoadLocationTask().execute(mClickedOffer.getLocation_id(), mClickedOffer.getCategory_id());
																	}

																}

															}
														};
														
	SharedPreferences					sp;

	/**
	 * The clicked view's tag holds the offer id. It is compared with every saved value, so a
	 * second tap on the same offer does nothing.
	 */
	private View.OnClickListener						_onAddToListClick	= new View.OnClickListener() {

																		@Override
																		public void onClick(View v) {
																			String offer_id = String.valueOf(v.getTag());
 																			Object[] savedOffers = sp.getAll().values().toArray();
																			
																			boolean has_id=false;
																			for (Object object : savedOffers) {
																				if (String.valueOf(object).contentEquals(offer_id)) has_id = true;
																				
																			}
																			if (!has_id) {
																				Editor edit = sp.edit();
																				// The id is used as both key and value; the loop
																				// above only checks values.
																				edit.putString(offer_id, offer_id);
																				edit.commit();
																			
																			FavoriteOffersListManager fom = FavoriteOffersListManager.getInstance(null,null);
																			// Reloads favorites from all saved ids, passing 1
																			// and the number of saved entries, then redraws the
																			// adapter.
																			fom.startLoadingFavoriteOffers(sp.getAll().values().toArray(), 1, sp.getAll().size());
																			offerAdapter.notifyDataSetChanged();
																			}

																		}
																	};
}

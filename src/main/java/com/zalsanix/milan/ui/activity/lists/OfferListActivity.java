/*
 * Shows the top-ranked offers in a pull-to-refresh list, taking them from a shared offer list
 * manager and loading them through a shared task runner whose listeners redraw the list with the
 * returnRes runnable when a load ends. onResume attaches those listeners, then waits on a running
 * load, starts a load when the list is known but empty, or draws what is already loaded. A draw
 * with no offers replaces this screen with the out-of-area screen. Tapping an offer opens its
 * location from a shared cache, or first fetches and caches it with LoadLocationTask. After each
 * draw, locations for the listed offers are preloaded in the background.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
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

public class OfferListActivity extends ListAndBannerActivity {

	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";
	/**
	 * Shown by LoadLocationTask.onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog m_ProgressDialog = null;

	/**
	 * Replaced by a new task on each startLoadingOfferLocations call; OICL cancels it before
	 * fetching a single location so the two loads don't run at once.
	 */
	MilanOfferLocationTask loadOfferLocationsTask;
	MilanTaskRunnerManager milanTaskManager;
	private OfferLocationCacheManager offerLocationCacheManager;
	private OfferListManager top10OffersListManager;
	LocationLoader locationLoader;

	/**
	 * Both credentials are read from string resources in onCreate and passed to LocationXmlParser.
	 */
	private String loginName = "";
	private String loginPassword = "";
	/**
	 * True only when the resource string is exactly "true"; it removes list dividers and picks the
	 * adapter constructor that takes the add-to-list click handler.
	 */
	boolean _use_supermarket_offer_list_item;
	/**
	 * Favourites store "MilanFavoriteOffers", where each entry uses the offer id as both key and
	 * value.
	 */
	SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		offerLocationCacheManager = OfferLocationCacheManager.getInstance();
		top10OffersListManager = OfferListManager.getInstance();
		locationLoader = LocationLoader.getInstance(milanapp);
		milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
		// Location updates are switched on only when no fixed location is set; onDestroy switches
		// them off again.
		if (locationLoader.getFixedLocation() == null) {
			locationLoader.enableLocationManager(true);
		}

		sp = getApplication().getSharedPreferences("MilanFavoriteOffers", Context.MODE_PRIVATE);
		_use_supermarket_offer_list_item = (getString(R.string.use_supermarket_offer_list_item).contentEquals("true"));

		tvHeaderText.setText(R.string.title_top_ranked_deals);
		super.setTitle(this.getString(R.string.title_top_ranked_deals));

		/* Take credentials from resource file */
		loginName = this.getResources().getString(R.string.configurable_login_name);
		loginPassword = this.getResources().getString(R.string.configurable_login_password);

		/* Hide refresh button */
		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);

		try {

			getWindow().setBackgroundDrawableResource(R.color.color_white);
			// A transparent cache colour hint stops the list drawing a solid colour behind rows while
			// scrolling over the white window.
			list.setCacheColorHint(Color.TRANSPARENT);
			list.setOnItemClickListener(this.OICL);
			list.setLockScrollWhileRefreshing(true);
			list.setShowLastUpdatedText(true);
			list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					refresh();
				}
			});

			if (_use_supermarket_offer_list_item)
				list.setDividerHeight(0);

			// A category load started before this screen opened may still be running, so the
			// loading indicator is shown at once.
			if (milanTaskManager.isLoadCategoriesRunning()) {
				showLoadingCategories();
			}

		} catch (Exception ex) {
			// The error view is built but never attached to the window, so the log entry is the
			// only visible trace of the failure.
			TextView tv = new TextView(this);
			tv.setText(getString(R.string.error) + ": " + ex.getMessage());
			Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", ex);
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Both listeners are removed so the shared task manager stops calling back into this
		// closing screen.
		milanTaskManager.removeCategoryListener();
		milanTaskManager.removeTopTenOffersListener();
		// When the categories have been updated, finish() ends this screen instead of the default
		// back handling.
		if (!milanTaskManager.hasCategoriesUpdated()) {
			super.onBackPressed();
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// set the listener
		milanTaskManager.setCategoryListener(loadCategoriesListener);

		// If a top-ten load is already running, this screen only attaches its listener and waits
		// for that load's onPostExecute to redraw.
		if (milanTaskManager.isLoadingTopTenOffers()) {
			milanTaskManager.setTopTenOffersListener(loadOffersListener);
			showLoadingCategories();
		}

		// List is known but empty, so load the offers
		else if (top10OffersListManager.getHasList() && top10OffersListManager.getOfferList().size() < 1) {
			showLoadingCategories();
			milanTaskManager.startLoadTopTenOffers(loadOffersListener, 0);
		}

		// Otherwise show what has been loaded
		else {
			runOnUiThread(returnRes);

			if (milanTaskManager.isLoadCategoriesRunning() || milanTaskManager.isLoadingTopTenOffers()) {
				showLoadingCategories();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// showOutOfArea checks this flag so it doesn't start the out-of-area screen while this one
		// is paused.
		this.isHidden = true;

	}

	@Override
	public void onDestroy() {

		locationLoader.enableLocationManager(false);
		// The adapter is detached before destruction so the list no longer refers to it.
		list.setAdapter(null);
		super.onDestroy();
	}

	private void refresh() {
		// A new load starts only when neither load is running; otherwise the user gets a toast.
		if (!milanTaskManager.isLoadCategoriesRunning() && !milanTaskManager.isLoadingTopTenOffers()) {
			milanTaskManager.startLoadTopTenOffers(loadOffersListener, 0);
		} else {
			Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
		}
	}

	private void showOutOfArea() {
		if (isHidden) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), OutOfAreaActivity.class);
		intent.putExtra("tiitle", R.string.title_top_ranked_deals);
		startActivity(intent);
		// Finishing here means Back on the out-of-area screen doesn't return to an empty list.
		finish();
	}

	private void startLoadingOfferLocations() {
		loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance((MilanApp) this.getApplication(), null);
		// The whole current offer list is passed as an array, so the task preloads the location of
		// each listed offer.
		loadOfferLocationsTask.execute(top10OffersListManager.getOfferList().toArray());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RADIUS_SELECT comes from onClickHome. A successful location choice is passed on to this
		// activity's caller.
		if (requestCode == RADIUS_SELECT && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
		}
	}

	@Override
	public void onClickHome(View v) {
		Intent intent = new Intent(getApplicationContext(), milanapp.getLocationSelectClass());
		startActivityForResult(intent, RADIUS_SELECT);
	}

	public void onClickMap(View v) {
		try {
			// The map opens only when there are offers to show, and it gets the full list as a
			// parcelable extra.
			if (!OfferListManager.getInstance().getOfferList().isEmpty()) {
				Intent intent = new Intent(this, LocationsMapActivity.class);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", OfferListManager.getInstance().getOfferList());
				String title = getString(R.string.title_top_ranked_deals);
				intent.putExtra("MapTitle", title);
				intent.putExtra("trackerViewName", title + " Map");
				startActivity(intent);
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (id == -1) {
				// Don't want to process the header click.
				return;
			}

			// The row id, not the position, indexes the adapter.
			mClickedOffer = offerAdapter.getItem((int) id);
			if (mClickedOffer != null) {

				// On a cache hit the location screen opens at once; on a miss the bulk preload is
				// cancelled, and LoadLocationTask restarts it after its fetch.
				if (offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id())) {
					Intent intent = new Intent(OfferListActivity.this, LocationShowActivity.class);
					intent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(mClickedOffer.getLocation_id()));
					intent.putExtra("trackerViewName", mClickedOffer.getLocation_name()); 
					OfferListActivity.this.startActivity(intent);
				} else {
					if (loadOfferLocationsTask != null) {
						loadOfferLocationsTask.cancelLoading();
					}
					new LoadLocationTask().execute(mClickedOffer.getLocation_id(), mClickedOffer.getCategory_id());
				}
			}

		}
	};

	/**
	 * Kept in a field so LoadLocationTask.onPostExecute can look up the clicked offer's location
	 * once the fetch ends.
	 */
	private Offer mClickedOffer;

	/**
	 * Fetches one location in the background, with the location id and category id as its two
	 * parameters, and stores it in the shared cache. Any error text is kept in strMsg and shown as
	 * a toast on the UI thread.
	 */
	private class LoadLocationTask extends AsyncTask<Integer, String, Loc> {
		private String strMsg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Display progress bar
			m_ProgressDialog = ProgressDialog.show(OfferListActivity.this, getString(R.string.progress_text_please_wait), getString(R.string.progress_text_retrieving_data), true);
		}

		@Override
		protected Loc doInBackground(Integer... params) {
			Loc loc = null;
			int locationId = params[0];
			int categoryId = params[1];
			Boolean includeOfferCategories;

			try {
				includeOfferCategories = (OfferListActivity.this.getString(R.string.include_offer_categories).contentEquals("true") ? true : false);

				String url = UrlUtil.composeLocationUrl(OfferListActivity.this.milanapp, locationId, categoryId, OfferListActivity.this.getString(R.string.configurable_locale), includeOfferCategories);
				LocationXmlParser locationXmlParser = new LocationXmlParser(url, OfferListActivity.this, loginName, loginPassword, includeOfferCategories);
				// loc stays null if the parse throws, and onPostExecute then opens nothing.
				loc = locationXmlParser.parse(-1);

				if (loc.getOffers().size() > 0) {
					for (Offer offer : loc.getOffers()) {
						// Offers with no timed value are marked untimed with "0" time left, so a
						// null timed value doesn't reach later code.
						if (offer.getTimed() == null) {
							offer.setTimed("false");
							offer.setTime_left("0");
						}
					}
				}

				// The cache is keyed by location id, the same key OICL checks before fetching.
				OfferListActivity.this.offerLocationCacheManager.addLocation(locationId, loc);
			} catch (Exception e) {
				Log.e("BACKGROUND_PROC", e.getMessage());
				e.printStackTrace();
				strMsg = OfferListActivity.this.getString(R.string.error) + ": " + e.getMessage();
			}

			return loc;
		}

		@Override
		protected void onPostExecute(Loc loc) {
			super.onPostExecute(loc);

			if (strMsg.length() > 0) {
				Toast.makeText(OfferListActivity.this, strMsg, Toast.LENGTH_LONG).show();
			}
			if (loc != null) {
				// The location screen opens only if the result reached the cache; an exception
				// after parsing leaves loc set but uncached.
				if (OfferListActivity.this.offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id())) {
					Intent intent = new Intent(OfferListActivity.this, LocationShowActivity.class);
					intent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(mClickedOffer.getLocation_id()));
					intent.putExtra("trackerViewName", mClickedOffer.getLocation_name());
					OfferListActivity.this.startActivity(intent);
				}
			}

			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
			}

			// Background preloading is restarted whether or not the fetch succeeded.
			startLoadingOfferLocations();
		}

	}

	OfferAdapter offerAdapter;
	
	/**
	 * Rebuilds the adapter from the manager's offer list and keeps the user's scroll position.
	 * With no offers it goes to the out-of-area screen instead.
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {

			hideLoadingStatusBar();
			// The first visible row and its pixel offset are saved, for example row 4 at -12 px,
			// so setSelectionFromTop(4, -12) can put the list back where it was after the adapter
			// is rebuilt.
			int index = list.getFirstVisiblePosition();
			View v = list.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			if (offerAdapter != null) {
				offerAdapter.clear();
				offerAdapter.notifyDataSetChanged();
			}

			if (top10OffersListManager.getHasList() && top10OffersListManager.getOfferList().size() > 0) {
				if (_use_supermarket_offer_list_item) {
					// clone() gives the adapter its own shallow copy of the list, so changes the
					// adapter makes to its list don't reach the manager's list.
					offerAdapter = new OfferAdapter(OfferListActivity.this, R.layout.milan_lib_ui_list_item_offer, (ArrayList<Offer>) top10OffersListManager.getOfferList().clone(), false, false, null, _onAddToListClick);
				} else {
					offerAdapter = new OfferAdapter(OfferListActivity.this, R.layout.milan_lib_ui_list_item_offer, (ArrayList<Offer>) top10OffersListManager.getOfferList().clone(), false, null);
				}
				list.setAdapter(offerAdapter);

				findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);

				// Ends the pull-to-refresh animation, but only when offers were loaded.
				list.onRefreshComplete();

				startLoadingOfferLocations();
			}

			else {
				showOutOfArea();
			}

			list.setSelectionFromTop(index, top);
		}
	};

	private MilanTaskRunnerManager.LoadingDataListener loadCategoriesListener = new MilanTaskRunnerManager.LoadingDataListener() {

		@Override
		public void onProgressUpdate(String status) {
			// A status counts as an error if it holds either the literal "Error:" or the localised
			// error word followed by a colon; the category load is then cancelled.
			if (status.contains("Error:") || status.contains(getString(R.string.error) + ":")) { 
				Toast.makeText(OfferListActivity.this, status, Toast.LENGTH_LONG).show();
				milanTaskManager.cancelLoadCategories();
			} else {
				showLoadingStatusBar(status);

				// The map button stays hidden while categories load, since the offer list may
				// still change.
				findViewById(R.id.header_map_container).setVisibility(View.GONE);
			}
		}

		@Override
		public void onPreExecute() {
			showLoadingCategories();

			ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
			pbLoading.setVisibility(View.VISIBLE);

			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}

		@Override
		public void onPostExecute() {
			// Both listeners redraw through returnRes, so a category load and an offer load end
			// the same way.
			hideLoadingStatusBar();
			runOnUiThread(returnRes);
		}

	};

	MilanTaskRunnerManager.LoadingDataListener loadOffersListener = new MilanTaskRunnerManager.LoadingDataListener() {

		@Override
		public void onProgressUpdate(String status) {
		}

		@Override
		public void onPreExecute() {
			showLoadingCategories();
		}

		@Override
		public void onPostExecute() {
			hideLoadingStatusBar();
			runOnUiThread(returnRes);
		}

	};

	/**
	 * The tapped view's tag holds the offer id. If that id is not yet stored as a value, it is
	 * saved and the favourites manager reloads every stored id. For example, with two favourites
	 * stored, adding a third passes three ids and a count of 3.
	 */
	private View.OnClickListener _onAddToListClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean has_id = false;
			String offer_id = String.valueOf(v.getTag());
			Object[] ar = sp.getAll().values().toArray();
			for (Object o : ar) {
				if ((String.valueOf(o).contentEquals(offer_id)))
					has_id = true;
			}
			if (!has_id) {
				SharedPreferences.Editor edit = sp.edit();
				edit.putString(offer_id, offer_id);
				// commit() writes synchronously, so the sp.getAll() calls below already include
				// the new id.
				edit.commit();
				FavoriteOffersListManager.getInstance(null, null).startLoadingFavoriteOffers(sp.getAll().values().toArray(), 1, sp.getAll().size());
				offerAdapter.notifyDataSetChanged();

			}
		}
	};

}

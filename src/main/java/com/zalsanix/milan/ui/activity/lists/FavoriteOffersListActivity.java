/*
 * Shows the user's favorite offers, whose ids are kept in the "MilanFavoriteOffers" preferences
 * file, either as a flat list or grouped into collapsible sections by category or by store. The
 * shared FavoriteOffersListManager loads the offers from the stored values. Its callbacks through
 * loadOffersListener clear the list when a load starts and call populateList when it ends.
 * populateList picks the adapter and rewrites the preferences to the ids actually loaded, or opens
 * OutOfAreaActivity when nothing came back. An edit mode toggled by the header button lets the
 * user select offers, and deleting them removes their ids from the preferences and starts a
 * reload.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.api.taskrunners.MilanLocationCacheCleaner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.adapters.SectionedOffersAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uses list, tvHeaderText, bannerView, milanapp and refreshBanner, which are not declared here and
 * are inherited from ListAndBannerActivity.
 */
public class FavoriteOffersListActivity extends ListAndBannerActivity {

	/**
	 * One file holds both the favorite ids and the "section_sort_type" choice; the single editor
	 * is shared by every writer below, and nothing reaches disk until commit is called.
	 */
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	SectionedOffersAdapter sectionedOfferAdapter;
	private FavoriteOffersListManager favoriteOffersListManager;
	OfferAdapter offerAdapter;

	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";
	/**
	 * loginName and loginPassword come from configurable resources and are only passed to click
	 * tracking; sortType mirrors "section_sort_type" and is reloaded by showSortButtonSelection.
	 */
	private String loginName = "", loginPassword = "", sortType = "";

	private Button btnDeleteSelected, btnEdit, btn_sort_categories,
			btn_sort_store;
	private RelativeLayout lyEditControls, lySortBar;

	private CheckBox ckbSelectAll;

	/**
	 * Read once in onCreate; _includesOfferCategories chooses the sectioned adapter over
	 * OfferAdapter in population, edit toggling, select-all, item clicks and deletion.
	 */
	private Boolean _includesOfferCategories;
	private Boolean _use_supermarket_offer_list_item;

	LocationLoader locationLoader;
	AsyncTask<Object, String, ArrayList<Loc>> loadLocationsTask;

	private Offer mClickedOffer;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each favorite is stored with its id as both key and value, which is what lets the delete
		// dialog remove an offer by its id alone.
		sharedPreferences = getApplication().getSharedPreferences("MilanFavoriteOffers", MODE_PRIVATE);
		editor = sharedPreferences.edit();

		favoriteOffersListManager = FavoriteOffersListManager.getInstance(
				(MilanApp)getApplication(), loadOffersListener);
		locationLoader = LocationLoader.getInstance(milanapp);

		// Only the exact resource text "true" sets a flag, because contentEquals is
		// case-sensitive; "TRUE" or any other value leaves it false.
		_includesOfferCategories = (getString(R.string.include_offer_categories).contentEquals("true") ? true : false);
		_use_supermarket_offer_list_item = (getString(R.string.use_supermarket_offer_list_item).contentEquals("true") ? true : false);

		tvHeaderText.setText(R.string.title_favorite_offers);
		setTitle(getString(R.string.title_favorite_offers));

		loginName = getResources().getString(R.string.configurable_login_name);
		loginPassword = getResources().getString(
				R.string.configurable_login_password);

		lyEditControls = (RelativeLayout) findViewById(R.id.lyEditControls);

		ckbSelectAll = (CheckBox) findViewById(R.id.ckb_select_all);
		ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);

		btnDeleteSelected = (Button) findViewById(R.id.btn_delete_selected);
		btnDeleteSelected.setOnClickListener(editControlClick);

		btnEdit = (Button) findViewById(R.id.header_button_edit_offers);
		// Tag "0" means not editing and "1" means editing; editControlClick reads it to pick the
		// direction of the toggle, and the delete dialog resets it to "0".
		btnEdit.setTag("0");
		btnEdit.setOnClickListener(editControlClick);

		lySortBar = (RelativeLayout) findViewById(R.id.lySortBar);
		btn_sort_categories = (Button) findViewById(R.id.btn_sort_categories);
		btn_sort_store = (Button) findViewById(R.id.btn_sort_store);

		// Runs before any adapter is built, so sortType already holds the stored choice, or
		// "sort_categories" when none is stored.
		showSortButtonSelection();

		btn_sort_categories.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The choice is saved first so that showSortButtonSelection reloads sortType from
				// the file before the adapter is built; with _includesOfferCategories true,
				// populateList then replaces this adapter with one from buildOfferSectionedList
				// using the new sortType.
				editor.putString("section_sort_type","sort_categories");
				editor.commit();
				showSortButtonSelection();
				list.setAdapter(null);
				sectionedOfferAdapter = new SectionedOffersAdapter(
						FavoriteOffersListActivity.this, R.layout.milan_lib_ui_section_item,
						getResources().getColor(R.color.section_border_color),
						false, sortType,
						_use_supermarket_offer_list_item, true);
				populateList();
			}
		});

		btn_sort_store.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same sequence as the category button, storing "sort_store" instead.
				editor.putString("section_sort_type","sort_store");
				editor.commit();
				showSortButtonSelection();
				list.setAdapter(null);
				sectionedOfferAdapter = new SectionedOffersAdapter(
						FavoriteOffersListActivity.this, R.layout.milan_lib_ui_section_item,
						getResources().getColor(R.color.section_border_color),
						false, sortType,
						_use_supermarket_offer_list_item, true);
				populateList();
			}
		});

		ImageButton back = (ImageButton)findViewById(R.id.header_button_home);
		back.setImageResource(R.drawable.back_arrow);

		try {
			getWindow().setBackgroundDrawableResource(R.color.color_white);

			list.setCacheColorHint(Color.TRANSPARENT);// for list background color on scrolling
			list.setOnItemClickListener(OICL);
			// A pull calls refresh, which either starts a load or warns that one is running;
			// loadOffersListener.onPostExecute calls onRefreshComplete to end the pull state.
			list.setLockScrollWhileRefreshing(true);
			list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
        public void onRefresh() {
          refresh();
        }
      });

			// Supermarket-style rows are shown without dividers.
			if(_use_supermarket_offer_list_item) {
				list.setDividerHeight(0);
			}
		} catch (Exception e) {

			TextView txtView = new TextView(this);
			txtView.setText("Error: " + e.getMessage());

			// Any exception while configuring the list is logged and shown as a long toast, and
			// onCreate carries on to the loading step.
			Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", e);
			e.printStackTrace();

			Toast.makeText(getApplicationContext(),
					"Exception in OfferList - " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		// Registers this activity's listener so the manager's start and finish callbacks drive
		// this screen.
		favoriteOffersListManager.setLoadingListener(loadOffersListener);

		// Three starts: a running load only shows the loading state and waits for onPostExecute; a
		// list the manager already holds is shown at once; otherwise a load starts with every
		// value in the preferences file and the number of entries.
		if (favoriteOffersListManager.isLoadingFavoriteOffers()) {
			showLoadingCategories();

		} else {
			hideLoadingStatusBar();
			if (favoriteOffersListManager.getHasList()) {
				populateList();

			} else {
				favoriteOffersListManager.startLoadingFavoriteOffers(sharedPreferences.getAll().values().toArray(),1,sharedPreferences.getAll().size());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Detaching first keeps a load that finishes later from calling populateList on a closed
		// screen; hasCategoriesUpdated then picks between default back handling and a direct
		// finish.
		favoriteOffersListManager.setLoadingListener(null);
		if (!MilanTaskRunnerManager.getInstance((MilanApp)getApplication()).hasCategoriesUpdated()){
			super.onBackPressed();
		} else {
			finish();
		}		
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Unlike onCreate, a list the manager already holds is not repopulated here; only a
		// missing list starts a load.
		if (favoriteOffersListManager.isLoadingFavoriteOffers()) {
			// the manager is already loading favorites.. just update the UI.
			showLoadingCategories();

		} else {

			if (!favoriteOffersListManager.getHasList()) {
				// if we don't have a cached list.. then we should refresh right
				// away.
				favoriteOffersListManager.startLoadingFavoriteOffers(sharedPreferences.getAll().values().toArray(),1,sharedPreferences.getAll().size());
			}
		}

	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy() {

		// clean up and prevent any memory leaks.
		list.setAdapter(null);

		super.onDestroy();

	}

	// mark the button of the active sort type as selected
	private void showSortButtonSelection() {
		// A stored value other than the two known types leaves both buttons' selected state as it
		// was.
		sortType = sharedPreferences.getString("section_sort_type","sort_categories");
		
		if (sortType.contentEquals("sort_categories")) {
			btn_sort_categories.setSelected(true);
			btn_sort_store.setSelected(false);
		} else if (sortType.contentEquals("sort_store")) {
			btn_sort_categories.setSelected(false);
			btn_sort_store.setSelected(true);
		}
	}

	private void refresh() {
		// Only one load runs at a time: while the manager is busy a toast asks the user to wait.
		// The listener is set again because onBackPressed and onClickHome clear it.
		if (!favoriteOffersListManager.isLoadingFavoriteOffers()) {
			favoriteOffersListManager.setLoadingListener(loadOffersListener);
			favoriteOffersListManager.startLoadingFavoriteOffers(sharedPreferences.getAll().values().toArray(),1,sharedPreferences.getAll().size());
		} else {
			Toast.makeText(
					this,
					getString(R.string.progress_text_please_wait) + ", "
							+ getString(R.string.warning_updating_list),
					Toast.LENGTH_LONG).show();
		}
		refreshBanner(); // also fetch a new banner right away.
	}

	// process and list offers
	private void populateList() {
		
			// The progress bar is hidden whatever the outcome below.
			ProgressBar pb = (ProgressBar)findViewById(R.id.pbLoading);
			pb.setVisibility(View.GONE);

		// Starts a MilanLocationCacheCleaner task each time the list is populated.
		MilanLocationCacheCleaner locationCleaner = new MilanLocationCacheCleaner(false);
		locationCleaner.execute(new Void[0]);

		// remember the scroll position
		int index = list.getFirstVisiblePosition();
		// Position and pixel offset of the first visible row are taken before the adapter is
		// swapped and restored by setSelectionFromTop at the end; if row 7 is on top, scrolled 12
		// px up, top is -12 and the list returns there. An empty list has no child, so top falls
		// back to 0.
		View v = list.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		int offersCount = 0;
		
		if (favoriteOffersListManager.getHasList()) {			
			offersCount = favoriteOffersListManager.getOfferList().size();
		}	

		// With no list or zero offers, OutOfAreaActivity opens with "coupon_book" set and the
		// title resource id under "tiitle", and this activity finishes instead of staying open
		// empty.
		if (!favoriteOffersListManager.getHasList() || offersCount <= 0) {
			Intent outOfAreaIntent = new Intent( getApplicationContext(), OutOfAreaActivity.class );
			outOfAreaIntent.putExtra("coupon_book", true);
			outOfAreaIntent.putExtra("tiitle", R.string.title_favorite_offers);

			startActivity(outOfAreaIntent);
			finish();
			
		} else {

			if (_includesOfferCategories) {
				lySortBar.setVisibility(View.VISIBLE);
				buildOfferSectionedList();
				list.setAdapter(sectionedOfferAdapter);
				findViewById(R.id.header_map_container).setVisibility(
						View.VISIBLE);
				findViewById(R.id.header_edit_container).setVisibility(
						View.VISIBLE);

				// After clear, one entry per loaded offer is written, key and value both its id as
				// text, so the file matches what the manager returned.
				editor.clear();
				// store the ids of the loaded favorites.
				for (Offer offer : favoriteOffersListManager.getOfferList()) {
					editor.putString(String.valueOf(offer.getId()), String.valueOf(offer.getId()));
				}
				editor.commit();

			} else {
				lySortBar.setVisibility(View.GONE);
				
				// The old adapter is emptied and notified before a new one replaces it.
				if (offerAdapter != null) {
					offerAdapter.clear();
					offerAdapter.notifyDataSetChanged();
				}
				if (favoriteOffersListManager.getHasList()
						&& (favoriteOffersListManager.getOfferList().size() > 0)) {

					// clone gives the adapter its own shallow copy, so clearing the adapter later
					// does not empty the manager's list.
					offerAdapter = new OfferAdapter(
							this,
							R.layout.milan_lib_ui_list_item_offer,
							(ArrayList<Offer>) favoriteOffersListManager
									.getOfferList().clone(), false,
							null);

					list.setAdapter(offerAdapter);
					findViewById(R.id.header_map_container).setVisibility(
							View.VISIBLE);
					findViewById(R.id.header_edit_container).setVisibility(
							View.VISIBLE);

					// Same rewrite of the stored ids as in the sectioned branch.
					editor.clear();
					
					// store the ids of the loaded favorites.
					for (Offer offer : favoriteOffersListManager.getOfferList()) {
						editor.putString(String.valueOf(offer.getId()), String.valueOf(offer.getId()));
					}
					editor.commit();
				}
			}
			list.setSelectionFromTop(index, top);
			
		}

	}

	/**
	 * Builds a new SectionedOffersAdapter and fills its sections from the manager's list according
	 * to sortType; any other sortType leaves it without sections. Each mode makes two passes:
	 * collect distinct section keys in the order their offers first appear, then gather the offers
	 * matching each key. Names get the offer count appended, so a category "Dairy" with 3 offers
	 * shows as "Dairy (3)".
	 */
	private void buildOfferSectionedList() {

		sectionedOfferAdapter = new SectionedOffersAdapter(this,
				R.layout.milan_lib_ui_section_item,
				getResources().getColor(R.color.section_border_color),
				false, sortType,
				_use_supermarket_offer_list_item, true);

		if (sortType.contentEquals("sort_categories")) {

			ArrayList<Offer> offerList = favoriteOffersListManager
					.getOfferList();
			ArrayList<OfferCategory> sectionCategories = new ArrayList<OfferCategory>();
			Map<OfferCategory, ArrayList<Offer>> offerCategoryMap = new LinkedHashMap<OfferCategory, ArrayList<Offer>>();

			// gather categories for sections
			for (Offer offer : offerList) {

				// Each offer yields a key with its category id and name typed "type_offer";
				// contains relies on OfferCategory.equals, so offers sharing a category give one
				// section.
				OfferCategory offerCat = new OfferCategory();
				offerCat.set_category_id(offer.getOfferCategory()
						.get_category_id());
				offerCat.set_category_name(offer.getOfferCategory()
						.get_category_name());
				offerCat.set_categoryType("type_offer");
				if (!sectionCategories.contains(offerCat)) {
					sectionCategories.add(offerCat);
				}
			}

			// gather category offers into sections
			for (OfferCategory offerCat : sectionCategories) {
				ArrayList<Offer> tempOffers = new ArrayList<Offer>();

				for (Offer offer : offerList) {
					// Null-safe match: an offer with a null category id joins a section whose id
					// is null; otherwise the Integer values are compared with equals.
					Integer offerCategoryId = offer.getOfferCategory().get_category_id();
					if (offerCategoryId == null ? offerCat.get_category_id() == null
							: offerCategoryId.equals(offerCat.get_category_id())) {
						tempOffers.add(offer);
					}
				}
				// The LinkedHashMap keeps sections in insertion order, so they appear in the order
				// their first offer appeared in the list.
				if (!tempOffers.isEmpty()) {
					
					// A named section gets its count and is added. An unnamed one is merged into
					// an equal key already in the map, or else starts a new entry; either way its
					// name gets the count in the same format.
					if (!offerCat.get_category_name().contentEquals("")) {
						offerCat.set_category_name(String.format(
								"%s (%s)",
								offerCat.get_category_name(),
								String.valueOf(tempOffers
										.size())));

						offerCategoryMap.put(offerCat, tempOffers);
						
					} else {
						if (offerCategoryMap.containsKey(offerCat)) {
							ArrayList<Offer> tempList = offerCategoryMap
									.get(offerCat);
							tempList.addAll(tempOffers);

							offerCat.set_category_name(String.format(
									"%s (%s)",
									offerCat.get_category_name(),
									String.valueOf(tempOffers
											.size())));

							offerCategoryMap.put(offerCat, tempList);
						} else {
							offerCat.set_category_name(String.format(
									"%s (%s)",
									offerCat.get_category_name(),
									String.valueOf(tempOffers
											.size())));

							offerCategoryMap.put(offerCat, tempOffers);
						}
					}
				}
			}

			// When exactly one section exists it is expanded so its offers show without a tap.
			sectionedOfferAdapter.setAllSections(offerCategoryMap);

			// if there is only one section expand it.
			if (sectionCategories.size() == 1) {
				sectionedOfferAdapter.expandSection(sectionCategories.get(0)
						.get_category_id());
			}
		} else if (sortType.contentEquals("sort_store")) {

			ArrayList<Offer> offerList = favoriteOffersListManager
					.getOfferList();
			ArrayList<OfferCategory> sectionStores = new ArrayList<OfferCategory>();
			Map<OfferCategory, ArrayList<Offer>> offerStoreMap = new LinkedHashMap<OfferCategory, ArrayList<Offer>>();

			// gather stores for sections
			for (Offer offer : offerList) {

				// Store mode reuses OfferCategory as the section key: the id is the offer's
				// location id, the name its location name, the type "type_location";
				// openStoreOffers reads these back into a Loc.
				OfferCategory offerStore = new OfferCategory();
				offerStore.set_category_id(offer.getLocation_id());
				offerStore.set_category_name(offer.getLocation_name());
				offerStore.set_categoryType("type_location");

				if (!sectionStores.contains(offerStore)) {
					sectionStores.add(offerStore);
				}
			}

			// gather store offers into sections
			for (OfferCategory offerStore : sectionStores) {
				ArrayList<Offer> tempOffers = new ArrayList<Offer>();

				for (Offer offer : offerList) {
					// The section's boxed id is unboxed and compared numerically with each offer's
					// location id.
					if (offer.getLocation_id() == offerStore.get_category_id()
							.intValue()) {
						tempOffers.add(offer);
					}
				}
				if (!tempOffers.isEmpty()) {
					if (!offerStore.get_category_name().contentEquals("")) {
						offerStore.set_category_name(String.format(
								"%s (%s)",
								offerStore.get_category_name(),
								String.valueOf(tempOffers
										.size())));

						offerStoreMap.put(offerStore, tempOffers);
					} else {
						if (offerStoreMap.containsKey(offerStore)) {
							ArrayList<Offer> tempList = offerStoreMap
									.get(offerStore);
							tempList.addAll(tempOffers);

							offerStore.set_category_name(String.format(
									"%s (%s)",
									offerStore.get_category_name(),
									String.valueOf(tempOffers
											.size())));

							offerStoreMap.put(offerStore, tempList);
						} else {
							offerStore.set_category_name(String.format(
									"%s (%s)",
									offerStore.get_category_name(),
									String.valueOf(tempOffers
											.size())));

							offerStoreMap.put(offerStore, tempOffers);
						}
					}
				}
			}

			sectionedOfferAdapter.setAllSections(offerStoreMap);

			// if there is only one section expand it.
			if (sectionStores.size() == 1) {
				sectionedOfferAdapter.expandSection(sectionStores.get(0)
						.get_category_id());
			}
		}
	}

	@Override
	public void onClickHome(View v) {
		// Detached as onBackPressed does, so a load that ends later does not call populateList.
		favoriteOffersListManager.setLoadingListener(null);
		finish();
	}

	public void onClickMap(View v) {
		try {
			// An empty list makes the map button do nothing; otherwise every offer goes as a
			// parcelable extra, and "trackerViewName" is the title plus " Map". Any failure only
			// shows a short toast.
			if (favoriteOffersListManager.getOfferList().isEmpty())
				return;

			Intent intent = new Intent(this, LocationsMapActivity.class);
			intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers",
					favoriteOffersListManager.getOfferList());
			String mapTitle = getString(R.string.title_favorite_offers);
			intent.putExtra("MapTitle", mapTitle);
			intent.putExtra("trackerViewName", mapTitle + " Map");
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(FavoriteOffersListActivity.this,
					"Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Manager callbacks: onPreExecute shows the loading state and removes the adapter so stale
	 * rows vanish during a load; onPostExecute stops both indicators and rebuilds the list.
	 * Progress text is ignored.
	 */
	MilanTaskRunnerManager.LoadingDataListener loadOffersListener = new MilanTaskRunnerManager.LoadingDataListener() {

		@Override
		public void onProgressUpdate(String currentShowText) {

		}

		@Override
		public void onPreExecute() {
			showLoadingCategories();
			list.setAdapter(null);
		}

		@Override
		public void onPostExecute() {
			hideLoadingStatusBar();
			list.onRefreshComplete();
			populateList();

		}
	};

	View.OnClickListener editControlClick = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {
			// The delete button and the edit header button share this listener and are told apart
			// by id.
			int viewId = clickedView.getId();

			if (viewId == R.id.btn_delete_selected) {
				
				// perform delete confirmation here
				showDeleteConfirmation(clickedView.getId());
			} else if (viewId == R.id.header_button_edit_offers) {

				// Entering edit mode sets tag "1" and a bold "X", shows edit controls, hides
				// banner, refresh and map controls and the sort bar, and turns on the active
				// adapter's edit mode. Leaving reverses this, reloads the banner, and shows the
				// sort bar only for the sectioned adapter.
				if (btnEdit.getTag().toString().contentEquals("0")) {
					btnEdit.setTag("1");
					btnEdit.setText("X");
					btnEdit.setTypeface(Typeface.DEFAULT_BOLD);
					lyEditControls.setVisibility(View.VISIBLE);
					bannerView.setVisibility(View.GONE);
					findViewById(R.id.header_refresh_container).setVisibility(
							View.GONE);
					findViewById(R.id.header_map_container).setVisibility(
							View.GONE);
					if (_includesOfferCategories) {
						sectionedOfferAdapter.setEditMode(true);
						lySortBar.setVisibility(View.GONE);
					} else {
						offerAdapter.setEditMode(true);
					}
				} else {
					btnEdit.setTag("0");
					btnEdit.setText("");
					lyEditControls.setVisibility(View.GONE);
					refreshBanner();
					findViewById(R.id.header_map_container).setVisibility(
							View.VISIBLE);
					if (_includesOfferCategories) {
						sectionedOfferAdapter.setEditMode(false);
						lySortBar.setVisibility(View.VISIBLE);
					} else {
						offerAdapter.setEditMode(false);
						lySortBar.setVisibility(View.GONE);
					}
				}
			}

		}
	};

	/**
	 * Forwards the box state to whichever adapter is active; checkSelectAll detaches this listener
	 * when the box must change without touching the offers.
	 */
	CompoundButton.OnCheckedChangeListener selectAllChanged = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (_includesOfferCategories) {
				sectionedOfferAdapter.setAllOffersSelected(isChecked);
			} else {
				offerAdapter.setAllOffersSelected(isChecked);
			}
		}
	};


	/**
	 * When applyToOffers is false the listener is detached first, so the box changes without
	 * selecting or clearing every offer in the adapter. When it is true the change reaches the
	 * adapter.
	 */
	public void checkSelectAll(boolean checked, boolean applyToOffers) {

		if (!applyToOffers)
			ckbSelectAll.setOnCheckedChangeListener(null);
		ckbSelectAll.setChecked(checked);
		// The listener is always attached again, whichever way applyToOffers went.
		ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);

	}

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			if (_includesOfferCategories) {

				// A null item makes the row before it be tried; if that is null too, the click is
				// ignored.
				Object clickedItem = sectionedOfferAdapter.getItem(position);

				try {
						if (clickedItem == null)
							clickedItem = sectionedOfferAdapter.getItem(position - 1);
						
					if (clickedItem == null) {
						return;
					}

						// Dispatch is by exact runtime class. Header taps toggle a section only
						// when there is more than one, so a lone section expanded by
						// buildOfferSectionedList stays open.
						if (clickedItem
							.getClass().equals(OfferCategory.class)) {
						if (sectionedOfferAdapter.getSectionsCount() > 1) {
							Integer selected_category_id = ((OfferCategory) clickedItem)
									.get_category_id();

							if (!sectionedOfferAdapter
									.isSectionSelected(selected_category_id)) {
								sectionedOfferAdapter
										.expandSection(selected_category_id);
							} else {
								sectionedOfferAdapter
										.collapseSection(selected_category_id);
							}
						}
					} else if (clickedItem
							.getClass().equals(Offer.class)) {

						// Offer taps open nothing while the adapter is in edit mode; the hidden
						// edit controls check below is a second guard.
						if (sectionedOfferAdapter.isEditMode())
							return;

						mClickedOffer = (Offer) clickedItem;

						if (lyEditControls.getVisibility() == View.GONE) {

							// The click is tracked with the API URL, configured login and campaign
							// id, then OfferShowActivity opens with the serialized offer and
							// "from_coupon_book" set; "trackerViewName" joins store name and
							// headline.
							new TrackUtil().trackOfferClick(
									UrlUtil.getApiUrl(FavoriteOffersListActivity.this),
									loginName, loginPassword, mClickedOffer, getString(R.string.configurable_campaign_id), (MilanApp)getApplication());


							Bundle bundle = new Bundle();
							bundle.putSerializable(
									"com.zalsanix.milan.api.pojos.Offer",
									mClickedOffer);
							bundle.putBoolean("from_coupon_book", true);
							Intent intent = new Intent(FavoriteOffersListActivity.this,
									OfferShowActivity.class);

							intent.putExtra("trackerViewName", mClickedOffer.getLocation_name()+ " Offer From Favorites: " + mClickedOffer.getHeadline());

							intent.putExtras(bundle);
							startActivity(intent);
						}
					}

				} catch (Exception e) {
					// Any exception while handling the tap becomes a long toast naming the clicked
					// item instead of a crash.
					Toast.makeText(
							getApplicationContext(),
							"Error: Object selected was: "
									+ clickedItem, Toast.LENGTH_LONG).show();
				}
			} else {
				// The flat list has no header rows, so the position maps straight to an
				// offerAdapter item; the same tracking and launch follow, guarded only by hidden
				// edit controls.
				mClickedOffer = offerAdapter.getItem(position);
				if (lyEditControls.getVisibility() == View.GONE) {

					new TrackUtil().trackOfferClick(
							UrlUtil.getApiUrl(FavoriteOffersListActivity.this),
							loginName, loginPassword, mClickedOffer, getString(R.string.configurable_campaign_id), (MilanApp)getApplication());


					Bundle bundle = new Bundle();
					bundle.putSerializable(
							"com.zalsanix.milan.api.pojos.Offer",
							mClickedOffer);
					bundle.putBoolean("from_coupon_book", true);
					Intent intent = new Intent(FavoriteOffersListActivity.this,
							OfferShowActivity.class);

					intent.putExtra("trackerViewName", mClickedOffer.getLocation_name()+ " Offer From Favorites: " + mClickedOffer.getHeadline());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	};

	private void showDeleteConfirmation(int viewId) {

		// Asks before deleting; "no" only dismisses the dialog.
		android.app.AlertDialog.Builder aBuilder = new android.app.AlertDialog.Builder(
				this);
		aBuilder.setTitle(R.string.coupon_delete_confirmation_title);
		aBuilder.setMessage(this.getString(R.string.coupon_delete_selected_confirmation_title));
		aBuilder.setCancelable(true);
		aBuilder.setIcon(R.drawable.coupon_book);
		aBuilder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Starts empty, so in sectioned mode with no adapter nothing is removed.
						ArrayList<String> selectedItems = new ArrayList<String>();
						
						if (!_includesOfferCategories) {
							selectedItems = offerAdapter.getSelectedOffers();
						} else {
							if (sectionedOfferAdapter != null) {
								selectedItems = sectionedOfferAdapter
										.getSelectedOfferIds();
							}
						}

						// Removing by key works because populateList stored each favorite under
						// its own id; after commit, refresh reloads from the remaining entries and
						// rebuilds the list.
						for (String offerId : selectedItems) {
							editor.remove(offerId);
						}
				
						editor.commit();
						
						// Leaves edit mode as the header button does, and drops checked sections
						// from the adapter before the reload.
						btnEdit.setText("");
						btnEdit.setTag("0");
						lyEditControls.setVisibility(View.GONE);
						if (_includesOfferCategories) {
							sectionedOfferAdapter.setEditMode(false);
							lySortBar.setVisibility(View.VISIBLE);
							ArrayList<OfferCategory> couponAdapterSectionItems = sectionedOfferAdapter
									.getCheckedSectionItems();
							for (OfferCategory item : couponAdapterSectionItems) {
								sectionedOfferAdapter.removeSection(item);
							}
						} else {
							offerAdapter.setEditMode(false);
							lySortBar.setVisibility(View.GONE);
						}
						refresh();

					}
				});
		aBuilder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		aBuilder.show();
	}

	public boolean onOptionsItemSelected(MenuItem command) {

		int commandId = command.getItemId();

		// A NoSuchFieldError raised while resolving the coupon book menu id is swallowed, so the
		// item falls through to the superclass.
		try {
			if (commandId == R.id.menu_app_coupon_book) {
				refresh();
				return true;
			}
		} catch (NoSuchFieldError err) {
		}

		return super.onOptionsItemSelected(command);
	}

	
	public void openStoreOffers(OfferCategory store) {
		
		// Turns a section key into a Loc: name and id come from the key, which for store sections
		// is the location id, and the offers are that section's offers from the adapter.
		Loc location = new Loc();
		location.setName(store.get_category_name());
		location.setId(store.get_category_id());
		
		ArrayList<Offer> offerList = sectionedOfferAdapter.getSectionOffers(location.getId());
		location.setOffers(offerList);
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.zalsanix.milan.api.pojos.Loc", location);
		Intent intent = new Intent(this, FavoriteOffersListExActivity.class);
		
		intent.putExtra("trackerViewName", "Offer From Favorites Extended: " + store.get_category_name());
		// The section's type travels as "cat_type" beside the parcelable Loc to
		// FavoriteOffersListExActivity.
		intent.putExtra("cat_type", store.get_category_type());
		
		intent.putExtras(bundle);
		startActivity(intent);

	}


}

/*
 * Shows a fallback screen for a list section, choosing its layout and refresh behaviour from the
 * launching intent's extras. A TITLE_ID extra selects one of several known sections. That section
 * gets its own layout and a header refresh button, which starts a background load through a
 * manager singleton, opens the section's list activity and closes this screen. A LAYOUT_ID extra
 * instead supplies a raw layout and an optional title, and turns the home button into a plain back
 * action. Otherwise the home button opens the app's location selection for a result, and
 * onActivityResult uses the titleId stored by onStart to decide which list activity to open.
 */
package com.zalsanix.milan.ui.activity.outofarea;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.FeaturedOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.GuideListActivity;
import com.zalsanix.milan.ui.activity.lists.LimitedTimeOfferListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsNearListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

public class OutOfAreaActivity extends MainMenuActivity
{
	/**
	 * String resource id taken from the TITLE_ID extra. It stays 0 when no such extra is given, so
	 * the title step in onStart skips it and onActivityResult falls back to its
	 * CategoryListActivity default.
	 */
	private int titleId = 0;
	/**
	 * Set only in the LAYOUT_ID path; while empty, no custom title text is applied.
	 */
	private String strTitle = "";
	/**
	 * onStart checks TITLE_ID before LAYOUT_ID, so an intent carrying both keys takes the title
	 * path and its LAYOUT_ID value is ignored.
	 */
	public  static final String TITLE_ID = "tiitle";
	public  static final String LAYOUT_ID = "layout";
	public  static final String TITLE_STR = "str_title";
	protected ImageButton btnSearch;
	protected EditText txtSearch;
	protected RelativeLayout lySearchBar;
	protected SharedPreferences searchPref;

	/**
	 * Looked up again in every branch after setContentView, because each layout has its own copy
	 * of the header refresh views.
	 */
	private Button header_button_refresh;
	private LinearLayout refresh_container;


	/**
	 * Set to true only in the LAYOUT_ID path, where it makes onClickHome close the screen instead
	 * of starting location selection.
	 */
	private boolean goback = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Opened through the inherited milanapp field under a fixed file name and kept in a
		// protected field so subclasses can read it.
		searchPref = milanapp.getSharedPreferences("milan_search_pref", MODE_PRIVATE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The layout is set in onStart rather than onCreate, so it is inflated again and its
		// listeners are attached again each time the activity becomes visible. This default stays
		// in place when there are no extras or the title matches no branch.
		setContentView(R.layout.milan_lib_ui_out_of_area_layout);

		// getExtras returns null when the intent was started without extras, hence the guard
		// below.
		Bundle b = this.getIntent().getExtras();

		if ( b != null ) {
			if (b.containsKey(TITLE_ID))
			{

				titleId = b.getInt(TITLE_ID);

				// Every branch calls setContentView before findViewById, since lookups only search
				// the current content view.
				if (titleId == R.string.title_favorite_offers) {
					setContentView(R.layout.saved_offers_out_of_area_layout);

				}
				else if (titleId == R.string.title_featured_offers){
					setContentView(R.layout.featured_out_of_area_layout);
					refresh_container = (LinearLayout) this.findViewById(R.id.header_refresh_container);
					header_button_refresh = (Button) this.findViewById(R.id.header_button_refresh);
					// If the layout lacks the refresh button, findViewById returns null and
					// setOnClickListener throws. The exception is logged, and the container keeps
					// the visibility its layout gives it.
					try{
						header_button_refresh.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v) {

										// The load is started before the list activity opens, and
										// finish removes this screen so Back from the list does
										// not return here.
										MilanTaskRunnerManager.getInstance(milanapp).startLoadCampaignPictures(null);

										Intent intent = new Intent(getApplicationContext(), FeaturedOffersListActivity.class);

										startActivity(intent);
										finish();
									}
								});
						// The container is shown only after the listener is attached, so a visible
						// refresh button always has a handler.
						refresh_container.setVisibility(LinearLayout.VISIBLE);
					}
					catch(NullPointerException e) { Log.e("Featured Offers Error: ", e.getMessage());}
				}
				else if (titleId == R.string.title_news_events){
					setContentView(R.layout.news_events_out_of_area_layout);
					refresh_container = (LinearLayout) this.findViewById(R.id.header_refresh_container);
					header_button_refresh = (Button) this.findViewById(R.id.header_button_refresh);
					try{
						header_button_refresh.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v) {

										// Same pattern as the featured branch: start the news and
										// events load, open its list, close this screen.
										MilanTaskRunnerManager.getInstance(milanapp).startloadingNewsEvents(null);

										Intent intent = new Intent(getApplicationContext(), OfferActivityListActivity.class);

										startActivity(intent);
										finish();
									}
								});
						refresh_container.setVisibility(LinearLayout.VISIBLE);
					}
					catch(NullPointerException e) { Log.e("Featured Offers Error: ", e.getMessage());}
				} else if (titleId == R.string.title_guide){
					setContentView(R.layout.guide_out_of_area_layout);
					refresh_container = (LinearLayout) this.findViewById(R.id.header_refresh_container);
					header_button_refresh = (Button) this.findViewById(R.id.header_button_refresh);
					try{
						header_button_refresh.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v) {

										// Starts the guide load, then opens GuideListActivity and
										// closes this screen.
										MilanTaskRunnerManager.getInstance(milanapp).startloadingGuideLocations(null,0);

										Intent intent = new Intent(getApplicationContext(), GuideListActivity.class);

										startActivity(intent);
										finish();
									}
								});
						refresh_container.setVisibility(LinearLayout.VISIBLE);
					}
					catch(NullPointerException e) { Log.e("Featured Offers Error: ", e.getMessage());}
				}

				else if ( ( titleId == R.string.title_categories ) ) {

					// The categories and shopping titles share the default layout and the same
					// refresh action, which reloads categories and opens CategoryListActivity.
					setContentView(R.layout.milan_lib_ui_out_of_area_layout);
					refresh_container = (LinearLayout) this.findViewById(R.id.header_refresh_container);
					header_button_refresh = (Button) this.findViewById(R.id.header_button_refresh);
					try{
						header_button_refresh.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v) {

										MilanTaskRunnerManager.getInstance(milanapp).startGetCategories(null);

										Intent intent = new Intent(getApplicationContext(), CategoryListActivity.class);

										startActivity(intent);
										finish();
									}
								});
						refresh_container.setVisibility(LinearLayout.VISIBLE);
					}
					catch(NullPointerException e) { Log.e("Featured Offers Error: ", e.getMessage());}
				}
				
				else if (titleId == R.string.title_shopping)
				{
					setContentView(R.layout.milan_lib_ui_out_of_area_layout);
					refresh_container = (LinearLayout) this.findViewById(R.id.header_refresh_container);
					header_button_refresh = (Button) this.findViewById(R.id.header_button_refresh);
					try{
						header_button_refresh.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v) {

										MilanTaskRunnerManager.getInstance(milanapp).startGetCategories(null);

										Intent intent = new Intent(getApplicationContext(), CategoryListActivity.class);

										startActivity(intent);
										finish();
									}
								});
						refresh_container.setVisibility(LinearLayout.VISIBLE);
					}
					catch(NullPointerException e) { Log.e("Featured Offers Error: ", e.getMessage());}
				}
				else if (titleId == R.string.title_locations_near)
				{
					setContentView(R.layout.milan_lib_ui_out_of_area_layout);
					refresh_container = (LinearLayout) this.findViewById(R.id.header_refresh_container);
					header_button_refresh = (Button) this.findViewById(R.id.header_button_refresh);
					try{
						header_button_refresh.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v) {

										// This branch loads through LocationsNearListManager
										// rather than MilanTaskRunnerManager.
										LocationsNearListManager.getInstance(milanapp).startLoadingLocationsNear(null, 10);
										Intent intent = new Intent(getApplicationContext(), LocationsNearListActivity.class);

										startActivity(intent);
										finish();
									}
								});
						refresh_container.setVisibility(LinearLayout.VISIBLE);
					}
					catch(NullPointerException e) { Log.e("Featured Offers Error: ", e.getMessage());}
				}
				else if (titleId == R.string.title_offers_near) {

					// The offer-list branches reuse one offers layout and replace its message with
					// the no-items warning. Any failure, such as a missing txt_message view, is
					// silently ignored.
					setContentView(R.layout.offers_out_of_area_layout);
					try {
						((TextView)findViewById(R.id.txt_message)).setText(R.string.warning_offer_list_no_items);
					} catch (Exception e) {}

				// Besides the null case logged by the inner catch, this outer catch also swallows
				// other failures from the lookups, for example a ClassCastException when a view
				// has an unexpected type.
				try
					{
						refresh_container = (LinearLayout)this.findViewById(R.id.header_refresh_container);
						header_button_refresh = (Button)this.findViewById(R.id.header_button_refresh);
						try
						{
							header_button_refresh.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v) {
									OffersNearListManager.getInstance(milanapp).startLoadingOffersNear(null, 10, "");
									Intent intent = new Intent(getApplicationContext(), OfferNearListActivity.class);
									startActivity(intent);
									finish();
								}
							});
							refresh_container.setVisibility(LinearLayout.VISIBLE);
						}
						catch (NullPointerException e)
						{
							Log.e("Out Of Area Activity Error: "

									, e.getMessage());
						}
					}
					catch (Exception e)
					{
					}
				}
				else if (titleId == R.string.title_top_ranked_deals)
				{
					// Same shape as the offers-near branch but without the outer catch; the
					// refresh starts the top-ten load and opens OfferListActivity.
					setContentView(R.layout.offers_out_of_area_layout);
					try {
						((TextView)findViewById(R.id.txt_message)).setText(R.string.warning_offer_list_no_items);
					} catch (Exception e) {}

					refresh_container = (LinearLayout)this.findViewById(R.id.header_refresh_container);
					header_button_refresh = (Button)this.findViewById(R.id.header_button_refresh);
					try
					{
						header_button_refresh.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v) {
								MilanTaskRunnerManager.getInstance(milanapp).startLoadTopTenOffers(null, 0);

								Intent intent = new Intent(getApplicationContext(), OfferListActivity.class);

								startActivity(intent);
								finish();
							}
						});
						refresh_container.setVisibility(LinearLayout.VISIBLE);
					}
					catch (NullPointerException e)
					{
						Log.e("Out Of Area Activity Error: "

								, e.getMessage());
					}
				}
				else if (titleId == R.string.title_time_limited_offers)
				{
					// The refresh here starts the limited-offer load and opens
					// LimitedTimeOfferListActivity.
					setContentView(R.layout.offers_out_of_area_layout);
					try {
						((TextView)findViewById(R.id.txt_message)).setText(R.string.warning_offer_list_no_items);
					} catch (Exception e) {}

					refresh_container = (LinearLayout)this.findViewById(R.id.header_refresh_container);
					header_button_refresh = (Button)this.findViewById(R.id.header_button_refresh);
					try
					{
						header_button_refresh.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v) {
								MilanTaskRunnerManager.getInstance(milanapp).startLoadLimitedOffers(null, 0);

								Intent intent = new Intent(getApplicationContext(), LimitedTimeOfferListActivity.class);

								startActivity(intent);
								finish();
							}
						});
						refresh_container.setVisibility(LinearLayout.VISIBLE);
					}
					catch (NullPointerException e)
					{
						Log.e("Featured Offers Error: "

								, e.getMessage());
					}
				}

			} else if (b.containsKey(LAYOUT_ID))	{
				// The caller chooses the layout, so no refresh button is wired in this path. The
				// home button gets a back arrow and goback makes it simply close the screen.
				setContentView(b.getInt(LAYOUT_ID));
				if (b.containsKey(TITLE_STR)) {
					strTitle = b.getString(TITLE_STR);
				}
				((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);
				goback  = true;
			}
		}


		// The settings button and website link are both optional in the layouts, and they share
		// one try block. If the settings button is missing, the resulting exception also skips
		// wiring the website link. NoSuchFieldError is caught in case an R id field is absent at
		// runtime.
		try
		{
			Button btnSettings = (Button) findViewById(R.id.button_settings);
			btnSettings.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openOptionsMenu();
				}
			});

			TextView txtWebsite = (TextView) findViewById(R.id.TextView03);
			txtWebsite.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String strWebsiteUrl = getString(R.string.app_website);
					// The website viewer is launched only when the app_website string is
					// non-empty; otherwise the tap does nothing.
					if ((strWebsiteUrl != null) && (!strWebsiteUrl.contentEquals(""))) {
						Intent i = new Intent(OutOfAreaActivity.this, WebSiteViewerActivity.class);
						i.putExtra("url", strWebsiteUrl);
						startActivity(i);
					}
				}
			});
		}
		catch (NoSuchFieldError e)
		{
		}
		catch (NullPointerException e)
		{
		}
		try
		{
			// A nonzero titleId takes precedence over strTitle. When neither is set, the layout's
			// own title text remains.
			if (titleId > 0) {
				((TextView)findViewById(R.id.titleBarTitle)).setText(titleId);
			} else if (strTitle.length() > 0) {
				((TextView)findViewById(R.id.titleBarTitle)).setText(strTitle);
			}
		}
		catch (NoSuchFieldError e)
		{
		}
		catch (NullPointerException e)
		{
		}

	}

	/**
	 * Any menu item closes this screen first, then the base class handles the selection.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		finish();
		return super.onOptionsItemSelected(item);
	}

	public void onDestroy()
	{
		super.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RADIUS_SELECT matches the location selection started in onClickHome. A cancelled
		// selection leaves this screen open.
		if ((requestCode == RADIUS_SELECT) && (resultCode == RESULT_OK)) {
			// Maps the stored titleId to the list activity to open after a location change. For
			// example, title_top_ranked_deals maps to OfferListActivity, while titleId 0 from the
			// LAYOUT_ID path or an unlisted id keeps the CategoryListActivity default. Unlike the
			// refresh buttons, this path starts no load itself.
			Class<?> intClass = CategoryListActivity.class;
			if (titleId == R.string.title_favorite_offers)
				intClass = FavoriteOffersListActivity.class;
			else if (titleId == R.string.title_featured_offers)
				intClass = FeaturedOffersListActivity.class;
			else if (titleId == R.string.title_news_events)
				intClass = OfferActivityListActivity.class;
			else if (titleId == R.string.title_guide)
				intClass = GuideListActivity.class;
			else if (titleId == R.string.title_categories)
				intClass = CategoryListActivity.class;
			else if (titleId == R.string.title_shopping)
				intClass = CategoryListActivity.class;
			else if (titleId == R.string.title_offers_near)
				intClass = OfferNearListActivity.class;
			else if (titleId == R.string.title_locations_near)
				intClass = LocationsNearListActivity.class;
			else if (titleId == R.string.title_top_ranked_deals)
				intClass = OfferListActivity.class;
			else if (titleId == R.string.title_time_limited_offers) {
				intClass = LimitedTimeOfferListActivity.class;
			}

			// finish keeps this screen out of the back stack once the list activity opens.
			Intent i = new Intent(getApplicationContext(), intClass);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Without goback, opens the location selection class supplied by the application object under
	 * RADIUS_SELECT, whose result returns to onActivityResult. With goback, it only closes the
	 * screen.
	 */
	public void onClickHome(View v) {
		if (!goback) {
			Intent intent = new Intent(getApplicationContext(), ((MilanApp)getApplication()).getLocationSelectClass());
			startActivityForResult(intent, RADIUS_SELECT);
		} else {
			finish();
		}
	}

	/**
	 * Opens the same options menu as the settings button; choosing any item closes this screen
	 * through onOptionsItemSelected.
	 */
	public void onClickMenu(View v)
	{
		openOptionsMenu();
	}
}

/*
 * Shows the detail screen for one location passed in the launching intent as a Loc parcelable.
 * onCreate fills the name, an address laid out by the configured locale, the phone number, payment
 * types and a remotely loaded photo, and wires buttons for gallery, video, website, about dialog,
 * map, photo sharing and feedback, hiding several of them when their data is empty or a resource
 * flag disables them. The offer list is built later, on the first onResume, through populateList.
 * That method picks a category-sectioned adapter or a flat adapter from a flag read in onCreate,
 * and OICL reads the same flag to decide how a tapped row is resolved. The shared state that ties
 * these steps together is currentLoc, the two flags and whichever adapter exists.
 */
package com.zalsanix.milan.ui.activity.location;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.feedback.FeedbackActivity;
import com.zalsanix.milan.ui.activity.gallery.GalleryShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.photo.PhotoShareActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.adapters.SectionedOffersAdapter;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocationShowActivity extends MainMenuActivity
{
	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";

	/**
	 * Extras key for the Loc parcelable. It is read from the incoming intent and reused on the
	 * intents this screen starts.
	 */
	public static final String L_LOCATION = "com.zalsanix.milan.api.pojos.Loc";
	/**
	 * Optional boolean extra. When it is absent, the value defaults to false.
	 */
	public static final String FROM_COUPON_BOOK = "from_coupon_book";

	private ListView offerlist;
	private Loc currentLoc;
	private Offer mClickedOffer;
	/**
	 * Boxed flags assigned in onCreate from string resources. onCreate runs before onResume and
	 * before any list click, so they are set before populateList or OICL unboxes them.
	 */
	private Boolean _includesOfferCategories;
	private Boolean _use_supermarket_offer_list_item;
	/**
	 * Only one of the two adapters is ever created, chosen by _includesOfferCategories. onResume
	 * uses whichever is non-null to decide between refreshing and building.
	 */
	private SectionedOffersAdapter sectionedOfferAdapter;
	private OfferAdapter offerAdapter;
	private Boolean _fromCouponBook;
	private ImageButton btn_video;
	/**
	 * Both credentials are read from resources in onCreate and passed to every TrackUtil call on
	 * this screen.
	 */
	private String loginName = "";
	private String loginPassword = "";

	/**
	 * Created only when the location has a photo URL, so it stays null otherwise.
	 */
	public ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_location_show_images);
		Bundle extras = getIntent().getExtras();
		// Precondition: the intent must carry extras holding a Loc under L_LOCATION. Nearly every
		// later step dereferences currentLoc without a null check.
		currentLoc = extras.getParcelable(L_LOCATION);

		if (extras.containsKey(FROM_COUPON_BOOK))
		{
            _fromCouponBook = extras.getBoolean(FROM_COUPON_BOOK, false);
        }
		else
		{
            _fromCouponBook = false;
        }

        String includeOfferCategoriesString = getString(R.string.include_offer_categories);
        // True only for the exact, case-sensitive string "true". The photo-share and feedback
        // flags further down use equalsIgnoreCase instead.
        _includesOfferCategories = includeOfferCategoriesString.contentEquals("true");
		String _useSupermarketString = getString(R.string.use_supermarket_offer_list_item);
		_use_supermarket_offer_list_item = _useSupermarketString.contentEquals("true");


        offerlist = (ListView) findViewById(R.id.locshow_offerlistview);
        offerlist.setOnItemClickListener(OICL);
        getWindow().setBackgroundDrawableResource(R.color.color_white);
        // A transparent cache colour hint keeps the white window background visible while the
        // list scrolls.
        offerlist.setCacheColorHint(Color.TRANSPARENT);

        if(_use_supermarket_offer_list_item)
        {
            // The supermarket item style removes the list dividers.
            offerlist.setDividerHeight(0);
        }

        Button btnGallery = (Button) findViewById(R.id.locshow_button_gallery);
        // The gallery button is shown only for a non-empty image list, and it hands the whole Loc
        // to the gallery screen.
        if(currentLoc.getImages() != null && currentLoc.getImages().size() > 0){
	        btnGallery.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putParcelable(L_LOCATION, currentLoc);

					Intent i = new Intent(LocationShowActivity.this, GalleryShowActivity.class);
					i.putExtras(bundle);
					startActivity(i);
				}
	        });
        }else{
        	btnGallery.setVisibility(View.GONE);
        }

        btn_video = (ImageButton) findViewById(R.id.btn_video);
        // A non-empty video URL is opened with ACTION_VIEW, so an external app that handles the
        // URL plays it.
        if(currentLoc.getVideoUrl() != null && currentLoc.getVideoUrl().length() > 0){
	        btn_video.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(currentLoc.getVideoUrl()));
					startActivity(intent);
	        	}
	        });
	        btn_video.setVisibility(View.VISIBLE);
        }else{
        	btn_video.setVisibility(View.GONE);
        }

        loginName = getResources().getString(R.string.configurable_login_name);
		loginPassword = getResources().getString(R.string.configurable_login_password);

        TextView txt_name = (TextView) findViewById(R.id.locshow_name);
        txt_name.setText(currentLoc.getName());
		// Tapping the name toggles the details panel and swaps the arrow drawable to match. The
		// fade-in animation plays only when the panel expands.
		txt_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View details_layout = findViewById(R.id.rl_location_details);
				TextView txt_name = (TextView) findViewById(R.id.locshow_name);
				if(details_layout.getVisibility() == View.VISIBLE)
				{
					details_layout.setVisibility(View.GONE);
					txt_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.draw_round_arrow_button_down, 0);
				}
				else
				{
					details_layout.setVisibility(View.VISIBLE);
					details_layout.setAnimation(AnimationUtils.loadAnimation(LocationShowActivity.this, android.R.anim.fade_in));
					txt_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.draw_round_arrow_button_up, 0);
				}
			}
		});
        // For "en" the first line is the street and the second is city, comma resource, state and
        // zip. For "ja" the first line is zip, state and city, and the street moves to the second
        // line. Any other locale leaves both views as the layout defines them.
        String locale = getString(R.string.configurable_locale);
        if (locale.contentEquals("en")) {
            ((TextView) findViewById(R.id.locshow_address1)).setText(currentLoc.getAddress1());
			((TextView) findViewById(R.id.locshow_citystatezip)).setText(currentLoc.getCity() + getString(R.string.comma) + " " + currentLoc.getState() + " "
					+ currentLoc.getZip());
        }else if(locale.contentEquals("ja"))
        {
        	((TextView) findViewById(R.id.locshow_address1)).setText(currentLoc.getZip() + " " + currentLoc.getState() + " "
					+ currentLoc.getCity());
			((TextView) findViewById(R.id.locshow_citystatezip)).setText(currentLoc.getAddress1());
			
        }

        // The formatted number is assumed non-null. An empty number hides the phone view, so its
        // click listener below can never fire.
        if(currentLoc.getFormatted_phone_number().length()>0)
        {
        	((TextView) findViewById(R.id.locshow_phonenumber)).setText(currentLoc.getFormatted_phone_number());
        }
        else
        {
        	((TextView) findViewById(R.id.locshow_phonenumber)).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.locshow_paymenttypes)).setText(currentLoc.getPayment_types());
        TextView titleBarTitle = (TextView) findViewById(R.id.titleBarTitle);
        titleBarTitle.setText(currentLoc.getName());
        
		// Map header is hidden and photo and feedback headers are shown. The resource flags read
		// further down may hide those two again.
		findViewById(R.id.header_map_container).setVisibility(View.GONE);
		findViewById(R.id.header_photo_container).setVisibility(View.VISIBLE);
		findViewById(R.id.header_feedback_container).setVisibility(View.VISIBLE);

        String imgUrl = currentLoc.getPhoto();
        if (imgUrl != null && !imgUrl.contentEquals("")) {
        	imageLoader =  new ImageLoader();
        	
			ImageView iv = (ImageView) findViewById(R.id.locshow_photo);

			// A relative photo path is appended unchanged to the API base URL. For example,
			// "img/a.jpg" becomes base + "img/a.jpg", so the base must supply any separator.
			if (!UrlUtil.isAbsoluteUrl(imgUrl)) {
				imgUrl = UrlUtil.getApiUrl(this) + imgUrl;
			}

			// Both callbacks find the progress spinner through the image's parent and hide it. On
			// error, the image shows the default location drawable instead of staying blank.
			ImageLoader.BindResult bindResult = imageLoader.bind(iv, imgUrl, new ImageLoader.Callback() {
				@Override
				public void onImageLoaded(ImageView imageView, String url) {
					imageView.setVisibility(View.VISIBLE);
					imageView.startAnimation(AnimationUtils.loadAnimation(LocationShowActivity.this, android.R.anim.fade_in));
					((View) imageView.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
				}

				@Override
				public void onImageError(ImageView imageView, String url, Throwable error) {
					((View) imageView.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageResource(R.drawable.milan_lib_ui_location_default_medium);
				}
			});
			// While the bound image loads, the view is hidden, given the default drawable and the
			// spinner is shown.
			iv.setVisibility(View.INVISIBLE);
			iv.setImageResource(R.drawable.milan_lib_ui_location_default_medium);
			findViewById(R.id.pbLoader).setVisibility(View.VISIBLE);
			
			Log.i(MY_DEBUG_TAG, bindResult.toString());

		}

        Button websiteButton = (Button) findViewById(R.id.locshow_button_website);

        // With no URL the website button is hidden. Otherwise the page opens inside the app's
        // WebSiteViewerActivity with a view name built from the location name.
        if (currentLoc.getUrl() == null || currentLoc.getUrl().length() == 0) {
            websiteButton.setVisibility(View.GONE);
        } else {
            websiteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	Intent intent = new Intent(LocationShowActivity.this, WebSiteViewerActivity.class);
    				intent.putExtra("url", currentLoc.getUrl());
    				intent.putExtra("trackerViewName", currentLoc.getName() + " Web Page Screen");
    				startActivity(intent);
                }
            });

        }

        TextView phoneNumber = (TextView) findViewById(R.id.locshow_phonenumber);
        phoneNumber.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The number is trimmed and prefixed with "tel:". ACTION_CALL dials directly
                // rather than opening the dialer, and Android requires the CALL_PHONE permission
                // for that.
                String uri = "tel:" + currentLoc.getFormatted_phone_number().trim();
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                // The tap is tracked like the offer clicks here; this screen knows no category.
                new TrackUtil().trackPhoneNumberClick(UrlUtil.getApiUrl(LocationShowActivity.this), loginName, loginPassword, currentLoc, "", getString(R.string.configurable_campaign_id), (MilanApp) getApplication());
                // The call is started first, and the toast repeating the number is shown
                // afterwards.
                startActivity(intent);
                Toast.makeText(getApplicationContext(), getString(R.string.about_to_dial) + ": " + currentLoc.getFormatted_phone_number(), Toast.LENGTH_LONG).show();
            }
        });

        Button aboutButton = (Button) findViewById(R.id.locshow_button_about);

        // The about button exists only when the location has a description. The opening hours are
        // optional extra content in the dialog.
        if (currentLoc.getDescription() == null || currentLoc.getDescription().length() == 0) {
            aboutButton.setVisibility(View.GONE);
        } else {
            aboutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(LocationShowActivity.this);

                    String dialogString = "";
                    if(currentLoc.getHours_of_operation() != null && currentLoc.getHours_of_operation().length() > 0)
                    {
                    	String hoursString = getString(R.string.hours) + "\n";
                        // "; " is replaced before ";" so the separator's trailing space does not
                        // start the next line. For example, "Mon 9-5; Tue 9-5;Wed 9-5" becomes
                        // "Mon 9-5\nTue 9-5\nWed 9-5".
                        String HoursTemp = currentLoc.getHours_of_operation().replace("; ", "\n");
                        HoursTemp = HoursTemp.replaceAll(";", "\n");
                        hoursString += HoursTemp + "\n";
                        dialogString += hoursString;
                    }
                    // The title is omitted when R.string.locale is "ja" or the app name matches
                    // one specific value. R.string.locale is a different resource from the
                    // configurable_locale used for the address.
                    if(!(getString(R.string.locale).contentEquals("ja") || getString(R.string.app_name).contentEquals("旅マルシェ")))
                    {
                    	dialog.setTitle(getString(R.string.locshow_buttontext_about));
                    }
                    dialogString += getString(R.string.about);
                    dialogString += "\n\n";
                    dialogString += currentLoc.getDescription();

                    dialog.setMessage(dialogString);

                    // The go-back button does nothing itself, because the dialog closes on any
                    // button press.
                    dialog.setNegativeButton(getString(R.string.go_back), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    dialog.show();
                    // The view is tracked after the dialog is shown, once per tap.
                    EasyTracker.getTracker().trackView("About: " + currentLoc.getName());
                }
            });

        }

        Button mapButton = (Button) findViewById(R.id.locshow_button_mapit);
        // The map button is always active and passes the location as a one-element list under the
        // map screen's extras key.
        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(LocationShowActivity.this, LocationsMapActivity.class);
                ArrayList<Loc> locList = new ArrayList<Loc>();
				locList.add(currentLoc);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locList);
                intent.putExtra("MapTitle", currentLoc.getName());
				intent.putExtra("trackerViewName", currentLoc.getName() + " Map Screen");
                startActivity(intent);
            }
        });
        

        
        String dissablePhotoShare=getString(R.string.dissablePhotoShare);
		// The check ignores case, so "TRUE" also hides the photo-share header. Otherwise the
		// header button opens photo sharing for this location.
		if(dissablePhotoShare.equalsIgnoreCase("true"))
		{
			findViewById(R.id.header_photo_container).setVisibility(View.GONE);
		}
		else{
        findViewById(R.id.header_button_photo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(LocationShowActivity.this, PhotoShareActivity.class);
    			i.putExtra(L_LOCATION, currentLoc);
    			i.putExtra("trackerViewName", currentLoc.getName() + " Photo Share Screen");
    			startActivity(i);				
			}
        });}
		
		String dissableFeedback = getString(R.string.dissableFeedback);
		// Same rule as photo sharing: a case-insensitive "true" hides the feedback header, and
		// otherwise the button opens feedback for this location.
		if(dissableFeedback.equalsIgnoreCase("true"))
		{
			findViewById(R.id.header_feedback_container).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.header_button_feedback).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(LocationShowActivity.this, FeedbackActivity.class);
	    			i.putExtra(L_LOCATION, currentLoc);
	    			i.putExtra("trackerViewName", currentLoc.getName() + " Feedback Screen");
	    			startActivity(i);
				}
			});
		}
		
		ImageButton homeButton = (ImageButton) findViewById(R.id.header_button_home);
		// The home button shows a back arrow, and onClickHome only finishes this screen.
		homeButton.setImageResource(R.drawable.back_arrow);
    }

	/**
	 * Resolves a tapped row in one of two ways, matching the adapter populateList installed. With
	 * categories, a header row toggles its section and an offer row is tracked and opened. Without
	 * categories, the row is always an offer.
	 */
	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
			if(_includesOfferCategories)
			{
				// position indexes the sectioned adapter, whose rows mix category headers and
				// offers.
				Object clickedObj = sectionedOfferAdapter.getItem(position);
				try{
					// A null item may be a section header; fall back to the previous position
					if(clickedObj == null)
					{
						clickedObj = sectionedOfferAdapter.getItem(position - 1);
					}
					if(clickedObj == null){return;}
					// The exact class is compared rather than using instanceof, so a subclass of
					// OfferCategory or Offer matches neither branch and the tap is ignored.
					if (clickedObj.getClass().equals(OfferCategory.class))
					{
						// Toggling is allowed only with more than one section. A single section is
						// expanded when built and stays expanded.
						if(sectionedOfferAdapter.getSectionsCount() > 1)
						{
							Integer selected_category_id = ((OfferCategory)clickedObj).get_category_id();
							if(!sectionedOfferAdapter.isSectionSelected(selected_category_id))
							{
								sectionedOfferAdapter.expandSection(selected_category_id);
							}
							else
							{
								sectionedOfferAdapter.collapseSection(selected_category_id);
							}
						}
						return;
					}
					else if (clickedObj.getClass().equals(Offer.class))
					{
						// The tap is tracked before OfferShowActivity starts. The offer travels
						// serialized, and from_coupon_book is always false from this screen.
						mClickedOffer = (Offer)clickedObj;
						//This code does the tracking the offer.
						new TrackUtil().trackOfferClick(UrlUtil.getApiUrl(LocationShowActivity.this), loginName, loginPassword, mClickedOffer, getString(R.string.configurable_campaign_id), (MilanApp)getApplication());

						Bundle bundle = new Bundle();
						bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", mClickedOffer);
						bundle.putBoolean("from_coupon_book", false);

						Intent intent = new Intent(LocationShowActivity.this, OfferShowActivity.class);
						intent.putExtra("trackerViewName", mClickedOffer.getLocation_name() + " Offer From Favorites: " + mClickedOffer.getHeadline());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}catch (Exception ex)
				{
					Toast toast = Toast.makeText(getApplicationContext(), "Error: Object selected was: " + clickedObj, Toast.LENGTH_LONG);
					toast.show();
					return;
				}
			}
			else
			{
				// The row id, cast to int, is used as the index, which relies on the flat
				// adapter's item ids equalling list positions.
				mClickedOffer = offerAdapter.getItem((int) id);
				//This code does the tracking the offer.
				new TrackUtil().trackOfferClick(UrlUtil.getApiUrl(LocationShowActivity.this), loginName, loginPassword, mClickedOffer, getString(R.string.configurable_campaign_id), (MilanApp)getApplication());

				Bundle bundle = new Bundle();
				bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", mClickedOffer);
				bundle.putBoolean("from_coupon_book", false);

				Intent intent = new Intent(LocationShowActivity.this, OfferShowActivity.class);
				intent.putExtra("trackerViewName", mClickedOffer.getLocation_name() + " Offer From Favorites: " + mClickedOffer.getHeadline());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

    };
    
    /**
     * On the first resume no adapter exists, so the list is built. Later resumes only refresh the
     * existing adapter. A location with no offers never gets an adapter, so every resume retries
     * populateList.
     */
    @Override
	protected void onResume()
	{
		super.onResume();

		if (sectionedOfferAdapter != null)
		{
			sectionedOfferAdapter.notifyDataSetChanged();
		}
		else if (offerAdapter != null)
		{
			offerAdapter.notifyDataSetChanged();
		}
		else
		{
			populateList();
		}
	}

    /**
     * Home button handler, which closes this screen.
     */
    public void onClickHome(View v)
    {
    	this.finish();
    }

	@Override
	public void onClickMenu(View v)
	{
		// Opens the options menu that MainMenuActivity supplies.
		openOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// RADIUS_SELECT is inherited. A successful result for it closes this screen as well.
		if (requestCode == RADIUS_SELECT && resultCode == RESULT_OK)
		{
			finish();
		}
	}

	private void populateList()
	{
		// With a null or empty offer list nothing is installed and the list stays empty.
		if(currentLoc.getOffers() == null || currentLoc.getOffers().size() <= 0)
		{
			return;
		}
		if (_includesOfferCategories)
		{
			buildOfferSectionedList();
			offerlist.setAdapter(sectionedOfferAdapter);
		}
		else
		{
			// The previous flat adapter is emptied before a new one replaces it.
			if (offerAdapter != null)
			{
				offerAdapter.clear();
				offerAdapter.notifyDataSetChanged();
			}
			offerAdapter = new OfferAdapter(LocationShowActivity.this, R.layout.milan_lib_ui_list_item_limited_time_offer, currentLoc.getOffers(), true, null);
			offerlist.setAdapter(offerAdapter);
		}
	}

	private void buildOfferSectionedList()
	{
		// The sectioned adapter is created on first use. It is recreated when the existing one has
		// exactly one section, and otherwise reused, with setAllSections below replacing its
		// contents.
		if (sectionedOfferAdapter == null)
		{
			sectionedOfferAdapter = new SectionedOffersAdapter(LocationShowActivity.this, R.layout.milan_lib_ui_section_item, getResources().getColor(
					R.color.section_border_color), true, "", _use_supermarket_offer_list_item,false);
		}
		else if (sectionedOfferAdapter.getSectionsCount() == 1)
		{
			sectionedOfferAdapter = new SectionedOffersAdapter(LocationShowActivity.this, R.layout.milan_lib_ui_section_item, getResources().getColor(
					R.color.section_border_color), true, "", _use_supermarket_offer_list_item, false);
		}
		
		ArrayList<Offer> offers = currentLoc.getOffers();
		ArrayList<OfferCategory> categorySections = new ArrayList<OfferCategory>();
		Map<OfferCategory, ArrayList<Offer>> offerSections = new LinkedHashMap<OfferCategory, ArrayList<Offer>>();

		// Collects distinct categories in first-seen order. Fresh copies are made so that adding
		// counts to the names later does not change the category objects held by the offers.
		// Deduplication relies on OfferCategory's equality, and every offer must have a non-null
		// category.
		for(Offer offer : offers)
		{
			OfferCategory temp_category = new OfferCategory();
			temp_category.set_category_id(offer.getOfferCategory().get_category_id());
			temp_category.set_category_name(offer.getOfferCategory().get_category_name());
			if(!categorySections.contains(temp_category))
			{
				categorySections.add(temp_category);
			}
		}
		// Each distinct category gathers the offers that share its id. The LinkedHashMap keeps
		// sections in the order categories first appeared.
		for (OfferCategory offerCategory : categorySections)
		{
			ArrayList<Offer> tempList = new ArrayList<Offer>();
			for(Offer o : offers)
			{
				if (o.getOfferCategory().get_category_id() == offerCategory.get_category_id())
				{
					tempList.add(o);
				}
			}
			if(!tempList.isEmpty())
			{
				// A named category gets its offer count appended. For example, "Bakery" with 3
				// offers becomes "Bakery (3)".
				if(!offerCategory.get_category_name().contentEquals(""))
				{
					offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
					offerSections.put(offerCategory, tempList);
				}
				else
				{
					// A category with an empty name also gets the "%s (%s)" count suffix. If an
					// equal key is already present, the new offers are added to that key's list
					// instead of replacing it.
					if (offerSections.containsKey(offerCategory))
					{
						ArrayList<Offer> curr_list = offerSections.get(offerCategory);
						curr_list.addAll(tempList);
						offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
						offerSections.put(offerCategory, curr_list);
					}
					else
					{
						offerCategory.set_category_name(String.format("%s (%s)", offerCategory.get_category_name(), String.valueOf(tempList.size())));
						offerSections.put(offerCategory, tempList);
					}
				}
			}
		}
		// The adapter receives the complete section map at once.
		sectionedOfferAdapter.setAllSections(offerSections);
		if(categorySections.size() == 1)
		{
			// With a single category, its section is expanded immediately, because OICL refuses to
			// toggle when there is only one section.
			sectionedOfferAdapter.expandSection(categorySections.get(0).get_category_id());
		}
	}
}

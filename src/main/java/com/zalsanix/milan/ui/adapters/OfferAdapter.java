/*
 * Shows offers in one of two row styles chosen at construction. The plain style has a separate
 * layout for limited-time offers, and the richer style adds an image, an expiry date and an
 * add-to-shopping-list section. Each getView call inflates a fresh row and fills it from the offer
 * list shared with ArrayAdapter. In edit mode, checkboxes appear and their state is kept in
 * selectedOffers as string ids; setOfferSelected and setAllOffersSelected change nothing unless
 * setEditMode(true) was called first. Richer rows cache loaded drawables by image URL and read
 * SharedPreferences to mark offers that are already saved.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class OfferAdapter extends ArrayAdapter<Offer> {
	private static final String LOG_KEY = "Offer Adapter";

	private Activity activity;
	private ArrayList<Offer> offersList;
	/**
	 * When true, getViewTypeCount defers to the superclass; otherwise it reports one view type per
	 * offer.
	 */
	private boolean isOnlySection;
	/**
	 * When true, rows hide the distance and show the subheading instead of measuring to the
	 * offer's location.
	 */
	private boolean isLocShowList;
	private boolean isEditing;
	/**
	 * Ids of checked offers, as produced by String.valueOf(offer.getId()); both selection methods
	 * skip ids already present.
	 */
	private ArrayList<String> selectedOffers;

	/**
	 * If this is null, checkboxes get a built-in listener that casts the activity to
	 * FavoriteOffersListActivity.
	 */
	private CompoundButton.OnCheckedChangeListener _checkedListener;
	/**
	 * Attached to the add-to-list section of richer rows for offers not yet saved; that section's
	 * tag carries the offer id.
	 */
	private OnClickListener _addToListListener;
	/**
	 * Chooses buildSuperOfferListItem over buildOfferListItem; only the constructor that takes
	 * both listeners sets it to true.
	 */
	private boolean _use_super_offer_item;

	// image caching
	private Hashtable<String, Drawable> cachedImages;
	/**
	 * Set only by the richer-row constructor; when true, the add-to-list section is hidden.
	 */
	private boolean isFavorites;

	/**
	 * Builds plain rows with a checkbox listener supplied by the caller; no image cache is
	 * created.
	 */
	public OfferAdapter(Activity act, int textViewResourceId,
			ArrayList<Offer> items, boolean isLocShow,
			OnCheckedChangeListener listener) {
		super(act, textViewResourceId, items);
		this.offersList = items;
		this.activity = act;
		this.isLocShowList = isLocShow;
		this.selectedOffers = new ArrayList<String>();
		this._checkedListener = listener;
		this._use_super_offer_item = false;
	}

	/**
	 * This is the only constructor that creates cachedImages, and the only one that turns on
	 * richer rows, which are the only users of that cache.
	 */
	public OfferAdapter(Activity act, int textViewResourceId,
			ArrayList<Offer> items, boolean isLocShow, boolean isFavorites,
			OnCheckedChangeListener listener, OnClickListener li) {
		super(act, textViewResourceId, items);
		this.offersList = items;
		this.activity = act;
		this.isLocShowList = isLocShow;
		this.selectedOffers = new ArrayList<String>();
		this._checkedListener = listener;
		this._addToListListener = li;
		this.cachedImages = new Hashtable<String, Drawable>();
		this._use_super_offer_item = true;
		this.isFavorites = isFavorites;
	}

	/**
	 * Builds plain rows with the built-in checkbox listener, since _checkedListener stays null.
	 */
	public OfferAdapter(Context context, int textViewResourceId,
			ArrayList<Offer> items, Activity act, boolean isLocShow) {
		super(context, textViewResourceId, items);
		this.offersList = items;
		this.activity = act;
		this.isLocShowList = isLocShow;
		this.selectedOffers = new ArrayList<String>();
		this._use_super_offer_item = false;
	}

	public void setIsOnlySection(boolean val) {
		this.isOnlySection = val;
	}

	/**
	 * Replaces the contents of the shared list; unlike addAllOffers, it sends no change
	 * notification.
	 */
	public void setAllOffers(ArrayList<Offer> offers) {
		offersList.clear();
		offersList.addAll(offers);
	}

	public void addAllOffers(ArrayList<Offer> offers) {
		offersList.addAll(offers);
		this.notifyDataSetChanged();
	}

	public void setEditMode(boolean value) {
		isEditing = value;
		this.notifyDataSetChanged();
	}

	/**
	 * Does nothing outside edit mode. An id already present is not added twice, and no redraw is
	 * requested.
	 */
	public void setOfferSelected(String offerId, boolean value) {
		if (isEditing) {
			if (value) {
				if (!selectedOffers.contains(offerId)) {
					selectedOffers.add(offerId);
				}
			} else {
				selectedOffers.remove(offerId);
			}
		}
	}

	/**
	 * Selecting adds every missing id. Deselecting clears the selection only when its count equals
	 * the offer count, so with 3 of 5 offers selected, all 3 stay selected. Rows are redrawn only
	 * in edit mode.
	 */
	public void setAllOffersSelected(boolean value) {
		if (isEditing) {
			if (value) {
				for (Offer offer : offersList) {
					if (!selectedOffers.contains(String.valueOf(offer.getId()))) {
						selectedOffers.add(String.valueOf(offer.getId()));
					}
				}
			} else {
				if (selectedOffers.size() == offersList.size()) {
					selectedOffers.clear();
				}
			}
			notifyDataSetChanged();
		}

	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes show up in the adapter.
	 */
	public ArrayList<Offer> getAllOffers() {
		return this.offersList;
	}

	public ArrayList<String> getSelectedOffers() {
		return this.selectedOffers;
	}

	public boolean getIsOfferSelected(String offerId) {
		return selectedOffers.contains(offerId);
	}

	@Override
	public int getCount() {
		return offersList.size();
	}

	@Override
	public Offer getItem(int pos) {
		// Returns null for an empty list; in a non-empty list, a position out of range makes
		// ArrayList.get throw.
		if (offersList != null && !offersList.isEmpty()) {
			return offersList.get(pos);
		} else {
			return null;
		}
	}

	@Override
	public int getViewTypeCount() {
		if (isOnlySection) {
			// Logic is being handled by the superclass.
			int viewTypeCount = super.getViewTypeCount();
			Log.i(LOG_KEY,  "getViewTypeCount(): " 
					+ "isOnlySection=true, Return:" + viewTypeCount);
			return viewTypeCount;
		} else {
			// Logs the raw size, which is 0 for an empty list even though 1 is returned.
			Log.i(LOG_KEY,  "getViewTypeCount(): " 
					+ "isOnlySection=false, Return:" + offersList.size());
			// When isOnlySection is false, the view type count equals the number of offers, and
			// is 1 for none, as a list view takes no fewer.
			return Math.max(1, offersList.size());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is passed on, but both builders inflate a new row anyway; if the offer is
		// null, convertView is returned unchanged.
		View v = convertView;
		final Offer offer = this.offersList.get(position);

		if (offer != null) {
			if (_use_super_offer_item) {
				v = buildSuperOfferListItem(v, offer, parent);
			} else {
				v = buildOfferListItem(v, offer, parent);
				// Only plain rows fade in; richer rows are returned without an animation.
				v.startAnimation(AnimationUtils.loadAnimation(this.activity,
						android.R.anim.fade_in));
			}
		}

		return v;
	}

	private View buildOfferListItem(View v, final Offer offer, ViewGroup parent) {
		final OfferViewHolder holder = new OfferViewHolder();
		// check if limited time offer
		boolean isTimed = false;
		// Only the exact string "true" marks an offer as timed; null or any other value does not.
		if (offer.getTimed() != null) {
			isTimed = offer.getTimed().contentEquals("true");
		}

		// Timed offers get their own layout with a time-left field, except in edit mode, where
		// they use the normal layout so the checkbox is present.
		if (isTimed && (!isEditing)) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(
					R.layout.milan_lib_ui_list_item_limited_time_offer, parent,
					false);
			holder.toptext = (TextView) v.findViewById(R.id.toptext);
			holder.bottomtext = (TextView) v.findViewById(R.id.bottomtext);
			holder.distance = (TextView) v.findViewById(R.id.distance);
			holder.timeleftvalue = (TextView) v
					.findViewById(R.id.timeleftvalue);
			v.setTag(holder);

			holder.timeleftvalue.setText(offer.getTime_left());

		} else {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.milan_lib_ui_list_item_offer, parent, false);
			// A timed offer shown in edit mode gets a background colour to set it apart.
			if (isTimed) {
				// highlight the timed item
				v.setBackgroundColor(0x55FF5555);
			}
			holder.checkBox = (CheckBox) v.findViewById(R.id.ckbSelected);
			holder.toptext = (TextView) v.findViewById(R.id.toptext);
			holder.bottomtext = (TextView) v.findViewById(R.id.bottomtext);
			holder.distance = (TextView) v.findViewById(R.id.distance);

			v.setTag(holder);

			if (isEditing) {
				holder.checkBox.setVisibility(View.VISIBLE);
				// setChecked runs before any listener is attached, so restoring the saved state
				// does not call back into setOfferSelected.
				holder.checkBox.setChecked(getIsOfferSelected(String
						.valueOf(offer.getId())));
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}

			// set the on check listener.
			if (_checkedListener == null) {
				// The built-in listener updates the selection and then tells the activity whether
				// every offer is checked. For example, with 4 offers, checking the fourth calls
				// checkSelectAll(true, true), and any other count calls checkSelectAll(false,
				// false).
				holder.checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// on click toggle if contained in list.
								setOfferSelected(String.valueOf(offer.getId()),
										isChecked);
								if (selectedOffers.size() == offersList.size()) {
									((FavoriteOffersListActivity) activity)
											.checkSelectAll(isChecked, true);
								} else {
									((FavoriteOffersListActivity) activity)
											.checkSelectAll(false, false);
								}
							}
						});
			} else {
				holder.checkBox.setOnCheckedChangeListener(_checkedListener);
			}

			// The offer is stored in the checkbox tag so a shared external listener can tell which
			// offer was toggled.
			holder.checkBox.setTag(offer);
		}
		holder.toptext.setText(offer.getHeadline());
		if (!isLocShowList) {
			holder.bottomtext.setText(offer.getLocation_name());

			// A unit label of exactly "km" selects kilometres; any other label selects miles.
			String smallUnits = activity.getResources().getString(
					R.string.unit_small);

			float distance = 0f;
			if (smallUnits.equals("km")) {
				distance = LocationUtil.getDistanceInKilometersToPoint(
						offer.getLocation_lat(), offer.getLocation_lng(),
						(MilanApp) activity.getApplication());
			} else {
				distance = LocationUtil.getDistanceInMilesToPoint(
						offer.getLocation_lat(), offer.getLocation_lng(),
						(MilanApp) activity.getApplication());
			}
			// append the unit
			StringBuffer sb = new StringBuffer();
			// For example, a distance of 1.5 with the label "km" is shown as "1.50 km".
			sb.append(String.format("%.2f", distance));
			sb.append(' ');
			sb.append(smallUnits);
			holder.distance.setText(sb.toString());

		} else {
			// Location-show lists hide the distance and show the subheading instead of the
			// location name.
			holder.distance.setVisibility(View.GONE);
			holder.bottomtext.setText(offer.getSubheading());
		}

		return v;
	}

	private View buildSuperOfferListItem(View v, final Offer offer,
			ViewGroup parent) {
		// Always inflates the richer layout; in edit mode the checkbox replaces the image,
		// otherwise the image is loaded.
		final SuperOfferViewHolder holder = new SuperOfferViewHolder();
		
		LayoutInflater vi = (LayoutInflater) activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.milan_lib_ui_list_item_offer_super, parent, false);
		
		holder.checkBox = (CheckBox) v.findViewById(R.id.ckbSelected);
		holder.offer_image = (ImageView) v.findViewById(R.id.offer_image);
		holder.pbLoader = (ProgressBar) v.findViewById(R.id.offer_img_loader);
		holder.toptext = (TextView) v.findViewById(R.id.toptext);
		holder.bottomtext = (TextView) v.findViewById(R.id.bottomtext);
		holder.distance = (TextView) v.findViewById(R.id.distance);
		holder.expiration_text = (TextView) v.findViewById(R.id.expiration_text);
		holder.ly_bottom_offer_content = (RelativeLayout) v.findViewById(R.id.ly_bottom_offer_content);
		holder.img_add_to_fav = (ImageView) v.findViewById(R.id.img_add_to_fav);
		holder.lbl_add_to_fav = (TextView) v.findViewById(R.id.lbl_add_to_fav);

		v.setTag(holder);

		if (isEditing) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(getIsOfferSelected(String
					.valueOf(offer.getId())));
			holder.offer_image.setVisibility(View.GONE);
			
			// set the on check listener.
			if (_checkedListener == null) {
				holder.checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// on click toggle if contained in list.
								setOfferSelected(String.valueOf(offer.getId()),
										isChecked);
								if (selectedOffers.size() == offersList.size()) {
									((FavoriteOffersListActivity) activity)
											.checkSelectAll(isChecked, true);
								} else {
									((FavoriteOffersListActivity) activity)
											.checkSelectAll(false, false);
								}
							}
						});
			} else {
				holder.checkBox.setOnCheckedChangeListener(_checkedListener);
			}

			// Tagged with the offer for an external listener, as in plain rows.
			holder.checkBox.setTag(offer);
		}else{
			holder.checkBox.setVisibility(View.GONE);
			holder.offer_image.setVisibility(View.VISIBLE);
			
			// get the file url
			String url = offer.getImageurl();
			if (url != null) {
				// A cache hit shows the stored drawable immediately; keys are the raw
				// getImageurl() values, matching what onImageLoaded stores.
				if (this.cachedImages.containsKey(url)) {
					holder.offer_image.setImageDrawable(this.cachedImages
							.get(url));
				} else {
					if (url != null && url.contentEquals("") != true) {

						// A relative path gets the API base URL put in front for loading only.
						if (!UrlUtil.isAbsoluteUrl(url)) {
							url = UrlUtil.getApiUrl(this.activity) + url;
						}

						ImageLoader il = new ImageLoader();
						il.bind(holder.offer_image, url,
								new ImageLoader.Callback() {
									@Override
									public void onImageLoaded(ImageView imageView,
											String url) {
										// Hides this row's progress bar through the captured
										// holder rather than by looking it up through the parent.
										holder.pbLoader.setVisibility(View.INVISIBLE);
										cachedImages.put(offer.getImageurl(),
												imageView.getDrawable());
										imageView.setVisibility(View.VISIBLE);
										imageView.startAnimation(
												AnimationUtils.loadAnimation(activity,
														android.R.anim.fade_in));
									}

									@Override
									public void onImageError(ImageView imageView,
											String url, Throwable error) {
										// On error nothing is cached, so later rows try this URL
										// again; the default icon is shown.
										holder.pbLoader.setVisibility(View.INVISIBLE);
										imageView.setVisibility(View.VISIBLE);
										imageView.setImageDrawable(activity
												.getResources()
												.getDrawable(
														R.drawable.milan_lib_ui_location_default_small));
									}
								});

						// While the image loads, it is hidden, the placeholder is set and the
						// progress bar is visible.
						holder.offer_image.setVisibility(View.INVISIBLE);
						holder.pbLoader.setVisibility(View.VISIBLE);
						holder.offer_image.setImageDrawable(activity
								.getResources().getDrawable(
										R.drawable.milan_lib_ui_location_default_small));
					} else {
						holder.offer_image
								.setImageDrawable(activity
										.getResources()
										.getDrawable(
												R.drawable.milan_lib_ui_location_default_small));
					}
				}
			} else {
				holder.offer_image.setImageDrawable(activity.getResources()
						.getDrawable(
								R.drawable.milan_lib_ui_location_default_small));
			}

		}
		
		holder.toptext.setText(offer.getHeadline());
		// Both branches show the subheading here; only the distance handling differs.
		if (!isLocShowList) {
			holder.bottomtext.setText(offer.getSubheading());

			String smallUnits = activity.getResources().getString(
					R.string.unit_small);

			float distance = 0f;
			if (smallUnits.equals("km")) {
				distance = LocationUtil.getDistanceInKilometersToPoint(
						offer.getLocation_lat(), offer.getLocation_lng(),
						(MilanApp) activity.getApplication());
			} else {
				distance = LocationUtil.getDistanceInMilesToPoint(
						offer.getLocation_lat(), offer.getLocation_lng(),
						(MilanApp) activity.getApplication());
			}
			// append the unit
			StringBuffer sb = new StringBuffer();
			sb.append(String.format("%.2f", distance));
			sb.append(' ');
			sb.append(smallUnits);
			holder.distance.setText(sb.toString());

		} else {
			holder.distance.setVisibility(View.GONE);
			holder.bottomtext.setText(offer.getSubheading());
		}
		// A long date format in the app locale is built for each row; a missing end date is shown
		// as dashes.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, ((MilanApp)activity.getApplication()).getAppLocale() );
		Date end_date = offer.getActive_end_date();
		if(end_date!= null){
			holder.expiration_text.setText(this.activity.getString(R.string.offer_show_expires_text) + ": " + df.format(end_date));
		}else{
			holder.expiration_text.setText("-----");
		}
		
		// In a favourites list, the add-to-list section is hidden entirely.
		if(!this.isFavorites){
			// get the preferences
			SharedPreferences prefs = activity.getApplication().getSharedPreferences(
					"MilanFavoriteOffers", Context.MODE_PRIVATE);
			// check whether the offer is already saved
			boolean has_id = false;
			String offer_id =  String.valueOf(offer.getId());
			// The saved offers are matched by value, not by key: any stored value whose string
			// form equals this offer's id marks it as saved, and the loop checks every entry.
			Object[] savedOffers = prefs.getAll().values().toArray();
			for(Object o : savedOffers){
				if(String.valueOf(o).contentEquals(offer_id)){
					has_id = true;
				}
			}
			
			// Unsaved offers get the add listener; saved offers get no listener, so tapping cannot
			// add the same offer twice.
			if(!has_id){
				// if not, show add to fav option
				holder.ly_bottom_offer_content.setOnClickListener(this._addToListListener);
				holder.img_add_to_fav.setImageResource(R.drawable.coupon_book_add);
				holder.lbl_add_to_fav.setText(R.string.coupon_add_to_shopping_list);
			}else{
				// if so, show "added to shopping list"
				holder.ly_bottom_offer_content.setOnClickListener(null);
				holder.img_add_to_fav.setImageResource(R.drawable.coupon_book_added);
				holder.lbl_add_to_fav.setText(R.string.coupon_added_to_shopping_list);
			}
			// The selected state mirrors has_id, and the tag gives the click listener the offer id
			// as a string.
			holder.ly_bottom_offer_content.setSelected(has_id);
			holder.ly_bottom_offer_content.setTag(offer_id);
		}else{
			holder.ly_bottom_offer_content.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Holds the child views of a plain row; fields that the chosen layout lacks stay null and are
	 * not read for that row.
	 */
	private static class OfferViewHolder {
		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public CheckBox checkBox;
		public TextView timeleftvalue;
	}
	
	/**
	 * Holds the child views of the richer layout, all filled by buildSuperOfferListItem for each
	 * row.
	 */
	private static class SuperOfferViewHolder {
		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public CheckBox checkBox;
		public ImageView offer_image;
		public ProgressBar pbLoader;
		public TextView expiration_text;
		public RelativeLayout ly_bottom_offer_content;
		public ImageView img_add_to_fav;
		public TextView lbl_add_to_fav;
	}
}

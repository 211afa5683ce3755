/*
 * Builds one list row per news event, inflating a new row on every call. Each row shows the
 * headline, the start and end dates in the app locale, the distance to the event's first location
 * and an icon. Rows read from the list given to the constructor; setAllOfferActivities and
 * addAllOfferActivities change that list in place and then notify the list view. Icons come from a
 * Hashtable kept by this adapter and keyed by the event's raw image URL. On a miss, an
 * asynchronous ImageLoader bind starts, and its callback fills the cache so later rows with that
 * URL are drawn without loading.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class OfferActivitiesAdapter extends ArrayAdapter<NewsEvent> {

	/**
	 * This is the same list object handed to the superclass, so changes made here are what the
	 * ArrayAdapter counts and shows.
	 */
	private ArrayList<NewsEvent> offerActivityList;
	private Activity _activity;
	private DateFormat df;
	/**
	 * Holds drawables already loaded, keyed by the event's image URL as stored, before any API
	 * prefix is added; entries are only added, never removed.
	 */
	private Hashtable<String, Drawable> cachedImages;

	/**
	 * The activity's application must be a MilanApp, since its locale is read here to build the
	 * medium date-and-time format.
	 */
	public OfferActivitiesAdapter(Activity act, int textViewResourceId, ArrayList<NewsEvent> items) {
		super(act, textViewResourceId, items);
		this.offerActivityList = items;
		this._activity = act;
		this.cachedImages = new Hashtable<String, Drawable>();
		df = DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM,
				DateFormat.MEDIUM,
				((MilanApp)_activity.getApplication()).getAppLocale());
	}
	
	/**
	 * Works like the other constructor, but the superclass gets the context while the activity is
	 * used for inflation, resources and the app locale.
	 */
	public OfferActivitiesAdapter(Context context, int textViewResourceId, ArrayList<NewsEvent> items, Activity act) {
        super(context, textViewResourceId, items);
        this.offerActivityList = items;
        this._activity = act;
        this.cachedImages = new Hashtable<String, Drawable>();
        df = DateFormat.getDateTimeInstance(
        		DateFormat.MEDIUM,
        		DateFormat.MEDIUM,
        		((MilanApp)_activity.getApplication()).getAppLocale());
	}
	
	/**
	 * Clears the shared list and then refills it, so rows for the old events disappear on the next
	 * layout.
	 */
	public void setAllOfferActivities(ArrayList<NewsEvent> offerActivities){
		this.offerActivityList.clear();
		this.offerActivityList.addAll(offerActivities);
		this.notifyDataSetChanged();
	}
	
	public void addAllOfferActivities(ArrayList<NewsEvent> offerActivities){
		this.offerActivityList.addAll(offerActivities);
		this.notifyDataSetChanged();
	}
	
	@Override
	public NewsEvent getItem(int pos) {
		// A position at or past the end falls through to the superclass, which reads the same
		// list.
		if(offerActivityList != null && pos < offerActivityList.size()){
			return offerActivityList.get(pos);
		}else{
			return super.getItem(pos);
		}
	}

    /**
     * convertView is ignored: v starts as null, so each call inflates, binds and fades in a new
     * row and builds a new holder instead of reusing one.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // a new item view is always inflated
            final NewsEvent ne = this.offerActivityList.get(position);
            if (v == null) {
        		LayoutInflater vi = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		v = vi.inflate(R.layout.milan_lib_ui_list_item_news_event, null);
            }
            
            if(ne != null){
            		ViewHolder holder = new ViewHolder();
            		holder.toptext = (TextView) v.findViewById(R.id.toptext);
            		holder.bottomtext = (TextView) v.findViewById(R.id.bottomtext);
            		holder.distance = (TextView) v.findViewById(R.id.distance);
            		holder.image = (ImageView) v.findViewById(R.id.icon);
            		holder.ivDeal = (ImageView) v.findViewById(R.id.ivDeal);
            		holder.imgDivider = (ImageView) v.findViewById(R.id.imgDivider);
            		holder.pbLoader = (ProgressBar) v.findViewById(R.id.pbLoader);
            		// The holder and the event are stored under separate resource-id keys, so
            		// other code can recover the event from a row.
            		v.setTag(R.integer.VIEW_OBJECT, holder);
    				v.setTag(R.integer.LOC_OBJECT, ne); 
                	holder.toptext.setText(ne.get_headline());
    
                	//get the distance
                	float distance = 0f;
                	// Only the first location is measured; the distance stays 0 when the event has
                	// no locations or the first one is null.
                	if(ne.get_locations() != null
                			&& !ne.get_locations().isEmpty()
                			&& ne.get_locations().get(0) != null){
                		BasicLocation el = ne.get_locations().get(0);
                		// A locale string of "EN" picks miles and anything else picks kilometres;
                		// the unit label shown comes separately from unit_small.
                		if( this._activity.getString(R.string.locale).contentEquals("EN") ){
                    		distance = 
                    			LocationUtil.getDistanceInMilesToPoint(el.get_lat(), el.get_lng(), (MilanApp)this._activity.getApplication());
                		}else{
                			distance = 
                    			LocationUtil.getDistanceInKilometersToPoint(el.get_lat(), el.get_lng(), (MilanApp)this._activity.getApplication());
                		}
                	}
                	
                	//Set the start and end dates
                    final String startTime = df.format(ne.get_active_start_date());
                    // Each date is formatted with the medium date/time format, and the two are
                    // shown on separate lines as starts and ends.
                    final String endTime = df.format(ne.get_active_end_date());
                    holder.bottomtext.setText(
                    		this._activity.getString(R.string.starts) + ": " + startTime + "\n" +
                    		this._activity.getString(R.string.ends) + ": " + endTime);
    
                    // Uses two decimals, so 0.4567 becomes "0.46", followed by a space and the
                    // unit label.
                    holder.distance.setText(String.format("%.2f", distance) + " " + this._activity.getString(R.string.unit_small));
                    
    
                    //set the icon
                    String url = ne.get_image_url();
                    if(url != null){
                    	// A cache hit is drawn at once, with no progress bar or fade.
                    	if(this.cachedImages.containsKey(url)){
                    		holder.image.setImageDrawable(this.cachedImages.get(url));
                    	}else{
                    		if (url != null && url.contentEquals("") != true) {
    
                    			// A relative path gets the API base URL put in front for loading
                    			// only; the cache key stays the unprefixed value.
                    			if(!UrlUtil.isAbsoluteUrl(url)){
                    				url =  UrlUtil.getApiUrl(this._activity) + ne.get_image_url();
                    			}
        
    	                    	ImageLoader il = new ImageLoader();
    	                    	il.bind(
    	                    			holder.image,
    									url,
    									new ImageLoader.Callback() {
    		                                @Override
    		                                public void onImageLoaded(ImageView imageView, String url) {
    		                                    // Stores the drawable under ne.get_image_url()
    		                                    // rather than the possibly prefixed url, so the key
    		                                    // matches the lookup above.
    		                                    cachedImages.put(ne.get_image_url(), imageView.getDrawable());
    		                                    imageView.setVisibility(View.VISIBLE);
    		                            		// Fades the icon in, then hides the progress bar by
    		                            		// finding it through the image's parent, which must
    		                            		// hold pbLoader as a child.
    		                            		imageView.startAnimation(AnimationUtils.loadAnimation(_activity, android.R.anim.fade_in));
    		                            		((View)imageView.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
    		                                }
    		                                @Override
    		                                public void onImageError(ImageView imageView, String url, Throwable error) {
    		                                	// On failure the default location icon is shown and
    		                                	// nothing is cached, so the next row with this URL
    		                                	// tries to load it again.
    		                                	imageView.setVisibility(View.VISIBLE);
    		                            		((View)imageView.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
    		                                    imageView.setImageDrawable(_activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
    		                            }
    								});
    	                    	// Until a callback runs, the icon is hidden, the default drawable
    	                    	// is set and the progress bar is visible.
    	                    	holder.image.setVisibility(View.INVISIBLE);
    	                    	holder.pbLoader.setVisibility(View.VISIBLE);
    	                    	holder.image.setImageDrawable(this._activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                    		} else {
                        		holder.image.setImageDrawable(this._activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                    		}
                    	}
                    }else{
                    	holder.image.setImageDrawable(this._activity.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                    }
                    // For events, the layout's deal badge and divider are always hidden.
                    holder.ivDeal.setVisibility(View.GONE);
                    holder.imgDivider.setVisibility(View.GONE);
                	
            }
            v.startAnimation(AnimationUtils.loadAnimation(
            		_activity, android.R.anim.fade_in));
            
            return v;
    }
    
    /**
     * Groups a row's child views; a new holder is built on each call and kept only as a tag.
     */
    private static class ViewHolder {
		public TextView toptext;
		public TextView bottomtext;
		public ImageView image;
		public TextView distance;
		public ImageView ivDeal;
		public ImageView imgDivider;
		public ProgressBar pbLoader;
	}
}

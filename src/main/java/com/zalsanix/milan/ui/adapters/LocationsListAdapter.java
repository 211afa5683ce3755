/*
 * Binds Loc items to list rows for the location screens. getView recycles rows through
 * LocationsListActivity.ViewHolder and fills in the name and first address line. It computes the
 * distance from the app's position with LocationUtil, in the unit named by the unit_small string,
 * and shows a deal marker when the location has offers. The photo loads asynchronously while a
 * spinner shows. addAllLocations lets paging screens append items, and ArrayAdapter then refreshes
 * the list.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.LocationsListActivity;

import java.util.ArrayList;

/**
 * Rows of the location lists: photo, name, address, distance, and a mark for locations with
 * offers. The adapter works on the list it is given, so adding pages appends to that list.
 */
public class LocationsListAdapter extends ArrayAdapter<Loc> {

    /**
     * The activity supplies the inflater, the unit string, the MilanApp instance and the API base
     * URL.
     */
    private Activity _activity;
    /**
     * This row layout is inflated for every new row, so it must contain all the ids looked up in
     * getView.
     */
    private int _layout;

    public LocationsListAdapter(Activity activity, int textViewResourceId, ArrayList<Loc> items) {
        super(activity, textViewResourceId, items);
        this._activity = activity;
        this._layout = textViewResourceId;
    }

    /**
     * Appends through ArrayAdapter.addAll, which notifies the list while notify-on-change is on,
     * as it is by default.
     */
    public void addAllLocations(ArrayList<Loc> locations) {
        addAll(locations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LocationsListActivity.ViewHolder holder;
        // A null convertView means there is no row to recycle: one is inflated and its child views
        // are cached in a holder stored as the tag, so recycled rows skip findViewById.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView adds the row itself; parent is passed
            // only for its layout params.
            v = vi.inflate(_layout, parent, false);
            holder = new LocationsListActivity.ViewHolder();
            holder.toptext = (TextView) v.findViewById(R.id.toptext);
            holder.bottomtext = (TextView) v.findViewById(R.id.bottomtext);
            holder.distance = (TextView) v.findViewById(R.id.distance);
            holder.image = (ImageView) v.findViewById(R.id.icon);
            holder.pbLoader = (ProgressBar) v.findViewById(R.id.pbLoader);
            holder.ivDeal = (ImageView) v.findViewById(R.id.ivDeal);
            holder.imgDivider = (ImageView) v.findViewById(R.id.imgDivider);
            v.setTag(holder);
        } else {
            holder = (LocationsListActivity.ViewHolder) v.getTag();
        }

        Loc loc = getItem(position);
        holder.toptext.setText(loc.getName());
        holder.bottomtext.setText(loc.getAddress1());

        // Kilometres only when unit_small is "km", otherwise miles, as in the offer rows.
        String smallUnits = _activity.getString(R.string.unit_small);
        MilanApp app = (MilanApp) _activity.getApplication();
        float distance;
        if (smallUnits.equals("km")) {
            distance = LocationUtil.getDistanceInKilometersToPoint(loc.getLat(), loc.getLng(), app);
        } else {
            distance = LocationUtil.getDistanceInMilesToPoint(loc.getLat(), loc.getLng(), app);
        }
        // The distance gets two decimals and the unit, so 3.456 km shows as 3.46 km; String.format
        // uses the default locale, so the decimal separator follows that locale.
        holder.distance.setText(String.format("%.2f", distance) + " " + smallUnits);

        // A null offer list and an empty one both hide the marker, and GONE also frees its space.
        holder.ivDeal.setVisibility(loc.getOffers() != null && !loc.getOffers().isEmpty() ? View.VISIBLE : View.GONE);

        // A reused row may still wait for an earlier photo; the default image shows until this
        // one arrives.
        holder.image.setImageResource(R.drawable.milan_lib_ui_location_default_small);
        holder.image.setVisibility(View.VISIBLE);
        holder.pbLoader.setVisibility(View.GONE);
        String url = loc.getPhoto();
        // Without a photo URL the row keeps the default image set above and starts no load.
        if (url != null && !url.contentEquals("")) {
            // A relative photo path is appended to the result of UrlUtil.getApiUrl to form the
            // full URL.
            if (!UrlUtil.isAbsoluteUrl(url)) {
                url = UrlUtil.getApiUrl(_activity) + url;
            }
            // The spinner is held in a final local so the callback can reach this row's spinner.
            final ProgressBar pbLoader = holder.pbLoader;
            // INVISIBLE rather than GONE keeps the image's space, so the row keeps its size while
            // the spinner shows.
            holder.image.setVisibility(View.INVISIBLE);
            pbLoader.setVisibility(View.VISIBLE);
            new ImageLoader().bind(holder.image, url, new ImageLoader.Callback() {
                @Override
                public void onImageLoaded(ImageView imageView, String url) {
                    pbLoader.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onImageError(ImageView imageView, String url, Throwable error) {
                    pbLoader.setVisibility(View.GONE);
                    // On failure the row falls back to the default image and makes it visible
                    // again.
                    imageView.setImageResource(R.drawable.milan_lib_ui_location_default_small);
                    imageView.setVisibility(View.VISIBLE);
                }
            });
        }

        return v;
    }
}

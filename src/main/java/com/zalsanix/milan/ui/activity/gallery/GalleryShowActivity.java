/*
 * Shows the intent's Loc images in a horizontal Gallery, one image per item, with a row of dot
 * views below it. onCreate adds one ImageView per image to the indicator and marks the first one.
 * After that, the Gallery's selection listener marks the dot of each selected position.
 * ImagesAdapter fills items as they are needed. It makes relative image paths absolute and loads
 * them through one shared ImageLoader, showing a spinner until the image or a fallback picture
 * appears.
 */
package com.zalsanix.milan.ui.activity.gallery;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.util.ArrayList;

/**
 * The images of the Loc it is given, one page each, with a dot for each page that marks the one
 * shown.
 */
public class GalleryShowActivity extends MainMenuActivity {

    private ArrayList<String> images;
    private LinearLayout pageIndicator;
    /**
     * Shared by every item the adapter builds.
     */
    private ImageLoader imageLoader = new ImageLoader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_gallery);

        Loc currentLoc = getIntent().getExtras().getParcelable(LocationShowActivity.L_LOCATION);
        images = currentLoc.getImages();

        pageIndicator = (LinearLayout) findViewById(R.id.gallery_page_indicator);
        // One dot per image, in the same order, so dot i stands for position i. An empty image
        // list gives no dots at all.
        for (int i = 0; i < images.size(); i++) {
            pageIndicator.addView(new ImageView(this));
        }
        // Marked before the Gallery is set up, so the first dot is lit before any selection is
        // reported.
        showPage(0);

        Gallery gallery = (Gallery) findViewById(R.id.gallery_images_view);
        gallery.setAdapter(new ImagesAdapter());
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showPage(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Sets every dot, not just the old and new ones, so only the dot at position shows as
     * selected. A position outside the list leaves all dots plain.
     */
    private void showPage(int position) {
        for (int i = 0; i < pageIndicator.getChildCount(); i++) {
            ((ImageView) pageIndicator.getChildAt(i)).setImageResource(i == position ? R.drawable.gallery_page_dot_selected : R.drawable.gallery_page_dot);
        }
    }

    private class ImagesAdapter extends BaseAdapter {
        private final int itemBackground;

        ImagesAdapter() {
            // Reads the theme's galleryItemBackground once through the LocationGallery styleable
            // and then recycles the TypedArray. The value is 0 when the theme sets none.
            TypedArray attributes = obtainStyledAttributes(R.styleable.LocationGallery);
            itemBackground = attributes.getResourceId(R.styleable.LocationGallery_android_galleryItemBackground, 0);
            attributes.recycle();
        }

        public int getCount() {
            return images.size();
        }

        public Object getItem(int position) {
            return images.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled item when one is given. Its background, spinner and image are all
            // reset below, so nothing from the earlier image remains.
            View item = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.milan_lib_ui_gallery_item, parent, false);
            item.setBackgroundResource(itemBackground);
            final View progress = item.findViewById(R.id.idProgressBar);
            ImageView image = (ImageView) item.findViewById(R.id.idImage);

            // Image paths are relative to the API server, as the location's photo is.
            String url = images.get(position);
            if (!UrlUtil.isAbsoluteUrl(url)) {
                url = UrlUtil.getApiUrl(GalleryShowActivity.this) + url;
            }
            progress.setVisibility(View.VISIBLE);
            // Cleared so a recycled item does not show the previous image while the new one loads.
            image.setImageDrawable(null);
            imageLoader.bind(image, url, new ImageLoader.Callback() {
                public void onImageLoaded(ImageView view, String url) {
                    progress.setVisibility(View.GONE);
                }

                // A failed load shows the small default location picture in place of the image and
                // stops the spinner.
                public void onImageError(ImageView view, String url, Throwable error) {
                    progress.setVisibility(View.GONE);
                    view.setImageResource(R.drawable.milan_lib_ui_location_default_small);
                }
            });
            return item;
        }
    }
}

/*
 * Shows one offer passed in the launching Intent and lets the user rate it, save it to a coupon
 * book, zoom its image, open its map and share it. onCreate reads the offer and the configuration
 * strings, binds the views and routes most clicks through the shared listener ocl, which
 * dispatches on the view id. Ratings and saved coupons are kept in two SharedPreferences files
 * keyed by the offer id, and onResume reads both back so the buttons reflect earlier choices. The
 * share dialog hands its choice to shareItemSelect, which calls one of the three IShareActivity
 * methods.
 */
package com.zalsanix.milan.ui.activity.offer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.assistants.OfferShareTwitterTweetAssistant;
import com.zalsanix.milan.api.assistants.OfferShowFacebookAssistant;
import com.zalsanix.milan.api.assistants.OfferShowRatingAssistant;
import com.zalsanix.milan.api.assistants.OfferShowShareRegistrationAssistant;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.text.DateFormat;
import java.util.ArrayList;

public class OfferShowActivitySuper extends MainMenuActivity implements IShareActivity {

    /**
     * Extra key under which the launching Intent must put the Offer as a Serializable; onCreate
     * reads it without a null check, so every later step assumes it is present.
     */
    public static final String OFFER = "com.zalsanix.milan.api.pojos.Offer";
    public static final String FROM_COUPON_BOOK = "from_coupon_book";
    /**
     * Long-style date formatter built in onCreate with the app locale and used only for the expiry
     * text.
     */
    DateFormat df;
    // Utility variables
    private Offer currentOffer;
    private ImageButton btn_offer_image_zoom;
    private ImageButton btn_offer_image_zoom_out;
    private ImageView img_offer_zoomed_image;
    private Button likeButton;
    private Button dislikeButton;
    private SharedPreferences.Editor sp_editor;
    private MilanSelectDialog selectDialog;
    private SharedPreferences sharedPreferences;
    private SharedPreferences sp_rate;
    private SharedPreferences.Editor editor;
    private RelativeLayout rl_offershow_image_wraper;
    private RelativeLayout ly_btn_offer_map;
    private RelativeLayout rl_offer_zoomed_image;
    private String loginName = "";
    private String loginPassword = "";
    private String campaignId = "";
    private String locale = "";
    private boolean fromCouponBook = false;
    private ProgressBar pb_offer_image_load;
    /**
     * Single click handler shared by the rating buttons, the share button, the image wrapper, both
     * zoom buttons and the map button; it branches on the clicked view id, so a new button needs
     * its own id branch here.
     */
    View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.offershow_button_like) {
                OfferShowRatingAssistant.postPositiveRating(OfferShowActivitySuper.this,
                        UrlUtil.composeOfferRatingsUrl((MilanApp) getApplication()),
                        currentOffer, campaignId, loginName, loginPassword);

                // Rating state is stored under the offer id as a string: 2 means liked and 1 means
                // disliked; onResume treats any other value, including the default 0, as not
                // rated.
                sp_editor.putInt(String.valueOf(currentOffer.getId()), 2);
                sp_editor.commit();
                setButtonsToLike(true);
            } else if (id == R.id.offershow_button_dislike) {
                OfferShowRatingAssistant.postNegativeRating(OfferShowActivitySuper.this,
                        UrlUtil.composeOfferRatingsUrl((MilanApp) getApplication()),
                        currentOffer, campaignId, loginName, loginPassword);

                sp_editor.putInt(String.valueOf(currentOffer.getId()), 1);
                sp_editor.commit();
                setButtonsToLike(false);
            } else if (id == R.id.header_button_share) {
                // Label order must match the positions handled in shareItemSelect: 0 is Facebook,
                // 1 is Twitter, 2 is email.
                String[] shareOptionLabals = {getString(R.string.share_menu_facebook),
                        getString(R.string.share_menu_twitter),
                        getString(R.string.share_menu_email)};
                // The selection sends its own ID as a value
                int[] shareOptionsValues = {0, 1, 2};

                // Create the select dialog
                selectDialog = new MilanSelectDialog(OfferShowActivitySuper.this,
                        shareOptionsValues, shareOptionLabals, 0,
                        shareItemSelect, getString(R.string.share));
                // The dialog is kept in selectDialog so that shareItemSelect can dismiss it after
                // a choice.
                selectDialog.show();
            } else if (id == R.id.rl_offershow_image_wraper || id == R.id.btn_offer_image_zoom) {
                // The zoomed overlay shares the drawable copied in onImageLoaded; the image starts
                // at alpha 0 so the fade-in task can bring it up from fully transparent.
                rl_offer_zoomed_image.setVisibility(View.VISIBLE);
                img_offer_zoomed_image.setAlpha(0);
                ImageViewFadeInTask task_image_fadein = new ImageViewFadeInTask();
                task_image_fadein.execute(img_offer_zoomed_image);
            } else if (id == R.id.ly_btn_offer_map) {
                Intent intent = new Intent(OfferShowActivitySuper.this, LocationsMapActivity.class);
                // The map screen takes a list of offers, so the single current offer is wrapped in
                // a one-element list.
                ArrayList<Offer> offerList = new ArrayList<Offer>();
                offerList.add(currentOffer);
                intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", offerList);
                intent.putExtra("MapTitle", currentOffer.getLocation_name());
                intent.putExtra("trackerViewName", currentOffer.getLocation_name() + " Map Screen");
                startActivity(intent);

            } else if (id == R.id.btn_offer_image_zoom_out) {
                // Hiding the overlay is enough to leave zoom; the zoomed drawable is kept for the
                // next zoom.
                rl_offer_zoomed_image.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Handles a pick in the share dialog by list position; any position other than 0, 1 or 2 only
     * closes the dialog.
     */
    AdapterView.OnItemClickListener shareItemSelect = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            switch (position) {
                case 0: // Facebook
                    shareViaFacebook();
                    break;
                case 1: // Twitter
                    shareViaTwitter();
                    break;
                case 2: // Email
                    shareViaEmail();
                    break;
            }
            // Relies on selectDialog having been set by the share branch of ocl before this
            // listener can fire.
            selectDialog.dismiss();

        }
    };

    /**
     * Home button closes this screen and returns to the previous activity.
     */
    public void onClickHome(View view) {
        this.finish();
    }

    @Override
    public void onClickMenu(View view) {
        openOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view
        setContentView(R.layout.milan_lib_ui_layout_details_offer_show_super);

        // Get interface elements & set up listeners -----------------------------
        Bundle bundle = getIntent().getExtras();
        // When the extra is absent fromCouponBook keeps its default false, which later hides the
        // map button.
        if (bundle.containsKey(FROM_COUPON_BOOK)) {
            fromCouponBook = bundle.getBoolean(FROM_COUPON_BOOK, false);
        }
        // Get the selected offer
        currentOffer = (Offer) bundle.getSerializable(OFFER);
        // Formatting uses the locale held by MilanApp rather than the device default.
        df = DateFormat.getDateInstance(DateFormat.LONG, ((MilanApp) getApplication()).getAppLocale());

        // Each saved offer is stored with its id as both key and value, so the values are the id
        // list.
        sharedPreferences = getApplication().getSharedPreferences("MilanFavoriteOffers", MODE_PRIVATE);
        // Two separate preference files: favourites keyed and valued by offer id, and ratings
        // keyed by offer id with an int value.
        sp_rate = getApplication().getSharedPreferences("Offer_Rate", MODE_PRIVATE);
        sp_editor = sp_rate.edit();
        editor = sharedPreferences.edit();
        // Keep a reference to the image
        rl_offershow_image_wraper = (RelativeLayout) findViewById(R.id.rl_offershow_image_wraper);
        btn_offer_image_zoom = (ImageButton) findViewById(R.id.btn_offer_image_zoom);
        pb_offer_image_load = (ProgressBar) findViewById(R.id.pb_offer_image_load);
        ly_btn_offer_map = (RelativeLayout) findViewById(R.id.ly_btn_offer_map);
        rl_offer_zoomed_image = (RelativeLayout) findViewById(R.id.rl_offer_zoomed_image);
        // The zoom-out button and zoomed image live inside the overlay layout, so they are looked
        // up from it.
        btn_offer_image_zoom_out = (ImageButton) rl_offer_zoomed_image.findViewById(R.id.btn_offer_image_zoom_out);
        img_offer_zoomed_image = (ImageView) rl_offer_zoomed_image.findViewById(R.id.img_offer_zoomed_image);
        // Keep a reference to the share button
        Button headerShareButton = (Button) findViewById(R.id.header_button_share);
        // Store the login name & password
        loginName = getResources().getString(R.string.configurable_login_name);
        // These four configuration strings are sent with rating and share requests and are read
        // once here for the listener and share methods.
        loginPassword = getResources().getString(R.string.configurable_login_password);
        campaignId = getResources().getString(R.string.configurable_campaign_id);
        locale = getResources().getString(R.string.configurable_locale);
        /*-----Set up interface elements--------*/
        // Set the headline
        ((TextView) findViewById(R.id.offershow_headline)).setText(currentOffer.getHeadline());
        // Set the sub heading
        ((TextView) findViewById(R.id.offershow_subheading)).setText(currentOffer.getSubheading());
        // Set the details
        ((TextView) findViewById(R.id.offershow_details)).setText(currentOffer.getDetails());
        // Set the expiry date
        try {
            // Any exception while building the expiry text, for example a missing end date, is
            // swallowed and the view keeps its layout text.
            String expires = getString(R.string.offer_show_expires_text) + ": " + df.format(currentOffer.getActive_end_date());
            ((TextView) findViewById(R.id.offershow_expires)).setText(expires);
        } catch (Exception e) {
        }
        // Set the coupon code
        ((TextView) findViewById(R.id.offershow_couponcode)).setText(currentOffer.getOffercode());
        // set time left value
        ((TextView) findViewById(R.id.timeleftvalue)).setText(currentOffer.getTime_left());
        // Set title back to blank
        ((TextView) findViewById(R.id.titleBarTitle)).setText("");
        // SET THE INTERFACE FOR FEATURES
        // Coupon Book: On
        if (getString(R.string.uses_coupon_book).contentEquals("true")) {
            // Show the button in the title bar
            findViewById(R.id.header_add_offer_container).setVisibility(Button.VISIBLE);
            //set on click lister
            findViewById(R.id.header_button_add_offer).setOnClickListener(new View.OnClickListener() {
                // Adds the offer to the coupon book only if its id key is not yet in the
                // favourites file; otherwise it only shows a warning.
                @Override
                public void onClick(View v) {
                    // Check if it's already a coupon
                    // Coupon not saved already
                    if (!sharedPreferences.contains(String.valueOf(currentOffer.getId()))) {
                        // Save to shared preference
                        editor.putString(String.valueOf(currentOffer.getId()), String.valueOf(currentOffer.getId()));
                        // The id is committed before the reload below, so the values array passed
                        // to the manager already includes this offer.
                        editor.commit();
                        // Show the success message
                        Toast.makeText(getApplicationContext(), R.string.coupon_added_offer, Toast.LENGTH_SHORT).show();
                        // Set the button so that it doesn't show the "add" button
                        Button addCouponButton = (Button) v;
                        // Switches the button icon to the added state; onResume applies the same
                        // icon when the offer was saved earlier.
                        addCouponButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.coupon_book_added), null);
                        // Update the cached coupon list
                        FavoriteOffersListManager fav_manager = FavoriteOffersListManager.getInstance((MilanApp) getApplication(), null);
                        // Reloads the cached favourites from all stored values, which are the
                        // saved offer ids; the count passed is the number of entries, for example
                        // 3 after saving a third offer.
                        fav_manager.startLoadingFavoriteOffers(sharedPreferences.getAll().values().toArray(), 1, sharedPreferences.getAll().size());

                    }
                    // Already in the coupon book. Display an error
                    else {
                        Toast.makeText(getApplicationContext(), R.string.coupon_already_has_offer, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // Share Facebook/Twitter: ON
        findViewById(R.id.header_share_container).setVisibility(Button.VISIBLE);
        //Show / hide the Time left relative layout
        if (!(currentOffer.getTimed() == null) && currentOffer.getTimed().equals("true")) {

        } else {
            // The time-left block is kept only when getTimed() is exactly the string "true"; null
            // or any other value hides it.
            findViewById(R.id.RelativeLayoutTimeLimited).setVisibility(View.GONE);

        }
        // Download the image if there is one
        String url = currentOffer.getImageurl();

        // A null, empty or "missing.png" URL means there is no picture, so the whole image area,
        // including its click target, is hidden.
        if ((url == null) || (url.length() <= 0) || (url.contains("missing.png"))) {
            rl_offershow_image_wraper.setVisibility(View.GONE);
        } else {

            ImageView image = (ImageView) findViewById(R.id.offershow_image);
            ImageLoader imageLoader = new ImageLoader();
            // Relative paths are made absolute by prefixing the API base URL, so "/img/a.png"
            // becomes that base followed by "/img/a.png"; absolute URLs pass through unchanged.
            if (!UrlUtil.isAbsoluteUrl(url))
                url = UrlUtil.getApiUrl(this) + url;

            // The progress bar stays visible until the success callback hides it.
            pb_offer_image_load.setVisibility(View.VISIBLE);
            imageLoader.bind(image, url, new ImageLoader.Callback() {
                @Override
                public void onImageLoaded(ImageView imageView, String url) {
                    // Alpha is reset to 0 so the fade-in task animates the newly loaded picture
                    // from transparent.
                    imageView.setAlpha(0);
                    ImageViewFadeInTask task_image_fadein = new ImageViewFadeInTask();
                    task_image_fadein.execute(imageView);
                    pb_offer_image_load.setVisibility(View.GONE);
                    // Copies the loaded drawable into the zoomed view; before this runs the zoomed
                    // view has no offer image.
                    img_offer_zoomed_image.setImageDrawable(imageView.getDrawable());

                }

                @Override
                public void onImageError(ImageView imageView, String url, Throwable error) {
                    // On failure the image area is hidden, which also removes it as a zoom target.
                    Toast.makeText(getApplicationContext(), "Error Loading Image: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    rl_offershow_image_wraper.setVisibility(View.GONE);
                }
            });

        }
        // Rating buttons: On
        likeButton = (Button) findViewById(R.id.offershow_button_like);
        dislikeButton = (Button) findViewById(R.id.offershow_button_dislike);
        // Both rating buttons use ocl, which records the rating and then updates both buttons
        // through setButtonsToLike.
        likeButton.setOnClickListener(ocl);
        dislikeButton.setOnClickListener(ocl);
        // Offer Image: ON
        rl_offershow_image_wraper.setOnClickListener(ocl);
        // Map Button
        ly_btn_offer_map.setOnClickListener(ocl);
        btn_offer_image_zoom_out.setOnClickListener(ocl);
        btn_offer_image_zoom.setOnClickListener(ocl);
        // Share buttons
        headerShareButton.setOnClickListener(ocl);
        // The map button is shown only when the screen was opened from the coupon book.
        if (!fromCouponBook)
            ly_btn_offer_map.setVisibility(View.GONE);
        // Use a back arrow for the home button

        ImageButton btn_home = (ImageButton) findViewById(R.id.header_button_home);
        // The home button finishes the activity, so it is drawn as a back arrow.
        btn_home.setImageResource(R.drawable.back_arrow);

    }

    /**
     * Upon resuming set the state of the rating buttons if necessary
     */

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to the screen, so the icons and rating buttons
        // match the stored preferences.
        super.onResume();
        if (sharedPreferences.contains(String.valueOf(currentOffer.getId()))) {
            Button addCouponButton = (Button) findViewById(R.id.header_button_add_offer);
            addCouponButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.coupon_book_added), null);
        }

        // A missing rating returns the default 0 and matches neither branch, so both buttons keep
        // their layout style.
        if (sp_rate.getInt(String.valueOf(currentOffer.getId()), 0) == 1) {
            setButtonsToLike(false);
        } else if (sp_rate.getInt(String.valueOf(currentOffer.getId()), 0) == 2) {
            setButtonsToLike(true);
        }
    }

    /**
     * Like button style
     *
     * @param liked true to mark the like button as selected, false for the dislike button
     */
    private void setButtonsToLike(Boolean liked) {
        // Padding values are in dp and are converted to pixels below; at density 2.0, 10 and 30
        // become 20 and 60 pixels.
        int padding_left = 10;
        int padding_right = 30;
        if (liked) {
            float layoutDipsFactor = this.getResources().getDisplayMetrics().density;
            int left = Math.round(padding_left * layoutDipsFactor);
            int right = Math.round(padding_right * layoutDipsFactor);
            // The chosen button is highlighted and disabled so the same rating cannot be sent
            // twice; the other stays enabled so the user can change their mind.
            likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.location_details_btn_green_selected)); // Change color
            likeButton.setPadding(left, 0, right, 0);
            likeButton.setEnabled(false);
            // Both buttons get the same padding because replacing the background drawable can
            // replace the padding too.
            dislikeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_button)); // Change color
            dislikeButton.setPadding(left, 0, right, 0);
            dislikeButton.setEnabled(true);
        } else {
            // Mirror of the liked branch, using the red selected drawable on the dislike button.
            float layoutDipsFactor = this.getResources().getDisplayMetrics().density;
            int left = Math.round(padding_left * layoutDipsFactor);
            int right = Math.round(padding_right * layoutDipsFactor);
            dislikeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.location_details_btn_red_selected)); // Change color
            dislikeButton.setPadding(left, 0, right, 0);
            dislikeButton.setEnabled(false);
            likeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_button)); // Change color
            likeButton.setPadding(left, 0, right, 0);
            likeButton.setEnabled(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No extra menu handling; all items are handled by the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the Facebook share with the server, builds the attachment text from the offer and
     * API URL, and hands it to FacebookShareActivity under the "facebook.attachment" key.
     */
    @Override
    public void shareViaFacebook() {
        // The share facebook option was selected

        // Keep track
        OfferShowShareRegistrationAssistant.postRegistration(this, locale,
                campaignId, currentOffer, campaignId, "Facebook",
                loginName, loginPassword);

        // Compose the Facebook attachment
        String attachment = OfferShowFacebookAssistant.composeFacebookAttachment(
                currentOffer, UrlUtil.getApiUrl(this), campaignId, locale);

        // Start facebook posting
        Bundle facebookBundle = new Bundle();
        // FacebookShareActivity is started with this bundle and reads the attachment from it under
        // this key.
        facebookBundle.putString("facebook.attachment", attachment);

        // Now, create an intent and pass the bundle along inside of it
        Intent facebookPostIntent = new Intent(this, FacebookShareActivity.class);
        // The bundle is copied into the Intent extras, so the receiver reads the key directly from
        // its extras.
        facebookPostIntent.putExtras(facebookBundle);

        // Now we're all set
        startActivity(facebookPostIntent);
    }

    /**
     * Records the Twitter share, obtains the tweet text from the shares endpoint, then passes it
     * to TwitterAuthActivity.
     */
    @Override
    public void shareViaTwitter() {
        // The share twitter option was selected

        // Keep track
        OfferShowShareRegistrationAssistant.postRegistration(this, locale,
                campaignId, currentOffer, campaignId, "Twitter",
                loginName, loginPassword);

        // Obtain the twitter tweet text, and let's share!
        String offerShowTweet = OfferShareTwitterTweetAssistant.runObtainShareTextThread(
                this,
                UrlUtil.composeOfferSharesUrl((MilanApp) getApplication()),
                campaignId, currentOffer.getId(), currentOffer.getCategory_id(),
                currentOffer.getHeadline(), getString(R.string.share_text),
                getString(R.string.configurable_login_name),
                getString(R.string.configurable_login_password));

        // The content.to.tweet parameter will hold the actual tweet message
        Bundle bundle = new Bundle();
        // TwitterAuthActivity reads the message from the "content.to.tweet" extra.
        bundle.putString("content.to.tweet", offerShowTweet);

        // Now, create an intent and pass the bundle along inside of it
        Intent twitterIntent = new Intent(this, TwitterAuthActivity.class);
        // The tweet text comes back from the assistant before this Intent is built, so the next
        // screen always receives a value from that call.
        twitterIntent.putExtras(bundle);

        // Start the TwitterAuth activity
        startActivity(twitterIntent);
    }

    /**
     * Records the email share, builds an HTML body from the offer and sends it with an ACTION_SEND
     * Intent for the user's mail app.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void shareViaEmail() {
        // The share email option was selected

        // Keep track of it
        OfferShowShareRegistrationAssistant.postRegistration(this, locale,
                campaignId, currentOffer, campaignId, "Email",
                loginName, loginPassword);

        // Create an email intent
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // Compose the contents of the email
        String shareEmail = EmailAssistant.composeOfferEmail(this,
                this.currentOffer,
                this.getResources().getString(R.string.configurable_campaign_id),
                this.getResources().getString(R.string.configurable_locale));

        // Set the email as html type
        emailIntent.setType("text/html");

        // Set the subject of the email
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, currentOffer.getHeadline());

        // Set the content of the email
        emailIntent.setType("text/html");
        // Html.fromHtml turns the composed HTML into styled text so mail apps that read EXTRA_TEXT
        // show formatting instead of raw tags.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareEmail));

        // When no installed app can handle ACTION_SEND, startActivity throws and the user is told
        // to set up email first.
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    R.string.warning_setup_email_first, Toast.LENGTH_LONG).show();
        }
    }
}

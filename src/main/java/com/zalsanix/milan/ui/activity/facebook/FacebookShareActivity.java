/*
 * Shows the JSON attachment from the intent as readable text and posts it unchanged when the share
 * button is tapped. onCreate parses the attachment once. It keeps the raw string for posting and
 * the name field as the headline for the success message. post hands the raw string to
 * FacebookClient; on success the screen closes, and on failure it stays open for another try.
 */
package com.zalsanix.milan.ui.activity.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.ui.R;

import org.json.JSONException;
import org.json.JSONObject;

import social.FacebookClient;

/**
 * Posts the "facebook.attachment" extra (the offer's JSON attachment, see
 * OfferShowFacebookAssistant) to Facebook: it shows the headline, caption, description and link
 * that the post carries, and the share button posts it.
 */
public class FacebookShareActivity extends Activity {

    private static final String ATTACHMENT = "facebook.attachment";

    /**
     * The raw extra, which is always posted as it came. headline is its name field, or the whole
     * string when it is not JSON.
     */
    private String attachment;
    private String headline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_facebook_share_layout);

        attachment = getIntent().getStringExtra(ATTACHMENT);
        TextView tvShareText = (TextView) findViewById(R.id.tv_share_text);
        try {
            JSONObject json = new JSONObject(attachment);
            headline = json.optString("name");
            tvShareText.setText(headline + "\n" + json.optString("caption") + "\n" + json.optString("description") + "\n" + json.optString("href"));
        } catch (JSONException e) {
            // Text that is not a JSON object is shown and used as the headline as it is.
            headline = attachment;
            tvShareText.setText(attachment);
        }

        findViewById(R.id.header_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    private void post() {
        FacebookClient facebook = new FacebookClient(getString(R.string.facebook_app_id));
        // On failure the activity stays open with the same attachment, so the user can tap share
        // again.
        if (facebook.post(attachment)) {
            Toast.makeText(this, getString(R.string.share_menu_facebook) + ": " + headline, Toast.LENGTH_LONG).show();
            finish();
        } else {
            Toast.makeText(this, getString(R.string.error) + ": " + getString(R.string.share_menu_facebook), Toast.LENGTH_LONG).show();
        }
    }
}

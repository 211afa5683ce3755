/*
 * Collects a comment about the Loc in the intent and sends it to the server. The click handler
 * turns away blank text and then starts SendFeedbackTask. The task builds the feedback XML off the
 * main thread, posts it, and reports the outcome back on the main thread. There, success closes
 * the screen and failure keeps it open. The device UUID from DeviceUtil is sent as the phone
 * number.
 */
package com.zalsanix.milan.ui.activity.feedback;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsanix.milan.api.assistants.XmlPost;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

/**
 * The user's feedback about the Loc it is given, posted to the feedbacks endpoint
 * (UrlUtil.composeFeedbackUrl) in the background.
 */
public class FeedbackActivity extends MainMenuActivity {

    private static final String TAG = "FeedbackActivity";

    /**
     * The location the feedback is about; its id goes into location_id.
     */
    private Loc currentLoc;
    private EditText txtComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_feedback_layout);
        currentLoc = getIntent().getParcelableExtra(LocationShowActivity.L_LOCATION);

        txtComments = (EditText) findViewById(R.id.feedback_comments);
        findViewById(R.id.feedback_send_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed, so text made only of spaces counts as empty and is never sent.
                String comments = txtComments.getText().toString().trim();
                if (comments.length() == 0) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_entertext, Toast.LENGTH_SHORT).show();
                    return;
                }
                new SendFeedbackTask().execute(comments);
            }
        });
    }

    /**
     * Posts {@code <feedback><phone_number/><location_id/><campaign_id/><comments/></feedback>}
     * with the app's login through XmlPost; the result says whether the server took it.
     */
    private class SendFeedbackTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Each value is wrapped by XmlPost.element. comments is the trimmed text passed in by
            // the click handler.
            String xml = "<feedback>"
                    + XmlPost.element("phone_number", DeviceUtil.getUUID(FeedbackActivity.this))
                    + XmlPost.element("location_id", currentLoc.getId())
                    + XmlPost.element("campaign_id", UrlUtil.getCampaignId(FeedbackActivity.this))
                    + XmlPost.element("comments", params[0])
                    + "</feedback>";
            try {
                // Success means post returned without throwing. Any exception, from the network or
                // the server, is logged and reported as a failed send.
                XmlPost.post(UrlUtil.composeFeedbackUrl(getApplication()), getString(R.string.configurable_login_name), getString(R.string.configurable_login_password), xml);
                return true;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // Runs on the main thread, so Toast and finish are allowed here. On failure the typed
            // text stays in place for another try.
            if (sent) {
                Toast.makeText(FeedbackActivity.this, R.string.feedback_success, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(FeedbackActivity.this, R.string.feedback_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}

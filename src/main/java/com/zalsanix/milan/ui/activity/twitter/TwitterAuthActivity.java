/*
 * Lets the user edit and post a tweet prefilled from the launching intent. onCreate adds a text
 * watcher that keeps the characters-left counter in step with the edit box. It then loads the
 * extra, so the watcher fires once and the counter starts out correct. The tweet button runs
 * tweet(), which checks the text and posts it through TwitterClient, closing the screen only when
 * the post succeeds.
 */
package com.zalsanix.milan.ui.activity.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.ui.R;

import social.TwitterClient;

/**
 * Tweets the "content.to.tweet" extra: the tweet is shown for editing with the characters left,
 * and the tweet button posts it. An empty tweet, or one over the limit, is refused.
 */
public class TwitterAuthActivity extends Activity {

    private static final String CONTENT_TO_TWEET = "content.to.tweet";
    /**
     * Both the counter and the check in tweet() compare the edit box's length in UTF-16 chars
     * against this limit.
     */
    private static final int MAX_TWEET_LENGTH = 140;

    private EditText txtTweet;
    private TextView tvCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_layout_twitter_tweet);

        txtTweet = (EditText) findViewById(R.id.twitter_text_edit_text);
        tvCount = (TextView) findViewById(R.id.twitter_text_count);

        // The watcher is added before the setText below, so loading the extra already triggers
        // afterTextChanged and fills the counter; added later, the counter would stay blank until
        // the first edit.
        txtTweet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showCount();
            }
        });
        txtTweet.setText(getIntent().getStringExtra(CONTENT_TO_TWEET));

        findViewById(R.id.twitter_tweet_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tweet();
            }
        });
    }

    private void showCount() {
        // The value goes negative past the limit: 145 characters show -5, which tweet() then
        // refuses.
        tvCount.setText(String.valueOf(MAX_TWEET_LENGTH - txtTweet.getText().length()));
    }

    private void tweet() {
        String text = txtTweet.getText().toString();
        // Whitespace-only text counts as empty, so three spaces fail the trim check; exactly 140
        // characters pass and 141 fail.
        if (text.trim().length() == 0 || text.length() > MAX_TWEET_LENGTH) {
            Toast.makeText(this, R.string.twitter_tweet_fail, Toast.LENGTH_LONG).show();
            return;
        }
        // A new client is built for each attempt from the consumer key resource, and the boolean
        // from updateStatus decides which toast appears.
        TwitterClient twitter = new TwitterClient(getString(R.string.twitter_consumer_key));
        if (twitter.updateStatus(text)) {
            Toast.makeText(this, R.string.twitter_tweet_success, Toast.LENGTH_LONG).show();
            // The activity closes only after a successful post, so a failure leaves the text in
            // place for another try.
            finish();
        } else {
            Toast.makeText(this, R.string.twitter_tweet_fail, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Opens an OfferShowActivity for the offer built in setUp and triggers its Facebook or Twitter
 * share. nextStarted gives the Intent that the share started, and the share screen is then built
 * from that Intent. Each test checks the text the screen shows, the last entry recorded by
 * FacebookClient or TwitterClient, the latest toast, and whether the screen finishes. The server
 * runs for each test and is stopped with the app afterwards.
 */
package com.zalsanix.milan.ui.activity;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivitySuper;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.List;

import apiserver.ApiServer;
import social.FacebookClient;
import social.TwitterClient;

/**
 * The Facebook and Twitter screens, started by the offer screen's share choices.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivitiesTest {

    private final MilanApp app = app();
    private ApiServer server;
    private OfferShowActivity offerShow;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        Offer offer = new Offer();
        offer.setId(5);
        // The headline and subheading become the first two lines of the Facebook text, and the
        // headline also ends up in the Facebook toast.
        offer.setHeadline("Second pizza half price");
        offer.setSubheading("eat in or take away");
        offer.setDetails("The cheaper of the two pizzas is half price.");
        offer.setActive_end_date("2030-12-31");
        offer.setTimed("false");
        // The image path is relative. The posted attachment's media src is the server's base URL
        // followed by this path.
        offer.setImageurl("/images/offers/5.jpg");
        // The cast picks the Serializable overload of putExtra, and the offer is read back from
        // OFFER with getSerializableExtra.
        Intent intent = new Intent(app, OfferShowActivity.class).putExtra(OfferShowActivitySuper.OFFER, (Serializable) offer);
        offerShow = Robolectric.buildActivity(OfferShowActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void facebookShowsAndPostsTheOffersAttachment() throws Exception {
        offerShow.shareViaFacebook();
        Intent intent = nextStarted();
        Activity facebook = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();

        String shown = ((TextView) facebook.findViewById(R.id.tv_share_text)).getText().toString();
        assertTrue(shown, shown.startsWith("Second pizza half price\neat in or take away\n"));
        // The offer's link in the text carries a cid query parameter after /offers/5.
        assertTrue(shown, shown.contains("/offers/5?cid="));

        facebook.findViewById(R.id.header_button_share).performClick();
        List<String> posted = FacebookClient.posted();
        // The posted text equals the "facebook.attachment" extra exactly, so the share screen
        // posts the JSON attachment it was handed, whose media array holds the image.
        assertEquals(intent.getStringExtra("facebook.attachment"), posted.get(posted.size() - 1));
        assertEquals("http://localhost:18089/images/offers/5.jpg",
                new JSONObject(posted.get(posted.size() - 1)).getJSONArray("media").getJSONObject(0).getString("src"));
        assertEquals("Facebook: Second pizza half price", ShadowToast.getTextOfLatestToast());
        // A successful post closes the share screen.
        assertTrue(facebook.isFinishing());
    }

    @Test
    public void twitterShowsAndTweetsTheServersShareText() {
        offerShow.shareViaTwitter();
        Intent intent = nextStarted();
        Activity twitter = Robolectric.buildActivity(TwitterAuthActivity.class, intent).setup().get();

        TextView tweet = twitter.findViewById(R.id.twitter_text_edit_text);
        String text = tweet.getText().toString();
        assertTrue(text, text.endsWith("/offers/5"));
        // The counter shows how many of 140 characters remain. For example, a 60-character text
        // shows "80".
        assertEquals(String.valueOf(140 - text.length()), ((TextView) twitter.findViewById(R.id.twitter_text_count)).getText().toString());

        twitter.findViewById(R.id.twitter_tweet_button).performClick();
        List<String> posted = TwitterClient.posted();
        assertEquals(text, posted.get(posted.size() - 1));
        assertEquals(app.getString(R.string.twitter_tweet_success), ShadowToast.getTextOfLatestToast());
        assertTrue(twitter.isFinishing());
    }

    @Test
    public void anEmptyTweetIsRefused() {
        offerShow.shareViaTwitter();
        Activity twitter = Robolectric.buildActivity(TwitterAuthActivity.class, nextStarted()).setup().get();
        // Comparing against a count taken before the click proves this click posted nothing,
        // whatever earlier tests recorded.
        int before = TwitterClient.posted().size();

        ((TextView) twitter.findViewById(R.id.twitter_text_edit_text)).setText(" ");
        twitter.findViewById(R.id.twitter_tweet_button).performClick();

        assertEquals(before, TwitterClient.posted().size());
        assertEquals(app.getString(R.string.twitter_tweet_fail), ShadowToast.getTextOfLatestToast());
        // When a tweet is refused, the screen stays open with the text still editable.
        assertFalse(twitter.isFinishing());
    }
}

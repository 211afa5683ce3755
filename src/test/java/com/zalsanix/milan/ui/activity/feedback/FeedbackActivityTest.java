/*
 * Opens FeedbackActivity for location 2 with the extras the location screen's feedback button
 * passes, types a comment and presses send. The tests check the three outcomes: a successful post
 * to feedbacks.xml followed by closing, a refusal for blank text, and a failure toast when the
 * server cannot be reached. server.posted returns the bodies the ApiServer received at a path,
 * which lets the tests inspect the exact XML sent.
 */
package com.zalsanix.milan.ui.activity.feedback;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitLoads;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.location;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private final MilanApp app = app();
    private ApiServer server;
    private FeedbackActivity feedback;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        fixAt(45.4642, 9.19);
        Loc loc = location(2);
        // As the location screen's feedback button starts it.
        Intent intent = new Intent(app, FeedbackActivity.class);
        intent.putExtra(LocationShowActivity.L_LOCATION, loc);
        // The tracker view name is the place's name followed by " Feedback Screen".
        intent.putExtra("trackerViewName", loc.getName() + " Feedback Screen");
        feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void typedFeedbackIsPostedForThePlace() throws Exception {
        send("Great <b>risotto</b> & service");

        // The post runs in the background and the toast appears only when it ends, so the test
        // waits for a toast before reading it.
        waitFor(ShadowToast::getLatestToast);
        assertEquals(app.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        String xml = server.posted("feedbacks.xml").get(0);
        // The location and campaign (7) elements sit next to each other, in that order, inside the
        // feedback element.
        assertTrue(xml, xml.startsWith("<feedback>") && xml.contains("<location_id>2</location_id><campaign_id>7</campaign_id>"));
        // The comment is the last element, and <, > and & are escaped as &lt;, &gt; and &amp;, so
        // typed markup is sent as text.
        assertTrue(xml, xml.endsWith("<comments>Great &lt;b&gt;risotto&lt;/b&gt; &amp; service</comments></feedback>"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        send("   ");

        // A comment of only spaces is refused on the spot, so this toast is read without waiting.
        assertEquals(app.getString(R.string.feedback_entertext), ShadowToast.getTextOfLatestToast());
        // Lets any background load end first, so that a post made late would still show up in the
        // check below.
        awaitLoads();
        assertTrue(server.posted("feedbacks.xml").isEmpty());
    }

    @Test
    public void feedbackThatCannotReachTheServerFailsAndStays() throws Exception {
        // Stopping the server before the send leaves the post with nothing to connect to.
        server.stop();
        send("Closed on Mondays?");

        waitFor(ShadowToast::getLatestToast);
        assertEquals(app.getString(R.string.feedback_failed), ShadowToast.getTextOfLatestToast());
        // A failed post leaves the screen open, unlike a successful one.
        assertFalse(feedback.isFinishing());
    }

    private void send(String text) {
        ((EditText) feedback.findViewById(R.id.feedback_comments)).setText(text);
        feedback.findViewById(R.id.feedback_send_button).performClick();
    }
}

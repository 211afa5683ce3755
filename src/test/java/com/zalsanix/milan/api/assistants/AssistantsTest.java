/*
 * Sends a negative rating and a share registration through the offer assistants and checks the XML
 * bodies the server received. It also checks that the tweet text uses the server's share link, and
 * falls back to the offer's own text once the server has been stopped.
 */
package com.zalsanix.milan.api.assistants;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * The offer screen's rating and share assistants against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MilanApp.class)
public class AssistantsTest {

    private static final String LOGIN = "milan";
    private static final String PASSWORD = "milan-secret";

    private final MilanApp app = app();
    private ApiServer server;
    private Offer offer;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // The offer's id 5 and category 2 must appear in the XML bodies that are posted.
        offer = new Offer();
        offer.setId(5);
        offer.setCategory_id(2);
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void ratingAndShareRegistrationReachTheServerWithTheirXml() throws Exception {
        // The campaign id "7" passed here becomes campaign_id 7 in the rating body.
        OfferShowRatingAssistant.postNegativeRating(app, UrlUtil.composeOfferRatingsUrl(app), offer, "7", LOGIN, PASSWORD);
        OfferShowShareRegistrationAssistant.postRegistration(app, "en", "7", offer, "7", "Email", LOGIN, PASSWORD);

        // Both posts run in the background, so the test waits until each path has at least one
        // body.
        waitFor(() -> !server.posted("ratings.xml").isEmpty() && !server.posted("offer_shares.xml").isEmpty());
        String rating = server.posted("ratings.xml").get(0);
        // A negative rating is sent as value -1. The body is the assertion message, so a failure
        // shows what arrived.
        assertTrue(rating, rating.startsWith("<rating>") && rating.contains("<offer_id>5</offer_id><campaign_id>7</campaign_id><value>-1</value>"));
        String share = server.posted("offer_shares.xml").get(0);
        assertTrue(share, share.contains("<offer_id>5</offer_id><category_id>2</category_id>") && share.contains("<service>Email</service>"));
    }

    @Test
    public void tweetTextComesFromTheServerOrFromTheOfferWhenItIsUnreachable() {
        String url = UrlUtil.composeOfferSharesUrl(app);

        // The text is returned directly: the prefix, a space, then the share URL for offer 5 that
        // the server built.
        assertEquals("Look: http://localhost:18089/offers/5",
                OfferShareTwitterTweetAssistant.runObtainShareTextThread(app, url, "7", 5, 2, "Pizza", "Look:", LOGIN, PASSWORD));

        // With the server stopped, the text falls back to the prefix followed by the headline
        // passed in.
        server.stop();
        assertEquals("Look: Pizza",
                OfferShareTwitterTweetAssistant.runObtainShareTextThread(app, url, "7", 5, 2, "Pizza", "Look:", LOGIN, PASSWORD));
    }
}

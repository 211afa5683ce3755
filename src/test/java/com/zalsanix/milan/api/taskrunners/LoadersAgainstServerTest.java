/*
 * Runs the app's loaders against a local ApiServer with the device fixed in central Milan, then
 * checks what each loader leaves in the shared managers and caches. The loaders covered are
 * MilanTaskRunnerManager, the near-list and favorites managers, MilanOfferLocationTask,
 * MilanLocationCacheCleaner and MilanPromoLoader. Most tests start loads with one Listener whose
 * done counter rises once per onPostExecute, wait until the count reaches the number of loads
 * started, and only then read the results. setUp works in a fixed order: start the server, let the
 * favorites load from startup end, reset the app, then enable the location manager and simulate
 * the fix. tearDown stops both the server and the app.
 */
package com.zalsanix.milan.api.taskrunners;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitFavorites;
import static com.zalsanix.milan.TestApp.reset;
import static com.zalsanix.milan.TestApp.simulateFix;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import apiserver.ApiServer;

/**
 * The first commit's loaders, started as MilanTaskRunnerManager and the managers start them,
 * against the API server stand-in, with the device in central Milan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MilanApp.class)
public class LoadersAgainstServerTest {

    /**
     * The same app instance is passed to every getInstance call, so all the managers read and
     * write the state of one application.
     */
    private final MilanApp app = app();
    private ApiServer server;
    /**
     * JUnit builds a new test object for each test method, so done starts at 0 in every test and
     * the waits can count from 1.
     */
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        // The server is up before any loader runs, since every load in these tests reads from it.
        server = startServer();
        // The favorites load that MilanApp.initialize starts ends first, so its cache cleaner
        // cannot run in the middle of a test.
        awaitFavorites();
        // The reset comes after awaitFavorites, so nothing written by that startup load can land
        // after it.
        reset(app);

        LocationLoader.getInstance(app).enableLocationManager(true);
        // Every radius check in these tests measures from this point: places in Bergamo fall
        // outside it, and the fix at 0, 0 used elsewhere yields no categories.
        simulateFix(45.4642, 9.19);
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void categoryLoadPutsSyntheticCategoriesFirstAndStoresTheOfferLists() throws Exception {
        MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
        runner.startGetCategories(listener);
        // The flag is already true when the start call returns, so the load runs in the background
        // and its results must be awaited.
        assertTrue(runner.isLoadCategoriesRunning());

        waitFor(() -> listener.done == 1);
        assertFalse(runner.isLoadCategoriesRunning());
        List<Integer> ids = new ArrayList<Integer>();
        for (Category category : CategoryListManager.getInstance().getCategoryList()) ids.add(category.getId());
        // The three synthetic categories always come first, in the order -2, -1, -3, and the
        // server's categories follow them.
        assertEquals(Arrays.asList(-2, -1, -3), ids.subList(0, 3));
        List<Integer> serverIds = ids.subList(3, ids.size());
        assertTrue(serverIds.toString(), serverIds.containsAll(Arrays.asList(1, 2, 3, 4, 5, 6)));
        // Copying the ids into a TreeSet and back gives them sorted with duplicates removed, so
        // equality proves the server categories arrive in ascending id order with no repeats. For
        // example, [1, 2, 3, 4, 5, 6] survives unchanged, while [2, 1] would fail.
        assertEquals(new ArrayList<Integer>(new TreeSet<Integer>(serverIds)), serverIds);

        // One category load also fills the limited-time offer list, the offer list and the local
        // buzz location list, so there are no separate loads to wait for.
        assertEquals(Arrays.asList(2, 8, 10, 14, 17), offerIds(LimitedTimeOfferListManager.getInstance().getLimitedTimeOfferList()));
        assertFalse(OfferListManager.getInstance().getOfferList().isEmpty());
        // Local buzz: nightlife places matching "Island".
        assertEquals(Arrays.asList(7, 8), locIds(LocationsListManager.getInstance().getLocationList()));
        assertTrue(runner.hasCategoriesUpdated());
    }

    @Test
    public void categoryLocationsLoadPageOneThenPageTwo() throws Exception {
        MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
        // Only the id is set, and that is all the location load uses from the category here; id 1
        // is the server's Food & Drink category.
        Category foodAndDrink = new Category();
        foodAndDrink.setId(1);
        // Each onPostExecute adds its list here, so index 0 is page 0 and index 1 is page 1, as
        // long as the second request is made only after the first page has arrived.
        final List<ArrayList<Loc>> pages = new ArrayList<ArrayList<Loc>>();
        MilanTaskRunnerManager.LoadingLocationsListener pageListener = new MilanTaskRunnerManager.LoadingLocationsListener() {
            public void onPreExecute() {
            }

            public void onPostExecute(ArrayList<Loc> locations) {
                pages.add(locations);
            }
        };

        runner.startLoadLocationsList(pageListener, foodAndDrink, 0);
        waitFor(() -> pages.size() == 1);
        runner.startLoadLocationsList(pageListener, foodAndDrink, 1);
        waitFor(() -> pages.size() == 2);

        // 11 Food & Drink places (children included) lie within the radius: 10, then 1.
        assertEquals(10, pages.get(0).size());
        assertEquals(1, pages.get(1).size());
        // Page 1's single place does not appear in page 0, so the pages do not overlap.
        assertFalse(locIds(pages.get(0)).contains(pages.get(1).get(0).getId()));

        LocationsListsCacheManager cache = LocationsListsCacheManager.getInstance();
        // Under the key "0~1", addLocationDataSet counts as page 1 and addMoreToSet raises the
        // count to 2, while the stored list grows from 10 to 10 + 1 = 11.
        cache.addLocationDataSet("0~1", pages.get(0), new Date());
        cache.addMoreToSet("0~1", pages.get(1));
        assertEquals(2, cache.getLocationListPageNumber("0~1"));
        assertEquals(11, cache.getLocationsList("0~1").size());
    }

    @Test
    public void offersNearAppendTheNextPageAndFilterByKeyword() throws Exception {
        OffersNearListManager offersNear = OffersNearListManager.getInstance(app);

        // With a page size of 10, a full first page sets the page number to 1 and getHasMore to
        // true.
        offersNear.startLoadingOffersNear(listener, 10);
        waitFor(() -> listener.done == 1);
        assertEquals(1, offersNear.getPageNum());
        assertEquals(10, offersNear.getOfferList().size());
        assertTrue(offersNear.getHasMore());

        // The second call passes null, yet done still reaches 2, so the listener given on the
        // first call also receives the later page.
        offersNear.startLoadingOffersNear(null, 10);
        waitFor(() -> listener.done == 2);
        assertEquals(2, offersNear.getPageNum());
        assertEquals(20, offersNear.getOfferList().size());
        // The new page is appended after page 1 and is also kept on its own as the last page
        // loaded, at indices 10 to 19 of the combined list.
        assertEquals(offersNear.getOfferList().subList(10, 20), offersNear.getLastPageLoaded());

        // destroyList runs before the keyword search, so its results start a fresh list instead of
        // being appended to the 20 offers already held.
        offersNear.destroyList();
        offersNear.startLoadingOffersNear(listener, 10, "pizza");
        waitFor(() -> listener.done == 3);
        // Only offer 5 matches "pizza". One result is fewer than the page size of 10, so no
        // further page is expected.
        assertEquals(Arrays.asList(5), offerIds(offersNear.getOfferList()));
        assertFalse(offersNear.getHasMore());

        // No keyword asks for no keyword, with or without an area.
        assertTrue(UrlUtil_Extended.composeOffersNearUrl(app, "en", 10, 1, false, null).endsWith("&keyword="));
        // The overload taking an area puts the area parameter after the always-present keyword
        // parameter.
        assertTrue(UrlUtil_Extended.composeOffersNearUrl(app, "en", 10, 1, "Bergamo", false, null).endsWith("&keyword=&area=Bergamo"));
    }

    @Test
    public void locationsNearAppendPagesUntilOneComesBackShort() throws Exception {
        LocationsNearListManager locationsNear = LocationsNearListManager.getInstance(app);

        // The first page is full at 10, so more are expected. The second page brings only the
        // remaining 6 places, which makes 16 in all and turns getHasMore false.
        locationsNear.startLoadingLocationsNear(listener, 10);
        waitFor(() -> listener.done == 1);
        assertTrue(locationsNear.getHasMore());
        locationsNear.startLoadingLocationsNear(listener, 10);
        waitFor(() -> listener.done == 2);

        // 16 of the 17 places lie within the radius (Bergamo does not).
        assertEquals(16, locationsNear.getLocationList().size());
        assertEquals(6, locationsNear.getLastPageLoadedList().size());
        assertFalse(locationsNear.getHasMore());
        // Place 16 is the Bergamo place, which the area test below gets back when the area
        // replaces the radius.
        assertFalse(locIds(locationsNear.getLocationList()).contains(16));

        locationsNear.destroyList();
        // destroyList clears the list and also returns the page count to 0, so the next load
        // starts again from the first page.
        assertFalse(locationsNear.getHasList());
        assertEquals(0, locationsNear.getPageNum());
    }

    @Test
    public void aStoredAreaReplacesTheRadiusInTheNearLists() throws Exception {
        // Both the saved area name and the flag enabling it are needed before the loads start. The
        // near loads then ask by area, which returns only Bergamo's offer 21 and place 16.
        LocationSettingsPersistor.saveArea(app, "Bergamo");
        LocationSettingsPersistor.shouldUseArea(app, true);

        OffersNearListManager.getInstance(app).startLoadingOffersNear(listener, 10);
        LocationsNearListManager.getInstance(app).startLoadingLocationsNear(listener, 10);
        // The two loads share one listener, so waiting for 2 covers both, whichever ends first.
        waitFor(() -> listener.done == 2);

        assertEquals(Arrays.asList(21), offerIds(OffersNearListManager.getInstance(app).getOfferList()));
        assertEquals(Arrays.asList(16), locIds(LocationsNearListManager.getInstance(app).getLocationList()));
    }

    @Test
    public void favoritesLoadTheOffersWithTheStoredIds() throws Exception {
        FavoriteOffersListManager favorites = FavoriteOffersListManager.getInstance(app, null);
        favorites.setLoadingListener(listener);

        // The stored ids are passed as strings in an Object array, and the loaded offers come back
        // in the order given: 3, then 15.
        favorites.startLoadingFavoriteOffers(new Object[] {"3", "15"}, 1, 2);
        waitFor(() -> listener.done == 1);

        assertTrue(favorites.getHasList());
        assertEquals(Arrays.asList(3, 15), offerIds(favorites.getOfferList()));
    }

    @Test
    public void offerLocationTaskFillsTheCacheAndTheCleanerDropsUnreferencedLocations() throws Exception {
        // These offers carry only a location id, which is all the location task and the cleaner
        // look at in this test.
        Offer atTrattoria = offerAt(1);
        Offer atBoutique = offerAt(12);

        MilanOfferLocationTask.getNewInstance(app, listener).execute(atTrattoria, atBoutique);
        waitFor(() -> listener.done == 1);
        OfferLocationCacheManager cache = OfferLocationCacheManager.getInstance();
        // The cache is keyed by location id, and the test relies on its keys coming back in the
        // order the offers were passed: 1, then 12.
        assertEquals(Arrays.asList(1, 12), new ArrayList<Integer>(cache.getOfferLocations().keySet()));
        assertEquals("Montenapo Boutique", cache.getOfferLocations().get(12).getName());

        // After this, the offer list references only location 1, so the cleaner should drop
        // location 12 and leave a single entry.
        OfferListManager.getInstance().setOfferList(new ArrayList<Offer>(Arrays.asList(atTrattoria)));
        new MilanLocationCacheCleaner(false).execute();
        waitFor(() -> cache.getOfferLocations().size() == 1);
        assertEquals(Arrays.asList(1), new ArrayList<Integer>(cache.getOfferLocations().keySet()));
    }

    @Test
    public void aReplacedOfferLocationTaskStaysTheSharedOneAfterTheOldOneIsCancelled() throws Exception {
        MilanOfferLocationTask first = MilanOfferLocationTask.getNewInstance(app, null);
        first.execute(offerAt(1));
        // Asking for a new instance while the first task runs cancels the first one. A cancelled
        // AsyncTask still reaches FINISHED, which is what the wait below relies on.
        MilanOfferLocationTask second = MilanOfferLocationTask.getNewInstance(app, null);

        waitFor(() -> first.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(first.isCancelled());
        assertSame(second, MilanOfferLocationTask.getInstance(app, null));
        // Clears the shared instance so that a later test does not get back this test's task from
        // getInstance.
        MilanOfferLocationTask.removeInstance();
    }

    @Test
    public void guideNewsSlideAndBannerLoadsStoreTheirLists() throws Exception {
        MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
        runner.startloadingGuideLocations(listener, 0);
        runner.startloadingNewsEvents(listener);
        runner.startLoadCampaignPictures(listener);
        OfferBannersManager banners = OfferBannersManager.getInstance(app, listener);
        banners.startLoadingBanners();
        // Four loads each end with one onPostExecute on the shared listener, so a count of 4 means
        // all of them have finished.
        waitFor(() -> listener.done == 4);

        assertEquals(Arrays.asList(1, 5, 14, 15), locIds(GuideLocationsListManager.getInstance().getGuideLocationsList()));
        List<String> headlines = new ArrayList<String>();
        for (NewsEvent event : NewsEventsListManager.getInstance().getNewsEventsList()) headlines.add(event.get_headline());
        // The Bergamo food fair is outside the radius.
        assertEquals(Arrays.asList("Isola street food festival", "Navigli antiques market", "Brera design week"), headlines);
        assertEquals(Arrays.asList(1, 5, 10, 15), offerIds(CampaignPicturesManager.getInstance().getCampaignPictureList()));
        assertEquals(Arrays.asList(5, 7, 15), offerIds(banners.getBannerList()));
    }

    @Test
    public void promoLoadSwitchesTheApiUrlAndTheCampaign() throws Exception {
        // Campaign 7 is in effect before the promo. Loading the code "SPRING" switches both the
        // API URL and the campaign id, as the assertions below read back.
        assertEquals("7", UrlUtil.getCampaignId(app));

        new MilanPromoLoader(app, listener).execute("SPRING");
        waitFor(() -> listener.done == 1);

        assertEquals("http://localhost:18089/promo", UrlUtil.getApiUrl(app));
        assertEquals("12", UrlUtil.getCampaignId(app));
    }

    private static Offer offerAt(int locationId) {
        Offer offer = new Offer();
        offer.setLocation_id(locationId);
        return offer;
    }

    /**
     * Keeps the list order, so the assertions that use it check order as well as content; locIds
     * below works the same way.
     */
    private static List<Integer> offerIds(List<Offer> offers) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Offer offer : offers) ids.add(offer.getId());
        return ids;
    }

    private static List<Integer> locIds(List<Loc> locs) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Loc loc : locs) ids.add(loc.getId());
        return ids;
    }

    /**
     * Counts finished loads for the tests to wait on. done is volatile so that an increment made
     * on the thread delivering callbacks is seen by the waiting test thread.
     */
    private static class Listener implements MilanTaskRunnerManager.LoadingDataListener {
        volatile int done = 0;
        final List<String> progress = new ArrayList<String>();

        public void onPreExecute() {
        }

        /**
         * Synchronized, so that progress messages from loads running together are added to the
         * plain ArrayList one at a time.
         */
        public synchronized void onProgressUpdate(String message) {
            progress.add(message);
        }

        public void onPostExecute() {
            done++;
        }
    }
}

/*
 * Manages the app's background AsyncTask loaders through one process-wide instance, with one slot
 * for each kind of load. Each start method cancels the running loader of its kind and executes a
 * new one. Some loaders get their listener in the constructor. Others get none and must fetch the
 * current listener from this manager, so a screen can attach or detach while a load runs. The
 * listener slots, the categories-updated flag and lastCategoryUpdate are shared state that
 * outlives any one screen.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;
import java.util.Date;

/**
 * Starts the shared loaders and keeps one slot per loader, so screens can ask whether a load is
 * running, cancel it, or attach a listener. The category, top-ten, limited-offers and
 * locations-list loaders read their listener from this manager at every callback; a listener
 * given to a start method takes that slot, and null leaves the slot as it is.
 */
public class MilanTaskRunnerManager {

    /**
     * Callbacks of a data load, on the UI thread unless a loader says otherwise. Progress text
     * containing "Error:" reports a failure.
     */
    public interface LoadingDataListener {
        void onPreExecute();

        void onProgressUpdate(String message);

        void onPostExecute();
    }

    /**
     * Callbacks of a locations-list load; the list is null when the load failed.
     */
    public interface LoadingLocationsListener {
        void onPreExecute();

        void onPostExecute(ArrayList<Loc> locations);
    }

    /**
     * Null until the first getInstance call, and again after destroyInstance.
     */
    private static MilanTaskRunnerManager instance = null;

    /**
     * Passed to every loader this manager creates.
     */
    private MilanApp _app;

    /**
     * Each slot holds the last loader started of its kind, finished or not; isRunning tells the
     * two apart.
     */
    private MilanCategoryLoader _categoryLoader;
    private MilanCampaignPicturesLoader _campaignPicturesLoader;
    private MilanNewsEventsLoader _newsEventsLoader;
    private MilanGuideLocationsLoader _guideLocationsLoader;
    private MilanTopTenOfferLoader _topTenOfferLoader;
    private MilanLimitedOffersLoader _limitedOffersLoader;
    private MilanLocationsListLoader _locationsListLoader;

    /**
     * Listeners for the loaders that read them back from the manager; a null slot means no screen
     * is listening.
     */
    private LoadingDataListener _categoryListener;
    private LoadingDataListener _topTenOffersListener;
    private LoadingDataListener _limitedOffersListener;
    private LoadingLocationsListener _locationListListener;

    /**
     * Only stored here; setCategoriesUpdated and hasCategoriesUpdated pass it between callers.
     */
    private boolean _categoriesUpdated = false;

    /**
     * Set by MilanCategoryLoader when a category load ends.
     */
    Date lastCategoryUpdate;

    private MilanTaskRunnerManager(MilanApp app) {
        _app = app;
    }

    /**
     * The app argument is used only when the instance is first created; later calls return the
     * existing manager whatever app they pass.
     */
    public static synchronized MilanTaskRunnerManager getInstance(MilanApp app) {
        if (instance == null) {
            instance = new MilanTaskRunnerManager(app);
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        // Only drops the reference. Loaders that are still running are not cancelled, and the next
        // getInstance starts with empty slots and listeners.
        instance = null;
    }

    /**
     * True while the task is neither finished nor cancelled; also used by the managers' loads.
     */
    public static boolean isRunning(AsyncTask<?, ?, ?> task) {
        // A PENDING or RUNNING task that has not been cancelled counts as running; null counts as
        // not running.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
    }

    private static void cancel(AsyncTask<?, ?, ?> task) {
        if (isRunning(task)) {
            // true lets the running background thread be interrupted, not just skip its result.
            task.cancel(true);
        }
    }

    // --- categories (also fills the top-ten, limited and local-buzz lists) ---

    public void startGetCategories(LoadingDataListener listener) {
        // The listener is stored before the loader starts, so the new loader finds it at its first
        // callback.
        if (listener != null) _categoryListener = listener;
        cancel(_categoryLoader);
        // A new loader is created each time, because an AsyncTask can be executed only once.
        _categoryLoader = new MilanCategoryLoader(_app);
        _categoryLoader.execute();
    }

    public boolean isLoadCategoriesRunning() {
        return isRunning(_categoryLoader);
    }

    public void cancelLoadCategories() {
        cancel(_categoryLoader);
    }

    public LoadingDataListener getCategoryListener() {
        return _categoryListener;
    }

    public void setCategoryListener(LoadingDataListener listener) {
        // Unlike the start method, this stores null too, which detaches the screen.
        _categoryListener = listener;
    }

    public void removeCategoryListener() {
        _categoryListener = null;
    }

    public void setCategoriesUpdated(boolean updated) {
        _categoriesUpdated = updated;
    }

    public boolean hasCategoriesUpdated() {
        return _categoriesUpdated;
    }

    // --- campaign pictures ---

    public void startLoadCampaignPictures(LoadingDataListener listener) {
        // The listener goes into the loader's constructor, so it stays fixed for that load and
        // this manager keeps no slot for it.
        cancel(_campaignPicturesLoader);
        _campaignPicturesLoader = new MilanCampaignPicturesLoader(_app, listener);
        _campaignPicturesLoader.execute();
    }

    public boolean isLoadingCampaignPictures() {
        return isRunning(_campaignPicturesLoader);
    }

    public void cancelLoadingCampaignPictures() {
        cancel(_campaignPicturesLoader);
    }

    // --- news and events ---

    public void startloadingNewsEvents(LoadingDataListener listener) {
        cancel(_newsEventsLoader);
        _newsEventsLoader = new MilanNewsEventsLoader(_app, listener);
        _newsEventsLoader.execute();
    }

    public boolean isLoadingNewsEvents() {
        return isRunning(_newsEventsLoader);
    }

    public void cancelLoadingNewsEvents() {
        cancel(_newsEventsLoader);
    }

    // --- guide locations ---

    /**
     * @param page the last page loaded; 0 loads page 1
     */
    public void startloadingGuideLocations(LoadingDataListener listener, int page) {
        // A cancelled loader stops delivering to its listener; the new loader gets the listener
        // passed here.
        cancel(_guideLocationsLoader);
        _guideLocationsLoader = new MilanGuideLocationsLoader(_app, page, listener);
        _guideLocationsLoader.execute();
    }

    public boolean isLoadingGuideLocations() {
        return isRunning(_guideLocationsLoader);
    }

    public void cancelLoadingGuideLocations() {
        cancel(_guideLocationsLoader);
    }

    // --- top-ten offers ---

    /**
     * @param page the last page loaded; 0 loads page 1
     */
    public void startLoadTopTenOffers(LoadingDataListener listener, int page) {
        if (listener != null) _topTenOffersListener = listener;
        cancel(_topTenOfferLoader);
        // The loader gets no listener; it reads _topTenOffersListener back from the manager when
        // its callbacks run.
        _topTenOfferLoader = new MilanTopTenOfferLoader(_app, page);
        _topTenOfferLoader.execute();
    }

    public boolean isLoadingTopTenOffers() {
        return isRunning(_topTenOfferLoader);
    }

    public void cancelLoadingTopTenOffers() {
        cancel(_topTenOfferLoader);
    }

    public LoadingDataListener getTopTenOffersListener() {
        return _topTenOffersListener;
    }

    public void setTopTenOffersListener(LoadingDataListener listener) {
        _topTenOffersListener = listener;
    }

    public void removeTopTenOffersListener() {
        _topTenOffersListener = null;
    }

    // --- limited-time offers ---

    /**
     * @param page the last page loaded; 0 loads page 1
     */
    public void startLoadLimitedOffers(LoadingDataListener listener, int page) {
        // There is no setter or remove method for this slot; it changes only when a non-null
        // listener is passed here.
        if (listener != null) _limitedOffersListener = listener;
        cancel(_limitedOffersLoader);
        _limitedOffersLoader = new MilanLimitedOffersLoader(_app, page);
        _limitedOffersLoader.execute();
    }

    public boolean isLoadingLimitedOffers() {
        return isRunning(_limitedOffersLoader);
    }

    public void cancelLoadingLimitedOffers() {
        cancel(_limitedOffersLoader);
    }

    public LoadingDataListener getLimitedOffersListener() {
        return _limitedOffersListener;
    }

    // --- a category's locations ---

    /**
     * @param page the last page loaded; 0 loads page 1
     */
    public void startLoadLocationsList(LoadingLocationsListener listener, Category category, int page) {
        if (listener != null) _locationListListener = listener;
        cancel(_locationsListLoader);
        // The category is passed to the loader, which loads that category's locations.
        _locationsListLoader = new MilanLocationsListLoader(category, _app, page);
        _locationsListLoader.execute();
    }

    public boolean isLoadingLocationsList() {
        return isRunning(_locationsListLoader);
    }

    public void cancelLoadingLocationsList() {
        cancel(_locationsListLoader);
    }

    /**
     * Returns the slot that the locations-list loader reads its listener from.
     */
    public LoadingLocationsListener getLocationListListner() {
        return _locationListListener;
    }

    public void setLocationListListener(LoadingLocationsListener listener) {
        _locationListListener = listener;
    }

    public void removeLocationsListListener() {
        _locationListListener = null;
    }
}

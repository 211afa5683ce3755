/*
 * Singleton that pages through the locations near the user. startLoadingLocationsNear works out
 * the next page number and starts a MilanLocationsNearLoader. Results come back through
 * setLocationList for a first page or addLocationList for later ones, and each stored page updates
 * the last page and whether more may follow. destroyList resets the paging state, so the next load
 * starts over.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanLocationsNearLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

import java.util.ArrayList;

/**
 * Holds the locations near the user, loaded page by page. The manager keeps the page number:
 * each start asks for the next page (page 1 while it holds no list), and destroyList goes back to
 * page 1.
 */
public class LocationsNearListManager {

    private static LocationsNearListManager instance = null;

    private MilanApp _app;
    private MilanLocationsNearLoader _loader;
    private MilanTaskRunnerManager.LoadingDataListener _listener;

    /**
     * Starts empty, not null, and getHasList depends only on whether it is empty.
     */
    private ArrayList<Loc> _locationList = new ArrayList<Loc>();
    /**
     * The page most recently stored, kept apart from the accumulated list.
     */
    private ArrayList<Loc> _lastPageLoaded = new ArrayList<Loc>();
    /**
     * 0 before any load and after destroyList. It is set to the requested page when a load starts,
     * not when it ends.
     */
    private int _pageNum = 0;
    /**
     * Page size of the last request, which pageLoaded uses to judge whether a page was full.
     */
    private int _perPage = 0;
    private boolean _hasMore = false;

    private LocationsNearListManager(MilanApp app) {
        _app = app;
    }

    /**
     * Only the first call uses the app.
     */
    public static synchronized LocationsNearListManager getInstance(MilanApp app) {
        if (instance == null) {
            instance = new LocationsNearListManager(app);
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    /**
     * Loads the next page of perPage locations. A non-null listener replaces the one held; null
     * keeps it.
     */
    public void startLoadingLocationsNear(MilanTaskRunnerManager.LoadingDataListener listener, int perPage) {
        if (listener != null) _listener = listener;
        _perPage = perPage;
        // For example, with a list held after page 2, the next call asks for page 3. If every page
        // so far came back empty, page 1 is asked for again.
        _pageNum = getHasList() ? _pageNum + 1 : 1;
        _loader = new MilanLocationsNearLoader(_app, _listener);
        _loader.execute(_pageNum, perPage);
    }

    public boolean isLoadingLocations() {
        return MilanTaskRunnerManager.isRunning(_loader);
    }

    public void cancelLoadingLocationsNear() {
        // Does nothing before the first start.
        if (_loader != null) _loader.cancelLoading();
    }

    /**
     * Also hands the listener to a load already running.
     */
    public void setLoadingListener(MilanTaskRunnerManager.LoadingDataListener listener) {
        _listener = listener;
        if (_loader != null) _loader.setListener(listener);
    }

    /**
     * True once a page brought at least one location.
     */
    public boolean getHasList() {
        return !_locationList.isEmpty();
    }

    /**
     * True while the last page came back full.
     */
    public boolean getHasMore() {
        return _hasMore;
    }

    /**
     * The page last requested; 1 means the list is fresh.
     */
    public int getPageNum() {
        return _pageNum;
    }

    public ArrayList<Loc> getLocationList() {
        return _locationList;
    }

    public ArrayList<Loc> getLastPageLoadedList() {
        return _lastPageLoaded;
    }

    public void setLocationList(ArrayList<Loc> locations) {
        // Makes the given first page the held list, so later pages are appended to that same
        // object.
        _locationList = locations;
        pageLoaded(locations);
    }

    public void addLocationList(ArrayList<Loc> locations) {
        // Appends in place to the held list.
        _locationList.addAll(locations);
        pageLoaded(locations);
    }

    private void pageLoaded(ArrayList<Loc> page) {
        _lastPageLoaded = page;
        // A full page means another may follow. With perPage 20, a page of 20 sets hasMore, while
        // a page of 12, or an empty page, clears it.
        _hasMore = page.size() >= _perPage;
    }

    /**
     * Drops the list; the next start loads page 1.
     */
    public void destroyList() {
        _locationList = new ArrayList<Loc>();
        _lastPageLoaded = new ArrayList<Loc>();
        // The page number matters less than the empty list: startLoadingLocationsNear picks page 1
        // because the list is empty.
        _pageNum = 0;
        _hasMore = false;
    }
}

/*
 * Keeps the paged list of nearby offers and starts a MilanOffersNearLoader for each page. A start
 * picks the page number and remembers perPage and the listener. setOfferList replaces the list and
 * addOfferList appends to it. Both record the page as the last one loaded and set getHasMore by
 * comparing its size with perPage.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOffersNearLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

import java.util.ArrayList;

/**
 * Holds the offers near the user, loaded page by page, optionally filtered by keywords. The
 * manager keeps the page number: each start asks for the next page (page 1 while it holds no list),
 * and destroyList goes back to page 1, which the loader takes as a fresh list.
 */
public class OffersNearListManager {

    private static OffersNearListManager instance = null;

    private MilanApp _app;
    private MilanOffersNearLoader _loader;
    private MilanTaskRunnerManager.LoadingDataListener _listener;

    /**
     * Kept non-null: getHasList calls isEmpty on it, and destroyList puts a new empty list back
     * rather than null.
     */
    private ArrayList<Offer> _offerList = new ArrayList<Offer>();
    private ArrayList<Offer> _lastPageLoaded = new ArrayList<Offer>();
    /**
     * Stays 0 until the first start; that start, and any start while the list is still empty,
     * makes it 1.
     */
    private int _pageNum = 0;
    private int _perPage = 0;
    private boolean _hasMore = false;

    private OffersNearListManager(MilanApp app) {
        _app = app;
    }

    public static synchronized OffersNearListManager getInstance(MilanApp app) {
        if (instance == null) {
            instance = new OffersNearListManager(app);
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    /**
     * Loads the next page of perPage offers. A non-null listener replaces the one held; null
     * keeps it.
     */
    public void startLoadingOffersNear(MilanTaskRunnerManager.LoadingDataListener listener, int perPage) {
        if (listener != null) _listener = listener;
        _perPage = perPage;
        // Example: after page 1 brought 20 offers, the next call asks for page 2, then 3. If the
        // pages keep coming back empty, the list stays empty and every call asks for page 1 again.
        _pageNum = getHasList() ? _pageNum + 1 : 1;
        // A new loader for each call; the previous one is not cancelled here, so callers check
        // isLoadingOffersNear before starting another page.
        _loader = new MilanOffersNearLoader(_app, _listener);
        _loader.execute(_pageNum, perPage);
    }

    /**
     * Same, for the offers matching the keywords.
     */
    public void startLoadingOffersNear(MilanTaskRunnerManager.LoadingDataListener listener, int perPage, String keywords) {
        if (listener != null) _listener = listener;
        _perPage = perPage;
        _pageNum = getHasList() ? _pageNum + 1 : 1;
        _loader = new MilanOffersNearLoader(_app, _listener, keywords);
        _loader.execute(_pageNum, perPage);
    }

    public boolean isLoadingOffersNear() {
        return MilanTaskRunnerManager.isRunning(_loader);
    }

    public void cancelLoadingOffersNear() {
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
     * True once a page brought at least one offer.
     */
    public boolean getHasList() {
        return !_offerList.isEmpty();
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

    public ArrayList<Offer> getOfferList() {
        return _offerList;
    }

    public ArrayList<Offer> getLastPageLoaded() {
        return _lastPageLoaded;
    }

    public void setOfferList(ArrayList<Offer> offers) {
        _offerList = offers;
        pageLoaded(offers);
    }

    public void addOfferList(ArrayList<Offer> offers) {
        _offerList.addAll(offers);
        pageLoaded(offers);
    }

    private void pageLoaded(ArrayList<Offer> page) {
        _lastPageLoaded = page;
        // Example: with perPage 20, a page of 20 sets hasMore and a page of 12 clears it; with
        // perPage 0, before any start, every page counts as full, even an empty one.
        _hasMore = page.size() >= _perPage;
    }

    /**
     * Drops the list; the next start loads page 1.
     */
    public void destroyList() {
        _offerList = new ArrayList<Offer>();
        _lastPageLoaded = new ArrayList<Offer>();
        _pageNum = 0;
        _hasMore = false;
    }
}

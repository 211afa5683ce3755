/*
 * Singleton that starts MilanFavoriteOffersLoader for a set of offer ids and holds the offers that
 * come back through setOfferList. The app and listener held here are passed to each new loader.
 * setLoadingListener updates both the manager and the running loader, so a rebuilt screen can take
 * over the callbacks. Starting a load cancels the previous one, so at most one runs at a time.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanFavoriteOffersLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

import java.util.ArrayList;

/**
 * Holds the offers of the coupon book, fetched by their ids. The listener given to the first
 * getInstance is kept, and the latest app given; later calls return the same instance.
 */
public class FavoriteOffersListManager {

    private static FavoriteOffersListManager instance = null;

    private MilanApp _app;
    private MilanFavoriteOffersLoader _loader;
    /**
     * Passed to each new loader. After the first getInstance, only setLoadingListener replaces it.
     */
    private MilanTaskRunnerManager.LoadingDataListener _listener;

    /**
     * Null until a load stores its result, which separates a list never loaded from a loaded empty
     * one.
     */
    private ArrayList<Offer> _offerList;

    private FavoriteOffersListManager(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        _app = app;
        _listener = listener;
    }

    public static synchronized FavoriteOffersListManager getInstance(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        if (instance == null) {
            instance = new FavoriteOffersListManager(app, listener);
        } else if (app != null) {
            // getInstance(null, null) may have come first; the app given later is the one used.
            instance._app = app;
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    /**
     * Fetches the offers with the given ids; a load still running is cancelled first.
     */
    public void startLoadingFavoriteOffers(Object[] ids, int page, int perPage) {
        // cancel(true) may also interrupt the running load's thread, and its result is not
        // awaited.
        if (isLoadingFavoriteOffers()) _loader.cancel(true);
        _loader = new MilanFavoriteOffersLoader(_app, _listener);
        // The ids, page and perPage go to the loader as its execute parameters, in that order.
        _loader.execute(ids, page, perPage);
    }

    public boolean isLoadingFavoriteOffers() {
        return MilanTaskRunnerManager.isRunning(_loader);
    }

    /**
     * Also hands the listener to a load already running.
     */
    public void setLoadingListener(MilanTaskRunnerManager.LoadingDataListener listener) {
        _listener = listener;
        if (_loader != null) _loader.setListener(listener);
    }

    /**
     * True once a load has stored a list, even an empty one.
     */
    public boolean getHasList() {
        return _offerList != null;
    }

    public ArrayList<Offer> getOfferList() {
        // Returns the stored list itself, which is null before the first load.
        return _offerList;
    }

    public void setOfferList(ArrayList<Offer> offers) {
        _offerList = offers;
    }
}

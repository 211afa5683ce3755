/*
 * Loads the offer banners on an AsyncTask and keeps the last successful result for the screens.
 * startLoadingBanners cancels any unfinished load and starts a new BannersLoader. The loader reads
 * the login, locale and category setting from string resources found by name, builds the URL with
 * or without the stored area, and parses it with OffersXmlParser. Errors reach the listener as a
 * progress message, and onPostExecute stores the result on the main thread before telling the
 * listener.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

/**
 * Holds the offer banners around the user (UrlUtil.composeOfferBannersUrl; the banner feed has the
 * shape of an offers feed). The list is dropped when the data is reloaded.
 */
public class OfferBannersManager {

    /**
     * getInstance uses its app and listener only on the first call; later calls return the
     * existing manager unchanged, so setListener is the way to swap listeners.
     */
    private static OfferBannersManager instance = null;

    private MilanApp _app;
    private MilanTaskRunnerManager.LoadingDataListener _listener;
    private BannersLoader _loader;
    private ArrayList<Offer> _bannerList;

    private OfferBannersManager(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        _app = app;
        _listener = listener;
    }

    public static synchronized OfferBannersManager getInstance(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        if (instance == null) {
            instance = new OfferBannersManager(app, listener);
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    /**
     * The screen showing the banners is told when they arrive.
     */
    public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
        _listener = listener;
    }

    public ArrayList<Offer> getBannerList() {
        return _bannerList;
    }

    public void destroyList() {
        _bannerList = null;
    }

    /**
     * Fetches the banners in the background; the listener, when set, is told as the other loaders
     * tell theirs.
     */
    public void startLoadingBanners() {
        // Only one load runs at a time: an unfinished earlier task is cancelled, and a cancelled
        // AsyncTask gets onCancelled instead of onPostExecute, so it cannot overwrite the newer
        // result.
        if (_loader != null && _loader.getStatus() != AsyncTask.Status.FINISHED) _loader.cancel(true);
        // A fresh task every time, because an AsyncTask can be executed only once.
        _loader = new BannersLoader();
        _loader.execute();
    }

    private class BannersLoader extends AsyncTask<Void, String, ArrayList<Offer>> {

        @Override
        protected void onPreExecute() {
            if (_listener != null) _listener.onPreExecute();
        }

        @Override
        protected ArrayList<Offer> doInBackground(Void... params) {
            try {
                // The ids come from the R$string class of the package _app belongs to, found by
                // reflection; Class.forName throws when it is absent, and the catch below turns
                // that into an error message.
                Class<?> rClass = Class.forName(_app.getPackageName() + ".R$string");
                String userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
                String password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
                String locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
                // Only the exact text "true" turns categories on; "True" or "1" do not.
                Boolean includeOfferCategories = _app.getString(ResourceUtils.getResourceByName(rClass, "include_offer_categories")).contentEquals("true");

                // As in the other loaders, the area is used only when it is non-empty and the
                // area setting is on.
                String area = LocationSettingsPersistor.restoreArea(_app);
                String url;
                if (area != null && area.length() > 0 && LocationSettingsPersistor.shouldUseArea(_app)) {
                    url = UrlUtil.composeOfferBannersUrl(_app, locale, area);
                } else {
                    url = UrlUtil.composeOfferBannersUrl(_app, locale);
                }

                return new OffersXmlParser(url, _app, userName, password, includeOfferCategories).parse();
            } catch (Exception e) {
                // This runs on the background thread; publishProgress hands the message to
                // onProgressUpdate on the main thread, and the null return still reaches
                // onPostExecute.
                publishProgress("Error: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The only value ever published is the error message.
            if (_listener != null) _listener.onProgressUpdate(values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Offer> banners) {
            // A failed load keeps the banners held before.
            if (banners != null) _bannerList = banners;
            // The listener is told after a failure too, so it must read getBannerList rather than
            // assume new data arrived.
            if (_listener != null) _listener.onPostExecute();
        }
    }
}

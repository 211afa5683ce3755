/*
 * Downloads a page of top offers and replaces the list held by OfferListManager. The constructor
 * is given the page number last loaded, and doInBackground adds one to it before building the
 * request. Credentials, the locale and the category flag come from string resources found by
 * reflection on the app's R$string class. The listener is not stored; instead, each callback
 * fetches it from MilanTaskRunnerManager. After loading, the task starts a location cache cleaner
 * and then notifies that listener.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

/**
 * Uses an async task to load top ten offers from the network.  Offers can be retrieved by using the method
 * OfferListManager.getInstance().getOfferList() after a new data set has been downloaded.
 *
 */
public class MilanTopTenOfferLoader extends AsyncTask<Void, String, Void> {

    private MilanApp _app;
    private String _userName;
    private String _password;
    private String _locale;

    private Boolean _includeOfferCategories;

    private MilanTaskRunnerManager _runnerManager;
    /**
     * Holds the page number last loaded, so new MilanTopTenOfferLoader(app, 0) requests page 1.
     */
    int _pageNum = 0;

    public MilanTopTenOfferLoader(MilanApp app, int pageNumber) {
        _pageNum = pageNumber;

        _app = app;
        _runnerManager = MilanTaskRunnerManager.getInstance(_app);

        try {
            Class<?> rClass = Class.forName(app.getPackageName() + ".R$string");

            _userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
            _password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
            _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
            _includeOfferCategories = (_app.getString(ResourceUtils.getResourceByName(rClass, "include_offer_categories")).contentEquals("true"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The listener is looked up on each call, so one registered on the manager after this task
        // was built still gets the callbacks.
        if (_runnerManager.getTopTenOffersListener() != null) {
            _runnerManager.getTopTenOffersListener().onPreExecute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The increment happens once per run. An instance can only execute once, so each new
            // page needs a new loader.
            _pageNum += 1;

            // Check to see if there's a postal code set for offer search
            boolean usePostalCode = false;
            String postalCode = LocationSettingsPersistor.restoreArea(_app);

            if (postalCode != null) {
                usePostalCode = (postalCode.length() > 0) ? true : false;
            }

            // The postal-code URL is used only when a non-empty area is stored and shouldUseArea
            // allows it.
            usePostalCode = LocationSettingsPersistor.shouldUseArea(_app) && usePostalCode;

            String url = "";

            if (usePostalCode) {
                url = UrlUtil.composeOffersUrl(_app, _locale, _pageNum, postalCode);
            } else {
                url = UrlUtil.composeOffersUrl(_app, _locale, _pageNum);
            }

            OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app, _userName, _password, _includeOfferCategories);
            // Replaces the whole list on each run, with no appending, so readers see only the
            // latest page.
            OfferListManager.getInstance().setOfferList(offersXmlParser.parse());

            Log.i("ARRAY", "" + OfferListManager.getInstance().getOfferList().size());
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" before it goes to
            // Log.e.
            Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        // Clean the locations cache
        new MilanLocationCacheCleaner(true).execute();

        // Runs after the cache cleaner is started, and also after a failed load, because
        // doInBackground catches every exception.
        if (_runnerManager.getTopTenOffersListener() != null) {
            _runnerManager.getTopTenOffersListener().onPostExecute();
        }
    }
}

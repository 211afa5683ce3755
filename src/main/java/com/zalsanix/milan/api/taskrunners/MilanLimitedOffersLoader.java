/*
 * Fetches one page of limited-time offers on a worker thread and replaces the list held by
 * LimitedTimeOfferListManager with the parsed result. The constructor reads login name, password,
 * locale and the category flag from string resources by name. doInBackground builds the URL,
 * adding the stored area only when one is saved and its use is enabled. The listener is looked up
 * in MilanTaskRunnerManager at each callback. After the load a MilanLocationCacheCleaner is
 * started.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

/**
 * Loads Limited Time Offers list in a background thread.
 */
public class MilanLimitedOffersLoader extends AsyncTask<Void, String, Void> {

    /**
     * Holds the listener that onPreExecute and onPostExecute report to; reading it at each
     * callback means a listener swapped in meanwhile gets the later calls.
     */
    MilanTaskRunnerManager _runnerManager;
    private MilanApp _app;
    private String _userName;
    private String _password;
    private String _locale;
    private Boolean _includeOfferCategories;
    /**
     * Last loaded page; doInBackground increments it before building the URL, so a task built with
     * 0 requests page 1.
     */
    int _pageNum = 0;

    /**
     * Constructor.
     *
     * @param app application
     */
    public MilanLimitedOffersLoader(MilanApp app, int pageNumber) {
        _pageNum = pageNumber;
        _app = app;
        _runnerManager = MilanTaskRunnerManager.getInstance(_app);
        try {
            // get all the global settings we need
            Class rClass = Class.forName(_app.getPackageName() + ".R$string");
            _userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
            _password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
            _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
            _includeOfferCategories = _app.getString(ResourceUtils.getResourceByName(rClass, "include_offer_categories")).contentEquals("true");
        } catch (ClassNotFoundException e) {
            // If the R$string class is not found, the settings stay null and the task is neither
            // cancelled nor reported, so the background step still runs with those null values.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (_runnerManager.getLimitedOffersListener() != null) {
            _runnerManager.getLimitedOffersListener().onPreExecute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            // build the url
            _pageNum++;

            // see if location is set
            String area = LocationSettingsPersistor.restoreArea(_app);

            boolean hasArea = (area != null && area.length() > 0);
            boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
            String url;

            // compose url here...use area if enabled
            if (hasArea && useArea) {
                url = UrlUtil.composeTimeLimitedDealsUrl(_app, _locale, _pageNum, area);
            } else {
                url = UrlUtil.composeTimeLimitedDealsUrl(_app, _locale, _pageNum);
            }

            // make a request for data
            OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app, _userName, _password, _includeOfferCategories);

            // now that data is retrieved and parsed, store in manager
            LimitedTimeOfferListManager.getInstance().setLimitedTimeOfferList(offersXmlParser.parse());
            // The stored list was just replaced, not appended to, whatever the page number; its
            // new size is logged.
            Log.i("ARRAY", "" + LimitedTimeOfferListManager.getInstance().getLimitedTimeOfferList().size());
        } catch (Exception e) {
            // Errors are only logged and nothing is published, so the listener gets no error text
            // and onPostExecute still runs as after a success.
            Log.e("BACKGROUND_PROC", "" + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the base call runs, and doInBackground never publishes, so no progress reaches a
        // listener.
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // kick off async task to remove older location caches
        new MilanLocationCacheCleaner(true).execute();

        if (_runnerManager.getLimitedOffersListener() != null) {
            _runnerManager.getLimitedOffersListener().onPostExecute();
        }
    }


}

package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.parsers.GuideLocationsXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

/**
 * Loads Guide Locations in background thread.
 */
public class MilanGuideLocationsLoader extends AsyncTask<Void, String, Void> {
    /**
     * Holds the last page loaded. doInBackground increments it before the request, so 0 fetches
     * page 1 and 3 fetches page 4.
     */
    int _pageNum = 0;
    MilanTaskRunnerManager.LoadingDataListener _listener;
    private MilanApp _app;
    private String _userName;
    private String _password;
    private String _locale;

    /**
     * Constructor.
     *
     * @param app application
     */
    public MilanGuideLocationsLoader(MilanApp app, int pageNumber, MilanTaskRunnerManager.LoadingDataListener listener) {
        _app = app;
        _pageNum = pageNumber;
        _listener = listener;

        // If R$string is missing, the settings stay null, the listener is told, and the task is
        // cancelled before it runs.
        try {
            // get all the global settings we need
            Class rClass = Class.forName(_app.getPackageName() + ".R$string");
            _userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
            _password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
            _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            if (_listener != null) {
                _listener.onProgressUpdate("Error Loading GuideLocations: " + e.getMessage());
            }
            cancel(true);
        }
    }

    /**
     * Allow the caller to change the listener the loader is using
     *
     * @param listener the calling clients listener
     */
    public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
        _listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (_listener != null) {
            _listener.onPreExecute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // (1) build the url
            _pageNum++;

            // see if location is set
            String area = LocationSettingsPersistor.restoreArea(_app);

            // The saved area is used only when it is non-empty and the area setting is on;
            // otherwise the URL carries no area.
            boolean hasArea = (area != null && area.length() > 0);
            boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
            String url;

            // compose url here...use area if enabled
            if (hasArea && useArea) {
                url = UrlUtil.composeLocationGuidesUrl(_app, _locale, _pageNum, area);
            } else {
                url = UrlUtil.composeLocationGuidesUrl(_app, _locale, _pageNum);
            }

            // make a request for guide location data
            GuideLocationsXmlParser guideLocationsXmlParser = new GuideLocationsXmlParser(url, _app, _userName, _password);

            // now that data is retrieved and parsed, store in manager
            GuideLocationsListManager guideManager = GuideLocationsListManager.getInstance();
            // Page 1 always replaces the stored list, even if one exists. Later pages are appended
            // only when a list is already held; otherwise they replace it.
            if (guideManager.getHasList() && _pageNum > 1) {
                // just add to them
                guideManager.addToGuideLocationsList(guideLocationsXmlParser.parse());
            } else {
                guideManager.setGuideLocationsList(guideLocationsXmlParser.parse());
            }
        } catch (Exception e) {
            // Not cancelled, so onPostExecute still reaches the listener after the error.
            publishProgress("Error Loading Guide Locations: " + e.getMessage());
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        if (_listener != null) {
            _listener.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (_listener != null) {
            _listener.onPostExecute();
        }
    }
}

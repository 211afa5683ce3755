/*
 * Fetches a page of nearby locations on a worker thread and stores them in
 * LocationsNearListManager, appending when the manager already holds a list and setting a new one
 * otherwise. Callers pass page number and results per page, both Integers, as the execute
 * arguments. Settings come from string resources by name, and the stored area goes into the URL
 * only when one is saved and its use is enabled. Errors reach the listener as progress text.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

/**
 * Handles Locations Near loading in background thread.
 */
public class MilanLocationsNearLoader extends AsyncTask<Object, String, Void> {
    MilanTaskRunnerManager.LoadingDataListener _listener;
    private MilanApp _app;
    private String _userName;
    private String _password;
    private String _locale;
    private Boolean _includeOfferCategories;

    /**
     * Constructor.
     *
     * @param app application
     */
    public MilanLocationsNearLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        _app = app;
        // Replaceable through setListener, so callbacks go to whichever listener is set when they
        // fire.
        _listener = listener;

        try {
            // get all the global settings we need
            Class rClass = Class.forName(_app.getPackageName() + ".R$string");
            _userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
            _password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
            _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
            _includeOfferCategories = _app.getString(ResourceUtils.getResourceByName(rClass, "include_offer_categories")).contentEquals("true");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            if (_listener != null) {
                _listener.onProgressUpdate("Error Loading Locations Near: " + e.getMessage());
            }
            // The listener gets the error text but not onPostExecute, since the framework skips
            // onPostExecute for a cancelled task.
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

    /**
     * Gracefully cancels any running tasks.
     */
    public void cancelLoading() {
        // Only a running task is cancelled; a pending or finished one is left alone, and after
        // cancelling the listener gets no onPostExecute.
        if (this.getStatus() == AsyncTask.Status.RUNNING) {
            cancel(true);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (_listener != null) {
            _listener.onPreExecute();
        }
    }

    @Override
    protected Void doInBackground(Object... params) {
        try {
            // build the url
            int pageNumber = (Integer) params[0];
            int resultsPerPage = (Integer) params[1];

            // see if area is set
            String area = LocationSettingsPersistor.restoreArea(_app);
            boolean hasArea = (area != null ? (area.length() > 0) : false);

            boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);

            String url;
            if (hasArea && useArea) {
                // The helper takes results per page before page number, the reverse of the execute
                // arguments; the page is used as given, not incremented.
                url = UrlUtil_Extended.composeLocationsNearUrl(_app, _locale, resultsPerPage, pageNumber, area, _includeOfferCategories);
            } else {
                url = UrlUtil_Extended.composeLocationsNearUrl(_app, _locale, resultsPerPage, pageNumber, _includeOfferCategories);
            }

            // make a request for locations data
            LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url, _app, _userName, _password, _includeOfferCategories);

            // now that data is retrieved and parsed, store in manager
            LocationsNearListManager locationManager = LocationsNearListManager.getInstance(_app);
            // Appends whenever a list is held, whatever the page, so a page-1 request also appends
            // if an earlier list remains; -4 goes where the category loader passes a category id.
            if (locationManager.getHasList()) {
                // just add to them
                locationManager.addLocationList(locationsXmlParser.parse(-4));
            } else {
                locationManager.setLocationList(locationsXmlParser.parse(-4));
            }
        } catch (Exception ex) {
            // Not cancelled here, so onPostExecute still notifies the listener after this message.
            publishProgress("Error Loading Locations Near: " + ex.getMessage());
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

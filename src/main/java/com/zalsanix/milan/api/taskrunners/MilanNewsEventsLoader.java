package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.parsers.NewsEventsXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

/**
 * Loads News & Events in a background thread.
 */
public class MilanNewsEventsLoader extends AsyncTask<Object, String, Void> {
    /**
     * May be null; setListener can swap it, and callbacks reach whichever listener is current.
     */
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
    public MilanNewsEventsLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        _app = app;
        _listener = listener;

        // If R$string is missing, the settings stay null, the listener gets the error, and the
        // task is cancelled before it runs.
        try {
            // get all the global settings we need
            Class rClass = Class.forName(_app.getPackageName() + ".R$string");
            _userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
            _password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
            _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            if (_listener != null) {
                _listener.onProgressUpdate("Error Loading News & Events: " + e.getMessage());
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
    protected Void doInBackground(Object... params) {
        // Params are ignored and there is no paging; each run replaces the whole stored list.
        try {

            // build the url
            // see if area is set
            String area = LocationSettingsPersistor.restoreArea(_app);
            // The area is used only when it is non-empty and the area setting is on.
            boolean hasArea = (area != null && area.length() > 0);
            boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);

            String url;

            // compose url here...use area if enabled
            if (hasArea && useArea) {
                url = UrlUtil.composeNewsEventsUrl(_app, _locale, area);
            } else {
                url = UrlUtil.composeNewsEventsUrl(_app, _locale);
            }

            // make a request for News & Events data
            NewsEventsXmlParser newsEventsXmlParser = new NewsEventsXmlParser(url, _app, _userName, _password);

            // now that data is retrieved and parsed, store in manager
            NewsEventsListManager.getInstance().setNewsEventsList(newsEventsXmlParser.parse());
        } catch (Exception ex) {
            // Not cancelled, so onPostExecute still reaches the listener after the error.
            publishProgress("Error Loading News & Events: " + ex.getMessage());
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        if (_listener != null) {
            // Only the first progress string is forwarded; any others are dropped.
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

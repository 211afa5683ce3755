package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

/**
 * Handles loading of Favorite Offers in background thread.
 */
public class MilanFavoriteOffersLoader extends AsyncTask<Object, String, Void> {

    /**
     * May be null and is checked before every use; setListener can swap it while the task runs,
     * and callbacks go to whichever listener is set at that moment.
     */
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
    public MilanFavoriteOffersLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        _app = app;
        _listener = listener;

        // Settings come from the app's R$string class, found by package name. If it is missing,
        // the fields stay null, the listener gets the error, and the task is cancelled before it
        // starts.
        try {
            // get all the global settings we need
            Class rClass = Class.forName(_app.getPackageName() + ".R$string");
            _userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
            _password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
            _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
            // Offer categories are included only when the resource text is exactly "true";
            // contentEquals is case-sensitive, so "True" counts as false.
            _includeOfferCategories = _app.getString(ResourceUtils.getResourceByName(rClass, "include_offer_categories")).contentEquals("true");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            if (_listener != null) {
                _listener.onProgressUpdate("Error Loading Favorites: " + e.getMessage());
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

    /**
     * Gracefully cancels any running tasks.
     */
    public void cancelLoading() {
        // Only a running task is cancelled; a pending or finished one is left alone.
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
            // get the input params and build the url
            Object[] ids = (Object[]) params[0];
            int pageNumber = (Integer) params[1];
            int resultsPerPage = (Integer) params[2];
            String url = UrlUtil.composeFavoriteOffersUrl(_app, ids, _locale, pageNumber, resultsPerPage, _includeOfferCategories);

            // make a request for offer data
            OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app,
                    _userName, _password, _includeOfferCategories);

            // get the parsed result
            ArrayList<Offer> offers = offersXmlParser.parse();
            for (Offer offer : offers) {
                // Offers with no timed value get "false", so code reading the stored list sees no
                // null there.
                if (offer.getTimed() == null) {
                    offer.setTimed("false");
                }
            }

            // now that data is retrieved and parsed, store in manager
            FavoriteOffersListManager.getInstance(_app, _listener).setOfferList(offers);
        } catch (Exception ex) {
            // The task is not cancelled on failure, so onPostExecute still starts the cleaner and
            // notifies the listener, after this error on the UI thread.
            publishProgress("Error Loading Favorites: " + ex.getMessage());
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
        // The cleaner is started with clearAll true, which drops every cached offer location
        // whatever offers remain; the listener is told afterwards.
        super.onPostExecute(result);

        // call the offer cache cleaner
        new MilanLocationCacheCleaner(true).execute();

        if (_listener != null) {
            _listener.onPostExecute();
        }
    }


}

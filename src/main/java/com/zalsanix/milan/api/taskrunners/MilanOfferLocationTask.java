package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

/**
 * A simple asynchronous task to load the locations of the given offers into the location cache.
 * This is a singleton.
 * You can use the method getNewInstance() if you need to replace any current task in progress.
 *
 */
public class MilanOfferLocationTask extends AsyncTask<Object, String, ArrayList<Loc>> {
    /**
     * Shared instance. It is cleared on finish or cancel, so the next getInstance call builds a
     * fresh task, because an AsyncTask can be executed only once.
     */
    private static MilanOfferLocationTask instance = null;
    private MilanTaskRunnerManager.LoadingDataListener _listener;
    private MilanApp _app;
    private String str_loadingdata = "";
    private String _loginName;
    private String _loginPass;
    private String _locale;

    private Boolean _includeOfferCategories;

    private Loc currentLoc;

    private MilanOfferLocationTask(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        _listener = listener;
        _app = app;
    }

    /**
     * This method should always be used to access it so that all callers get the same instance.
     *
     * @param listener The implemented loading data listener to get async updates from this task.
     */
    public static MilanOfferLocationTask getInstance(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        if (instance == null) {
            // The listener counts only when the instance is created; later calls return the
            // existing task unchanged, so use setListener to swap listeners.
            instance = new MilanOfferLocationTask(app, listener);
        }
        return instance;
    }

    /**
     * Use this if you have started the task already, but need to get a new instance.
     * It is recommended that you start the new task with the returned instance.
     */
    public static MilanOfferLocationTask getNewInstance(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        if (instance == null) {
            instance = new MilanOfferLocationTask(app, listener);
        } else if (instance.getStatus() == MilanOfferLocationTask.Status.RUNNING) {
            instance.cancel(true);
            instance = new MilanOfferLocationTask(app, listener);
        }
        return instance;
    }

    public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
        _listener = listener;
    }

    public void removeListener() {
        _listener = null;
    }

    public void cancelLoading() {
        if (this.getStatus() == MilanOfferLocationTask.Status.RUNNING) {
            this.cancel(true);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (_listener != null) {
            _listener.onPreExecute();
        }

        try {
            // Strings are looked up by name through the host app's generated R$string class. If it
            // is missing, the fields stay unset and the published error cancels the task in
            // onProgressUpdate.
            Class<?> rClass = Class.forName(_app.getPackageName() + ".R$string");

            _loginName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
            _loginPass = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
            str_loadingdata = _app.getString(ResourceUtils.getResourceByName(rClass, "progress_text_retrieving_data"));
            _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
            // Only the exact string "true" turns categories on; anything else means false.
            _includeOfferCategories = (_app.getString(ResourceUtils.getResourceByName(rClass, "include_offer_categories")).contentEquals("true"));
        } catch (ClassNotFoundException e) {
            publishProgress("Error: " + e.getMessage());
        }
    }

    @Override
    protected ArrayList<Loc> doInBackground(Object... params) {
        // Floats, so inc / count does not truncate: 3 of 4 offers done gives 75%.
        float count = params.length;
        float inc = 0;
        // -1 makes the first offer count as a new location unless its own id is -1.
        int lastLocationId = -1;

        OfferLocationCacheManager offerLocationCache = OfferLocationCacheManager.getInstance();

        for (Object param : params) {
            try {
                Offer offer = (Offer) param;

                if (offer.getLocation_id() != lastLocationId) {
                    // Progress counts only offers before this one, so it reports 0% first and
                    // never 100%; with 4 offers it shows 0, 25, 50, 75.
                    int percent = Math.round((inc / count) * 100);

                    publishProgress(((str_loadingdata != null) ? (str_loadingdata + ": ") : "Gathering Info: ") + String.valueOf(percent) + "%");

                    // Locations already in the shared cache, even from earlier runs, are not
                    // fetched again.
                    if (!offerLocationCache.getOfferLocations().containsKey(offer.getLocation_id())) {
                        String url = UrlUtil.composeLocationUrl(_app, offer.getLocation_id(), 0.0f, _locale, _includeOfferCategories);
                        LocationXmlParser xmlParser = new LocationXmlParser(url, _app, _loginName, _loginPass, _includeOfferCategories);

                        currentLoc = xmlParser.parse(-1);

                        offerLocationCache.addLocation(offer.getLocation_id(), currentLoc);
                    }
                }

                // Only consecutive offers with the same location id are skipped; a repeated id
                // separated by another id is checked against the cache again.
                lastLocationId = offer.getLocation_id();

            } catch (Exception e) {
                // Any failure, including a parameter that is not an Offer, becomes an "Error:"
                // progress message, which onProgressUpdate turns into cancellation.
                publishProgress("Error: " + e.getLocalizedMessage());
            }

            inc++;
        }

        // Results are delivered only through OfferLocationCacheManager, never through the task
        // result.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        if (_listener != null) {
            _listener.onProgressUpdate(values[0]);
        }

        // Any message containing "Error:" cancels the task, so normal progress text must not
        // contain it.
        if (values[0].contains("Error:")) {
            this.cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // On cancel, AsyncTask skips onPostExecute, so the listener never gets onPostExecute; the
        // singleton is still cleared, unless getNewInstance has already replaced this task.
        if (instance == this) removeInstance();
    }

    @Override
    protected void onPostExecute(final ArrayList<Loc> result) {
        super.onPostExecute(result);

        if (_listener != null) {
            _listener.onPostExecute();
        }

        removeInstance();
    }

    public static void removeInstance() {
        instance = null;
    }
}

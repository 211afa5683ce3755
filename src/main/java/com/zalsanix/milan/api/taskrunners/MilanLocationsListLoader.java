/*
 * Fetches one page of locations under a given category on a worker thread and hands the parsed
 * list straight to the listener registered in MilanTaskRunnerManager, without storing it in a list
 * manager. The constructor reads login name, password, locale and the category flag from string
 * resources by name. doInBackground advances the page, builds the URL with the stored area only
 * when one is saved and its use is enabled, and parses the response for the category's id.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

/**
 * Handles the loading of locations in a background thread.
 */
public class MilanLocationsListLoader extends AsyncTask<Void, String, ArrayList<Loc>> {
    MilanTaskRunnerManager _runnerManager;
    /**
     * Last loaded page as passed in; the run advances it by one before building the URL, so 2
     * gives a request for page 3.
     */
    int _pageNum = 0;
    /**
     * Its id picks the locations in the URL and is passed to the parser as well; a null category
     * ends in a null result through the catch.
     */
    Category _cat;
    private MilanApp _app;
    private String _userName;
    private String _password;
    private String _locale;
    private Boolean _includeOfferCategories;


    /**
     * Constructor.
     *
     * @param cat        the parent category of target locations
     * @param app        application
     * @param pageNumber the last loaded page number
     */
    public MilanLocationsListLoader(Category cat, MilanApp app, int pageNumber) {
        _app = app;
        _pageNum = pageNumber;
        _cat = cat;
        _runnerManager = MilanTaskRunnerManager.getInstance(_app);

        try {
            // get all the global settings we need
            Class rClass = Class.forName(app.getPackageName() + ".R$string");
            _userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
            _password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
            _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
            _includeOfferCategories = _app.getString(ResourceUtils.getResourceByName(rClass, "include_offer_categories")).contentEquals("true");
        } catch (ClassNotFoundException e) {
            // The settings stay null and the task is not cancelled, so the request is still
            // attempted.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The listener is read from the manager at each callback, so one set there after the task
        // starts gets the later calls.
        if (_runnerManager.getLocationListListner() != null) {
            _runnerManager.getLocationListListner().onPreExecute();
        }
    }

    @Override
    protected ArrayList<Loc> doInBackground(Void... params) {
        // Stays null unless parsing completes, so the listener receives null on any error and must
        // handle it.
        ArrayList<Loc> locs = null;
        try {
            // (1) build the url
            _pageNum++;

            // see if location is set
            String area = LocationSettingsPersistor.restoreArea(_app);

            boolean hasArea = (area != null && area.length() > 0);
            boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
            String url;

            // compose url here...use area if enabled
            if (hasArea && useArea) {
                url = UrlUtil.composeLocationsUrl(_app, _cat.getId(), _pageNum, _locale, area, _includeOfferCategories);
            } else {
                url = UrlUtil.composeLocationsUrl(_app, _cat.getId(), _pageNum, _locale, _includeOfferCategories);
            }

            // (2) make a request for location data
            LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url, _app, _userName, _password, _includeOfferCategories);

            // (3) get the parsed result
            locs = locationsXmlParser.parse(_cat.getId());
        } catch (Exception ex) {
            // on failure the listener receives a null list
        }

        return locs;
    }

    @Override
    protected void onPostExecute(ArrayList<Loc> result) {
        super.onPostExecute(result);

        // The framework does not call onPostExecute for a cancelled task, so then the listener
        // gets no result at all.
        if (_runnerManager.getLocationListListner() != null) {
            _runnerManager.getLocationListListner().onPostExecute(result);
        }
    }
}

/*
 * Builds the category list. After briefly waiting for a location fix, it downloads the real
 * categories and then, depending on string-resource flags, the local buzz locations, top offers
 * and time-limited offers, adding a synthetic category for each extra list that is not empty.
 * Results gather in the temp fields, which onPreExecute resets, and are handed to the list-manager
 * singletons only in onPostExecute or onCancelled. The listener is looked up from
 * MilanTaskRunnerManager at every callback, so whichever one is registered at that moment is
 * notified.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.parsers.CategoriesXmlParser;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class MilanCategoryLoader extends  AsyncTask<Void, String, Void> { 
	
	private MilanApp _app;
	private String _userName;
	private String _password;
	private String _locale;
	private MilanTaskRunnerManager _runnerManager;
	/**
	 * True only when the include_offer_categories string is exactly "true"; passed to the local
	 * buzz and offer parsers.
	 */
	private Boolean _includeOfferCategories;
	
	private ArrayList<Offer> tempTopTenOffers;
	private ArrayList<Offer> tempLimitedOffers;
	private ArrayList<Loc> tempLocalBuzzList;
	
	private ArrayList<Category> tempCategories;
	private TreeMap<Integer, Category> tempCategoryTree;
	
	private Class<?> _rClass;
	
	public MilanCategoryLoader(MilanApp app) {
		
		_app = app;
		_runnerManager = MilanTaskRunnerManager.getInstance(_app);
		
		try {
			// Unlike the pictures loader, a missing resource class is only printed: the fields
			// stay null and the task is not cancelled.
			_rClass = Class.forName(app.getPackageName() + ".R$string");
			_userName = _app.getString(ResourceUtils.getResourceByName(_rClass, "configurable_login_name"));
			_password = _app.getString(ResourceUtils.getResourceByName(_rClass, "configurable_login_password"));
			_locale = _app.getString(ResourceUtils.getResourceByName(_rClass, "configurable_locale"));
			
			_includeOfferCategories = _app.getString(ResourceUtils.getResourceByName(_rClass, "include_offer_categories")).contentEquals("true");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Fresh, empty collections for every run. The publishing methods read them even when
		// doInBackground skipped every fetch, so they must not be null.
		tempLimitedOffers = new ArrayList<Offer>();
		tempTopTenOffers = new ArrayList<Offer>();
		tempLocalBuzzList = new ArrayList<Loc>();
		tempCategories = new ArrayList<Category>();
		tempCategoryTree = new TreeMap<Integer, Category>();
		
		if (_runnerManager.getCategoryListener() != null) _runnerManager.getCategoryListener().onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		String url;
		
		publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass, "progress_text_retrieving_data")) + ", " + _app.getString(ResourceUtils.getResourceByName(_rClass, "title_categories")));

		try
		{
			LocationLoader ll = LocationLoader.getInstance(_app);
			// Polls once a second, at most ten times. Without a fix every fetch below is skipped,
			// and the empty collections are still published.
			int timeout = 0;

			// wait up to 10 seconds for a location fix
			while (ll.getCurrentLocation() == null && timeout < 10000) {
				Thread.sleep(1000);
				timeout += 1000;
			}

			if (ll.getCurrentLocation() != null) {
				
				boolean hasArea = false;
				
				String area = LocationSettingsPersistor.restoreArea(_app);
				if (area != null) {
					if (area.length() > 0) hasArea = true;
				}
				
				boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
				if (hasArea && useArea) {
					url = UrlUtil.composeCategoriesUrl(_app, _locale, area);
				} else {
					url = UrlUtil.composeCategoriesUrl(_app, _locale);
				}
				
				CategoriesXmlParser categoriesXmlParser = new CategoriesXmlParser(url, _app, _userName, _password);
	
				// Replaces the empty tree from onPreExecute; the extras below are fetched only
				// when at least one real category came back.
				tempCategoryTree = categoriesXmlParser.parse();
				
				if (tempCategoryTree.size() >= 1) {

					// Local buzz is on unless this string is exactly "false", whereas the
					// top-offer and time-limited flags below must be exactly "true".
					String uses_local_buzz = _app.getString(ResourceUtils.getResourceByName(_rClass, "uses_local_buzz"));
					String buzz_name = _app.getString(ResourceUtils.getResourceByName(_rClass, "title_local_buzz"));
					
					//only gonna enable local buzz for non-japanese locales
					if (!_locale.contains("ja") && !uses_local_buzz.contentEquals("false")) {
						publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass, "progress_text_retrieving_data")) + ", " + buzz_name);
						url = UrlUtil.composeLocalBuzzUrl(_app, "Island", 1, _locale, _includeOfferCategories);
						LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url, _app, _userName, _password, _includeOfferCategories);
						tempLocalBuzzList = locationsXmlParser.parse(0);
						
						if (tempLocalBuzzList.size() > 0) {
							Category theBuzCat = new Category();
							theBuzCat.setId(-3);
							theBuzCat.setName(buzz_name);
							// Each synthetic category goes in at index 0, pushing earlier ones
							// down: with all three present the order is time-limited (-2), top
							// deals (-1), then local buzz (-3).
							tempCategories.add(0, theBuzCat);
						}
					}
					
					Boolean uses_top_offers = _app.getString(ResourceUtils.getResourceByName(_rClass, "uses_top_offers")).contentEquals("true");
					
					if (uses_top_offers) {
						publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass, "progress_text_retrieving_data")) + ", " + _app.getString(ResourceUtils.getResourceByName(_rClass, "title_top_ranked_deals")));
	
						if (hasArea && useArea) {
							url = UrlUtil.composeOffersUrl(_app, _locale, 1, area);
						} else {
							url = UrlUtil.composeOffersUrl(_app, _locale, 1);
						}
						
						OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app, _userName, _password, _includeOfferCategories);
						tempTopTenOffers = offersXmlParser.parse();
						
						// The fetched top offers are still handed to OfferListManager when this
						// category is hidden; only the category entry is skipped.
						if (tempTopTenOffers.size() > 0 && !_app.hideTopTenCategory()) {
							Category topDealsCat = new Category();
							topDealsCat.setId(-1);
							topDealsCat.setName(_app.getString(ResourceUtils.getResourceByName(_rClass, "title_top_ranked_deals")));
							tempCategories.add(0, topDealsCat);
						}
					}
						
					Boolean uses_time_limited_offers = _app.getString(ResourceUtils.getResourceByName(_rClass, "uses_time_limited_offers")).contentEquals("true");

					if (uses_time_limited_offers) {
						publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass, "progress_text_retrieving_data")) + ", " + _app.getString(ResourceUtils.getResourceByName(_rClass, "title_time_limited_offers")));
	
						if (hasArea && useArea) {
							url = UrlUtil.composeTimeLimitedDealsUrl(_app, _locale, 1, area);
						} else {
							url = UrlUtil.composeTimeLimitedDealsUrl(_app, _locale, 1);
						}
						
						OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app, _userName, _password, _includeOfferCategories);
						tempLimitedOffers = offersXmlParser.parse();
						
						// When the parse returns null, only the category entry is skipped; that
						// null list is still passed to LimitedTimeOfferListManager.
						if (tempLimitedOffers != null) {
							if (tempLimitedOffers.size() > 0) {
								Category limitedTimeOffersCat = new Category();
								limitedTimeOffersCat.setId(-2);
								limitedTimeOffersCat.setName(_app.getString(ResourceUtils.getResourceByName(_rClass, "title_time_limited_offers")));
								tempCategories.add(0, limitedTimeOffersCat);
							}
						}
					}
					
					Log.i("ARRAY", tempCategories.size() + "");
				}
			}
		} catch (Exception e) {
			// Any failure stops fetching at that step, and whatever was collected before it is
			// still published by onPostExecute.
			publishProgress("Error: " + e.getMessage());
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
		
		return null;
	}

	@Override	
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);	
		if (_runnerManager.getCategoryListener() != null) _runnerManager.getCategoryListener().onProgressUpdate(values[0]);	
	}

	/**
	 * Publishes exactly as onPostExecute does, so a cancelled run still installs whatever it had
	 * collected, marks categories updated and notifies the listener.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		new MilanLocationCacheCleaner(true).execute();

		CategoryListManager.getInstance().setCategoryList(tempCategories);
		// Real categories from the tree follow the synthetic ones, in ascending key order because
		// the tree is a TreeMap.
		CategoryListManager.getInstance().getCategoryList().addAll(tempCategoryTree.values());
		CategoryListManager.getInstance().setCategoryTree(tempCategoryTree);
		LocationsListManager.getInstance().setLocationList(tempLocalBuzzList);
		OfferListManager.getInstance().setOfferList(tempTopTenOffers);
		LimitedTimeOfferListManager.getInstance().setLimitedTimeOfferList(tempLimitedOffers);
		
		_runnerManager.setCategoriesUpdated(true);
		
		if (_runnerManager.getCategoryListener() != null) _runnerManager.getCategoryListener().onPostExecute();
		
		// Stamped after the listener is notified, so a listener reading lastCategoryUpdate inside
		// its callback still sees the previous run's time.
		_runnerManager.lastCategoryUpdate = new Date();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		new MilanLocationCacheCleaner(true).execute();

		CategoryListManager.getInstance().setCategoryList(tempCategories);
		CategoryListManager.getInstance().getCategoryList().addAll(tempCategoryTree.values());
		CategoryListManager.getInstance().setCategoryTree(tempCategoryTree);
		LocationsListManager.getInstance().setLocationList(tempLocalBuzzList);
		OfferListManager.getInstance().setOfferList(tempTopTenOffers);
		LimitedTimeOfferListManager.getInstance().setLimitedTimeOfferList(tempLimitedOffers);
		
		_runnerManager.setCategoriesUpdated(true);
		
		if (_runnerManager.getCategoryListener() != null) _runnerManager.getCategoryListener().onPostExecute();
		
		_runnerManager.lastCategoryUpdate = new Date();
	}
}

/*
 * Application subclass that turns string-resource flags into a fixed set of startup features and
 * owns the lifecycle of the app's singleton managers. onCreate resolves the screen classes by name
 * and reads five feature flags. initialize then creates the core managers, the task runner, the
 * location loader and one optional manager per enabled flag, and starts loading favorite offers
 * from shared preferences. The same flags decide which optional loads reloadData restarts and
 * which optional managers deconstructInstances destroys. Screen classes can be replaced through
 * the setters, and getAppLocale maps the configured locale string to a Locale.
 */
package com.zalsanix.milan.api.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.taskrunners.MilanLocationCacheCleaner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Locale;

public class MilanApp extends Application {

	public static final String MILAN_COUPON_BOOK = "MilanFavoriteOffers";
	public static final String MILAN_OFFERS_SEARCH_KEYWORD = "milan_search_keyword";
	public static final String COUPON_BOOK_SECTION_SORT_TYPE = "section_sort_type";
	public static final String COUPON_BOOK_SORT_STORE = "sort_store";
	public static final String COUPON_BOOK_SORT_CATEGORY = "sort_categories";
	public static final String MILAN_SEARCH_PREFRENCES = "milan_search_pref";
	/**
	 * True only between the end of initialize and the end of deconstructInstances.
	 */
	private boolean isInitialized;

	private boolean _isDebugMode = false;
	
	/**
	 * Created in initialize, so addActiveActivity must not be called before it; activities are
	 * only ever appended to it.
	 */
	private ArrayList<Activity> activeScreens;
	
	private Class<?> homeActivityClass;
	private Class<?> startupActivityClass;
	private Class<?> locationSelectClass;
	
	private boolean _loadingForFeatured = false;
	private boolean _loadingForEvents = false;
	private boolean _loadingForGuide = false;
	private boolean _loadingForLocationsNear = false;
	private boolean _loadingForOffersNear = false;
	private String _currentLocale; 
	
	/**
	 * Protected so subclasses can read or change it; onCreate resets it to false, and
	 * hideTopTenCategory returns it.
	 */
	protected boolean _hideTopTenCategory = false;

	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			// If this lookup fails, the home class stays null until setHomeActivityClass is
			// called; the other lookups still run because this one has its own try.
			this.homeActivityClass = Class.forName("com.zalsanix.milan.ui.activity.lists.CategoryListActivity");
		} catch (ClassNotFoundException e1) {
			Log.e("MilanApp", "No CategoryListActivity class was found. Please include a Activity class by using: setHomeActivityClass(Class<?> obj) from your class inheriting MilanApp.");
		} 
		try {
			// Both lookups share a try with the flag reads, so if either class is missing no flags
			// or locale are read: the flags stay false, the locale stays null, and the startup
			// class may stay null.
			this.locationSelectClass = Class.forName("com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity");
			this.startupActivityClass = Class.forName("com.zalsanix.milan.ui.activity.splash.StartupScreenActivity");
			// Each flag is looked up by name in the package's generated R$string class and is true
			// only when the string is exactly "true", so "True" gives false; any failure, such as
			// a missing resource, leaves the flag false.
			try { this._loadingForFeatured = getString(ResourceUtils.getResourceByName(Class.forName(this.getPackageName() + ".R$string"), "uses_featured")).contentEquals("true"); } catch (Exception e) { };
			try { this._loadingForEvents = getString(ResourceUtils.getResourceByName(Class.forName(this.getPackageName() + ".R$string"), "uses_events")).contentEquals("true"); } catch (Exception e) { };
			try { this._loadingForGuide = getString(ResourceUtils.getResourceByName(Class.forName(this.getPackageName() + ".R$string"), "uses_guide")).contentEquals("true"); } catch (Exception e) { };
			try { this._loadingForLocationsNear = getString(ResourceUtils.getResourceByName(Class.forName(this.getPackageName() + ".R$string"), "uses_locations_near")).contentEquals("true"); } catch (Exception e) { };
			try { this._loadingForOffersNear = getString(ResourceUtils.getResourceByName(Class.forName(this.getPackageName() + ".R$string"), "uses_offers_near")).contentEquals("true"); } catch (Exception e) { };
			// getAppLocale reads this value; while it is null, that method answers English.
			try { this._currentLocale = getString(ResourceUtils.getResourceByName(Class.forName(this.getPackageName() + ".R$string"), "configurable_locale")); } catch (Exception e) { };
			_hideTopTenCategory = false;
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// initialize must run after the flag reads, since it creates optional managers only for
		// flags already set.
		initialize();
	}
	
	public void initialize() {
		//init GA Tracker
		EasyTracker.getInstance().setContext(this.getApplicationContext());
		
		//init all managers
		CategoryListManager.getInstance();
		OfferListManager.getInstance();
		LocationsListManager.getInstance();
		LimitedTimeOfferListManager.getInstance();
		OfferBannersManager.getInstance(this, null);
		OfferLocationCacheManager.getInstance();
		LocationsListsCacheManager.getInstance();
		
		//kickoff the task runner manager
		MilanTaskRunnerManager.getInstance(this);
		// The loader is created here, but its listeners are enabled only at the end, after all
		// managers and the favorites load are set up.
		final LocationLoader ll = LocationLoader.getInstance(this);
		
		if (_loadingForFeatured) {
			CampaignPicturesManager.getInstance();	
		}
		
		if (_loadingForEvents) {
			NewsEventsListManager.getInstance();
		}
		
		if (_loadingForGuide) {
			GuideLocationsListManager.getInstance();
		}
		
		if (_loadingForLocationsNear) {
			LocationsNearListManager.getInstance(this);
		}
		
		if (_loadingForOffersNear) {
			OffersNearListManager.getInstance(this);
		}

		// Every stored favorite value is passed as an array together with 1 and its length; with
		// no saved favorites the array is empty and the count is 0.
		SharedPreferences coupon_book_prefs = getSharedPreferences(MilanApp.MILAN_COUPON_BOOK, MODE_PRIVATE);
		Object[] coupon_book = coupon_book_prefs.getAll().values().toArray();
		FavoriteOffersListManager fom = FavoriteOffersListManager.getInstance(this, null);
		fom.startLoadingFavoriteOffers(coupon_book, 1, coupon_book.length);
		
		activeScreens = new ArrayList<Activity>();
		
		ll.enableLocationListeners();
		
		// Set last, so getIsInitialized reports true only once every step above has completed
		// without throwing.
		this.isInitialized = true;
	}
	
	public void deconstructInstances() {
		// Running loads are cancelled through the task runner first, because the runner itself is
		// destroyed below.
		MilanTaskRunnerManager mtrm = MilanTaskRunnerManager.getInstance(this);
		if (mtrm.isLoadCategoriesRunning()) 
			mtrm.cancelLoadCategories();
		if (mtrm.isLoadingCampaignPictures())  
			mtrm.cancelLoadingCampaignPictures();
		if (mtrm.isLoadingGuideLocations()) 
			mtrm.cancelLoadingGuideLocations();
		if (mtrm.isLoadingLimitedOffers())
			mtrm.cancelLoadingLimitedOffers();
		if (mtrm.isLoadingLocationsList())
			mtrm.cancelLoadingLocationsList();
		if (mtrm.isLoadingNewsEvents())
			mtrm.cancelLoadingNewsEvents();
		if (mtrm.isLoadingTopTenOffers())
			mtrm.cancelLoadingTopTenOffers();
		
		OffersNearListManager onm = OffersNearListManager.getInstance(this);
		if (onm.isLoadingOffersNear())
			onm.cancelLoadingOffersNear();
		
		LocationsNearListManager lnlm = LocationsNearListManager.getInstance(this);
		if (lnlm.isLoadingLocations())
			lnlm.cancelLoadingLocationsNear();
		
		// Core managers are destroyed unconditionally, matching their unconditional creation in
		// initialize; the optional ones are destroyed only when their flag was set.
		CategoryListManager.destroyInstance();
		OfferListManager.destroyInstance();
		LocationsListManager.destroyInstance();
		LimitedTimeOfferListManager.destroyInstance();
		OfferBannersManager.destroyInstance();
		OfferLocationCacheManager.destroyInstance();
		LocationsListsCacheManager.destroyInstance();
		MilanTaskRunnerManager.destroyInstance();
		
		LocationLoader.destroyInstance();
		
		if (_loadingForFeatured)
			CampaignPicturesManager.destroyInstance();
		
		if (_loadingForEvents)
			NewsEventsListManager.destroyInstance();
		
		if (_loadingForGuide)
			GuideLocationsListManager.destroyInstance();
		
		if (_loadingForLocationsNear)
			LocationsNearListManager.destroyInstance();
		
		if (_loadingForOffersNear)
			OffersNearListManager.destroyInstance();
		
		this.isInitialized = false;
	}
	
	public boolean getIsInitialized() {
		return this.isInitialized;
	}
	
	/**
	 * These flag values are fixed in onCreate; no method in this class changes them later.
	 */
	public boolean getLoadingForFeatured() {
		return _loadingForFeatured;
	}
	
	public boolean getLoadingForEvents() {
		return _loadingForEvents;
	}
	
	public boolean getLoadingForGuide() {
		return _loadingForGuide;
	}
	
	public boolean getLoadingForLocationsNear() {
		return _loadingForLocationsNear;
	}
	
	public boolean getLoadingOffersNear() {
		return _loadingForOffersNear;
	}
	
	public void addActiveActivity(Activity activity) {
		activeScreens.add(activity);
	}
	
	@Override
	public void onLowMemory() {
		// Frees the cached location lists and the locations list first, then runs the cache
		// cleaner with true, before the framework's own low-memory handling.
		LocationsListsCacheManager.getInstance().removeAll();
		LocationsListManager.getInstance().destroyList();
		new MilanLocationCacheCleaner(true).execute();
		
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated process environments, so on real devices this
		// teardown does not run through this path.
		deconstructInstances();
		super.onTerminate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void reloadData() {
		MilanTaskRunnerManager mtrm = MilanTaskRunnerManager.getInstance(this); 
		// Cached location lists and the banner list are cleared first; categories reload every
		// time, while each other load runs only when its flag is set.
		LocationsListsCacheManager.getInstance().removeAll();
		OfferBannersManager.getInstance(this, null).destroyList();
		
		mtrm.startGetCategories(null);

		if (_loadingForFeatured)
			mtrm.startLoadCampaignPictures(null);
		
		if (_loadingForEvents)
			mtrm.startloadingNewsEvents(null);
		
		if (_loadingForGuide)
			mtrm.startloadingGuideLocations(null, 0);
		
		if (_loadingForLocationsNear) {
			LocationsNearListManager lnlm = LocationsNearListManager.getInstance(this);
			// Each near-list is emptied before its load restarts, and both lists are reloaded with
			// the same argument 10.
			lnlm.destroyList();
			lnlm.startLoadingLocationsNear(null, 10);		
		}
		
		if (_loadingForOffersNear) {
			OffersNearListManager onm = OffersNearListManager.getInstance(this);
			onm.destroyList();
			onm.startLoadingOffersNear(null, 10);
		}
	}
	
	public Locale getAppLocale()
	{
		// Comparing from the constant side makes a null locale fall through to English. For
		// example, "ja" or "jp" gives Locale.JAPANESE, while "fr", "" or null gives
		// Locale.ENGLISH.
		if ("jp".equals(_currentLocale) || "ja".equals(_currentLocale)) {
			return Locale.JAPANESE;
		}
		
		return Locale.ENGLISH;
	}
	
	/**
	 * Overrides the class found by name in onCreate, which is needed when that lookup failed and
	 * left the field null.
	 */
	public void setHomeActivityClass(Class<?> homeActivityClass) {
		this.homeActivityClass = homeActivityClass;
	}
	
	public void setStartupActivityClass(Class<?> startupActivityClass) {
		this.startupActivityClass = startupActivityClass;
	}
	
	public Class<?> getHomeActivityClass() {
		return this.homeActivityClass;
	}
	
	public Class<?> getStartupActivityClass() {
		return this.startupActivityClass;
	}
	
	public Class<?> getLocationSelectClass() {
		return locationSelectClass;
	}

	public void setLocationSelectClass(Class<?> locationSelectClass) {
		this.locationSelectClass = locationSelectClass;
	}
	
	public void setIsDebugMode(boolean dbg) {
		// Debug mode starts false and changes only through this setter; nothing else in this class
		// reads it.
		_isDebugMode = dbg;
	}
	
	public boolean isDebugMode() {
		return _isDebugMode;
	}
	
	public boolean hideTopTenCategory() {
		return _hideTopTenCategory;
	}

}

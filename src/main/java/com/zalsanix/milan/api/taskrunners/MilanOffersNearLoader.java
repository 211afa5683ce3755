/*
 * Loads one page of offers near the user from the network and stores them in the shared
 * OffersNearListManager list. Each constructor reads the login name, password, locale and category
 * flag from string resources found by name through reflection on the app package's R$string class.
 * The keyword constructor also keeps the search keywords. doInBackground builds one of four URL
 * variants, parses the offers, marks each as not timed, and then either appends them to the shared
 * list or replaces it. A listener, which may be null or swapped in at any time, gets the
 * pre-execute, progress and post-execute callbacks on the UI thread.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Uses an async task to load offers near from the network.
 * 
 */
public class MilanOffersNearLoader extends AsyncTask<Object, String, Void> {
	private MilanApp _app;
	private String _userName;
	private String _password;
	private String _locale;
	private String _keywords;
	
	/**
	 * True only when the include_offer_categories resource reads exactly "true". This and the
	 * credential fields stay null if the R$string class cannot be loaded.
	 */
	private Boolean _includeOfferCategories;
	
	/**
	 * Package-private and nullable, so every callback checks it before use.
	 */
	MilanTaskRunnerManager.LoadingDataListener _listener;
	
	public MilanOffersNearLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
		_app = app;
		_listener = listener;
		
		try {
			Class<?> rClass = Class.forName(_app.getPackageName() + ".R$string");
			
			_userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
			_password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
			_locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
			_includeOfferCategories = (_app.getString(ResourceUtils.getResourceByName(rClass, "include_offer_categories")).contentEquals("true"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			
			if (_listener != null) {
				_listener.onProgressUpdate("Error Loading Offers Near: " + e.getMessage());
			}
			
			// Marks the task as cancelled before it is executed. AsyncTask then calls onCancelled
			// instead of onPostExecute, so the listener never receives onPostExecute.
			cancel(true);
		}
	}
	
	/**
	 * Same setup as the other constructor. A non-null keywords value here selects the keyword
	 * variants of the offers-near URL.
	 */
	public MilanOffersNearLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener, String keywords) {
		_app = app;
		_listener = listener;
		
		try {
			Class<?> rClass = Class.forName(_app.getPackageName() + ".R$string");
			
			_userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
			_password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
			_locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
			_keywords = keywords;
			_includeOfferCategories = (_app.getString(ResourceUtils.getResourceByName(rClass, "include_offer_categories")).contentEquals("true"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			
			if (_listener != null) {
				_listener.onProgressUpdate("Error Loading Offers Near: " + e.getMessage());
			}
			
			cancel(true);
		}
	}
	
    public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
        _listener = listener;
    }

    /**
     * Cancels only a task that is running. A pending or finished task is left as it is.
     */
    public void cancelLoading() {
        if (this.getStatus() == MilanOffersNearLoader.Status.RUNNING) {
            this.cancel(true);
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
			// The caller must pass Integers: params[0] is the page number and params[1] is the
			// results per page. A missing or wrong argument throws, and the catch below reports it
			// as a progress error.
			int pageNumber = (Integer) params[0];
			int resultsPerPage = (Integer) params[1];
			
			// Check to see if there's a postal code set for offer search
			boolean usePostalCode = false;
			String postalCode = LocationSettingsPersistor.restoreArea(_app);
			
			if (postalCode != null) {
				usePostalCode = (postalCode.length() > 0) ? true : false;
			}
			
			// The postal code is used only when a non-empty area is stored and the settings say to
			// use it. For example, an empty stored area gives false even when shouldUseArea is
			// true.
			usePostalCode = LocationSettingsPersistor.shouldUseArea(_app) && usePostalCode;
			
			String url = "";
			
			if (_keywords != null) {
				if (usePostalCode) {
					url = UrlUtil_Extended.composeOffersNearUrl(_app,_locale,resultsPerPage,pageNumber, postalCode, _includeOfferCategories, _keywords);
				} else {
					url = UrlUtil_Extended.composeOffersNearUrl(_app,_locale,resultsPerPage,pageNumber, _includeOfferCategories, _keywords);
				}
			} else {
				if (usePostalCode) {
					url = UrlUtil_Extended.composeOffersNearUrl(_app,_locale,resultsPerPage,pageNumber, postalCode, _includeOfferCategories);
				} else {
					url = UrlUtil_Extended.composeOffersNearUrl(_app,_locale,resultsPerPage,pageNumber, _includeOfferCategories);
				}
			}
			
			OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app, _userName, _password, _includeOfferCategories);
			ArrayList<Offer> offers = offersXmlParser.parse();
			
			Iterator<Offer> it = offers.iterator();
			
			while (it.hasNext()) {
				Offer off = it.next();
				
				// Every offer loaded here is marked "false" before it reaches the shared list.
				off.setTimed("false");			
			}
				
			OffersNearListManager offersNear = OffersNearListManager.getInstance(_app);
			
			// The choice depends on the manager's own page number, not on the pageNumber argument.
			// With the manager at page 2 the new offers are appended, while at page 1 or 0 they
			// replace the list.
			if (offersNear.getPageNum() > 1) {
				offersNear.addOfferList(offers);
			} else {
				offersNear.setOfferList(offers);
			}
		} catch (Exception ex) {
			// Reaches the listener on the UI thread; onPostExecute still follows.
			publishProgress("Error Loading Offers Near: " + ex.getMessage());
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
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        if (_listener != null) {
            _listener.onPostExecute();
        }
    }

}

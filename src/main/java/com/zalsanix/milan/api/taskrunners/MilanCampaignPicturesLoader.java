/*
 * Fetches the campaign picture list in the background and stores it in the CampaignPicturesManager
 * singleton, relaying lifecycle callbacks to an optional listener. The constructor reads login
 * name, password and locale from the host app's string resources by reflection. doInBackground
 * chooses an area-specific or general slides URL and hands it to the XML parser. setListener can
 * swap the listener at any time, and each callback checks it for null.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.parsers.CampaignPicturesXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanCampaignPicturesLoader extends AsyncTask<Object, String, Void> {
	
	MilanApp _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;
	
	private String _userName;
	private String _password;
	private String _locale;
	
	public MilanCampaignPicturesLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
		
		_app = app;
		_listener = listener;
		
		try {
			// R$string is located from the runtime package name so this code reads the host app's
			// resources; if that class is missing, the listener is told and the task is cancelled.
			Class<?> rClass = Class.forName(_app.getPackageName() + ".R$string");
			_userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
			_password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
			_locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			if (_listener != null) _listener.onProgressUpdate("Error Loading Favorites: " + e.getMessage());
			this.cancel(true);
		}
	}
	
	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
		_listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (_listener != null) _listener.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... params) {
		
		String url;
	
		boolean hasArea = false;
		
		String area = LocationSettingsPersistor.restoreArea(_app);
		// The area URL is used only when a non-empty saved area exists and the use-area setting is
		// on; otherwise the locale-only URL is built.
		if (area != null && area.length() > 0) hasArea = true;
		
		boolean useArea = LocationSettingsPersistor.shouldUseArea(_app);
		if (hasArea && useArea) {
			url = UrlUtil.composeOfferSlidesUrl(_app, _locale, area);
		} else {
			url = UrlUtil.composeOfferSlidesUrl(_app, _locale);
		}
		
		CampaignPicturesXmlParser campaignPicsXmlParser = new CampaignPicturesXmlParser(url, _app, _userName, _password);
		CampaignPicturesManager.getInstance().setCampaignPictureList(campaignPicsXmlParser.parse());
		
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Only the first published message is forwarded.
		if (_listener != null) _listener.onProgressUpdate(values[0]);	
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (_listener != null) _listener.onPostExecute();
	}
}

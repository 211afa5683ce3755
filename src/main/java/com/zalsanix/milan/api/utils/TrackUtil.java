/*
 * Reports ad activity to a server: clicks on a location, an offer or a phone number, and bulk
 * views of locations or offers. Each public method starts a new AsyncTask and passes its arguments
 * as an Object array, which the task's doInBackground casts back by index, so the order at both
 * ends must match. In the background each task reads the current and real location from
 * LocationLoader, builds an XML body by hand and POSTs it under baseUrl with username/password
 * credentials. Failures are only logged, and nothing is returned to the caller.
 */
package com.zalsanix.milan.api.utils;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

/**
 * The instance holds no state, and the inner task classes are non-static, so each task keeps a
 * reference to the TrackUtil that started it.
 */
public class TrackUtil {

	/**
	 * Log tag shared by every task's error handler.
	 */
	private final static String MY_DEBUG_TAG = "Track Click Utils";
	
	/**
	 * Track a click on a location info window.
	 * 
	 * @param baseUrl
	 * @param username
	 * @param password
	 * @param loc
	 */
	public void trackLocationClick(String baseUrl, String username, String password, Loc loc, Category currentCat, String adSource, MilanApp app){
		// A new task is made on each call because an AsyncTask instance can be executed only once;
		// execute returns at once and the POST runs off the calling thread.
		TrackLocationClickTask task = new TrackLocationClickTask();
		task.execute(baseUrl, username, password, loc, currentCat, adSource, app);
	}
	
	public void trackOfferClick(String baseUrl, String username, String password, Offer offer, String adSource, MilanApp app){
		TrackOfferClickTask task = new TrackOfferClickTask();
		// Only six arguments are passed here, so TrackOfferClickTask reads app from index 5 rather
		// than 6.
		task.execute(baseUrl, username, password, offer, adSource, app);
	}
	
	public void trackPhoneNumberClick(String baseUrl, String username, String password, Loc loc, String categoryId, String adSource, MilanApp app) {
		// Passes a String category id, where trackLocationClick passes a whole Category object.
		TrackPhoneClickTask task = new TrackPhoneClickTask();
		task.execute(baseUrl, username, password, loc, categoryId, adSource, app);
	}
	
	public void recordLocationsViewed(String baseUrl, String username, String password, ArrayList<Loc> locs, String categoryId, String adSource, MilanApp app){
		RecordLocationsViewedTask task = new RecordLocationsViewedTask();
		// The task iterates this same list object on a background thread after this call has
		// returned.
		task.execute(baseUrl, username, password, locs, categoryId, adSource, app);
	}

	public void recordOffersViewed(String baseUrl, String username, String password, ArrayList<Offer> offers, String categoryId, String adSource, MilanApp app){
		RecordOffersViewedTask task = new RecordOffersViewedTask();
		// Argument order must match the index casts in RecordOffersViewedTask.doInBackground.
		task.execute(baseUrl, username, password, offers, categoryId, adSource, app);
	}
	
	/**
	 * AsyncTask to record a bulk list of location views according
	 * to the user's detected location.
	 *
	 */
	private class RecordLocationsViewedTask extends AsyncTask<Object, Void, Void> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 * Params are in order of: baseUrl, username, password, locations, categoryId, adSource, app
		 */
		@Override
		protected Void doInBackground(Object... params) {

			// These casts run before the try block below, so a wrong argument type throws out of
			// doInBackground instead of being logged.
			String baseUrl = (String) params[0];
			String username = (String) params[1];
			String password = (String) params[2];
			ArrayList<Loc> locs = (ArrayList<Loc>) params[3];
			String categoryId = (String) params[4];
			String adSource = (String) params[5];
			MilanApp app = (MilanApp) params[6];

			// The current location must be non-null, because lat and lng below read it without a
			// check; only the real location is allowed to be null.
			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realUserLocation = LocationLoader.getInstance(app).getRealLocation();
			// The path is appended as is, so a baseUrl ending in a slash yields a double slash.
			String url = baseUrl + "/api/brand/location_views/bulk_create.xml";
			String xml = "<location_view>";

			xml += "<phone_number>" + DeviceUtil.getUUID(app) + "</phone_number>";
			
			// whack the locations
			xml += "<location_ids>";
			for(Loc loc: locs) {
				
				// indexOf gives the element's position, so only the last id goes without a comma:
				// ids 4, 7 and 9 give 4,7,9, and an empty list leaves location_ids empty.
				if(locs.indexOf(loc) == locs.size() - 1) {
					xml += loc.getId();
				} else {
					xml += loc.getId() + ",";
				}
			}
			xml += "</location_ids>";

            // Values go in without XML escaping, so each must already be text that is legal inside
            // an element.
            xml += "<campaign_id>" + adSource + "</campaign_id>";

            xml += "<category_id>" + categoryId + "</category_id>";

			// Plain concatenation uses Double.toString, which always writes a point but switches
			// to exponent form for values under 0.001, e.g. 1.0E-4, unlike the %f format in the
			// click tasks.
			xml += "<lat>" + userLocation.getLatitude() + "</lat>";
			xml += "<lng>" + userLocation.getLongitude() + "</lng>";
				
			// Without a real location the user pair repeats lat/lng, so the body always holds both
			// pairs.
			if(realUserLocation != null){
				xml += "<user_lat>" + realUserLocation.getLatitude() + "</user_lat>";
				xml += "<user_lng>" + realUserLocation.getLongitude() + "</user_lng>";
			} else {
				xml += "<user_lat>" + userLocation.getLatitude() + "</user_lat>";
				xml += "<user_lng>" + userLocation.getLongitude() + "</user_lng>";				
			}
			xml += "</location_view>";

			try {

                HttpPost httppost = new HttpPost(url);

                // The body is encoded as UTF-8, matching the charset named in the header below.
                StringEntity se = new StringEntity(xml, HTTP.UTF_8);
                se.setContentType("text/xml");

                // The explicit header carries the charset, which the entity's own content type
                // leaves out.
                httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
                httppost.setEntity(se);

                // A fresh client is made per request, so the credentials set below apply only to
                // this POST.
                DefaultHttpClient httpClient = new DefaultHttpClient();

                // These credentials answer an authentication challenge from any host and any port,
                // wherever the request goes.
                httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                        new UsernamePasswordCredentials(username, password));

                // The response is neither read nor checked; an error status passes silently, and
                // only thrown exceptions reach the catch.
                httpClient.execute(httppost);

            } catch (Exception e) {
                // The error is logged and dropped, so the caller never learns that the views were
                // not recorded.
                Log.e(MY_DEBUG_TAG, e.toString());
                e.printStackTrace();
            }

			// The Void result is null, and this task defines no onPostExecute to receive it.
			return null;
		}    	
    }
	
	/**
	 * AsyncTask to record a bulk list of offer views according
	 * to the user's detected location.
	 *
	 */
	private class RecordOffersViewedTask extends AsyncTask<Object, Void, Void> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 * Params are in order of: baseUrl, username, password, offers, categoryId, adSource, app
		 */
		@Override
		protected Void doInBackground(Object... params) {

			String baseUrl = (String) params[0];
			String username = (String) params[1];
			String password = (String) params[2];
			// Same argument layout as the location task, with the offer list at index 3.
			ArrayList<Offer> offers = (ArrayList<Offer>) params[3];
			String categoryId = (String) params[4];
			String adSource = (String) params[5];
			MilanApp app = (MilanApp) params[6];

            // As in the location task, the current location is read without a null check, while
            // the real one may be null.
            Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realUserLocation = LocationLoader.getInstance(app).getRealLocation();
			// Offer views go to their own bulk endpoint but carry the same set of fields as
			// location views.
			String url = baseUrl + "/api/brand/offer_views/bulk_create.xml";
			String xml = "<offer_view>";

			xml += "<phone_number>" + DeviceUtil.getUUID(app) + "</phone_number>";
			
			// whack the offers
			xml += "<offer_ids>";
			for(Offer offer: offers) {

				// Ids are joined the same way as location views: offers 12 and 15 give 12,15.
				if(offers.indexOf(offer) == offers.size() - 1) {
					xml += offer.getId();
				} else {
					xml += offer.getId() + ",";
				}
			}
			xml += "</offer_ids>";

            xml += "<campaign_id>" + adSource + "</campaign_id>";

            xml += "<category_id>" + categoryId + "</category_id>";
				
			xml += "<lat>" + userLocation.getLatitude() + "</lat>";
			xml += "<lng>" + userLocation.getLongitude() + "</lng>";
				
			// When no real location is known, the user pair repeats the current location.
			if(realUserLocation != null){
				xml += "<user_lat>" + realUserLocation.getLatitude() + "</user_lat>";
				xml += "<user_lng>" + realUserLocation.getLongitude() + "</user_lng>";
			} else {
				xml += "<user_lat>" + userLocation.getLatitude() + "</user_lat>";
				xml += "<user_lng>" + userLocation.getLongitude() + "</user_lng>";				
			}
			xml += "</offer_view>";

			try {

				HttpPost httppost = new HttpPost(url);

                StringEntity se = new StringEntity(xml, HTTP.UTF_8);
                se.setContentType("text/xml");

                httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
				httppost.setEntity(se);

				DefaultHttpClient httpClient = new DefaultHttpClient();

				// As in the other tasks, these credentials answer a challenge from any host and
				// port.
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
						new UsernamePasswordCredentials(username, password));

				// The response is ignored here too; only exceptions are logged.
				httpClient.execute(httppost);

			} catch (Exception e) {
				Log.e(MY_DEBUG_TAG, e.toString());
				e.printStackTrace();
			}

			return null;
		}    	
	}
	
	/**
	 * Async method to track location clicks.
	 *
	 */
	private class TrackLocationClickTask extends AsyncTask<Object, Integer, Void> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 * 0: baseUrl
		 * 1: username
		 * 2: password
		 * 3: loc
		 * 4: currentCategory
		 * 5: adSource
		 * 6: app
		 */
		@Override
		protected Void doInBackground(Object... params) {
			
			String baseUrl = (String) params[0];
			String username = (String) params[1];
			String password = (String) params[2];
			Loc loc = (Loc) params[3];
			Category currentCategory = (Category) params[4];
			String adSource = (String) params[5];
			MilanApp app = (MilanApp) params[6];
			
			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realUserLocation = LocationLoader.getInstance(app).getRealLocation();
			// Formatting only appends the path, giving the same URL that concatenation would.
			String url = String.format("%s/api/brand/location_clicks.xml", baseUrl);
			
			StringBuilder sb_xml = new StringBuilder();
			sb_xml.append("<location_click>");
			
			// %s uses toString, so a null id is written as the text null.
			sb_xml.append(String.format("<phone_number>%s</phone_number>", DeviceUtil.getUUID(app)));
			sb_xml.append(String.format("<location_id>%s</location_id>", loc.getId()));
            sb_xml.append(String.format("<campaign_id>%s</campaign_id>", adSource));
			
			// %f in Locale.US gives six decimals with a point, so 45.4642 becomes 45.464200 in
			// every device locale.
			sb_xml.append(String.format(Locale.US, "<lat>%f</lat>", userLocation.getLatitude()));
			sb_xml.append(String.format(Locale.US, "<lng>%f</lng>", userLocation.getLongitude()));
			
			if(realUserLocation != null){
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", realUserLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", realUserLocation.getLongitude()));
			} else {
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", userLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", userLocation.getLongitude()));				
			}
			
			// The rate falls back to 0.15 when click_price is empty, "0" or "0.00"; "1.25" is
			// written as is, other spellings of zero such as "0.0" pass through unchanged, and a
			// null price passes all three checks and prints null.
			if(!"".equals(loc.getClick_price()) && !"0".equals(loc.getClick_price()) && !"0.00".equals(loc.getClick_price())){
				sb_xml.append(String.format("<rate>%s</rate>", loc.getClick_price()));
			} else {
				sb_xml.append("<rate>0.15</rate>");
			}
			
			sb_xml.append("</location_click>");

			try {
				
				// Wrapping the string in java.net.URL rejects a malformed address, such as one
				// without a protocol, with MalformedURLException, which the catch below logs.
				HttpPost httppost = new HttpPost(new URL(url).toString());

                StringEntity se = new StringEntity(sb_xml.toString(), HTTP.UTF_8);
                se.setContentType("text/xml");

				httppost.setEntity(se);
                httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
						new UsernamePasswordCredentials(username, password));

    		    httpClient.execute(httppost);

			} catch (Exception e) {
				Log.e(MY_DEBUG_TAG, e.toString());
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Posts one offer click, taking its category, location and default rate from the offer itself.
	 */
	private class TrackOfferClickTask extends AsyncTask<Object, Integer, Void> {

		/**
		 * Params are baseUrl, username, password, offer, adSource and app; there is no category
		 * argument because the category id comes from the offer.
		 */
		@Override
		protected Void doInBackground(Object... params) {

			String baseUrl = (String) params[0];
			String username = (String) params[1];
			String password = (String) params[2];
			Offer offer = (Offer) params[3];
            String adSource = (String) params[4];
            MilanApp app = (MilanApp) params[5];

            Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realUserLocation = LocationLoader.getInstance(app).getRealLocation();
			String url = String.format("%s/api/brand/offer_clicks.xml", baseUrl);

			StringBuilder sb_xml = new StringBuilder();
			sb_xml.append("<offer_click>");

			sb_xml.append(String.format("<phone_number>%s</phone_number>", DeviceUtil.getUUID(app)));

            sb_xml.append(String.format("<campaign_id>%s</campaign_id>", adSource));
            sb_xml.append(String.format("<category_id>%s</category_id>", offer.getCategory_id()));
			sb_xml.append(String.format("<offer_id>%s</offer_id>", offer.getId()));

			sb_xml.append(String.format(Locale.US, "<lat>%f</lat>", userLocation.getLatitude()));
			sb_xml.append(String.format(Locale.US, "<lng>%f</lng>", userLocation.getLongitude()));

			if(realUserLocation != null){
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", realUserLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", realUserLocation.getLongitude()));
			} else {
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", userLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", userLocation.getLongitude()));
			}

            // The location id is the offer's own location_id, not a location passed in by the
            // caller.
            sb_xml.append(String.format("<location_id>%s</location_id>", offer.getLocation_id()));


			// A positive price is written with two decimals in Locale.US, e.g. 0.5 becomes 0.50;
			// zero or a negative price sends 0.05 instead.
			if(offer.getLocation_click_price() > 0f){
				sb_xml.append(String.format(Locale.US, "<rate>%.2f</rate>", offer.getLocation_click_price()));
			} else {
				sb_xml.append("<rate>0.05</rate>");
			}

			sb_xml.append("</offer_click>");

			try {

                HttpPost httppost = new HttpPost(url);

                StringEntity se = new StringEntity(sb_xml.toString(), HTTP.UTF_8);
                se.setContentType("text/xml");

                httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
                httppost.setEntity(se);

                DefaultHttpClient httpClient = new DefaultHttpClient();

                httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                        new UsernamePasswordCredentials(username, password));

                httpClient.execute(httppost);

            } catch (Exception e) {
                Log.e(MY_DEBUG_TAG, e.toString());
                e.printStackTrace();
            }

            return null;
        }
    }

	/**
	 * Async method to send phone number clicks.
	 *
	 */
	private class TrackPhoneClickTask extends AsyncTask<Object, Integer, Void> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 * 0: baseUrl
		 * 1: username
		 * 2: password
		 * 3: loc
		 * 4: categoryId
		 * 5: adSource
		 * 6: app
		 */
		@Override
		protected Void doInBackground(Object... params) {
			
			// Params are read by index in the order given above; a wrong type fails before the try
			// and is not logged.
			String baseUrl = (String) params[0];
			String username = (String) params[1];
			String password = (String) params[2];
			Loc loc = (Loc) params[3];
			// The phone number is read and trimmed before the try block, so a null number throws
			// out of the task instead of being logged.
			String phoneNum = loc.getFormatted_phone_number().trim();
            String categoryId = (String) params[4];
			String adSource = (String) params[5];
			MilanApp app = (MilanApp) params[6];
			
			Location userLocation = LocationLoader.getInstance(app).getCurrentLocation();
			Location realUserLocation = LocationLoader.getInstance(app).getRealLocation();
			String url = String.format("%s/api/brand/phone_calls.xml", baseUrl);
			
			StringBuilder sb_xml = new StringBuilder();
			sb_xml.append("<phone_call>");

			// Here the device id goes in a udid element, where the other tasks write it as
			// phone_number.
			sb_xml.append(String.format("<udid>%s</udid>", DeviceUtil.getUUID(app)));
			sb_xml.append(String.format("<target_number>%s</target_number>", phoneNum));
            sb_xml.append(String.format("<campaign_id>%s</campaign_id>", adSource));
            sb_xml.append(String.format("<category_id>%s</category_id>", categoryId));
			
			// Unlike the location click, a phone call carries no rate element.
			sb_xml.append(String.format("<location_id>%s</location_id>", loc.getId()));
			
			sb_xml.append(String.format(Locale.US, "<lat>%f</lat>", userLocation.getLatitude()));
			sb_xml.append(String.format(Locale.US, "<lng>%f</lng>", userLocation.getLongitude()));
			
			// A missing real location is again replaced by the current one, so the user pair is
			// always present.
			if(realUserLocation != null){
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", realUserLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", realUserLocation.getLongitude()));
			} else {
				sb_xml.append(String.format(Locale.US, "<user_lat>%f</user_lat>", userLocation.getLatitude()));
				sb_xml.append(String.format(Locale.US, "<user_lng>%f</user_lng>", userLocation.getLongitude()));				
			}

			sb_xml.append("</phone_call>");

			try {

				HttpPost httppost = new HttpPost(url);

                StringEntity se = new StringEntity(sb_xml.toString(), HTTP.UTF_8);
                se.setContentType("text/xml");

                httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
				httppost.setEntity(se);

				DefaultHttpClient httpClient = new DefaultHttpClient();
				
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
						new UsernamePasswordCredentials(username, password));

				// The response is ignored, so the server's reply has no effect on the app.
				httpClient.execute(httppost);

			} catch (Exception e) {
				Log.e(MY_DEBUG_TAG, e.toString());
				e.printStackTrace();
			}

			return null;
		}
	}
}

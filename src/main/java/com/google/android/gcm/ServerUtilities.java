package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

import com.zalsanix.milan.api.parsers.RegisterXMLParser;
import com.zalsanix.milan.api.utils.DeviceUtil;

import java.io.IOException;

/**
 * Helper class used to register and unregister the device for notifications on the server.
 */
public final class ServerUtilities {

	/**
	* Register this account/device pair within the server.
	*
	*/
	public static Boolean register(final Context context, final String regId, String apiUrl, String apiUrl_user, String apiUrl_pass, String campaignId) {
		// unregister() posts the same XML shape to the same endpoint, with an empty
		// notification_token and receive_alerts 0 instead of regId and 1.
		String serverUrl = "";
		Boolean register_success = true;
		Log.i("GCM", "registering device (regId = " + regId + ")");
		String xml_body = new StringBuilder( "<device>" )
        .append( "<device_type>" )
            .append( 2 )
        .append("</device_type>")
        .append( "<notification_token>" )
            .append( regId )
        .append( "</notification_token>" )
        .append( "<receive_alerts>" )
            .append( 1 )
        .append( "</receive_alerts>" )
        .append("</device>").toString();
		
		try {
			// The query's device_token is the device UUID from DeviceUtil, not regId; regId
			// travels only in the XML body. apiUrl supplies the base URL, and all three values are
			// inserted as given.
			serverUrl = String.format("%s/api/brand/devices/register.xml?cid=%s&device_token=%s", apiUrl, campaignId, DeviceUtil.getUUID(context) );
			register_success = post(serverUrl, apiUrl_user, apiUrl_pass, xml_body);
		} catch (Exception e) {
			// Any exception here, including one from getUUID, is logged and reported as false
			// rather than thrown to the caller.
			register_success = false;
			Log.e("GCM", "Error Registering Notifications on Server: " + e.getMessage(), e );
		}
		
		return register_success;
	}
	
	public static Boolean unregister(final Context context, final String regId, String apiUrl, String apiUrl_user, String apiUrl_pass, String campaignId) {
		String serverUrl = "";
		Boolean unregister_success = true;
		String xml_body = new StringBuilder( "<device>" )
        .append( "<device_type>" )
            .append( 2 )
        .append("</device_type>")
        .append( "<notification_token>" )
            .append( "" )
        .append( "</notification_token>" )
        .append( "<receive_alerts>" )
            .append( 0 )
        .append( "</receive_alerts>" )
        .append("</device>").toString();
		
		try {
			// The same register.xml endpoint as register(); the zero receive_alerts flag in the
			// body is what turns alerts off.
			serverUrl = String.format("%s/api/brand/devices/register.xml?cid=%s&device_token=%s", apiUrl, campaignId, DeviceUtil.getUUID(context) );
			unregister_success = post(serverUrl, apiUrl_user, apiUrl_pass, xml_body);
		} catch (Exception e) {
			unregister_success = true;
			Log.e("GCM", "Error Un-Registering Notifications on Server: " + e.getMessage(), e );
		}
		
		return unregister_success;
	}

	/**
	* Issue a POST request to the server.
	*
	* @param url POST address.
	*
	* @return the parser result, or false if the request failed.
	*/
	private static Boolean post(String url, String username, String password, String body)
		throws IOException {
			Boolean success = false;
			try {
				// RegisterXMLParser receives the URL, credentials and body, and its parse() result
				// becomes this method's result.
				RegisterXMLParser parser = new RegisterXMLParser( url, null, username, password, body );
				success = parser.parse();
			} catch (Exception ex) {
				// Every exception is caught here, so the declared IOException never leaves this
				// method.
				Log.e("GCM POST Error!!", ex.getMessage());
				success = false;
			}
			return success;
		}
}

/*
 * Shows the splash screen and holds it until the network is up and the LocationLoader has a
 * current location, then runs GCM notification setup and hands off to the app's startup activity.
 * onStart checks connectivity, turns on the location manager and starts StartUpApp, a background
 * wait. When the wait finishes or is cancelled, it reads the loader's state and either calls
 * beginApp or shows one of the non-cancelable dialogs. The dialog buttons restart the wait, open
 * the system location settings with request code 0, or leave for manual location selection, and
 * onActivityResult restarts the loader and the wait on return. The startup and inLocationSettings
 * fields keep onStart from launching a second wait, and onDestroy switches the location manager
 * off.
 */
package com.zalsanix.milan.ui.activity.splash;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.utils.APNServerRegistrar;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.notifications.MilanNotificationsRootActivity;

public class SplashScreenActivity extends MilanNotificationsRootActivity {

	/**
	 * Cast once in onCreate and passed to every LocationLoader.getInstance call; it is null until
	 * onCreate has run.
	 */
	MilanApp app;

	AsyncTask<Void, Void, Boolean> mRegisterTask;

	/**
	 * Fetched once in onCreate; the background wait polls it for a current location, and the GPS
	 * retry dialog uses it to switch to the network provider.
	 */
	private LocationLoader locationLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);

		app = (MilanApp) getApplication();

		setContentView(R.layout.milan_lib_ui_splash_screen_layout);

		// load continuous location loader, which will update location until
		// navigating to next activity
		locationLoader = LocationLoader.getInstance(app);

		// Debug mode is switched on only when the release and debug root URL strings are
		// identical; otherwise the flag is left as MilanApp holds it.
		if (getString(R.string.app_root_url_release).contentEquals(
				getString(R.string.app_root_url_debug))) {
			((MilanApp) getApplication()).setIsDebugMode(true);
		}

	}// end of onCreate function

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The network is checked first; with no connection only the exit dialog appears and no
		// location work starts. onStart runs on every return to the foreground: a wait still
		// running goes on, and a return from the location settings is left to onActivityResult.
		if (inLocationSettings || (startup != null && startup.getStatus() == AsyncTask.Status.RUNNING)) {
			return;
		}
		// A false return from enableLocationManager(true) is taken as no usable provider, so the
		// user gets the settings, manual or exit choice instead of a wait.
		if (getIsConnected()) {
			if (!LocationLoader.getInstance(app)
					.enableLocationManager(true)) {
				showNoLocationProviderDialog();
			}else{				
				startup = new StartUpApp();
				startup.execute();
			}
		} else {
			showNetworkDialog();
		}

	}

	/**
	 * Returns true only when a ConnectivityManager exists and its active network is both connected
	 * and available. A missing manager or no active network counts as offline, and each failing
	 * check overwrites the initial true.
	 */
	private boolean getIsConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean ret = true;
		if (conMgr != null) {
			NetworkInfo i = conMgr.getActiveNetworkInfo();
			if (i != null) {
				if (!i.isConnected())
					ret = false;
				if (!i.isAvailable())
					ret = false;
			}
			if (i == null)
				ret = false;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Non-cancelable, so the user must pick a way forward: the system location settings (handled
	 * in onActivityResult under request code 0), manual location selection through the startup
	 * activity with OpenLocationSelect set, or exit.
	 */
	private void showNoLocationProviderDialog() {
		Builder dialog = new AlertDialog.Builder(SplashScreenActivity.this);
		dialog.setTitle(R.string.warning_no_location_providers_title);
		dialog.setMessage(getString(R.string.warning_no_location_providers_1)
				+ getString(R.string.app_name) + " "
				+ getString(R.string.warning_no_location_providers_2));
		dialog.setCancelable(false);
		dialog.setIcon(R.drawable.milan_lib_ui_menu_radius);
		dialog.setPositiveButton(R.string.menu_location_settings,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Set before leaving, so that onStart, which runs again when the settings
						// screen closes, returns early and leaves the restart to onActivityResult.
						inLocationSettings = true;
						startActivityForResult(intent, 0);
					}
				});
		dialog.setNeutralButton(R.string.select_location_set_location,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openStartupActivity(true);

					}
				});
		dialog.setNegativeButton(R.string.menu_exit,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		dialog.show();
	}

	
	/**
	 * The current background wait. onStart checks whether it is RUNNING, so coming back to the
	 * foreground does not start a second one.
	 */
	private StartUpApp startup;

	/** Set while the location settings, started with request code 0, are open. */
	private boolean inLocationSettings;
	
	/**
	 * Shown when the wait ended without a location while the loader reported GPS listening but not
	 * network listening.
	 */
	private void showGPSRetryDialog() {
		Builder dialog = new AlertDialog.Builder(SplashScreenActivity.this);
		dialog.setTitle(R.string.warning_no_location_providers_title);
		dialog.setMessage(R.string.warning_gps_trouble);
		dialog.setCancelable(false);
		dialog.setIcon(R.drawable.milan_lib_ui_menu_radius);
		dialog.setPositiveButton(R.string.menu_retry,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (!LocationLoader.getInstance(app)
								.enableLocationManager(true)) {
							showNoLocationProviderDialog();
						}else{
							startup = new StartUpApp();
							startup.execute();
						}
						
					}
				});
		dialog.setNeutralButton(R.string.menu_use_network, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LocationManager lm = (LocationManager)
								getSystemService(Context.LOCATION_SERVICE);
						// Only when the system reports the network provider enabled is the loader
						// switched off and then onto the network provider alone. Otherwise the
						// user is sent to the location settings through the same request code 0
						// flow.
						if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							// if provider is available for use, enable it
							locationLoader.enableLocationManager(false);
							if(locationLoader.enableNetworkLocationProvider()){
								startup = new StartUpApp();
								startup.execute();
							} else {
								showNoLocationProviderDialog();
							}
							
						} else {
							// otherwise ask the user to enable the network provider
							Toast.makeText(getApplicationContext(),
									R.string.warning_enable_network_provider,
									Toast.LENGTH_LONG).show();
							
							Intent intent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							inLocationSettings = true;
							startActivityForResult(intent, 0);
						}
						
					}
				});
		dialog.setNegativeButton(R.string.radius_select_button_cancel_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel leads back to the no-provider dialog, so the user is never left
						// without a choice.
						dialog.dismiss();
						showNoLocationProviderDialog();
					}
				});
		dialog.show();
	}

	/**
	 * Offers only exit. If the activity returns to the foreground instead, onStart checks the
	 * connection again.
	 */
	private void showNetworkDialog() {
		Builder dialog = new AlertDialog.Builder(SplashScreenActivity.this);
		dialog.setTitle(R.string.warning_network_trouble);
		dialog.setMessage(getString(R.string.warning_message_no_network));
		dialog.setCancelable(false);
		dialog.setIcon(R.drawable.menu_notifications);
		dialog.setNegativeButton(R.string.menu_exit,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LocationLoader ll = LocationLoader.getInstance(app);

		// Request code 0 is the location settings screen: the flag is cleared, and the manager is
		// switched off and then on again. Only a failed re-enable leads back to the no-provider
		// dialog.
		if (requestCode == 0) {
			inLocationSettings = false;
			ll.enableLocationManager(false);
			if (!ll.enableLocationManager(true)) {
				showNoLocationProviderDialog();
			}else{
				startup = new StartUpApp();
				startup.execute();				
			}
		} else if (requestCode == 1) {
			ll.enableLocationManager(false);
			if (!ll.enableLocationManager(true)) {
				if(locationLoader.getFixedLocation() != null){
					startup = new StartUpApp();
					startup.execute();
				}else{
					showNoLocationProviderDialog();
				}
			}else{
				startup = new StartUpApp();
				startup.execute();
			}
		}
	}

	/**
	 * finish only marks this activity to close, so the launch after it still happens. The
	 * OpenLocationSelect extra is attached only when the app's startup class is
	 * StartupScreenActivity, which reads it in onCreate.
	 */
	private void openStartupActivity(boolean openLocationSelect) {
		finish();
		Class<?> startupActivityClass = ((MilanApp) getApplication())
				.getStartupActivityClass();
		Intent i = new Intent(SplashScreenActivity.this, startupActivityClass);
		if (startupActivityClass == StartupScreenActivity.class) {
			i.putExtra("OpenLocationSelect", openLocationSelect);
		}
		startActivity(i);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Turns the location manager off whenever the splash is destroyed, including after it
		// finishes on the way to the startup activity.
		LocationLoader.getInstance(app).enableLocationManager(false);
	}

	/**
	 * onPostExecute and onCancelled apply the same decision. A location leads to beginApp;
	 * otherwise the dialog depends on which listener the loader reports. Any exception thrown
	 * while deciding also goes to beginApp.
	 */
	private class StartUpApp extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {				
				// wait at least 1.3 seconds and until a current location is available
				int timer = 0;
				// Loops in 100 ms steps until at least 1300 ms have passed and a location exists.
				// For example, a location ready at 400 ms still waits until 1300, and one arriving
				// at 5000 ms ends the loop at 5000.
				while (timer < 1300 || locationLoader.getCurrentLocation() == null) {
					Thread.sleep(100);
					timer += 100;
					// after 10 seconds, if location is still null, alert AsyncTask to cancel
					if (timer > 10000) {
						// From timer 10100 onward, every step publishes progress.
						// onProgressUpdate, on the UI thread, calls cancel(true), which interrupts
						// the sleep; the InterruptedException lands in the catch and ends the
						// task, so onCancelled runs instead of onPostExecute.
						publishProgress();
					}
				}
			} catch (Exception e) {
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			try{
				// Order of checks: if the network is listening, the no-provider dialog plus a
				// toast; else if GPS is listening, the GPS retry dialog; else the no-provider
				// dialog plus a toast. A location that arrived by the time of cancelling still
				// proceeds to beginApp.
				if (locationLoader.getCurrentLocation() == null) {								
					if (locationLoader.isNetworkListening()) {
						showNoLocationProviderDialog();
						Toast.makeText(getApplicationContext(),
								R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
						
					} else if(locationLoader.isGPSListening()){
						showGPSRetryDialog(); // GPS or Network are bogging down. 
					
					}else{
						showNoLocationProviderDialog();
						Toast.makeText(getApplicationContext(),
								R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
					}					
				}else{
					beginApp();
				}
			}catch(Exception ex){
				beginApp();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// The location is read again here rather than relying on how the loop exited, with
				// the same three-way choice as onCancelled.
				if (locationLoader.getCurrentLocation() == null) {								
					if (locationLoader.isNetworkListening()) {
						showNoLocationProviderDialog();
						Toast.makeText(getApplicationContext(),
								R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
						
					} else if(locationLoader.isGPSListening()){
						showGPSRetryDialog(); // GPS or Network are bogging down. 
					
					}else{
						showNoLocationProviderDialog();
						Toast.makeText(getApplicationContext(),
								R.string.warning_network_trouble, Toast.LENGTH_LONG).show();
					}					
				}else{
					beginApp();
				}
			}catch(Exception ex){
				beginApp();
			}			
		}
		
		
		
	}
	
	/**
	 * GCM setup runs only on Froyo or newer when uses_promo is not "true". Every path ends in
	 * openStartupActivity(false), except the first-run prompt, whose buttons make that call
	 * themselves.
	 */
	private void beginApp() {

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				&& !getString(R.string.uses_promo).contentEquals("true")) {

			// Both restore calls run before isNotificationsOn and, further down, isWarned are
			// read.
			restoreNotificationsPreference();
			restoreRegisterPreference();
			// Fast path when notifications are on and GCM already holds a registration: register
			// on the server only if that is missing, register the display-message receiver, and
			// move on.
			if (isNotificationsOn
					&& GCMRegistrar.isRegistered(getApplicationContext())) {
				Log.i("Already Registered", "Checking Server and Register Receiver");
				if (!GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
					APNServerRegistrar.registerOnAPNServer(
							getApplicationContext(),
							GCMRegistrar.getRegistrationId(getApplicationContext()));
				}
				registerReceiver(mHandleMessageReceiver, new IntentFilter(
						"com.zalsanix.android.gcm.DISPLAY_MESSAGE"));
				openStartupActivity(false);
				
			} else {

				final String sender_id = getString(R.string.configurable_sender_id);
				final String server_url = getString(R.string.app_root_url_release);
				
				checkNotNull(server_url, "SERVER_URL");
				checkNotNull(sender_id, "SENDER_ID");

				// Make sure the device has the proper dependencies.
				GCMRegistrar.checkDevice(getApplicationContext());
				// Make sure the manifest was properly set.
				GCMRegistrar.checkManifest(getApplicationContext());
				// The receiver is registered before the registration id is read, so it is in place
				// whichever branch follows.
				registerReceiver(mHandleMessageReceiver, new IntentFilter(
						"com.zalsanix.android.gcm.DISPLAY_MESSAGE"));

				String regId = GCMRegistrar
						.getRegistrationId(getApplicationContext());

				// An empty registration id means no GCM registration. The prompt appears only
				// while isWarned is false; both answers set it and call saveRegisterPreference
				// before opening the startup activity.
				if (regId.equals("")) {
					// not registered on GCM, so show dialog and then register
					if (!isWarned) {

						// Android Alert Dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle(getString(R.string.notification_title));
						builder.setMessage(
								getString(R.string.notification_message_first_boot_1)
										+ " "
										+ getString(R.string.app_name)
										+ " "
										+ getString(R.string.notification_message_first_boot_2))
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												isWarned = true;
												isNotificationsOn = true;
												saveRegisterPreference();
												saveNotificationsPreference();
												// Start the Registration
												GCMRegistrar.register(
														getApplicationContext(),
														sender_id);
												openStartupActivity(false);

											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												isWarned = true;
												isNotificationsOn = false;
												dialog.cancel();
												saveRegisterPreference();
												saveNotificationsPreference();
												// Unregisters only when a registration exists, so
												// answering No on a device that was never registered
												// makes no GCM call.
												if (GCMRegistrar
														.isRegistered(getApplicationContext())) {
													GCMRegistrar
															.unregister(getApplicationContext());
												}

												openStartupActivity(false); 

											}
										});

						// If the dialog cannot be shown, the exception message is put in a toast
						// instead of propagating.
						try {
							builder.show();
						} catch (Exception ex) {
							Toast.makeText(
									getApplicationContext(),
									"Error Showing Dialog: " + ex.getMessage(), Toast.LENGTH_LONG)
									.show();
						}
					}else{
						// So device doesn't show dialog on every boot
						openStartupActivity(false);
					}
				} else {
					Log.i("Already Registered", "Checking Server and Register Receiver");
					// Already registered on GCM; make sure the server registration exists too
					if (!GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
						APNServerRegistrar.registerOnAPNServer(
								getApplicationContext(), regId);
					}

					// Setup Receiver Again
					registerReceiver(mHandleMessageReceiver, new IntentFilter(
							"com.zalsanix.android.gcm.DISPLAY_MESSAGE"));
					// This branch is reached with isNotificationsOn false, because
					// GCMRegistrar.isRegistered is true once an id exists. Notifications are
					// therefore switched back on and saved.
					isNotificationsOn = true;
					saveNotificationsPreference();
					openStartupActivity(false);

				}

			}

		} else {
			// Version not compatible with GCM
			openStartupActivity(false);
		}



	}

}// end of SplashScreenActivity

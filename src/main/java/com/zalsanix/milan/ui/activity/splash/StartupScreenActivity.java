/*
 * Lets the user choose between device location and a manually selected location, and skips that
 * choice when it can. onCreate wires both buttons to one listener and reads the OpenLocationSelect
 * extra. onPostCreate then opens location selection, or restores a saved fixed location into
 * LocationLoader and goes home, or goes home with live location when a location was set before or
 * skipping is configured. Location selection is started for a result with RADIUS_SELECT, and
 * onActivityResult goes home on OK or closes on cancel.
 */
package com.zalsanix.milan.ui.activity.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.PresetLocationsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;

public class StartupScreenActivity extends Activity {

	/**
	 * Value 16 tags location-select launches so onActivityResult can recognize them; results with
	 * any other request code are ignored.
	 */
	private static int RADIUS_SELECT = 0x10;
	private Button btnGPS;
	private Button btnSelectLocation;
	private MilanHelpDialog dialog_help;

	private boolean openLocationSelect;

	/**
	 * One listener shared by both buttons, dispatching on view id. The GPS button turns off area
	 * use and opens home without finishing this screen; the select button waits for a result.
	 */
	View.OnClickListener OCL = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.btnGPS) {

				LocationSettingsPersistor.shouldUseArea(
						getApplicationContext(), false);
				Intent intent = new Intent(getApplicationContext(),
						((MilanApp) getApplication()).getHomeActivityClass());
				startActivity(intent);

			} else if (v.getId() == R.id.btnLocationSelect) {

				Intent intent = new Intent(getApplicationContext(),
						((MilanApp) getApplication()).getLocationSelectClass());
				startActivityForResult(intent, RADIUS_SELECT);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_startup_screen);

		btnGPS = (Button) findViewById(R.id.btnGPS);
		btnSelectLocation = (Button) findViewById(R.id.btnLocationSelect);

		btnGPS.setOnClickListener(OCL);
		btnSelectLocation.setOnClickListener(OCL);

		openLocationSelect = false;

		// With no extras the flag stays false, and Bundle.getBoolean also gives false when the key
		// is absent.
		if (getIntent().getExtras() != null) {
			openLocationSelect = getIntent().getExtras().getBoolean(
					"OpenLocationSelect");
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		PresetLocationsListManager presetLocations = PresetLocationsListManager
				.getInstance(getApplication(), null);

		if (openLocationSelect) {
			// openLocationSelect is only set by SplashScreenActivity when the
			// user chooses to set a location manually
			Intent intent = new Intent(getApplicationContext(),
					((MilanApp) getApplication()).getLocationSelectClass());
			startActivityForResult(intent, RADIUS_SELECT);
		} else if (!presetLocations.getHasList()
				&& !presetLocations.isLoadingLocations()) {
			// A persisted fixed location is copied into the loader (address, then lat and lng),
			// shown in a toast, and the data is reloaded before home opens.
			if (LocationSettingsPersistor.hasFixedLocation(getApplicationContext())) {
				double lat = LocationSettingsPersistor
						.restoreLatitude(getApplicationContext());
				double lng = LocationSettingsPersistor
						.restoreLongitude(getApplicationContext());
				LocationLoader locationLoader = LocationLoader
						.getInstance((MilanApp) getApplication());
				locationLoader.setFixedLocation(LocationSettingsPersistor
						.restoreAddress(getApplicationContext()));
				locationLoader.setFixedLat(lat);
				locationLoader.setFixedLng(lng);

				Toast.makeText(
						getApplicationContext(),
						"Fixed Location: " + locationLoader.getFixedLocation()
								+ " \nlat " + lat + ", lng " + lng,
						Toast.LENGTH_LONG).show();

				((MilanApp) getApplication()).reloadData();

				finish();
				Intent i = new Intent(StartupScreenActivity.this,
						((MilanApp) getApplication()).getHomeActivityClass());
				startActivity(i);

			} else {
				// HadSetLocation is read from LocationSettingsPersistor's preferences. With it
				// set, or skip_location_select equal to "true", live location is enabled with a
				// forced update and home opens directly.
				boolean hasSetLocation = LocationSettingsPersistor
						.obtainSharedPreferences(getApplicationContext())
						.getBoolean("HadSetLocation", false);
				boolean skipLocationSelect = getString(R.string.skip_location_select)
						.contentEquals("true");
				if (hasSetLocation || skipLocationSelect) {
					LocationLoader locationLoader = LocationLoader
							.getInstance((MilanApp) getApplication());
					locationLoader.enableLocationManager(true);
					locationLoader.setShouldForceUpdate(true);
					finish();
					Intent i = new Intent(
							StartupScreenActivity.this,
							((MilanApp) getApplication())
									.getHomeActivityClass());
					startActivity(i);
				} else {
					Intent intent = new Intent(getApplicationContext(),
							((MilanApp) getApplication())
									.getLocationSelectClass());
					startActivityForResult(intent, RADIUS_SELECT);
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// getPreferences is private to this activity, so the help dialog shows only on the first
		// resume until the app's data is cleared; commit writes the flag synchronously.
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();

		if (!p.getBoolean("HelpFileSeen", false)) {
			dialog_help = new MilanHelpDialog(this, R.style.CustomDialogTheme);
			dialog_help.show();

			e.putBoolean("HelpFileSeen", true);
			e.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// OK from location selection opens home and closes this screen. A cancel just closes it,
		// and other result codes leave it open.
		if (requestCode == RADIUS_SELECT) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(getApplicationContext(),
						((MilanApp) getApplication()).getHomeActivityClass());
				startActivity(intent);
				finish();
			}

			else if (resultCode == RESULT_CANCELED) {
				finish();
			}
		}

	}
}

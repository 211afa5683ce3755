/*
 * Lets the user choose between the live GPS location and a typed address, and shows the current
 * radius from LocationLoader. Each choice writes its settings in two places:
 * LocationSettingsPersistor for later starts, and the LocationLoader singleton for the running
 * app. Both choices end in locationSet, which records that a location was set and finishes with
 * RESULT_OK. Cancel finishes with RESULT_CANCELED and changes nothing.
 */
package com.zalsanix.milan.ui.activity.radius;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.ui.R;

import java.util.List;

/**
 * The location choice: the live GPS location, or an address that becomes the area the URLs send
 * (and, when the Geocoder finds it, the fixed location restored at the next start). Answers
 * RESULT_OK once a location is set, RESULT_CANCELED on cancel.
 */
public class RadiusSelectActivity extends Activity {

    private EditText etAddress;

    /**
     * One listener serves all three buttons, which it tells apart by view id; other ids are
     * ignored.
     */
    View.OnClickListener OCL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.radius_select_button_ok) {
                useGPS();
            } else if (v.getId() == R.id.radius_select_button_setaddress) {
                // The typed text is trimmed, and an empty field is saved as an empty area.
                setAddress(etAddress.getText().toString().trim());
            } else if (v.getId() == R.id.radius_select_button_cancel) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_radius_select_layout);

        etAddress = (EditText) findViewById(R.id.radius_select_address_et);
        ((TextView) findViewById(R.id.txt_radius)).setText(
                LocationLoader.getInstance((MilanApp) getApplication()).getRadius() + " " + getString(R.string.units));

        ((Button) findViewById(R.id.radius_select_button_ok)).setOnClickListener(OCL);
        ((Button) findViewById(R.id.radius_select_button_setaddress)).setOnClickListener(OCL);
        ((Button) findViewById(R.id.radius_select_button_cancel)).setOnClickListener(OCL);
    }

    private void useGPS() {
        Context c = getApplicationContext();
        // Area mode is turned off and any saved fixed location is removed, so later starts use the
        // live location.
        LocationSettingsPersistor.shouldUseArea(c, false);
        LocationSettingsPersistor.clearFixedLocation(c);

        LocationLoader locationLoader = LocationLoader.getInstance((MilanApp) getApplication());
        locationLoader.setFixedLocation(null);
        locationLoader.enableLocationManager(true);
        locationLoader.setShouldForceUpdate(true);

        locationSet();
    }

    private void setAddress(String address) {
        Context c = getApplicationContext();
        // The address is saved as the area and area mode is turned on even when the lookup below
        // fails.
        LocationSettingsPersistor.saveArea(c, address);
        LocationSettingsPersistor.shouldUseArea(c, true);
        // Any earlier fixed location is removed first, so a failed lookup leaves no old
        // coordinates behind.
        LocationSettingsPersistor.clearFixedLocation(c);

        LocationLoader locationLoader = LocationLoader.getInstance((MilanApp) getApplication());
        locationLoader.setFixedLocation(null);
        // Where the Geocoder gives coordinates, the address is also the fixed location that the
        // startup screen restores; otherwise only the area is sent.
        if (Geocoder.isPresent()) {
            try {
                // Only the first match is asked for and used.
                List<Address> found = new Geocoder(this).getFromLocationName(address, 1);
                // With no match, only the area is set, without coordinates.
                if (found != null && found.size() > 0) {
                    double lat = found.get(0).getLatitude();
                    double lng = found.get(0).getLongitude();
                    LocationSettingsPersistor.saveFixedLocation(c, address, lat, lng);
                    locationLoader.setFixedLocation(address);
                    locationLoader.setFixedLat(lat);
                    locationLoader.setFixedLng(lng);
                }
            } catch (Exception e) {
                // A lookup error shows a warning but still reaches locationSet, so the result is
                // RESULT_OK with the area alone.
                Toast.makeText(this, R.string.warning_error_getting_coordinates, Toast.LENGTH_LONG).show();
            }
        }

        locationSet();
    }

    private void locationSet() {
        // commit writes the HadSetLocation flag at once, before the screen finishes.
        LocationSettingsPersistor.obtainSharedPreferences(getApplicationContext()).edit()
                .putBoolean("HadSetLocation", true).commit();
        setResult(RESULT_OK);
        finish();
    }
}

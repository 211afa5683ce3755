/*
 * Converts coordinates for the map API and measures straight-line distance to a point in
 * kilometres or miles. The lat/lng distance methods prefer LocationLoader's real location and fall
 * back to its current one.
 */
package com.zalsanix.milan.api.utils;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;

public class LocationUtil {
	
		
	public static GeoPoint convertLatLngToGeoPoint(double lat, double lng){
		
		// Scales degrees to microdegrees, e.g. 45.5 becomes 45500000.0; intValue then truncates
		// toward zero.
		Double latMicroDegrees = lat * 1E6;
		Double lngMicroDegrees = lng * 1E6;
		
		return new GeoPoint(latMicroDegrees.intValue(), lngMicroDegrees.intValue());
	}
	
	public static float getDistanceInKilometersToPoint(double lat, double lng, MilanApp app){
		Location currentLocation = LocationLoader.getInstance(app).getRealLocation();
		// Falls back when no real location is known; distanceTo below needs a non-null location.
		if(currentLocation == null) {
			currentLocation = LocationLoader.getInstance(app).getCurrentLocation();
		}
		Location destination = new Location("destination");
		destination.setLatitude(lat);
		destination.setLongitude(lng);
		
		float distance = currentLocation.distanceTo(destination);
		// distanceTo returns metres, so 2500 m becomes 2.5 km.
		distance *= 0.001;
		
		return distance;		
	}
	
	public static float getDistanceInMilesToPoint(double lat, double lng, MilanApp app){
		
		Location currentLocation = LocationLoader.getInstance(app).getRealLocation();
		if(currentLocation == null) {
			currentLocation = LocationLoader.getInstance(app).getCurrentLocation();
		}
		Location destination = new Location("destination");
		destination.setLatitude(lat);
		destination.setLongitude(lng);
		
		float distance = currentLocation.distanceTo(destination);
		// There are 1609.344 metres in a mile, so 3218.688 m gives 2.0 miles.
		distance /= 1609.344;
		
		return distance;			
	}
	
	public static float getDistanceInMilesToPoint(Location currentLocation, Location destination){
		
		float distance = currentLocation.distanceTo(destination);
		distance /= 1609.344;
		
		return distance;			
	}
}

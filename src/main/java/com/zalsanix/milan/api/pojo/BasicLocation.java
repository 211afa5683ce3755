/*
 * A latitude and longitude pair; a coordinate that is never set stays 0.0.
 */
package com.zalsanix.milan.api.pojo;

/**
 * The position of a location a news event takes place at.
 */
public class BasicLocation {

    private double _lat;
    private double _lng;

    public double get_lat() {
        return _lat;
    }

    public void set_lat(double lat) {
        _lat = lat;
    }

    public double get_lng() {
        return _lng;
    }

    public void set_lng(double lng) {
        _lng = lng;
    }
}

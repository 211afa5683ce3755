/*
 * A news or event item with a headline, active start and end dates, an image URL and the places it
 * happens. The location list is created with the object and has no setter, so the feed parser
 * fills it through get_locations.
 */
package com.zalsanix.milan.api.pojo;

import java.util.ArrayList;
import java.util.Date;

/**
 * A news item or event of the offer activities feed, with the locations it takes place at.
 */
public class NewsEvent {

    private String _headline;
    private Date _active_start_date;
    private Date _active_end_date;
    private String _image_url;
    /**
     * Created with the object, so get_locations never returns null, and an event without locations
     * has an empty list.
     */
    private ArrayList<BasicLocation> _locations = new ArrayList<BasicLocation>();

    public String get_headline() {
        return _headline;
    }

    public void set_headline(String headline) {
        _headline = headline;
    }

    /**
     * Null when the feed gave no start date; the end date is the same.
     */
    public Date get_active_start_date() {
        return _active_start_date;
    }

    public void set_active_start_date(Date activeStartDate) {
        _active_start_date = activeStartDate;
    }

    public Date get_active_end_date() {
        return _active_end_date;
    }

    public void set_active_end_date(Date activeEndDate) {
        _active_end_date = activeEndDate;
    }

    /** May be relative to the API URL. */
    public String get_image_url() {
        return _image_url;
    }

    public void set_image_url(String imageUrl) {
        _image_url = imageUrl;
    }

    /**
     * Returns the live list, so adding to it changes this event.
     */
    public ArrayList<BasicLocation> get_locations() {
        return _locations;
    }
}

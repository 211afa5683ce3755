/*
 * A store or venue that travels between screens as a Parcelable, together with its gallery image
 * URLs and its offers. The Parcel constructor and writeToParcel mirror each other field by field.
 * The two lists and the phone and click-price strings start non-null, and the list fields are
 * filled in place when the object is restored. Offers are written as typed Parcelables and
 * restored through Offer.CREATOR.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A store or venue with its contact details and the offers it carries. Parcelable only: being
 * Serializable too would make putExtra(String, Loc) ambiguous.
 */
public class Loc implements Parcelable {

    /**
     * Required by Android to build Loc objects and arrays back from a Parcel.
     */
    public static final Parcelable.Creator<Loc> CREATOR = new Parcelable.Creator<Loc>() {
        public Loc createFromParcel(Parcel in) {
            return new Loc(in);
        }

        public Loc[] newArray(int size) {
            return new Loc[size];
        }
    };

    private int id;
    private String name;
    private String address1;
    private String city;
    private String state;
    private String zip;
    private double lat;
    private double lng;
    /** Never null: the location screen and the phone tracking read it without a check. */
    private String formatted_phone_number = "";
    /** Opening hours, one ";"-separated entry per line. */
    private String hours_of_operation;
    private String payment_types;
    private String url;
    private String description;
    private String videoUrl;
    /** May be relative to the API URL. */
    private String photo;
    /**
     * Starts as an empty string, so a Loc built without a price holds "" rather than null.
     */
    private String click_price = "";
    /** Gallery image URLs. */
    private ArrayList<String> images = new ArrayList<String>();
    private ArrayList<Offer> offers = new ArrayList<Offer>();

    public Loc() {
        //Default Constructor
    }

    /**
     * Field initializers run before this body, so images and offers already exist when
     * readStringList and readTypedList fill them.
     */
    private Loc(Parcel in) {
        id = in.readInt();
        name = in.readString();
        address1 = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        formatted_phone_number = in.readString();
        hours_of_operation = in.readString();
        payment_types = in.readString();
        url = in.readString();
        description = in.readString();
        videoUrl = in.readString();
        photo = in.readString();
        click_price = in.readString();
        in.readStringList(images);
        // Offer.CREATOR rebuilds each offer; the list must have been written with writeTypedList,
        // as writeToParcel does.
        in.readTypedList(offers, Offer.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(address1);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(formatted_phone_number);
        dest.writeString(hours_of_operation);
        dest.writeString(payment_types);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(videoUrl);
        dest.writeString(photo);
        dest.writeString(click_price);
        dest.writeStringList(images);
        dest.writeTypedList(offers);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getFormatted_phone_number() {
        return formatted_phone_number;
    }

    public void setFormatted_phone_number(String formattedPhoneNumber) {
        this.formatted_phone_number = formattedPhoneNumber;
    }

    public String getHours_of_operation() {
        return hours_of_operation;
    }

    public void setHours_of_operation(String hoursOfOperation) {
        this.hours_of_operation = hoursOfOperation;
    }

    public String getPayment_types() {
        return payment_types;
    }

    public void setPayment_types(String paymentTypes) {
        this.payment_types = paymentTypes;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getClick_price() {
        return click_price;
    }

    public void setClick_price(String clickPrice) {
        this.click_price = clickPrice;
    }

    /**
     * Returns the live list with no copy; there is no setter, so callers add images to it
     * directly.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<Offer> getOffers() {
        return offers;
    }

    /**
     * Replaces the list object; a list taken earlier through getOffers no longer belongs to this
     * Loc.
     */
    public void setOffers(ArrayList<Offer> offers) {
        this.offers = offers;
    }
}

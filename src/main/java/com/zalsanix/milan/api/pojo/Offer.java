/*
 * Holds one offer record, filled either through typed setters or through String overloads that
 * parse feed text, and carries it between Android components as a Parcel or through Java
 * serialization. Equality, hashing and ordering all come from toString, which joins headline and
 * subheading, so matching text means matching offers. writeToParcel and the private Parcel
 * constructor must list fields in the same order, because the stream carries no field names.
 * CREATOR is how Android rebuilds an instance. Every instance shares the two static date formats.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Offer implements Comparable<Offer>, Cloneable, Parcelable, Serializable {
    
    /** The version of the class for serialization. */
    private static final long serialVersionUID = 1772425049654511913L;
    
    /**
     * Full timestamp pattern used only by setUpdated_at(String); text without the time part fails
     * to parse, and the field keeps its previous value.
     */
    static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Date-only pattern used by both active-date String setters; parsed values fall at midnight in
     * the default time zone.
     */
    static SimpleDateFormat OFFER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
 
    /**
     * Android reads this public static field to rebuild offers from a Parcel, and it delegates to
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<Offer> CREATOR
    = new Parcelable.Creator<Offer>() {
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };
    
    private int id;
    private String headline;
    private String details;
    private String subheading;
    private String offercode;
    private String time_left;
    private String tz_value;
    private String timed;
    private Date active_start_date;
    private Date active_end_date;
    private String imageurl;
    private Date updated_at;
    private String videoUrl;
    private int location_id;
    private String location_name;
    private double location_lat;
    private double location_lng;
    private float location_click_price;
    /**
     * Written and read as a nested Parcelable, so OfferCategory must itself implement Parcelable.
     */
    private OfferCategory offerCategory;
    private int category_id;
    
    public Offer() {
    	//Default Constructor
    }
    
    public int getId() {
		return id;
	}
    
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Unlike the other String setters, bad input is not ignored here: non-numeric or null text
	 * raises NumberFormatException, which is rethrown wrapped in a RuntimeException, so callers
	 * parsing feed data must handle it.
	 */
	public void setId(String Id) {
		try {
			this.id = Integer.parseInt(Id);
		} catch(java.lang.NumberFormatException nEx) {
			throw new RuntimeException(nEx);
		}
	}
	
	public String getHeadline() {
		return headline;
	}
	
	public void setHeadline(String headline) {
		this.headline = headline;
	}
	
	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getSubheading() {
		return subheading;
	}
	
	public void setSubheading(String subheading) {
		this.subheading = subheading;
	}
	
	public String getOffercode() {
		return offercode;
	}
	
	public void setOffercode(String offercode) {
		this.offercode = offercode;
	}
	
	public Date getActive_start_date() {
		return active_start_date;
	}
	
	public void setActive_start_date(Date activeStartDate) {
		this.active_start_date = activeStartDate;
	}
	
	/**
	 * Any parse failure, including null input, is swallowed and the previous start date stays in
	 * place, so a bad value leaves the field untouched instead of clearing it.
	 */
	public void setActive_start_date(String activeStartDate) {
		try {
			this.active_start_date = OFFER_DATE_FORMAT.parse(activeStartDate);
		} catch (Exception e) {
			//DO NOTHING!
		}
	}

	public Date getActive_end_date() {
		return active_end_date;
	}
	
	public void setActive_end_date(Date activeEndDate) {
		this.active_end_date = activeEndDate;
	}
	
	/**
	 * Same rules as the start-date setter: date-only pattern, and a failed parse leaves the old
	 * value.
	 */
	public void setActive_end_date(String activeEndDate) {
		try {
			this.active_end_date = OFFER_DATE_FORMAT.parse(activeEndDate);
		} catch (Exception e) {
			//DO NOTHING!
		}
	}
	
	public String getTime_left() {
		return time_left;
	}
	
	public void setTime_left(String timeLeft) {
		this.time_left = timeLeft;
	}
	
	public String getTz_value() {
		return tz_value;
	}
	
	public void setTz_value(String tzValue) {
		this.tz_value = tzValue;
	}
	
	public String getTimed() {
		return timed;
	}
	
	public void setTimed(String timed) {
		this.timed = timed;
	}
	
	public String getImageurl() {
		return imageurl;
	}
	
	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}
	
	public Date getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(Date updated_at) {
		this.updated_at = updated_at;
	}

	/**
	 * Expects the timestamp pattern rather than the date-only one, so a bare year-month-day string
	 * fails and is ignored.
	 */
	public void setUpdated_at(String updatedAt) {
		try {
			this.updated_at = FORMATTER.parse(updatedAt);
		} catch (Exception e) {
			//DO NOTHING!
		}
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public int getLocation_id() {
		return location_id;
	}

	public void setLocation_id(int locationId) {
		this.location_id = locationId;
	}

	/**
	 * Bad or null text leaves location_id unchanged (0 on a fresh object) instead of throwing,
	 * unlike setId(String).
	 */
	public void setLocation_id(String locationId) {
		try {
			this.location_id = Integer.parseInt(locationId);
		} catch (NumberFormatException nfe) {
			//Do nothing
		}
	}
	
	public String getLocation_name() {
		return location_name;
	}

	public void setLocation_name(String locationName) {
		this.location_name = locationName;
	}

	public double getLocation_lat() {
		return location_lat;
	}

	/**
	 * The float argument is widened into the double field, so this path carries only float
	 * precision; the String overload parses straight to double.
	 */
	public void setLocation_lat(float locationLat) {
		this.location_lat = locationLat;
	}

	public void setLocation_lat(String locationLat) {
		try {
			this.location_lat = Double.parseDouble(locationLat);
		} catch (NumberFormatException nfe) {
			//Do nothing
		}
	}
	
	public double getLocation_lng() {
		return location_lng;
	}

	public void setLocation_lng(float locationLng) {
		this.location_lng = locationLng;
	}
	
	public void setLocation_lng(String locationLng) {
		try {
			this.location_lng = Double.parseDouble(locationLng);
		} catch (NumberFormatException nfe) {
			//Do nothing
		}
	}

	public float getLocation_click_price() {
		return location_click_price;
	}

	public void setLocation_click_price(float locationClickPrice) {
		this.location_click_price = locationClickPrice;
	}

	public void setLocation_click_price(String locationClickPrice) {
		try {
			this.location_click_price = Float.parseFloat(locationClickPrice);
		} catch (NumberFormatException nfe) {
			//Do nothing
		}
	}
	
	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int categoryId) {
		this.category_id = categoryId;
	}

	public void setCategory_id(String categoryId) {
		try {
			this.category_id = Integer.parseInt(categoryId);
		} catch (NumberFormatException nfe) {
			//Do nothing
		}
	}

	public OfferCategory getOfferCategory() {
		return offerCategory;
	}

	public void setOfferCategory(OfferCategory offerCategory) {
		this.offerCategory = offerCategory;
	}
	
	@Override
	public String toString() {
		
		// A null headline still yields the text "null" plus a newline. The subheading is appended
		// only when present, so an offer without one ends in the newline.
		String result = headline + "\n";
		
		if (subheading != null) 
			result += subheading;
		
		return result;
	}
    
	/**
	 * Built from the same string as equals, so equal offers always share a hash code.
	 */
	public int hashCode() {
		return toString().hashCode();
	}
	
	public boolean equals(Object that) {
		// Compares the headline and subheading, so two offers with the same text are equal
		// whatever their ids.
		return that instanceof Offer && toString().equals(that.toString());
	}
	
   	// Desc Reversed for reverse alphabetical
	public int compareTo(Offer another) {
		// A null argument ranks this offer above it.
		if (another == null) return 1;
		// Operands are swapped, so an ascending sort yields descending text: for headlines "A" and
		// "B", A.compareTo(B) evaluates "B\n".compareTo("A\n"), which is positive, so A sorts
		// after B.
		return another.toString().compareTo(toString());
	}
	
	public Offer clone() {
		Offer clone = null;
		try {
			// Shallow copy: the Date objects and offerCategory are shared between original and
			// clone, so mutating a returned Date through one affects the other.
			clone = (Offer)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		
		return clone;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	     dest.writeInt(id);
	     dest.writeString(headline);
	     dest.writeString(details);
	     dest.writeString(subheading);
	     dest.writeString(offercode);
	     dest.writeString(time_left);
	     dest.writeString(tz_value);
	     dest.writeString(timed);
	     // A missing date is written as 0 so the following fields keep their positions. The reader
	     // maps 0 back to null, so a date at exactly epoch millisecond 0 also comes back as null.
	     if (active_start_date != null) dest.writeLong(active_start_date.getTime());
	     else dest.writeLong(0);
	     if (active_end_date != null) dest.writeLong(active_end_date.getTime());
	     else dest.writeLong(0);
	     dest.writeString(imageurl);
	     if (updated_at != null) dest.writeLong(updated_at.getTime());
	     else dest.writeLong(0);
	     dest.writeString(videoUrl);
	     dest.writeInt(location_id);
	     dest.writeString(location_name);
	     dest.writeDouble(location_lat);
	     dest.writeDouble(location_lng);
	     dest.writeFloat(location_click_price);
	     dest.writeParcelable(offerCategory, 0);
	     dest.writeInt(category_id);
	}
	
	 /**
	  * Reads in exactly the order writeToParcel writes. A new field needs a matching write and
	  * read at the same position in both methods, or every later value shifts.
	  */
	 private Offer(Parcel in) {
		     id = in.readInt();
		     headline = in.readString();
		     details = in.readString();
		     subheading = in.readString();
		     offercode = in.readString();
		     time_left = in.readString();
		     tz_value = in.readString();
		     timed = in.readString();
		     long startTime = in.readLong();
		     if (startTime == 0) active_start_date = null;
		     else active_start_date = new Date(startTime);
		     long endTime = in.readLong();
		     if (endTime == 0) active_end_date = null;
		     else active_end_date = new Date(endTime);
		     imageurl = in.readString();
		     long updateTime = in.readLong();
		     if (updateTime == 0) updated_at = null;
		     else updated_at = new Date(updateTime);
		     videoUrl = in.readString();
		     location_id = in.readInt();
		     location_name = in.readString();
		     location_lat = in.readDouble();
		     location_lng = in.readDouble();
		     location_click_price = in.readFloat();
		     // OfferCategory's class loader is supplied so the nested object can be instantiated
		     // while unmarshalling.
		     offerCategory = in.readParcelable(OfferCategory.class.getClassLoader());
		     category_id = in.readInt();
	 }
}

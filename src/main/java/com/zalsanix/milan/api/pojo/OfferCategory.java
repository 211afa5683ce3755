/*
 * An offer category that can travel as a Parcelable and also be serialized. Its id may be null, so
 * it is parcelled with writeValue and readValue, which record the type as well as the value.
 * equals and hashCode look only at the id, so name and type play no part in lookups.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The category an offer is filed under. Equality and hashing use the category id alone, so a
 * fresh object built for the same id finds the existing list entry or map key even after its
 * name was changed (for example to "Name (3)").
 */
public class OfferCategory implements Parcelable, Serializable {

    /**
     * A fixed serialVersionUID keeps serialized objects readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 4415620731263508941L;

    public static final Parcelable.Creator<OfferCategory> CREATOR = new Parcelable.Creator<OfferCategory>() {
        public OfferCategory createFromParcel(Parcel in) {
            return new OfferCategory(in);
        }

        public OfferCategory[] newArray(int size) {
            return new OfferCategory[size];
        }
    };

    private Integer _category_id;
    private String _category_name;
    /** "type_offer" or "type_location", set by the favorites screen; never sent by the server. */
    private String _categoryType;

    public OfferCategory() {
        //Default Constructor
    }

    public OfferCategory(Integer id, String name) {
        _category_id = id;
        _category_name = name;
    }

    private OfferCategory(Parcel in) {
        // readValue can return null, so a null id written by writeValue comes back as null and not
        // as 0.
        _category_id = (Integer) in.readValue(Integer.class.getClassLoader());
        _category_name = in.readString();
        _categoryType = in.readString();
    }

    public Integer get_category_id() {
        return _category_id;
    }

    public void set_category_id(Integer categoryId) {
        _category_id = categoryId;
    }

    public String get_category_name() {
        return _category_name;
    }

    public void set_category_name(String categoryName) {
        _category_name = categoryName;
    }

    public String get_category_type() {
        return _categoryType;
    }

    public void set_categoryType(String categoryType) {
        _categoryType = categoryType;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (!(that instanceof OfferCategory)) return false;
        Integer otherId = ((OfferCategory) that)._category_id;
        // Two categories with null ids are equal; a null id never equals a set one. For example,
        // new OfferCategory(3, "Food") equals new OfferCategory(3, "Food (3)").
        return _category_id == null ? otherId == null : _category_id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Uses only the id, like equals, so equal categories always share a hash; a null id hashes
        // to 0.
        return _category_id == null ? 0 : _category_id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order id, name, type must match the Parcel constructor.
        dest.writeValue(_category_id);
        dest.writeString(_category_name);
        dest.writeString(_categoryType);
    }
}

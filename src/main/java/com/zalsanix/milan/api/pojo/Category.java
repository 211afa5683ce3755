/*
 * A category as a Parcelable, so it can travel in Intents and Bundles. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order: id, name, parent_id.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location category as the categories feed sends it. Ids below zero are synthetic entries that
 * the category loader adds itself (-2 limited-time, -1 top deals, -3 local buzz).
 */
public class Category implements Parcelable {

    /**
     * Android builds Parcelable objects back through this static CREATOR field, so it must keep
     * this name and stay public.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    private int id;
    private String name;
    private int parent_id;

    public Category() {
        //Default Constructor
    }

    /**
     * Reads the fields in the order writeToParcel writes them; a mismatch would put the values
     * into the wrong fields.
     */
    private Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        parent_id = in.readInt();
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

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parentId) {
        this.parent_id = parentId;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(parent_id);
    }
}

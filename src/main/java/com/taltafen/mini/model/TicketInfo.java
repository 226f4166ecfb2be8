/*
 * Describes one ticket record: category name and code, price, submit timestamp, payment type, id
 * and description. It can copy itself to and from an Android Parcel. writeToParcel and both
 * readers handle the same seven fields in the same order, and that shared order is what lets a
 * written parcel be read back. The class does not implement Parcelable, so callers must invoke
 * these methods themselves.
 */
package com.taltafen.mini.model;

import android.os.Parcel;

public class TicketInfo {

    private String category_name;
    private double price;
    private long submit_timestamp;
    private String pay_type;
    private long id;
    private String category;
    private String desc;

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setSubmit_timestamp(long submit_timestamp) {
        this.submit_timestamp = submit_timestamp;
    }

    public void setPay_type(String pay_type) {
        this.pay_type = pay_type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCategory_name() {
        return category_name;
    }

    public double getPrice() {
        return price;
    }

    public long getSubmit_timestamp() {
        return submit_timestamp;
    }

    public String getPay_type() {
        return pay_type;
    }

    public long getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The write order here must match the protected constructor and readFromParcel field by field.
     * Any new field has to go in at the same position in all three, or every later field is read
     * wrong.
     */
    public void writeToParcel(Parcel dest) {
        dest.writeString(this.category_name);
        dest.writeDouble(this.price);
        dest.writeLong(this.submit_timestamp);
        dest.writeString(this.pay_type);
        dest.writeLong(this.id);
        dest.writeString(this.category);
        dest.writeString(this.desc);
    }

    /**
     * Leaves every field null or zero for the setters to fill.
     */
    public TicketInfo() {
    }

    /**
     * Reads from the parcel's current position, so the caller must first rewind the parcel to
     * where writeToParcel began.
     */
    protected TicketInfo(Parcel in) {
        this.category_name = in.readString();
        this.price = in.readDouble();
        this.submit_timestamp = in.readLong();
        this.pay_type = in.readString();
        this.id = in.readLong();
        this.category = in.readString();
        this.desc = in.readString();
    }

    /**
     * Does the same as the protected constructor but overwrites an existing instance. The read
     * order is string, double, long, string, long, string, string.
     */
    public void readFromParcel(Parcel source) {
        this.category_name = source.readString();
        this.price = source.readDouble();
        this.submit_timestamp = source.readLong();
        this.pay_type = source.readString();
        this.id = source.readLong();
        this.category = source.readString();
        this.desc = source.readString();
    }
}

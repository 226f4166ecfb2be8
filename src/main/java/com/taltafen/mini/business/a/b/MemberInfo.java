/*
 * Holds a member's card number, timestamps, balance, category and contact fields, read from JSON
 * and carried to and from an Android Parcel. The two non-static inner classes each handle their
 * own slice, and MemberInfo calls into them at fixed points. In both directions of the parcel,
 * timestamps sits between cardNum and remark, and category between remaining and phone.
 * CarOrderItem owns one instance and searches its card number, remark, phone, name and category
 * name.
 */
package com.taltafen.mini.business.a.b;

import android.os.Parcel;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfo {

    /**
     * Non-static, so each instance belongs to the MemberInfo that creates it.
     */
    public class MemberTimestamps {

        public long create;
        public long update;

        public void readFromJson(JSONObject data) throws JSONException {
            create = data.getLong("create");
            update = data.getLong("update");
        }

        public void readFromParcel(Parcel in) {
            create = in.readLong();
            update = in.readLong();
        }

        public void writeToParcel(Parcel dest) {
            dest.writeLong(create);
            dest.writeLong(update);
        }

    }

    /**
     * Its id and name are required JSON keys and travel in the parcel as a long and then a string.
     */
    public class MemberCategory {

        public long id;
        public String name;

        public void readFromJson(JSONObject data) throws JSONException {
            id = data.getLong("id");
            name = data.getString("name");
        }

        public void readFromParcel(Parcel in) {
            id = in.readLong();
            name = in.readString();
        }

        public void writeToParcel(Parcel dest) {
            dest.writeLong(id);
            dest.writeString(name);
        }

    }


    public String cardNum;
    public MemberTimestamps timestamps = new MemberTimestamps();
    public String remark;
    public double remaining;
    public MemberCategory category = new MemberCategory();
    public String phone;
    public String name;
    public int removed;

    /**
     * Every key is required, and "timestamp" and "category" must be objects; a missing key throws
     * JSONException after the earlier fields have already been set.
     */
    public void readFromJson(JSONObject data) throws JSONException {
        cardNum = data.getString("card_num");

        JSONObject json = data.getJSONObject("timestamp");
        timestamps.readFromJson(json);

        remark = data.getString("remark");
        remaining = data.getDouble("remaining");

        json = data.getJSONObject("category");
        category.readFromJson(json);

        phone = data.getString("phonenum");
        name = data.getString("name");
        removed = data.getInt("removed");
    }

    /**
     * Must mirror writeToParcel field for field; adding a field to one side only misaligns every
     * later read.
     */
    public void readFromParcel(Parcel in) {
        cardNum = in.readString();

        timestamps.readFromParcel(in);

        remark = in.readString();
        remaining = in.readDouble();

        category.readFromParcel(in);

        phone = in.readString();
        name = in.readString();
        removed = in.readInt();
    }

    public void writeToParcel(Parcel dest) {
        dest.writeString(cardNum);

        timestamps.writeToParcel(dest);

        dest.writeString(remark);
        dest.writeDouble(remaining);

        category.writeToParcel(dest);

        dest.writeString(phone);
        dest.writeString(name);
        dest.writeInt(removed);
    }

    /**
     * False for a null or empty card number, which is the state of an instance whose JSON was
     * never read.
     */
    public boolean hasCardNum() {
        return !TextUtils.isEmpty(cardNum);
    }

}

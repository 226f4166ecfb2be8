package com.taltafen.mini.b.model;

import android.os.Parcel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reminder task about a car (maintenance, insurance): the task, the car and its owner, and
 * when it falls due. Times are in seconds.
 */
public class CarRemindModel implements Serializable {

    /**
     * Task id.
     */
    public long id;
    public String plateNum = "";
    public String name = "";
    public String phone = "";
    public String brand = "";
    public String carModel = "";
    public String remark = "";
    /**
     * When the task falls due.
     */
    public long expireTime;

    /**
     * A missing key throws, and fields assigned before it keep their new values.
     */
    public void fromJson(JSONObject item) throws JSONException {
        id = item.getLong("id");
        plateNum = item.getString("platenum");
        name = item.getString("owner_name");
        phone = item.getString("owner_phone");
        brand = item.getString("brand");
        carModel = item.getString("model");
        remark = item.getString("remark");
        expireTime = item.getLong("expire_timestamp");
    }

    /**
     * The write order must match readFromParcel exactly.
     */
    public void writeToParcel(Parcel dest) {
        dest.writeLong(id);
        dest.writeString(plateNum);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(brand);
        dest.writeString(carModel);
        dest.writeString(remark);
        dest.writeLong(expireTime);
    }

    public void readFromParcel(Parcel src) {
        id = src.readLong();
        plateNum = src.readString();
        name = src.readString();
        phone = src.readString();
        brand = src.readString();
        carModel = src.readString();
        remark = src.readString();
        expireTime = src.readLong();
    }
}

package com.taltafen.mini.b.model;

import android.os.Parcel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保险到期提醒任务: a car whose insurance expires soon. Times are in seconds.
 */
public class InsuranceRemindModel implements Serializable {

    /**
     * Task id; the renew screen hands it back so the list can flag the renewed reminder.
     */
    public long id;
    public String plateNum = "";
    public String name = "";
    public String phone = "";
    public String brand = "";
    public String carModel = "";
    public String remark = "";
    /**
     * When the insurance expires.
     */
    public long expireTime;
    /**
     * Time the reminder is sent for; 0 until the form sets it.
     */
    public long time;
    /**
     * Set once the insurance has been renewed from the list.
     */
    public boolean updated;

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
        dest.writeLong(time);
        dest.writeInt(updated ? 1 : 0);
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
        time = src.readLong();
        updated = src.readInt() != 0;
    }
}

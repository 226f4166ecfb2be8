package com.taltafen.mini.b.model;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保养提醒任务: a car due for maintenance (expireTime; the reminder form starts from it and sends
 * it as remind_time).
 */
public class MechanicModel extends CarRemindModel {

    /**
     * Kilometre reading for the next maintenance.
     */
    public String mileage = "";

    public boolean expanded;

    @Override
    public void fromJson(JSONObject item) throws JSONException {
        super.fromJson(item);
        mileage = item.getString("mileage");
    }

    @Override
    public void writeToParcel(Parcel dest) {
        super.writeToParcel(dest);
        dest.writeString(mileage);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        mileage = src.readString();
    }
}

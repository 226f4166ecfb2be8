/*
 * Holds one car's record and moves it between two serial forms, a JSON object and an Android
 * Parcel, and turns its model code into display text. readFromJson and readFromParcel fill an
 * existing instance in place. writeToParcel emits the same thirteen fields in the exact order
 * readFromParcel consumes them, so the two must change together. CarOrderItem owns one instance
 * and nests this parcel form inside its own.
 */
package com.taltafen.mini.business.a.b;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfo {

    public long id;
    public String insuranceExpireDt = "";
    public long insuranceExpireTimestamp;
    public String remark = "";
    public String brand = "";
    public String ownerPhone = "";
    public String ownerName = "";
    public String plateNum = "";
    public String engineNum = "";
    public String vin = "";
    public int color;
    public int model;
    public int tempFlag;

    /**
     * Every key is required: a missing key throws JSONException, and fields assigned before that
     * key keep their new values.
     */
    public void readFromJson(JSONObject data) throws JSONException {
        id = data.getLong("id");
        insuranceExpireDt = data.getString("insurance_expire_dt");
        insuranceExpireTimestamp = data.getLong("insurance_expire_timestamp");
        remark = data.getString("remark");
        brand = data.getString("brand");
        ownerPhone = data.getString("owner_phone");
        ownerName = data.getString("owner_name");
        plateNum = data.getString("platenum");
        engineNum = data.getString("engine_num");
        vin = data.getString("vin");
        color = data.getInt("color");
        model = data.getInt("model");
        tempFlag = data.getInt("temp_flag");
    }

    /**
     * Reads in the order writeToParcel writes; one field out of place shifts every later read.
     */
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        insuranceExpireDt = in.readString();
        insuranceExpireTimestamp = in.readLong();
        remark = in.readString();
        brand = in.readString();
        ownerPhone = in.readString();
        ownerName = in.readString();
        plateNum = in.readString();
        engineNum = in.readString();
        vin = in.readString();
        color = in.readInt();
        model = in.readInt();
        tempFlag = in.readInt();
    }

    public void writeToParcel(Parcel dest) {
        dest.writeLong(id);
        dest.writeString(insuranceExpireDt);
        dest.writeLong(insuranceExpireTimestamp);
        dest.writeString(remark);
        dest.writeString(brand);
        dest.writeString(ownerPhone);
        dest.writeString(ownerName);
        dest.writeString(plateNum);
        dest.writeString(engineNum);
        dest.writeString(vin);
        dest.writeInt(color);
        dest.writeInt(model);
        dest.writeInt(tempFlag);
    }

    /**
     * Only a flag of exactly 1 counts as temporary; 0, 2 or any other value gives false.
     */
    public boolean isTemp() {
        return tempFlag == 1;
    }

    public String getPlateNum() {
        return plateNum;
    }

    public String getModelName() {
        return modelName(model);
    }

    /**
     * Maps codes 1, 2 and 3 to fixed labels; any other code, such as 0 or 4, falls through to the
     * fallback label.
     */
    public static String modelName(int model) {
        switch (model) {
            case 1: return "五座";
            case 2: return "SUV";
            case 3: return "其他";
        }

        return "未知";
    }

}

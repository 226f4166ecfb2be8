/*
 * Holds a pay type's id and name, read from the required JSON keys "id" and "name" and carried in
 * the parcel as a long and then a string. CarOrderItem's keyword search uses name.
 */
package com.taltafen.mini.business.a.b;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class PayItem {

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

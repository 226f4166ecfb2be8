/*
 * Holds one project line of an order: id, creation time, count, purchased flag, price and the
 * nested project. purchased travels as an int, in JSON under "is_purchase" and in the parcel, and
 * any nonzero value reads as true. The nested project is read and written last in both forms, and
 * CarOrderItem sums price into its project total.
 */
package com.taltafen.mini.business.a.b;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class ParcelItem {

    public long id;
    public long createTimestamp;
    public ProjectInfo project = new ProjectInfo();
    public double count;
    public boolean purchased;
    public double price;

    public void readFromJson(JSONObject data) throws JSONException {
        id = data.getLong("id");
        createTimestamp = data.getLong("create_timestamp");
        count = data.getDouble("count");
        purchased = data.getInt("is_purchase") != 0;
        price = data.getDouble("price");
        project.readFromJson(data.getJSONObject("project"));
    }

    public void readFromParcel(Parcel in) {
        id = in.readLong();
        createTimestamp = in.readLong();
        count = in.readDouble();
        purchased = in.readInt() != 0;
        price = in.readDouble();

        project.readFromParcel(in);
    }

    public void writeToParcel(Parcel dest) {
        dest.writeLong(id);
        dest.writeLong(createTimestamp);
        dest.writeDouble(count);
        dest.writeInt(purchased ? 1: 0);
        dest.writeDouble(price);

        project.writeToParcel(dest);
    }

}

/*
 * Holds one payment line of an order: card number, id, creation time, pay type and price. The JSON
 * and parcel forms carry the same fields, with the parcel order fixed by writeToParcel and matched
 * by readFromParcel. CarOrderItem sums price into its pay total and searches payType.name.
 */
package com.taltafen.mini.business.a.b;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponPayParams {

    /**
     * Stays -1 until readFromJson or readFromParcel sets it.
     */
    public long id = -1;
    public String memberCardNum;
    public long createTimestamp;
    public PayItem payType = new PayItem();
    public double price;

    public void readFromJson(JSONObject data) throws JSONException {
        memberCardNum = data.getString("member_card_num");
        id = data.getLong("id");
        createTimestamp = data.getLong("create_timestamp");

        JSONObject json = data.getJSONObject("pay_type");
        payType.readFromJson(json);

        price = data.getDouble("price");
    }

    public void readFromParcel(Parcel in) {
        memberCardNum = in.readString();
        id = in.readLong();
        createTimestamp = in.readLong();

        payType.readFromParcel(in);
        price = in.readDouble();
    }

    public void writeToParcel(Parcel dest) {
        dest.writeString(memberCardNum);
        dest.writeLong(id);
        dest.writeLong(createTimestamp);

        payType.writeToParcel(dest);
        dest.writeDouble(price);
    }

}

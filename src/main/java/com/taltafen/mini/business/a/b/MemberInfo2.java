package com.taltafen.mini.business.a.b;

import android.os.Parcel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * checked, tag, remark, plateNumber and showPlate are neither read from JSON nor carried in the
 * parcel; categoryName is read from JSON only.
 */
public class MemberInfo2 {

    public String cardNum = "";
    public double remaining;
    public String name = "";
    public String phone = "";
    public String note1 = "";
    public String note2 = "";
    public String tag = "";
    public String remark = "";
    public String categoryName = "";
    /**
     * Plate of the bound car; set, with showPlate, for members found by the customer search.
     */
    public String plateNumber = "";
    public boolean showPlate;

    public boolean checked = false;

    /**
     * The parcel order is cardNum, phone, name, remaining, note1, note2, which differs from the
     * declaration order. It must match writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        cardNum = in.readString();
        phone = in.readString();
        name = in.readString();
        remaining = in.readDouble();
        note1 = in.readString();
        note2 = in.readString();
    }

    public void writeToParcel(Parcel dest) {
        dest.writeString(cardNum);
        dest.writeString(phone);
        dest.writeString(name);
        dest.writeDouble(remaining);
        dest.writeString(note1);
        dest.writeString(note2);
    }

    /**
     * Reads four required keys and the member's category name. note1, note2 and tag keep their current values.
     */
    public void readFromJson(JSONObject data) throws JSONException {
        cardNum = data.getString("card_num");
        phone = data.getString("phonenum");
        name = data.getString("name");
        remaining = data.getDouble("remaining");
        categoryName = data.optString("category");
    }


    /**
     * All keywords must occur in cardNum, phone and name joined together. An empty list matches,
     * and keywords must already be lowercase.
     */
    public boolean matchesKeywords(ArrayList<String> keywords) {
        if (keywords.size() == 0)
            return true;

        String text = (cardNum + phone + name).toLowerCase();
        boolean matches = true;

        for (String keyword : keywords) {
            if (!text.contains(keyword)) {
                matches = false;
            }
        }
        return matches;
    }
}

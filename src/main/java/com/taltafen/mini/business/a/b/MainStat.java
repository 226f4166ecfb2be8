/*
 * Parses order counts and shop figures from the required "order" and "shop" sub-objects of one
 * JSON object; any missing key throws JSONException.
 */
package com.taltafen.mini.business.a.b;

import org.json.JSONException;
import org.json.JSONObject;

public class MainStat {

    public int debtCount;
    public int tempCount;
    public String username;
    public String phonenum;
    public String shopName;
    public String shopStat;
    public double income;
    public double expend;

    /**
     * readFromJson leaves mainTitle, mainSubtitle and mainCode untouched, so they keep "", "" and
     * -1 until assigned.
     */
    public String mainTitle = "";
    public String mainSubtitle = "";
    public int mainCode = -1;

    public void readFromJson(JSONObject data) throws JSONException {
        JSONObject json = data.getJSONObject("order");
        debtCount = json.getInt("debt_count");
        tempCount = json.getInt("temp_count");

        json = data.getJSONObject("shop");
        username = json.getString("username");
        phonenum = json.getString("phonenum");
        shopName = json.getString("shop_name");
        shopStat = json.getString("shop_stat");
        income = json.getDouble("income");
        expend = json.getDouble("expend");
    }

}

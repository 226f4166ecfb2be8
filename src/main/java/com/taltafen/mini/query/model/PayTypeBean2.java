/*
 * Holds one payment-type row. parseJson reads id, name, total_count and total_price, and throws
 * JSONException when any key is missing or has the wrong type.
 */
package com.taltafen.mini.query.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付方式列表，item内容
 */
public class PayTypeBean2 {

    public long id;
    public String name = "";
    public long totalCount;
    public double totalPrice;

    public void parseJson(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.getString("name");
        totalCount = json.getLong("total_count");
        totalPrice = json.getDouble("total_price");
    }
}

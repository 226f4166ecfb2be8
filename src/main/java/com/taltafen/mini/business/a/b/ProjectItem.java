/*
 * Reads a project's sale price and name from JSON; both keys are required, and a missing one
 * throws JSONException.
 */
package com.taltafen.mini.business.a.b;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectItem {

    public String name;
    public double salePrice;

    public void readFromJson(JSONObject project) throws JSONException {
        salePrice = project.getDouble("sale_price");
        name = project.getString("name");
    }

}

/*
 * Reads a purchased project's id, remaining amount and nested project from JSON; project is
 * created with the object and filled in place.
 */
package com.taltafen.mini.business.a.b;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseProject {

    public long id;
    public ProjectInfo project = new ProjectInfo();
    public double remaining;

    public void readFromJson(JSONObject data) throws JSONException {
        id = data.getLong("id");
        remaining = data.getDouble("remaining");
        JSONObject json = data.getJSONObject("project");
        project.readFromJson(json);
    }

}

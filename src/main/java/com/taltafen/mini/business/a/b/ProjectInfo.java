/*
 * Holds a project's id and name in three forms: JSON, an Android Parcel and an object stream, each
 * a long followed by a string.
 */
package com.taltafen.mini.business.a.b;

import android.os.Parcel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectInfo {

    public long id;
    public String name;

    public void readFromJson(JSONObject project) throws JSONException {
        id = project.getLong("id");
        name = project.getString("name");
    }

    public void readFromParcel(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    public void writeToParcel(Parcel dest) {
        dest.writeLong(id);
        dest.writeString(name);
    }

    /**
     * writeUTF needs a non-null name, and the pair must be read back with readFromStream in the
     * same order.
     */
    public void writeToStream(ObjectOutputStream os) throws IOException {
        os.writeLong(id);
        os.writeUTF(name);
    }

    public void readFromStream(ObjectInputStream is) throws IOException {
        id = is.readLong();
        name = is.readUTF();
    }

}

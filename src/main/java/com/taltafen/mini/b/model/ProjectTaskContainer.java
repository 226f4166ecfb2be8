/*
 * Defines ProjectTask, a project entry with name, id and cycle that QueryNotifyTimeThread builds
 * from each project_list item and that can be copied to and from an Android Parcel.
 */
package com.taltafen.mini.b.model;

import android.os.Parcel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectTaskContainer {

    public static class ProjectTask implements Serializable {
        public String name = "";
        public long id;
        public int cycle;


        /**
         * readFromParcel reads in this same order, name, id, cycle; changing one method without
         * the other puts values into the wrong fields.
         */
        public void writeToParcel(Parcel dest) {
            dest.writeString(name);
            dest.writeLong(id);
            dest.writeInt(cycle);
        }

        public void readFromParcel(Parcel src) {
            name = src.readString();
            id = src.readLong();
            cycle = src.readInt();
        }

        public void fromJson(JSONObject item) throws JSONException {
            this.name = item.getString("name");
            this.id = item.getLong("id");
            this.cycle = item.getInt("cycle");
        }
    }

}

/*
 * Holds one reminder task for a recurring service project. fromJson fills it from a server item,
 * and writeToParcel and readFromParcel carry it between screens through a Parcel. The two parcel
 * methods move the same thirteen fields, so a round trip restores everything except expanded.
 */
package com.taltafen.mini.b.model;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周期项目提醒任务: a car whose service project is due again. Times are in seconds.
 */
public class ProjectCycleTask {

    public long id;
    public String plateNum = "";
    public String carType = "";
    public String brand = "";
    /**
     * Model name, not the body type code.
     */
    public String model = "";
    public String owner = "";
    public String phone = "";
    public String remark = "";
    /**
     * When the project is due; the reminder form starts from it and sends it as remind_time.
     */
    public long expireTime;
    public int replyCount;
    public long taskId;
    public long remindProject;
    public String projectName = "";

    /**
     * Not set by fromJson or carried in the parcel, so a task read back from a Parcel starts with
     * this false.
     */
    public boolean expanded;

    /**
     * Every key is required: a missing one makes the getter throw JSONException, and the fields
     * assigned before it keep their new values.
     */
    public void fromJson(JSONObject item) throws JSONException {
        id = item.getLong("id");
        plateNum = item.getString("platenum");
        carType = item.getString("car_type");
        brand = item.getString("brand");
        model = item.getString("model");
        owner = item.getString("owner_name");
        phone = item.getString("owner_phone");
        remark = item.getString("remark");
        expireTime = item.getLong("expire_timestamp");
        replyCount = item.getInt("reply_count");
        taskId = item.getLong("task_id");
        remindProject = item.getLong("remind_project");
        projectName = item.getString("project_name");
    }

    /**
     * The write order must match readFromParcel exactly.
     */
    public void writeToParcel(Parcel dest) {
        dest.writeLong(id);
        dest.writeString(plateNum);
        dest.writeString(carType);
        dest.writeString(brand);
        dest.writeString(model);
        dest.writeString(owner);
        dest.writeString(phone);
        dest.writeString(remark);
        dest.writeLong(expireTime);
        // replyCount is the only int among the fixed-size fields, so it must be read with readInt,
        // or every later field shifts.
        dest.writeInt(replyCount);
        dest.writeLong(taskId);
        dest.writeLong(remindProject);
        dest.writeString(projectName);
    }

    /**
     * Overwrites every field but expanded, and expects the Parcel to sit at the start of data
     * written by writeToParcel.
     */
    public void readFromParcel(Parcel src) {
        id = src.readLong();
        plateNum = src.readString();
        carType = src.readString();
        brand = src.readString();
        model = src.readString();
        owner = src.readString();
        phone = src.readString();
        remark = src.readString();
        expireTime = src.readLong();
        replyCount = src.readInt();
        taskId = src.readLong();
        remindProject = src.readLong();
        projectName = src.readString();
    }
}

package com.taltafen.mini.b.model;

import android.os.Parcel;

/**
 * 保险到期提醒任务: a car whose insurance expires soon (expireTime). The renew screen hands the
 * task id back so the list can flag the renewed reminder.
 */
public class InsuranceRemindModel extends CarRemindModel {

    /**
     * Time the reminder is sent for; 0 until the form sets it.
     */
    public long time;
    /**
     * Set once the insurance has been renewed from the list.
     */
    public boolean updated;

    @Override
    public void writeToParcel(Parcel dest) {
        super.writeToParcel(dest);
        dest.writeLong(time);
        dest.writeInt(updated ? 1 : 0);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        time = src.readLong();
        updated = src.readInt() != 0;
    }
}

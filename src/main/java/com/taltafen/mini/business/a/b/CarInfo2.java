package com.taltafen.mini.business.a.b;

import android.os.Parcel;

public class CarInfo2 {

    /**
     * Starting value for ids handed out by the constructor. The first instance gets 1000000000,
     * the next 1000000001.
     */
    public static long nextId = 1000000000L;

    public String title = "";
    public String subtitle = "";
    public String plateNum = "";
    public String brand = "";

    public long id;

    // each instance takes the next id from the shared counter
    public CarInfo2() {
        id = nextId++;
    }

    /**
     * title, subtitle, plateNum and brand go through the parcel; id is not part of it.
     */
    public void readFromParcel(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        plateNum = in.readString();
        brand = in.readString();
    }

    public void writeToParcel(Parcel dest) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(plateNum);
        dest.writeString(brand);
    }
}

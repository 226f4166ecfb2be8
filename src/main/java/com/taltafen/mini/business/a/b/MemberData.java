package com.taltafen.mini.business.a.b;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * A member as the member screens pass it to each other (detail, edit, recharge, new card), as
 * parcel bytes.
 */
public class MemberData {

    public long id;
    public long categoryId;
    public String categoryName = "";
    public String cardNum = "";
    public String phoneNum = "";
    public String name = "";
    public String remark = "";
    public double remaining;
    /**
     * Cars bound to the card; never null.
     */
    public ArrayList<CarInfo2> cars = new ArrayList<>();
    /**
     * Service projects offered when buying a project for this member. Not carried in the parcel.
     */
    public ArrayList<ProjectItem> projects = new ArrayList<>();

    /**
     * Must keep the order used by writeToParcel. Cars are appended to the existing list.
     */
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        categoryId = in.readLong();
        categoryName = in.readString();
        cardNum = in.readString();
        phoneNum = in.readString();
        name = in.readString();
        remark = in.readString();
        remaining = in.readDouble();
        int len = in.readInt();
        for (int i = 0; i < len; i++) {
            CarInfo2 car = new CarInfo2();
            car.readFromParcel(in);
            cars.add(car);
        }
    }

    public void writeToParcel(Parcel dest) {
        dest.writeLong(id);
        dest.writeLong(categoryId);
        dest.writeString(categoryName);
        dest.writeString(cardNum);
        dest.writeString(phoneNum);
        dest.writeString(name);
        dest.writeString(remark);
        dest.writeDouble(remaining);
        dest.writeInt(cars.size());
        for (CarInfo2 car : cars) {
            car.writeToParcel(dest);
        }
    }
}

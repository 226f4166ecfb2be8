package com.taltafen.mini.business.a.b;

import android.os.Parcel;

/**
 * The member a screen opens the member detail page for, passed as parcel bytes. The detail page
 * loads the member by cardNum; the other fields fill the page until that load returns.
 */
public class MemberBindInfo {

    public long id;
    public String categoryName = "";
    public String cardNum = "";
    public String phoneNum = "";
    public String name = "";
    public String remark = "";

    /**
     * Must keep the order used by writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        categoryName = in.readString();
        cardNum = in.readString();
        phoneNum = in.readString();
        name = in.readString();
        remark = in.readString();
    }

    public void writeToParcel(Parcel dest) {
        dest.writeLong(id);
        dest.writeString(categoryName);
        dest.writeString(cardNum);
        dest.writeString(phoneNum);
        dest.writeString(name);
        dest.writeString(remark);
    }
}

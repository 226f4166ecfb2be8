package com.taltafen.mini.business.a.b;

import android.os.Parcel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class PackageBean {

    public long id;
    public String name;
    public double price;
    public String desc;
    /**
     * The package's project lines as the JSON array [{"name", "count"}].
     */
    public String items = "[]";
    public ArrayList<Object> extras = new ArrayList<>();

    /**
     * Writes id, name, price, desc and items in the order readFromStream reads them. name, desc
     * and items must be non-null because writeUTF cannot encode null. extras is in neither the
     * stream form nor the parcel form.
     */
    public void writeToStream(ObjectOutputStream os) throws IOException {
        os.writeLong(id);
        os.writeUTF(name);
        os.writeDouble(price);
        os.writeUTF(desc);
        os.writeUTF(items);
    }

    public void readFromStream(ObjectInputStream is) throws IOException {
        id = is.readLong();
        name = is.readUTF();
        price = is.readDouble();
        desc = is.readUTF();
        items = is.readUTF();
    }

    /**
     * Field order must stay in step with writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        price = in.readDouble();
        desc = in.readString();
        items = in.readString();
    }

    public void writeToParcel(Parcel dest) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeString(desc);
        dest.writeString(items);
    }

}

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
    public ArrayList<Object> items = new ArrayList<>();
    public ArrayList<Object> extras = new ArrayList<>();

    /**
     * Writes id, name, price and desc in the order readFromStream reads them. name and desc must
     * be non-null because writeUTF cannot encode null. items and extras are in neither the stream
     * form nor the parcel form.
     */
    public void writeToStream(ObjectOutputStream os) throws IOException {
        os.writeLong(id);
        os.writeUTF(name);
        os.writeDouble(price);
        os.writeUTF(desc);
    }

    public void readFromStream(ObjectInputStream is) throws IOException {
        id = is.readLong();
        name = is.readUTF();
        price = is.readDouble();
        desc = is.readUTF();
    }

    /**
     * Field order must stay in step with writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        price = in.readDouble();
        desc = in.readString();
    }

    public void writeToParcel(Parcel dest) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeString(desc);
    }

}

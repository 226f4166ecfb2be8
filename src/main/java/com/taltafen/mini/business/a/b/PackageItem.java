package com.taltafen.mini.business.a.b;

import java.io.Serializable;

/**
 * Uses default Java serialization of its fields.
 */
public class PackageItem implements Serializable {

    public String name;
    public long createTime;
    public double price;
    public long id;
    public double count;
}

package com.taltafen.mini.business.a.b;

import java.io.Serializable;

/**
 * Uses default Java serialization of its three fields.
 */
public class PackageItem implements Serializable {

    public String name;
    public long createTime;
    public double price;
}

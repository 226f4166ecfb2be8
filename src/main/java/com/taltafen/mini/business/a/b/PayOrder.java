/*
 * Plain holder of one payment order's fields; no parsing or serialization code is attached.
 */
package com.taltafen.mini.business.a.b;

public class PayOrder {

    public long id;
    public String memberCardNum;
    public String remark;
    public long createTimestamp;
    public long updateTimestamp;
    public double price;
    public long payTypeId;
    public long payTypeRawId;
    public String expireDate;
}

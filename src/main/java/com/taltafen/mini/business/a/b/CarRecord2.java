package com.taltafen.mini.business.a.b;

/**
 * A car found by the customer search: its plate, the owner's phone and the name and card number
 * of the member it is bound to (empty when unbound).
 */
public class CarRecord2 {

    public long id;
    public String plateNumber = "";
    public String phone = "";
    public String vipName = "";
    public String cardNo = "";
}

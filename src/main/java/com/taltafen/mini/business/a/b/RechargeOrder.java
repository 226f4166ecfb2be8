/*
 * Plain holder of one recharge order's fields, with no parsing or serialization attached.
 */
package com.taltafen.mini.business.a.b;

public class RechargeOrder {

    public String payType;
    public double amount;
    public long orderId;
    public long createTime;
    public int status;
    public String remark;
    public long payInterId;
    public long payRawId;
    public int count;
    public String projectName;
    public String expireDate;

}

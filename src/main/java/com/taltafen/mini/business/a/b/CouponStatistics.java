/*
 * Adds an int status to the coupon list entry it extends; it is 0 until set.
 */
package com.taltafen.mini.business.a.b;

import com.taltafen.mini.response.ResponseQueryCouponList;

public class CouponStatistics extends ResponseQueryCouponList.CouponListBean {

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

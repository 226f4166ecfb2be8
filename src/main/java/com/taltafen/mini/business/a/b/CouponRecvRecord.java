/*
 * Gives the coupon detail response's receive-record entry a name here, adding nothing.
 */
package com.taltafen.mini.business.a.b;

import com.taltafen.mini.response.ResponseQueryCouponDetail;

public class CouponRecvRecord extends ResponseQueryCouponDetail.RecvRecordListBean {
}

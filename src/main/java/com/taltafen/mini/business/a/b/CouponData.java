/*
 * Gives the car response's coupon list entry a name here, adding nothing.
 */
package com.taltafen.mini.business.a.b;

import com.taltafen.mini.response.ResponseQueryCar;

public class CouponData extends ResponseQueryCar.CouponListBean {
}

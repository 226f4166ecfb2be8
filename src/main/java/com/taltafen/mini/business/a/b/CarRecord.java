/*
 * Gives the insurance-expiry response's car list entry a name here, adding nothing.
 */
package com.taltafen.mini.business.a.b;

import com.taltafen.mini.response.ResponseQueryInsuranceExpire;

public class CarRecord extends ResponseQueryInsuranceExpire.CarListBean {
}

package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to an insurance expiry query: the cars whose insurance expires in the range.
 */
public class ResponseQueryInsuranceExpire extends BaseResponse {

    private List<CarListBean> car_list;

    public List<CarListBean> getCar_list() {
        return car_list;
    }

    /**
     * One car, with the card number of its bound member ("" if none).
     */
    public static class CarListBean extends ResponseQueryCar.CarBean {
    }
}

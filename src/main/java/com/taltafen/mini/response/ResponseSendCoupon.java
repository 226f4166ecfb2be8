package com.taltafen.mini.response;

/**
 * Reply to sending a coupon: the message text and the link the coupon is shared under.
 */
public class ResponseSendCoupon extends BaseResponse {

    private String desc;
    private String share_url;

    public String getDesc() {
        return desc;
    }

    public String getShare_url() {
        return share_url;
    }
}

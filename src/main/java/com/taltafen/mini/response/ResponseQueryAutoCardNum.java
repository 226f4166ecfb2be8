package com.taltafen.mini.response;

/**
 * Reply to an automatic card number query, carrying the proposed card number.
 */
public class ResponseQueryAutoCardNum extends BaseResponse {

    private String card_num;

    public String getCard_num() {
        return card_num;
    }
}

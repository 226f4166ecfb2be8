package com.taltafen.mini.response;

/**
 * Reply to an automatic card number query, carrying the proposed card number.
 */
public class ResponseQueryAutoCardNum extends BaseResponse {

    private String card_num;

    public String getCard_num() {
        return card_num;
    }

    public void setCard_num(String card_num) {
        this.card_num = card_num;
    }
}

package com.taltafen.mini.response;

/**
 * Reply to an automatic card number query, carrying the proposed card number.
 */
public class ResponseQueryAutoCardNum {

    private int status_code;
    private String card_num;

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public String getCard_num() {
        return card_num;
    }

    public void setCard_num(String card_num) {
        this.card_num = card_num;
    }
}

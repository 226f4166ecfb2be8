package com.taltafen.mini.response;

/**
 * Reply to a shop info change. Only the status code is read.
 */
public class ResponseModifyShop {

    private int status_code;

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }
}

package com.taltafen.mini.response;

/**
 * Reply to a balance recharge. Only the status code is read.
 */
public class ResponseRechargeMoney {

    private int status_code;

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }
}

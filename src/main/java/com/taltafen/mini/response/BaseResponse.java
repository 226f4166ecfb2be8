package com.taltafen.mini.response;

/**
 * What every reply carries: its status code (200 when the request was done).
 */
public class BaseResponse {

    private int status_code;

    public int getStatus_code() {
        return status_code;
    }
}

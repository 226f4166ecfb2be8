/*
 * Plain holder for a create-order response: a seqnum string and an integer status_code, each with
 * a getter and setter.
 */
package com.taltafen.mini.response;

public class ResponseCreateOrder {


    private String seqnum;
    private int status_code;

    public String getSeqnum() {
        return seqnum;
    }

    public void setSeqnum(String seqnum) {
        this.seqnum = seqnum;
    }

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }
}

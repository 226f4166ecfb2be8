/*
 * Pairs an integer status code with a list of TicketInfo records. The code stays 0 and the list
 * stays null until their setters run.
 */
package com.taltafen.mini.model;

import java.util.List;

public class DailyListInfo {

    private int status_code;
    private List<TicketInfo> voucher_list;

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public void setVoucher_list(List<TicketInfo> voucher_list) {
        this.voucher_list = voucher_list;
    }

    public int getStatus_code() {
        return status_code;
    }

    public List<TicketInfo> getVoucher_list() {
        return voucher_list;
    }

}

/*
 * Wraps an integer status code and a list of PayTypeBean entries. The code is 0 and the list is
 * null until the setters run, and no value is checked.
 */
package com.taltafen.mini.model;

import java.util.List;

public class PayTypeListBean {

    private int status_code;

    private List<PayTypeBean> pay_type_list;

    public List<PayTypeBean> getPay_type_list() {
        return pay_type_list;
    }

    public void setPay_type_list(List<PayTypeBean> pay_type_list) {
        this.pay_type_list = pay_type_list;
    }

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }


}

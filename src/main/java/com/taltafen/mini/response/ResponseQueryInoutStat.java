/*
 * Holds an income and outgoing statistics response: a status code and a list of entries, each
 * pairing an InBean of incoming amounts with an OutBean of outgoing amounts at one timestamp.
 * Every class is a plain field holder with getters and setters and no logic; primitive fields read
 * 0 and object fields null until set.
 */
package com.taltafen.mini.response;

import java.util.List;

public class ResponseQueryInoutStat {

    private int status_code;
    /**
     * Null until set; the getter hands back the stored list itself, so changes made through it
     * affect this object.
     */
    private List<InOutListBean> in_out_list;

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public List<InOutListBean> getIn_out_list() {
        return in_out_list;
    }

    public void setIn_out_list(List<InOutListBean> in_out_list) {
        this.in_out_list = in_out_list;
    }

    public static class InOutListBean {

        private InBean in;
        private OutBean out;
        /**
         * Kept as a 32-bit int, so it cannot hold values above 2147483647.
         */
        private int timestamp;

        public InBean getIn() {
            return in;
        }

        public void setIn(InBean in) {
            this.in = in;
        }

        public OutBean getOut() {
            return out;
        }

        public void setOut(OutBean out) {
            this.out = out;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(int timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * Outgoing amounts are single-precision floats, keeping only about seven significant
         * digits, e.g. 123456.78 is stored as 123456.78125.
         */
        public static class OutBean {

            //用券额
            private float expend_voucher;
            //会员卡扣款退款
            private float member_refund_money;
            private float delete_purchase_money;

            public float getExpend_voucher() {
                return expend_voucher;
            }

            public void setExpend_voucher(float expend_voucher) {
                this.expend_voucher = expend_voucher;
            }

            public float getMember_refund_money() {
                return member_refund_money;
            }

            public void setMember_refund_money(float member_refund_money) {
                this.member_refund_money = member_refund_money;
            }

            public float getDelete_purchase_money() {
                return delete_purchase_money;
            }

            public void setDelete_purchase_money(float delete_purchase_money) {
                this.delete_purchase_money = delete_purchase_money;
            }
        }

        /**
         * Set independently of out, so an entry may hold one of the two while the other stays
         * null.
         */
        public static class InBean {

            /**
             * Recharge money, order pay and recharge project are separate figures; this class
             * neither sums them nor checks one against another.
             */
            private float member_recharge_money;
            private float order_pay;
            //获得抵用券
            private float revenue_voucher;
            private float member_recharge_project;

            public float getMember_recharge_money() {
                return member_recharge_money;
            }

            public void setMember_recharge_money(float member_recharge_money) {
                this.member_recharge_money = member_recharge_money;
            }

            public float getOrder_pay() {
                return order_pay;
            }

            public void setOrder_pay(float order_pay) {
                this.order_pay = order_pay;
            }

            public float getRevenue_voucher() {
                return revenue_voucher;
            }

            public void setRevenue_voucher(float revenue_voucher) {
                this.revenue_voucher = revenue_voucher;
            }

            public float getMember_recharge_project() {
                return member_recharge_project;
            }

            public void setMember_recharge_project(float member_recharge_project) {
                this.member_recharge_project = member_recharge_project;
            }
        }
    }
}

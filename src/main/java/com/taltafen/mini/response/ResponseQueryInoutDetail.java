/*
 * Models one day's in/out detail as three lists under a single wrapper: order payments, member
 * recharges, and income or expense vouchers. Amounts here are floats, unlike the doubles in the
 * order list reply, and payment methods arrive as plain name strings rather than IdNameBean. Every
 * bean is read-only through getters.
 */
package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to an in/out detail query: one day's order payments, member recharges and vouchers.
 */
public class ResponseQueryInoutDetail extends BaseResponse {

    /**
     * Null until filled from outside, and the three lists sit one level down in InOutDetailBean,
     * so reading them takes two null checks.
     */
    private InOutDetailBean in_out_detail;

    public InOutDetailBean getIn_out_detail() {
        return in_out_detail;
    }

    public static class InOutDetailBean {

        private List<PayOrderListBean> pay_order_list;
        private List<RechargeRecordListBean> recharge_record_list;
        private List<VoucherListBean> voucher_list;

        public List<PayOrderListBean> getPay_order_list() {
            return pay_order_list;
        }

        public List<RechargeRecordListBean> getRecharge_record_list() {
            return recharge_record_list;
        }

        public List<VoucherListBean> getVoucher_list() {
            return voucher_list;
        }

        /**
         * seqnum is the paid order's number; create_timestamp in seconds.
         */
        public static class PayOrderListBean {

            /**
             * A float keeps about seven significant digits, so 123456.78f reads back as
             * 123456.78125, and summing many such prices drifts further.
             */
            private float price;
            private String seqnum;
            private long create_timestamp;
            /**
             * Only the payment method's name is kept, with no id, unlike the IdNameBean pay_type
             * of the order list.
             */
            private String pay_type_name;

            public float getPrice() {
                return price;
            }

            public String getSeqnum() {
                return seqnum;
            }

            public long getCreate_timestamp() {
                return create_timestamp;
            }

            public String getPay_type_name() {
                return pay_type_name;
            }
        }

        /**
         * recharge_type names the kind (充钱, 退款, 购买套餐, ...); member is the card number.
         */
        public static class RechargeRecordListBean {

            private String recharge_type;
            /**
             * The amount is stored as received, and nothing here makes a refund negative, so any
             * sign comes from the reply itself.
             */
            private float recharge;
            private String member;
            private long recharge_timestamp;
            /**
             * A name string, holding the same kind of value that the payment bean above keeps in
             * pay_type_name.
             */
            private String pay_type;

            public String getRecharge_type() {
                return recharge_type;
            }

            public float getRecharge() {
                return recharge;
            }

            public String getMember() {
                return member;
            }

            public long getRecharge_timestamp() {
                return recharge_timestamp;
            }

            public String getPay_type() {
                return pay_type;
            }
        }

        /**
         * category is 收入 or 支出; submit_timestamp in seconds.
         */
        public static class VoucherListBean {

            /**
             * category gives the direction and category_name the voucher's own category, so totals
             * by income or expense group on category, not on category_name.
             */
            private String category;
            private float price;
            private long submit_timestamp;
            private String category_name;
            private String pay_type;

            public String getCategory() {
                return category;
            }

            public float getPrice() {
                return price;
            }

            public long getSubmit_timestamp() {
                return submit_timestamp;
            }

            public String getCategory_name() {
                return category_name;
            }

            public String getPay_type() {
                return pay_type;
            }
        }
    }
}

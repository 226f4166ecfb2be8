package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to an in/out detail query: one day's order payments, member recharges and vouchers.
 */
public class ResponseQueryInoutDetail extends BaseResponse {

    private InOutDetailBean in_out_detail;

    public InOutDetailBean getIn_out_detail() {
        return in_out_detail;
    }

    public void setIn_out_detail(InOutDetailBean in_out_detail) {
        this.in_out_detail = in_out_detail;
    }

    public static class InOutDetailBean {

        private List<PayOrderListBean> pay_order_list;
        private List<RechargeRecordListBean> recharge_record_list;
        private List<VoucherListBean> voucher_list;

        public List<PayOrderListBean> getPay_order_list() {
            return pay_order_list;
        }

        public void setPay_order_list(List<PayOrderListBean> pay_order_list) {
            this.pay_order_list = pay_order_list;
        }

        public List<RechargeRecordListBean> getRecharge_record_list() {
            return recharge_record_list;
        }

        public void setRecharge_record_list(List<RechargeRecordListBean> recharge_record_list) {
            this.recharge_record_list = recharge_record_list;
        }

        public List<VoucherListBean> getVoucher_list() {
            return voucher_list;
        }

        public void setVoucher_list(List<VoucherListBean> voucher_list) {
            this.voucher_list = voucher_list;
        }

        /**
         * seqnum is the paid order's number; create_timestamp in seconds.
         */
        public static class PayOrderListBean {

            private float price;
            private String seqnum;
            private long create_timestamp;
            private String pay_type_name;

            public float getPrice() {
                return price;
            }

            public void setPrice(float price) {
                this.price = price;
            }

            public String getSeqnum() {
                return seqnum;
            }

            public void setSeqnum(String seqnum) {
                this.seqnum = seqnum;
            }

            public long getCreate_timestamp() {
                return create_timestamp;
            }

            public void setCreate_timestamp(long create_timestamp) {
                this.create_timestamp = create_timestamp;
            }

            public String getPay_type_name() {
                return pay_type_name;
            }

            public void setPay_type_name(String pay_type_name) {
                this.pay_type_name = pay_type_name;
            }
        }

        /**
         * recharge_type names the kind (充钱, 退款, 购买套餐, ...); member is the card number.
         */
        public static class RechargeRecordListBean {

            private String recharge_type;
            private float recharge;
            private String member;
            private long recharge_timestamp;
            private String pay_type;

            public String getRecharge_type() {
                return recharge_type;
            }

            public void setRecharge_type(String recharge_type) {
                this.recharge_type = recharge_type;
            }

            public float getRecharge() {
                return recharge;
            }

            public void setRecharge(float recharge) {
                this.recharge = recharge;
            }

            public String getMember() {
                return member;
            }

            public void setMember(String member) {
                this.member = member;
            }

            public long getRecharge_timestamp() {
                return recharge_timestamp;
            }

            public void setRecharge_timestamp(long recharge_timestamp) {
                this.recharge_timestamp = recharge_timestamp;
            }

            public String getPay_type() {
                return pay_type;
            }

            public void setPay_type(String pay_type) {
                this.pay_type = pay_type;
            }
        }

        /**
         * category is 收入 or 支出; submit_timestamp in seconds.
         */
        public static class VoucherListBean {

            private String category;
            private float price;
            private long submit_timestamp;
            private String category_name;
            private String pay_type;

            public String getCategory() {
                return category;
            }

            public void setCategory(String category) {
                this.category = category;
            }

            public float getPrice() {
                return price;
            }

            public void setPrice(float price) {
                this.price = price;
            }

            public long getSubmit_timestamp() {
                return submit_timestamp;
            }

            public void setSubmit_timestamp(long submit_timestamp) {
                this.submit_timestamp = submit_timestamp;
            }

            public String getCategory_name() {
                return category_name;
            }

            public void setCategory_name(String category_name) {
                this.category_name = category_name;
            }

            public String getPay_type() {
                return pay_type;
            }

            public void setPay_type(String pay_type) {
                this.pay_type = pay_type;
            }
        }
    }
}

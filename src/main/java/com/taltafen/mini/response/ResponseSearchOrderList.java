/*
 * Holds an order search reply: each order has a sequence number, a nested car, a nested record
 * time and its list of payments. The two pay type constants let callers pick out payments that
 * bring no income by comparing the pay_type id.
 */
package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to an order search: the orders with their car, record time and payments.
 */
public class ResponseSearchOrderList extends BaseResponse {

    private List<OrderListBean> order_list;

    public List<OrderListBean> getOrder_list() {
        return order_list;
    }

    public static class OrderListBean {

        private long seqnum;
        /**
         * car and timestamp are nested objects, so reading the plate or the record time takes two
         * getter calls.
         */
        private CarBean car;
        private TimestampBean timestamp;
        private List<PayOrderListBean> pay_order_list;

        public long getSeqnum() {
            return seqnum;
        }

        public CarBean getCar() {
            return car;
        }

        public TimestampBean getTimestamp() {
            return timestamp;
        }

        public List<PayOrderListBean> getPay_order_list() {
            return pay_order_list;
        }

        public static class CarBean {

            private String platenum;
            private String owner_name;

            public String getPlatenum() {
                return platenum;
            }

            public String getOwner_name() {
                return owner_name;
            }
        }

        /**
         * record is in seconds.
         */
        public static class TimestampBean {

            private long record;

            public long getRecord() {
                return record;
            }
        }

        public static class PayOrderListBean {

            /**
             * Compare its id with PAY_TYPE_GIVE and PAY_TYPE_COUPON to skip non-income payments.
             * For example, payments of 50 with another id and 20 with id 10006 give an income of
             * 50.
             */
            private IdNameBean pay_type;
            private double price;

            public IdNameBean getPay_type() {
                return pay_type;
            }

            public double getPrice() {
                return price;
            }

            /**
             * Pay type ids of gifted and coupon payments, which bring no income.
             */
            public static final long PAY_TYPE_GIVE = 10006;
            public static final long PAY_TYPE_COUPON = 10007;
        }
    }
}

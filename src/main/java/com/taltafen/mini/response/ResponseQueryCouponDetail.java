package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to a coupon detail query: who received the coupon and, once used, in which order.
 */
public class ResponseQueryCouponDetail extends BaseResponse {

    private List<RecvRecordListBean> recv_record_list;

    public List<RecvRecordListBean> getRecv_record_list() {
        return recv_record_list;
    }

    /**
     * Times in seconds; consume_timestamp is 0 while the coupon is unused. seqnum and order_stat
     * name the order that used it. The car has the shape of a points list's car.
     */
    public static class RecvRecordListBean {

        private ResponseQueryCarMemberList.CarMemberListBean.CarBean car;
        private long recv_timestamp;
        private long consume_timestamp;
        private double output;
        private String seqnum;
        private int order_stat;

        public ResponseQueryCarMemberList.CarMemberListBean.CarBean getCar() {
            return car;
        }

        public void setCar(ResponseQueryCarMemberList.CarMemberListBean.CarBean car) {
            this.car = car;
        }

        public long getRecv_timestamp() {
            return recv_timestamp;
        }

        public void setRecv_timestamp(long recv_timestamp) {
            this.recv_timestamp = recv_timestamp;
        }

        public long getConsume_timestamp() {
            return consume_timestamp;
        }

        public void setConsume_timestamp(long consume_timestamp) {
            this.consume_timestamp = consume_timestamp;
        }

        public double getOutput() {
            return output;
        }

        public void setOutput(double output) {
            this.output = output;
        }

        public String getSeqnum() {
            return seqnum;
        }

        public void setSeqnum(String seqnum) {
            this.seqnum = seqnum;
        }

        public int getOrder_stat() {
            return order_stat;
        }

        public void setOrder_stat(int order_stat) {
            this.order_stat = order_stat;
        }
    }
}

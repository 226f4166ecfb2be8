package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to a coupon detail query: who received the coupon and, once used, in which order.
 */
public class ResponseQueryCouponDetail {

    private int status_code;
    private List<RecvRecordListBean> recv_record_list;

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public List<RecvRecordListBean> getRecv_record_list() {
        return recv_record_list;
    }

    public void setRecv_record_list(List<RecvRecordListBean> recv_record_list) {
        this.recv_record_list = recv_record_list;
    }

    /**
     * Times in seconds; consume_timestamp is 0 while the coupon is unused. seqnum and order_stat
     * name the order that used it.
     */
    public static class RecvRecordListBean {

        private CarBean car;
        private long recv_timestamp;
        private long consume_timestamp;
        private double output;
        private String seqnum;
        private int order_stat;

        public CarBean getCar() {
            return car;
        }

        public void setCar(CarBean car) {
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

        public static class CarBean {

            private String platenum;
            private String owner_name;
            private String owner_phone;

            public String getPlatenum() {
                return platenum;
            }

            public void setPlatenum(String platenum) {
                this.platenum = platenum;
            }

            public String getOwner_name() {
                return owner_name;
            }

            public void setOwner_name(String owner_name) {
                this.owner_name = owner_name;
            }

            public String getOwner_phone() {
                return owner_phone;
            }

            public void setOwner_phone(String owner_phone) {
                this.owner_phone = owner_phone;
            }
        }
    }
}

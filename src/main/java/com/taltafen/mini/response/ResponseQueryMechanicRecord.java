/*
 * Holds a query response carrying a status code and a list of mechanic records, each pairing
 * current and next km readings and timestamps with an id, seqnum, order status and free remark.
 * Only getters and setters; nothing validates how the current and next values relate.
 */
package com.taltafen.mini.response;

import java.util.List;

public class ResponseQueryMechanicRecord {

    private int status_code;
    /**
     * Null until set; the getter returns the stored list itself rather than a copy.
     */
    private List<MechanicRecordListBean> mechanic_record_list;

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public List<MechanicRecordListBean> getMechanic_record_list() {
        return mechanic_record_list;
    }

    public void setMechanic_record_list(List<MechanicRecordListBean> mechanic_record_list) {
        this.mechanic_record_list = mechanic_record_list;
    }

    public static class MechanicRecordListBean {

        /**
         * A float alongside curr_km; nothing here requires it to exceed curr_km.
         */
        private float next_km;
        private int id;
        /**
         * Timestamps are 32-bit ints, limited to 2147483647, and read 0 when never set.
         */
        private int next_timestamp;
        private String seqnum;
        private int curr_timestamp;
        private float curr_km;
        /**
         * Raw integer status whose codes are not defined in this class.
         */
        private int order_stat;
        /**
         * Free text, null when never set.
         */
        private String remark;

        public int getOrder_stat() {
            return order_stat;
        }

        public void setOrder_stat(int order_stat) {
            this.order_stat = order_stat;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public float getNext_km() {
            return next_km;
        }

        public void setNext_km(float next_km) {
            this.next_km = next_km;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getNext_timestamp() {
            return next_timestamp;
        }

        public void setNext_timestamp(int next_timestamp) {
            this.next_timestamp = next_timestamp;
        }

        public int getCurr_timestamp() {
            return curr_timestamp;
        }

        public void setCurr_timestamp(int curr_timestamp) {
            this.curr_timestamp = curr_timestamp;
        }

        public String getSeqnum() {
            return seqnum;
        }

        public void setSeqnum(String seqnum) {
            this.seqnum = seqnum;
        }

        public float getCurr_km() {
            return curr_km;
        }

        public void setCurr_km(float curr_km) {
            this.curr_km = curr_km;
        }
    }
}

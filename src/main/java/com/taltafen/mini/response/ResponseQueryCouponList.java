/*
 * Carries the coupon list reply as one list of coupon beans, each with its title, card number,
 * price, counters, times and share link. Every coupon field has a getter and a setter, so callers
 * can edit a coupon in memory.
 */
package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to the coupon list query, with each coupon's counters.
 */
public class ResponseQueryCouponList extends BaseResponse {

    /**
     * No constructor assigns it, so it is null until filled; the getter returns this same list, so
     * changes to it show in this reply.
     */
    private List<CouponListBean> coupon_list;

    public List<CouponListBean> getCoupon_list() {
        return coupon_list;
    }

    /**
     * Times in seconds; output is the order value the used coupons brought.
     */
    public static class CouponListBean {

        private long id;
        private String title;
        private String card_num;
        /**
         * Set against output, this gives a return ratio of output / price: for example 1200.0 /
         * 50.0 = 24.0, while a price of 0 gives infinity or NaN.
         */
        private double price;
        private double output;
        /**
         * The four counters are independent ints, and nothing here enforces used_count <=
         * recv_count <= send_count. A rate such as used_count / recv_count therefore needs a zero
         * check, and as int division 3 / 4 gives 0.
         */
        private int send_count;
        private int recv_count;
        private int used_count;
        private int pv_count;
        private long send_timestamp;
        /**
         * Both times are seconds, so multiply by 1000 before building a java.util.Date; for
         * example 60 becomes 60000 ms.
         */
        private long expire_timestamp;
        private String share_url;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCard_num() {
            return card_num;
        }

        public void setCard_num(String card_num) {
            this.card_num = card_num;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public double getOutput() {
            return output;
        }

        public void setOutput(double output) {
            this.output = output;
        }

        public int getSend_count() {
            return send_count;
        }

        public void setSend_count(int send_count) {
            this.send_count = send_count;
        }

        public int getRecv_count() {
            return recv_count;
        }

        public void setRecv_count(int recv_count) {
            this.recv_count = recv_count;
        }

        public int getUsed_count() {
            return used_count;
        }

        public void setUsed_count(int used_count) {
            this.used_count = used_count;
        }

        public int getPv_count() {
            return pv_count;
        }

        public void setPv_count(int pv_count) {
            this.pv_count = pv_count;
        }

        public long getSend_timestamp() {
            return send_timestamp;
        }

        public void setSend_timestamp(long send_timestamp) {
            this.send_timestamp = send_timestamp;
        }

        public long getExpire_timestamp() {
            return expire_timestamp;
        }

        public void setExpire_timestamp(long expire_timestamp) {
            this.expire_timestamp = expire_timestamp;
        }

        public String getShare_url() {
            return share_url;
        }

        public void setShare_url(String share_url) {
            this.share_url = share_url;
        }
    }
}

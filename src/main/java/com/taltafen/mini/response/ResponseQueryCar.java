package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to a car query: the car (with the card number of its bound member, "" if none) and
 * the coupons it has received.
 */
public class ResponseQueryCar extends BaseResponse {

    private CarBean car;
    private List<CouponListBean> coupon_list;

    public CarBean getCar() {
        return car;
    }

    public List<CouponListBean> getCoupon_list() {
        return coupon_list;
    }

    /**
     * The car, with the card number of its bound member ("" if none).
     */
    public static class CarBean extends ResponseQueryCarOrderList.OrderListBean.CarBean {

        private String member;

        public String getMember() {
            return member;
        }

        public void setMember(String member) {
            this.member = member;
        }
    }

    /**
     * A received coupon: recv_record_id is the record a coupon payment consumes.
     */
    public static class CouponListBean {

        private long id;
        private String title;
        private double price;
        private long expire_timestamp;
        private long send_timestamp;
        private long recv_record_id;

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

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public long getExpire_timestamp() {
            return expire_timestamp;
        }

        public void setExpire_timestamp(long expire_timestamp) {
            this.expire_timestamp = expire_timestamp;
        }

        public long getSend_timestamp() {
            return send_timestamp;
        }

        public void setSend_timestamp(long send_timestamp) {
            this.send_timestamp = send_timestamp;
        }

        public long getRecv_record_id() {
            return recv_record_id;
        }

        public void setRecv_record_id(long recv_record_id) {
            this.recv_record_id = recv_record_id;
        }
    }
}

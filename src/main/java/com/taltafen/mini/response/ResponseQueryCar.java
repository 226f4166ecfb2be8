package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to a car query: the car (with the card number of its bound member, "" if none) and
 * the coupons it has received.
 */
public class ResponseQueryCar {

    private int status_code;
    private CarBean car;
    private List<CouponListBean> coupon_list;

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public CarBean getCar() {
        return car;
    }

    public void setCar(CarBean car) {
        this.car = car;
    }

    public List<CouponListBean> getCoupon_list() {
        return coupon_list;
    }

    public void setCoupon_list(List<CouponListBean> coupon_list) {
        this.coupon_list = coupon_list;
    }

    /**
     * Times are in seconds; model is the body type code, color an ARGB value.
     */
    public static class CarBean {

        private String platenum;
        private String brand;
        private int color;
        private String engine_num;
        private long id;
        private String insurance_expire_dt;
        private long insurance_expire_timestamp;
        private int model;
        private String owner_name;
        private String owner_phone;
        private String remark;
        private int temp_flag;
        private String vin;
        private String member;

        public String getPlatenum() {
            return platenum;
        }

        public void setPlatenum(String platenum) {
            this.platenum = platenum;
        }

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public String getEngine_num() {
            return engine_num;
        }

        public void setEngine_num(String engine_num) {
            this.engine_num = engine_num;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getInsurance_expire_dt() {
            return insurance_expire_dt;
        }

        public void setInsurance_expire_dt(String insurance_expire_dt) {
            this.insurance_expire_dt = insurance_expire_dt;
        }

        public long getInsurance_expire_timestamp() {
            return insurance_expire_timestamp;
        }

        public void setInsurance_expire_timestamp(long insurance_expire_timestamp) {
            this.insurance_expire_timestamp = insurance_expire_timestamp;
        }

        public int getModel() {
            return model;
        }

        public void setModel(int model) {
            this.model = model;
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

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public int getTemp_flag() {
            return temp_flag;
        }

        public void setTemp_flag(int temp_flag) {
            this.temp_flag = temp_flag;
        }

        public String getVin() {
            return vin;
        }

        public void setVin(String vin) {
            this.vin = vin;
        }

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

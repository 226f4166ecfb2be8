package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to an insurance expiry query: the cars whose insurance expires in the range.
 */
public class ResponseQueryInsuranceExpire {

    private int status_code;
    private List<CarListBean> car_list;

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public List<CarListBean> getCar_list() {
        return car_list;
    }

    public void setCar_list(List<CarListBean> car_list) {
        this.car_list = car_list;
    }

    /**
     * One car, with the card number of its bound member ("" if none).
     */
    public static class CarListBean {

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
}

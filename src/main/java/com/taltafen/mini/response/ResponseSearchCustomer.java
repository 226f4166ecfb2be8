package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to a customer search: matching members and matching cars.
 */
public class ResponseSearchCustomer extends BaseResponse {

    private List<MemberListBean> member_list;
    private List<CarListBean> car_list;

    public List<MemberListBean> getMember_list() {
        return member_list;
    }

    public void setMember_list(List<MemberListBean> member_list) {
        this.member_list = member_list;
    }

    public List<CarListBean> getCar_list() {
        return car_list;
    }

    public void setCar_list(List<CarListBean> car_list) {
        this.car_list = car_list;
    }

    public static class MemberListBean {

        private String name;
        private String phonenum;
        private String card_num;
        private String remark;
        private String category;
        private String bind_car;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhonenum() {
            return phonenum;
        }

        public void setPhonenum(String phonenum) {
            this.phonenum = phonenum;
        }

        public String getCard_num() {
            return card_num;
        }

        public void setCard_num(String card_num) {
            this.card_num = card_num;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getBind_car() {
            return bind_car;
        }

        public void setBind_car(String bind_car) {
            this.bind_car = bind_car;
        }
    }

    /**
     * name and phonenum are the owner's; card_num the bound member's.
     */
    public static class CarListBean {

        private String platenum;
        private String phonenum;
        private String name;
        private String card_num;

        public String getPlatenum() {
            return platenum;
        }

        public void setPlatenum(String platenum) {
            this.platenum = platenum;
        }

        public String getPhonenum() {
            return phonenum;
        }

        public void setPhonenum(String phonenum) {
            this.phonenum = phonenum;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCard_num() {
            return card_num;
        }

        public void setCard_num(String card_num) {
            this.card_num = card_num;
        }
    }
}

/*
 * Holds a customer search reply as two separate lists, members and cars, each read through its
 * getter. A car points to its member only through the card_num string, not through an object
 * reference. No setters are declared.
 */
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

    public List<CarListBean> getCar_list() {
        return car_list;
    }

    /**
     * Member rows of the search. They have the same field names as the WeChat member entry, but
     * every field is a string and there are no setters.
     */
    public static class MemberListBean {

        private String name;
        private String phonenum;
        private String card_num;
        private String remark;
        private String category;
        /**
         * Held as one string rather than as a CarListBean, so it is not linked to car_list.
         */
        private String bind_car;

        public String getName() {
            return name;
        }

        public String getPhonenum() {
            return phonenum;
        }

        public String getCard_num() {
            return card_num;
        }

        public String getRemark() {
            return remark;
        }

        public String getCategory() {
            return category;
        }

        public String getBind_car() {
            return bind_car;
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

        public String getPhonenum() {
            return phonenum;
        }

        public String getName() {
            return name;
        }

        public String getCard_num() {
            return card_num;
        }
    }
}

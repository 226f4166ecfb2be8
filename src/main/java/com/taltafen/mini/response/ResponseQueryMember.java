package com.taltafen.mini.response;

import com.taltafen.mini.model.CarList;

import java.util.List;

/**
 * Reply to a member query: the member, the cars bound to the card and the purchased projects.
 */
public class ResponseQueryMember extends BaseResponse {

    private MemberBean member;
    private List<BindCarListBean> bind_car_list;
    private List<PurchaseProjectListBean> purchase_project_list;

    public MemberBean getMember() {
        return member;
    }

    public List<BindCarListBean> getBind_car_list() {
        return bind_car_list;
    }

    public List<PurchaseProjectListBean> getPurchase_project_list() {
        return purchase_project_list;
    }

    /**
     * removed is 1 for a disabled card, bind_wechat 1 once bound to WeChat.
     */
    public static class MemberBean {

        private String card_num;
        private IdNameBean category;
        private String remark;
        private String name;
        private String phonenum;
        private double remaining;
        private int removed;
        private int bind_wechat;

        public String getCard_num() {
            return card_num;
        }

        public IdNameBean getCategory() {
            return category;
        }

        public String getRemark() {
            return remark;
        }

        public String getName() {
            return name;
        }

        public String getPhonenum() {
            return phonenum;
        }

        public double getRemaining() {
            return remaining;
        }

        public int getRemoved() {
            return removed;
        }

        public int getBind_wechat() {
            return bind_wechat;
        }
    }

    /**
     * A bound car: the same plate and brand as a car in a car list.
     */
    public static class BindCarListBean extends CarList.BindCarJsonBean {
    }

    /**
     * A purchased project; package_name is empty unless it came with a package. Times in seconds.
     */
    public static class PurchaseProjectListBean {

        private int id;
        private String project_name;
        private String package_name;
        private long create_timestamp;
        private long expire_timestamp;
        private int remaining;
        private int total;

        public int getId() {
            return id;
        }

        public String getProject_name() {
            return project_name;
        }

        public String getPackage_name() {
            return package_name;
        }

        public long getCreate_timestamp() {
            return create_timestamp;
        }

        public long getExpire_timestamp() {
            return expire_timestamp;
        }

        public int getRemaining() {
            return remaining;
        }

        public int getTotal() {
            return total;
        }
    }
}

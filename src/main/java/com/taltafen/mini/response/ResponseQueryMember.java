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

    public void setMember(MemberBean member) {
        this.member = member;
    }

    public List<BindCarListBean> getBind_car_list() {
        return bind_car_list;
    }

    public void setBind_car_list(List<BindCarListBean> bind_car_list) {
        this.bind_car_list = bind_car_list;
    }

    public List<PurchaseProjectListBean> getPurchase_project_list() {
        return purchase_project_list;
    }

    public void setPurchase_project_list(List<PurchaseProjectListBean> purchase_project_list) {
        this.purchase_project_list = purchase_project_list;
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

        public void setCard_num(String card_num) {
            this.card_num = card_num;
        }

        public IdNameBean getCategory() {
            return category;
        }

        public void setCategory(IdNameBean category) {
            this.category = category;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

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

        public double getRemaining() {
            return remaining;
        }

        public void setRemaining(double remaining) {
            this.remaining = remaining;
        }

        public int getRemoved() {
            return removed;
        }

        public void setRemoved(int removed) {
            this.removed = removed;
        }

        public int getBind_wechat() {
            return bind_wechat;
        }

        public void setBind_wechat(int bind_wechat) {
            this.bind_wechat = bind_wechat;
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

        public void setId(int id) {
            this.id = id;
        }

        public String getProject_name() {
            return project_name;
        }

        public void setProject_name(String project_name) {
            this.project_name = project_name;
        }

        public String getPackage_name() {
            return package_name;
        }

        public void setPackage_name(String package_name) {
            this.package_name = package_name;
        }

        public long getCreate_timestamp() {
            return create_timestamp;
        }

        public void setCreate_timestamp(long create_timestamp) {
            this.create_timestamp = create_timestamp;
        }

        public long getExpire_timestamp() {
            return expire_timestamp;
        }

        public void setExpire_timestamp(long expire_timestamp) {
            this.expire_timestamp = expire_timestamp;
        }

        public int getRemaining() {
            return remaining;
        }

        public void setRemaining(int remaining) {
            this.remaining = remaining;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }
}

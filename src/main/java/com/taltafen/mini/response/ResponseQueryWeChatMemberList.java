/*
 * Holds the member list reply: a list of MemberListBean, a separate total count and the QR image
 * URL, each read through its getter. Unlike the other reply beans here, every member field also
 * has a setter, so entries can be edited in place after parsing.
 */
package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to the WeChat member list query: the bound members, the count of all members and
 * the shop's WeChat QR image URL.
 */
public class ResponseQueryWeChatMemberList extends BaseResponse {

    private List<MemberListBean> member_list;
    /**
     * Kept apart from member_list, so it need not equal member_list.size(). Use it when the total
     * is shown rather than counting the list.
     */
    private int total_count;
    private String wechat_qr;

    public List<MemberListBean> getMember_list() {
        return member_list;
    }

    public int getTotal_count() {
        return total_count;
    }

    public String getWechat_qr() {
        return wechat_qr;
    }

    public static class MemberListBean {

        private String card_num;
        private String name;
        private String phonenum;
        private String remark;
        /**
         * Held as an int, not a boolean, so compare it with the numbers the reply sends.
         */
        private int bind_wechat;
        private String category;
        /**
         * A double, so sums of balances can carry rounding error. Format the value before showing
         * it.
         */
        private double remaining;
        private long timestamp;

        public String getCard_num() {
            return card_num;
        }

        public void setCard_num(String card_num) {
            this.card_num = card_num;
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

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public int getBind_wechat() {
            return bind_wechat;
        }

        public void setBind_wechat(int bind_wechat) {
            this.bind_wechat = bind_wechat;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public double getRemaining() {
            return remaining;
        }

        public void setRemaining(double remaining) {
            this.remaining = remaining;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}

/*
 * Carries the shop info reply as one nested ShopInfoBean, reached through getShop_info. None of
 * its fields has a setter.
 */
package com.taltafen.mini.response;

/**
 * Reply to a shop info query: running days, expiry (seconds), state and the editable shop fields.
 */
public class ResponseQueryShopInfo extends BaseResponse {

    private ShopInfoBean shop_info;

    public ShopInfoBean getShop_info() {
        return shop_info;
    }

    public static class ShopInfoBean {

        private int run_days;
        /**
         * Held as a long, so large second values still fit. Multiply by 1000 before building a
         * java.util.Date from it.
         */
        private long expire_dt;
        /**
         * Kept as the raw string from the reply, with no mapping to constants here.
         */
        private String stat;
        private String name;
        private String addr;
        private String fax;
        private String invoice;
        private String tel;

        public int getRun_days() {
            return run_days;
        }

        public long getExpire_dt() {
            return expire_dt;
        }

        public String getStat() {
            return stat;
        }

        public String getName() {
            return name;
        }

        public String getAddr() {
            return addr;
        }

        public String getFax() {
            return fax;
        }

        public String getInvoice() {
            return invoice;
        }

        public String getTel() {
            return tel;
        }
    }
}

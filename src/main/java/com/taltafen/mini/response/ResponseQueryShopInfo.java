package com.taltafen.mini.response;

/**
 * Reply to a shop info query: running days, expiry (seconds), state and the editable shop fields.
 */
public class ResponseQueryShopInfo extends BaseResponse {

    private ShopInfoBean shop_info;

    public ShopInfoBean getShop_info() {
        return shop_info;
    }

    public void setShop_info(ShopInfoBean shop_info) {
        this.shop_info = shop_info;
    }

    public static class ShopInfoBean {

        private int run_days;
        private long expire_dt;
        private String stat;
        private String name;
        private String addr;
        private String fax;
        private String invoice;
        private String tel;

        public int getRun_days() {
            return run_days;
        }

        public void setRun_days(int run_days) {
            this.run_days = run_days;
        }

        public long getExpire_dt() {
            return expire_dt;
        }

        public void setExpire_dt(long expire_dt) {
            this.expire_dt = expire_dt;
        }

        public String getStat() {
            return stat;
        }

        public void setStat(String stat) {
            this.stat = stat;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddr() {
            return addr;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public String getFax() {
            return fax;
        }

        public void setFax(String fax) {
            this.fax = fax;
        }

        public String getInvoice() {
            return invoice;
        }

        public void setInvoice(String invoice) {
            this.invoice = invoice;
        }

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }
    }
}

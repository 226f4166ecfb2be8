package com.taltafen.mini;

/**
 * Server addresses and the pieces of the API URLs, joined as baseUrl + prefix + apiPath + leaf.
 * backupUrl (online) and testUrl (test) both point at the server on this machine unless the
 * system property mini.server names another.
 */
public class ApiConfig {

    public static String backupUrl = System.getProperty("mini.server", "http://127.0.0.1:8808");

    public static String testUrl = System.getProperty("mini.server", "http://127.0.0.1:8808");

    public static String supportWechatImageUrl = backupUrl + "/static/support_wechat.png";

    // Licence keys of the plate/VIN recognition SDK: no key is held here.
    public static final String SIGN_KEY = "";
    public static final String signKey = "";

    public static final String apiPath = "/api/v1/";

    public static final String memberPath = "/member";
    public static final String orderPath = "/order";
    public static final String financePath = "/finance";

    public static final String queryVipRechargePayTypePath = "query_vip_recharge_pay_type/";
    public static final String queryVipQrcodePath = "query_vip_qrcode/";
    public static final String updateCarInsurancePath = "update_car_insurance/";

    public static final String addPayOrderPath = "add_pay_order/";
    public static final String queryOrderPayTypePath = "query_order_pay_type/";
    public static final String updateOrderRemarkPath = "update_order_remark/";
    public static final String deleteEmptyOrderPath = "delete_empty_order/";

    public static final String queryPayOrderStatListPath = "query_pay_order_stat_list/";
    public static final String queryPayOrderStatDetailPath = "query_pay_order_stat_detail/";
    public static final String queryRevenueNameListPath = "query_revenue_name_list/";
    public static final String queryExpendNameListPath = "query_expend_name_list/";
    public static final String queryVoucherPayTypePath = "query_voucher_pay_type/";
    public static final String addRevenueVoucherPath = "add_revenue_voucher/";
    public static final String addExpendVoucherPath = "add_expend_voucher/";
    public static final String deleteVoucherPath = "delete_voucher/";
    public static final String queryVoucherDetailListPath = "query_voucher_detail_list/";
    public static final String queryVoucherStatListPath = "query_voucher_stat_list/";
}

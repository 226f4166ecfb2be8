package com.taltafen.mini;

import android.content.Context;

/**
 * The text shown for a status code when the server sends no desc. Negative codes and 101/102 are
 * set by the app itself: -1 the reply could not be read, -200 its data could not be parsed, 101 no
 * network, 102 no reply from the server.
 */
public class StatusMessages {

    public static String getStatusMessage(Context context, int statusCode) {
        switch (statusCode) {
            case -1:
                return "请求失败，请稍后重试";
            case -200:
                return "数据解析失败";
            case 101:
                return "网络不可用，请检查网络设置";
            case 102:
                return "服务器无响应，请稍后重试";
            case 200:
                return "操作成功";
            case 220:
                return "联系方式已存在";
            case 300:
                return "记录不存在";
            case 302:
                return "记录已存在";
            case 410:
                return "登录已失效，请重新登录";
            case 417:
                return "密码错误";
            case 418:
                return "验证码错误";
            case 500:
                return "余额不足";
            case 501:
                return "该会员已被禁用";
            case 599:
                return "金额超出范围";
            case 900:
                return "系统维护中";
            default:
                return "操作失败(" + statusCode + ")";
        }
    }
}

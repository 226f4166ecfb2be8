package com.taltafen.mini.response;

/**
 * Reply to a balance recharge. Only the status code is read.
 */
public class ResponseRechargeMoney extends BaseResponse {
}

package com.taltafen.mini.response;

/**
 * Reply to a balance refund. Only the status code is read.
 */
public class ResponseRefundMoney extends BaseResponse {
}

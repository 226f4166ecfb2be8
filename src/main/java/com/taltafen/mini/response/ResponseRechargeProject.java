package com.taltafen.mini.response;

/**
 * Reply to a project purchase. Only the status code is read.
 */
public class ResponseRechargeProject extends BaseResponse {
}

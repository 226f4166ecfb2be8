package com.taltafen.mini.response;

/**
 * Reply to a shop info change. Only the status code is read.
 */
public class ResponseModifyShop extends BaseResponse {
}

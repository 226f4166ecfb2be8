package com.taltafen.mini.response;

/**
 * Reply to deleting a purchased project. Only the status code is read.
 */
public class ResponseDeletePurchaseProject extends BaseResponse {
}

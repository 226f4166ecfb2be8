package com.taltafen.mini.response;

/**
 * Reply to deleting a purchased package. Only the status code is read.
 */
public class ResponseDeletePurchasePackage extends BaseResponse {
}

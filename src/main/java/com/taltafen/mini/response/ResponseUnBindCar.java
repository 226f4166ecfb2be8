package com.taltafen.mini.response;

/**
 * Reply to unbinding a car from a member card. Only the status code is read.
 */
public class ResponseUnBindCar extends BaseResponse {
}

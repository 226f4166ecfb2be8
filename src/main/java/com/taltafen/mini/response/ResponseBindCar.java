package com.taltafen.mini.response;

/**
 * Reply to binding a car to a member card. Only the status code is read.
 */
public class ResponseBindCar extends BaseResponse {
}

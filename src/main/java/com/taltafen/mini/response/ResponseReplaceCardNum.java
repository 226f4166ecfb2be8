package com.taltafen.mini.response;

/**
 * Reply to a card number replacement. Only the status code is read.
 */
public class ResponseReplaceCardNum extends BaseResponse {
}

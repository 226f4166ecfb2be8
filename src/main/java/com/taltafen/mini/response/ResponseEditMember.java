package com.taltafen.mini.response;

/**
 * Reply to a member edit. Only the status code is read.
 */
public class ResponseEditMember extends BaseResponse {
}

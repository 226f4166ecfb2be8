package com.taltafen.mini.response;

/**
 * Reply to a member creation. Only the status code is read.
 */
public class ResponseCreateMember extends BaseResponse {
}

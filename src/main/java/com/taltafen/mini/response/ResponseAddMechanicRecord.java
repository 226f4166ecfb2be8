package com.taltafen.mini.response;

/**
 * Reply to an added mechanic record. Only the status code is read.
 */
public class ResponseAddMechanicRecord extends BaseResponse {
}

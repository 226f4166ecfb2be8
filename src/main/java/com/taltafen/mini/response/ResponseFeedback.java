package com.taltafen.mini.response;

/**
 * Reply to a feedback submission. Only the status code is read.
 */
public class ResponseFeedback extends BaseResponse {
}

package com.taltafen.mini.main.http;

import com.taltafen.mini.response.ResponseQueryLog;

/**
 * Reuses ResponseQueryLog.LogListBean unchanged under a name in this package.
 */
public class LogItem extends ResponseQueryLog.LogListBean {

}

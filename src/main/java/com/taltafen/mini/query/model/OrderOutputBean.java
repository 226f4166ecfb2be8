package com.taltafen.mini.query.model;

import com.taltafen.mini.response.ResponseQueryOrderOutput;

/**
 * 接单产值列表, item内容
 */
public class OrderOutputBean extends ResponseQueryOrderOutput.OutputListBean {
}

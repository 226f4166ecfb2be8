package com.taltafen.mini.query.model;

import com.taltafen.mini.response.ResponseQueryInoutStat;

/**
 * 出入库汇总统计列表, item内容
 */
public class InOutStatBean extends ResponseQueryInoutStat.InOutListBean {
}

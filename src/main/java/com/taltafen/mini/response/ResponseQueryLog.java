/*
 * Holds one page of system log entries together with the overall entry and page counts. Entries
 * have setters, but the page fields have only getters.
 */
package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to a system log query, one page of entries.
 */
public class ResponseQueryLog extends BaseResponse {

    /**
     * Counts entries across all pages; with 45 entries at 20 per page, total_pages would be 3,
     * while this page's log_list holds at most 20.
     */
    private int total_count;
    private int total_pages;
    private List<LogListBean> log_list;

    public int getTotal_count() {
        return total_count;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public List<LogListBean> getLog_list() {
        return log_list;
    }

    /**
     * report_timestamp is in seconds.
     */
    public static class LogListBean {

        private String content;
        private String module;
        private long report_timestamp;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public long getReport_timestamp() {
            return report_timestamp;
        }

        public void setReport_timestamp(long report_timestamp) {
            this.report_timestamp = report_timestamp;
        }
    }
}

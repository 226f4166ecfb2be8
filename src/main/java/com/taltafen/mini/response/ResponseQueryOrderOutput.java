package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to an order output query: one entry per day of the range.
 */
public class ResponseQueryOrderOutput extends BaseResponse {

    private List<OutputListBean> output_list;

    public List<OutputListBean> getOutput_list() {
        return output_list;
    }

    /**
     * timestamp is the start of the day in seconds; count the orders, output their value.
     */
    public static class OutputListBean {

        private int count;
        private float output;
        private int timestamp;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public float getOutput() {
            return output;
        }

        public void setOutput(float output) {
            this.output = output;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(int timestamp) {
            this.timestamp = timestamp;
        }
    }
}

/*
 * Carries the points mall item list as editable beans, each pricing an item both in money and in
 * points, with a length in days, a sale status code, a weight and a creation time.
 */
package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to a points mall item query (stat 300 off sale, 301 on sale).
 */
public class ResponseQueryMallItemList extends BaseResponse {

    /**
     * Null until assigned from outside, and the getter returns the stored list itself.
     */
    private List<MallItemListBean> mall_item_list;

    public List<MallItemListBean> getMall_item_list() {
        return mall_item_list;
    }

    /**
     * duration is in days, create_timestamp in seconds; score is the points price.
     */
    public static class MallItemListBean {

        private int id;
        private String title;
        private String img_url;
        private double price;
        private int score;
        /**
         * A time duration days after creation, in seconds, is create_timestamp + duration *
         * 86400L; for example 30 days adds 2592000. The L keeps the product long, since in int it
         * overflows past 24855 days.
         */
        private int duration;
        /**
         * Kept as a raw int, so a value other than 300 or 301 passes through unchanged; test for
         * 301 to mean on sale rather than for anything other than 300.
         */
        private int stat;
        private int weight;
        private long create_timestamp;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getImg_url() {
            return img_url;
        }

        public void setImg_url(String img_url) {
            this.img_url = img_url;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public int getStat() {
            return stat;
        }

        public void setStat(int stat) {
            this.stat = stat;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public long getCreate_timestamp() {
            return create_timestamp;
        }

        public void setCreate_timestamp(long create_timestamp) {
            this.create_timestamp = create_timestamp;
        }
    }
}

/*
 * Models a status code with two lists of named statistics, one for expenses and one for revenue.
 * Each entry pairs a name with a total count and a total price. The entry and stat types are inner
 * classes, so each instance belongs to an enclosing object of the type above it.
 */
package com.taltafen.mini.model;

import java.util.List;

public class TicketStatInfo {

    private int status_code;
    private List<List_Entity> expend_stat_list;
    private List<List_Entity> revenue_stat_list;

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public void setExpend_stat_list(List<List_Entity> expend_stat_list) {
        this.expend_stat_list = expend_stat_list;
    }

    public void setRevenue_stat_list(List<List_Entity> revenue_stat_list) {
        this.revenue_stat_list = revenue_stat_list;
    }

    public int getStatus_code() {
        return status_code;
    }

    public List<List_Entity> getExpend_stat_list() {
        return expend_stat_list;
    }

    public List<List_Entity> getRevenue_stat_list() {
        return revenue_stat_list;
    }

    /**
     * Both lists use this same type, so only the list an entry sits in tells an expense from a
     * revenue.
     */
    public class List_Entity {

        private String name;
        private StatEntity stat;

        public void setName(String name) {
            this.name = name;
        }

        public void setStat(StatEntity stat) {
            this.stat = stat;
        }

        public String getName() {
            return name;
        }

        public StatEntity getStat() {
            return stat;
        }

        /**
         * The count is an int and the price is a double. Both stay 0 until they are set.
         */
        public class StatEntity {

            private int total_count;
            private double total_price;

            public void setTotal_count(int total_count) {
                this.total_count = total_count;
            }

            public void setTotal_price(double total_price) {
                this.total_price = total_price;
            }

            public int getTotal_count() {
                return total_count;
            }

            public double getTotal_price() {
                return total_price;
            }
        }
    }
}

package com.taltafen.mini.model;

import java.util.List;

/**
 * Reply to the revenue or expense category name query. Only the list asked for is present; the
 * other stays null.
 */
public class TicketCategoryListInfo {

    private List<Category> revenue_name_list;
    private List<Category> expend_name_list;

    public List<Category> getRevenue_name_list() {
        return revenue_name_list;
    }

    public List<Category> getExpend_name_list() {
        return expend_name_list;
    }

    public static class Category {

        private String name;

        public String getName() {
            return name;
        }
    }
}

package com.taltafen.mini.model;

import java.util.List;

/**
 * The project lines of a package. The list alone is turned into the items JSON
 * [{"name", "count"}] that is sent and kept with the package.
 */
public class ItemsList {

    private List<ItemsListBean> itemsListBeen;

    public List<ItemsListBean> getItemsListBeen() {
        return itemsListBeen;
    }

    public void setItemsListBeen(List<ItemsListBean> itemsListBeen) {
        this.itemsListBeen = itemsListBeen;
    }

    public static class ItemsListBean {

        private String name;
        private long count;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }
    }
}

/*
 * Holds the parsed package list reply, in which each package pairs its info (id, name and price)
 * with a list of project items. No setters are declared, so every field here is only read.
 */
package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to the package list query.
 */
public class ResponseQueryPackageList extends BaseResponse {

    private List<PackageListBean> package_list;

    public List<PackageListBean> getPackage_list() {
        return package_list;
    }

    /**
     * One package in the reply. Its info and its item list are read through the two getters.
     */
    public static class PackageListBean {

        private PackageInfoBean package_info;
        private List<PackageItemListBean> package_item_list;

        public PackageInfoBean getPackage_info() {
            return package_info;
        }

        public List<PackageItemListBean> getPackage_item_list() {
            return package_item_list;
        }

        /**
         * Adds a price, held as a double, to the id and name inherited from IdNameBean.
         */
        public static class PackageInfoBean extends IdNameBean {

            private double price;

            public double getPrice() {
                return price;
            }
        }

        /**
         * project is the project name.
         */
        public static class PackageItemListBean {

            private String project;
            /**
             * Held as a long, while the order counts in other replies are ints.
             */
            private long count;

            public String getProject() {
                return project;
            }

            public long getCount() {
                return count;
            }
        }
    }
}

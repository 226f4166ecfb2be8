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

    public void setPackage_list(List<PackageListBean> package_list) {
        this.package_list = package_list;
    }

    public static class PackageListBean {

        private PackageInfoBean package_info;
        private List<PackageItemListBean> package_item_list;

        public PackageInfoBean getPackage_info() {
            return package_info;
        }

        public void setPackage_info(PackageInfoBean package_info) {
            this.package_info = package_info;
        }

        public List<PackageItemListBean> getPackage_item_list() {
            return package_item_list;
        }

        public void setPackage_item_list(List<PackageItemListBean> package_item_list) {
            this.package_item_list = package_item_list;
        }

        public static class PackageInfoBean extends IdNameBean {

            private double price;

            public double getPrice() {
                return price;
            }

            public void setPrice(double price) {
                this.price = price;
            }
        }

        /**
         * project is the project name.
         */
        public static class PackageItemListBean {

            private String project;
            private long count;

            public String getProject() {
                return project;
            }

            public void setProject(String project) {
                this.project = project;
            }

            public long getCount() {
                return count;
            }

            public void setCount(long count) {
                this.count = count;
            }
        }
    }
}

package com.taltafen.mini.business.a.b;

import android.text.TextUtils;

import java.util.List;

/**
 * Query, paging and time-range state for a purchase list, together with the loaded packages.
 */
public class PurchaseItem {
    private String query;

    /**
     * Derived from query and updated only by setQuery, so the two stay in step.
     */
    private boolean hasQuery;

    /**
     * Null until setPackages is called.
     */
    private List<PurchasePackage> packages;

    private long startTime;

    private long endTime;

    /**
     * pageIndex, pageSize and totalCount stay 0 until set.
     */
    private int pageIndex;

    private int pageSize;

    private int totalCount;

    /**
     * Stored as given; null until set.
     */
    private String sortField;

    public boolean hasQuery() {
        return hasQuery;
    }

    public void setQuery(String query) {
        this.query = query;
        // False for both null and "", true for any other text.
        this.hasQuery = !TextUtils.isEmpty(query);
    }

    public String getQuery() {
        return query;
    }

    public List<PurchasePackage> getPackages() {
        return packages;
    }

    public void setPackages(List<PurchasePackage> packages) {
        this.packages = packages;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Static nested class, so it can exist without a PurchaseItem.
     */
    public static class PurchasePackage {
        private String name;
        private String remark;
        private int type;
        private int quantity;
        private int status;
        private long startTime;
        private long endTime;

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
    }


}

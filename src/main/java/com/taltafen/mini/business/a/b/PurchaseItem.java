/*
 * Carries two sets of state in one class: the search and paging parameters of a purchase list
 * query, and the fields of one purchase row. The query part holds text, time range, page index and
 * size, total count and sort field. A row stands for a single project, or, when packageName is
 * set, for a package group whose entries sit in packages. hasQuery changes only through setQuery,
 * which keeps it in step with query.
 */
package com.taltafen.mini.business.a.b;

import android.text.TextUtils;

import java.util.List;

public class PurchaseItem {
    private String query;

    /**
     * True only when the last setQuery call passed a non-null, non-empty string; false before any
     * call.
     */
    private boolean hasQuery;

    /**
     * Here PackageItem resolves to the nested PurchaseItem.PackageItem declared below, which
     * shadows the top-level class of the same name in this package, so the entries are
     * PurchaseItem rows.
     */
    private List<PackageItem> packages;

    /**
     * startTime and endTime bound the query's time range; the setters store them as given, with no
     * order check between them.
     */
    private long startTime;

    private long endTime;

    private int pageIndex;

    private int pageSize;

    private int totalCount;

    private String sortField;

    public boolean hasQuery() {
        return hasQuery;
    }

    /**
     * For example, setQuery("") or setQuery(null) leaves hasQuery false, and setQuery("abc") makes
     * it true.
     */
    public void setQuery(String query) {
        this.query = query;
        this.hasQuery = !TextUtils.isEmpty(query);
    }

    public String getQuery() {
        return query;
    }

    public List<PackageItem> getPackages() {
        return packages;
    }

    public void setPackages(List<PackageItem> packages) {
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
     * Id of a single purchased project. A row whose packageName is not empty stands for a package
     * group and holds the group's entries in packages. Timestamps are in seconds.
     */
    private int id;
    private String packageName;
    private String projectName;
    private long createTimestamp;
    private long expireTimestamp;
    private int remaining;
    private int total;

    /**
     * Same emptiness rule as hasQuery: a null or "" packageName means a single project row.
     */
    public boolean isPackage() {
        return !TextUtils.isEmpty(packageName);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public int getRemaining() {
        return remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * One project of a purchased package, as an entry of a package group: a purchase row of its
     * own, with the package name set.
     */
    public static class PackageItem extends PurchaseItem {
    }

    /**
     * Static nested holder of a package's name, remark, type, quantity, status and time range; it
     * needs no enclosing PurchaseItem.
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

/*
 * Wraps the member category list, where each entry carries only a name, and the getter returns the
 * stored list as it is.
 */
package com.taltafen.mini.response;

import java.util.List;

/**
 * Reply to the member category list query.
 */
public class ResponseQueryCategoryList extends BaseResponse {

    private List<CategoryListBean> category_list;

    public List<CategoryListBean> getCategory_list() {
        return category_list;
    }

    public static class CategoryListBean {

        private String name;

        public String getName() {
            return name;
        }
    }
}

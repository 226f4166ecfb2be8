/*
 * Holds a search keyword with paging that starts at page 1 with 200 rows per page.
 */
package com.taltafen.mini.business.a.b;

public class QueryState {

    public String keyword = "";

    public int page = 1;
    public int pageSize = 200;
}

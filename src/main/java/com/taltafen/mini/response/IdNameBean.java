package com.taltafen.mini.response;

/**
 * An id with its name, as replies carry a member category, a project or a pay type.
 */
public class IdNameBean {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

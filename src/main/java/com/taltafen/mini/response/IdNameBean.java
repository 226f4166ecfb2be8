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

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Stores one payment type as a name plus two long identifiers, raw_id and inter_id. It has only
 * getters and setters, and nothing here checks or links the two ids.
 */
package com.taltafen.mini.model;

public class PayTypeBean {

    private long raw_id;
    private long inter_id;
    private String name;

    public long getRaw_id() {
        return raw_id;
    }

    public void setRaw_id(long raw_id) {
        this.raw_id = raw_id;
    }

    public long getInter_id() {
        return inter_id;
    }

    public void setInter_id(long inter_id) {
        this.inter_id = inter_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Holds one name behind a getter and setter; it stays null until set.
 */
package com.taltafen.mini.business.a.b;

public class CategoryItem {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

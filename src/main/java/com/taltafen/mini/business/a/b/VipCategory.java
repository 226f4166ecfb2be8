/*
 * Holds a category id and name; id starts at -1 until assigned.
 */
package com.taltafen.mini.business.a.b;

public class VipCategory {

    public long id = -1;
    public String name;

}

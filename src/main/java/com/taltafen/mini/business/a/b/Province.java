/*
 * Holds one province name and has no behavior.
 */
package com.taltafen.mini.business.a.b;

public class Province {

    public String name;
}

/*
 * Three quality levels, each holding a French display label that getName returns.
 */
package com.sybelor.app;

public enum BleQuality {
    very_good("Très bon"),
    normal("Normal"),
    bad("Mauvais");

    private String name;

    private BleQuality(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }

}

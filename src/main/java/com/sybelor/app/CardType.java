/*
 * Five card kinds, each tied to a fixed integer code from 1 to 5 that get returns.
 */
package com.sybelor.app;

public enum CardType {
    sybelor_near(1),
    sybelor_far(2),
    spacer(3),
    search(4),
    nocooxy(5);

    private int value;

    private CardType(int value){
        this.value = value;
    }

    public int get(){
        return value;
    }

}

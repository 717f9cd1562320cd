/*
 * Names the two task roles, maker and taker, with int codes 0 and 1.
 */
package com.solsavia.settlement.model;

public enum TaskRole {
    MAKER(0), TAKER(1);
    private final int value;

    TaskRole(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

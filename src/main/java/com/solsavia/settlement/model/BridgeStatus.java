/*
 * Lists the states a bridge order can be in, each with a fixed int code that getValue returns.
 */
package com.solsavia.settlement.model;

public enum BridgeStatus {
    PENDING(0),
    LOCKED(1),
    LOCK_FAILED(2),
    UNLOCKED(3),
    REFUNDED(4),
    REJECTED(5);

    private final int value;

    BridgeStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}

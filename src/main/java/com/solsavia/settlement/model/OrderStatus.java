package com.solsavia.settlement.model;

/**
 * 结算链上订单状态. Codes are explicit and equal to the SCOrder contract's, so getValue stays
 * stable if constants are reordered.
 */
public enum OrderStatus {
    CREATED(1),
    TAKEN(2),
    LOCKED(3),
    TARGET_EXPIRED(4),
    SOURCE_EXPIRED(5);

    private final int value;

    OrderStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

/*
 * Maps chain families to int codes 0 to 2. fromValue checks every constant and throws
 * IllegalArgumentException for a code none carries, such as 3.
 */
package com.solsavia.settlement.model;

public enum ChainType {
    EVM(0),
    Solana(1),
    Bitcoin(2);

    private final int value;

    ChainType(int value) {
        this.value = value;
    }

    public static ChainType fromValue(int value) {
        for (ChainType type : ChainType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown ChainType value: " + value);
    }

    public int getValue() {
        return value;
    }
}

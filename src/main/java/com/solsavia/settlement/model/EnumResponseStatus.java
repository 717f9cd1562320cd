/*
 * Each response status pairs a numeric code with a message, both read through getters. Only
 * success (200) and bad request (400) are defined.
 */
package com.solsavia.settlement.model;

/**
 * 接口返回码
 */
public enum EnumResponseStatus {
    SUCCESS(200, "success"),
    BAD_REQUEST(400, "bad request");

    private final int errorCode;
    private final String message;

    EnumResponseStatus(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}

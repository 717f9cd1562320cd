/*
 * Lombok generates accessors for a numeric status code and a message.
 */
package com.solsavia.settlement.message;

import lombok.Data;

@Data
public class BaseResponse {
    private int code;
    private String message;
}

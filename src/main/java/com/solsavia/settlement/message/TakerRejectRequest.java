package com.solsavia.settlement.message;

import lombok.Data;

/**
 * orderId 为 Base64 编码
 */
@Data
public class TakerRejectRequest {
    private String orderId;
}

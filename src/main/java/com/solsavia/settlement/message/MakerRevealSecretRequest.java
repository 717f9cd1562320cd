package com.solsavia.settlement.message;

import lombok.Data;

/**
 * orderId 和 secret 均为 Base64 编码
 */
@Data
public class MakerRevealSecretRequest {
    private String orderId;
    private String secret;
}

/*
 * Handles a maker's secret reveal. It Base64-decodes the order id and the secret from the request
 * and passes both byte arrays to the maker service, which creates an unlock task. Any failure,
 * including malformed Base64, becomes a BAD_REQUEST response instead of a thrown exception.
 */
package com.solsavia.settlement.controller;

import com.solsavia.settlement.message.BaseResponse;
import com.solsavia.settlement.message.MakerRevealSecretRequest;
import com.solsavia.settlement.model.EnumResponseStatus;
import com.solsavia.settlement.service.MakerService;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/router/maker/")
public class MakerRevealSecretController {

    private static final Logger log = LoggerFactory.getLogger(MakerRevealSecretController.class);

    @Autowired
    MakerService makerService;

    /**
     * /api/v1/router/maker/reveal_secret
     */
    @PostMapping("/reveal_secret")
    public BaseResponse secret(@Validated @RequestBody MakerRevealSecretRequest body) {
        log.info("reveal_secret: {}", body.getOrderId());
        var response = new BaseResponse();

        try {
            // Both values must be standard Base64. A URL-safe string or invalid characters throw
            // IllegalArgumentException here, before any task is created.
            var bridgeOrderId = Base64.getDecoder().decode(body.getOrderId());
            var secret = Base64.getDecoder().decode(body.getSecret());
            makerService.createUnlockTask(bridgeOrderId, secret);
            response.setCode(EnumResponseStatus.SUCCESS.getErrorCode());
            response.setMessage(EnumResponseStatus.SUCCESS.getMessage());
        } catch (Exception e) {
            log.warn("MakerRevealSecretController error: {}", e.toString());
            response.setCode(EnumResponseStatus.BAD_REQUEST.getErrorCode());
            // On this path the message holds the exception's class and text rather than the status
            // enum's own message.
            response.setMessage(e.toString());
        }

        return response;
    }

}

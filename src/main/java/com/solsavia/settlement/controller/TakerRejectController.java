/*
 * Accepts a taker's rejection of an order. The Base64 order id is decoded and handed to the taker
 * service to create a reject task. The reply carries only a status code and that status's stock
 * message, so callers get no error detail.
 */
package com.solsavia.settlement.controller;

import com.solsavia.settlement.message.BaseResponse;
import com.solsavia.settlement.message.TakerRejectRequest;
import com.solsavia.settlement.model.EnumResponseStatus;
import com.solsavia.settlement.service.TakerService;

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
@RequestMapping("/api/v1/router/taker/")
public class TakerRejectController {

    private static final Logger log = LoggerFactory.getLogger(TakerRejectController.class);

    @Autowired
    TakerService takerService;

    /**
     * /api/v1/router/taker/reject
     */
    @PostMapping("/reject")
    public BaseResponse reject(@Validated @RequestBody TakerRejectRequest body) {
        log.info("TakerRejectController: reject: {}", body.getOrderId());

        // Errors are logged and answered with the BAD_REQUEST code
        var status = EnumResponseStatus.SUCCESS;
        try {
            // Invalid Base64 throws here, so no reject task is created and the status becomes
            // BAD_REQUEST.
            var bridgeOrderId = Base64.getDecoder().decode(body.getOrderId());
            takerService.createRejectTask(bridgeOrderId);
        } catch (Exception e) {
            log.info("TakerRejectController: error: {}", e.toString());
            status = EnumResponseStatus.BAD_REQUEST;
        }

        // The response is built after the try block, so both outcomes share one path and differ
        // only in the chosen status.
        var response = new BaseResponse();
        response.setCode(status.getErrorCode());
        response.setMessage(status.getMessage());

        return response;
    }
}

/*
 * Queues a reject task for one order through TaskManager with a block number of zero, logging the
 * order ID in hex before and the task after.
 */
package com.solsavia.settlement.service;

import com.solsavia.settlement.task.RejectOrderTask;
import com.solsavia.settlement.task.TaskManager;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TakerService {

    private static final Logger log = LoggerFactory.getLogger(TakerService.class);

    @Autowired
    TaskManager taskManager;

    public void createRejectTask(byte[] orderId) {
        log.info("createRejectTask, orderId: {}", Hex.toHexString(orderId));
        RejectOrderTask task = new RejectOrderTask(orderId, BigInteger.ZERO);
        // An exception from createTask propagates to the caller and skips the success log.
        taskManager.createTask(task);
        log.info("createRejectTask succeed, task: {}", task);
    }
}

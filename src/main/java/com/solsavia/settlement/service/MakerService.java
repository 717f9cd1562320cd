/*
 * Queues an unlock task for one order through TaskManager, passing the order ID, the unlock secret
 * and a block number of zero.
 */
package com.solsavia.settlement.service;

import com.solsavia.settlement.task.TaskManager;
import com.solsavia.settlement.task.UnlockOrderTask;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MakerService {

    private static final Logger log = LoggerFactory.getLogger(MakerService.class);

    @Autowired
    TaskManager taskManager;

    /**
     * The task is built and handed to createTask on the calling thread. Any exception from
     * createTask reaches the caller and skips the success log.
     */
    public void createUnlockTask(byte[] orderId, byte[] unlockSecret) {
        log.info("createUnlockTask, orderId: {}", Hex.toHexString(orderId));
        UnlockOrderTask task = new UnlockOrderTask(orderId, unlockSecret, BigInteger.ZERO);
        taskManager.createTask(task);
        log.info("createUnlockTask succeed, task: {}", task);
    }
}

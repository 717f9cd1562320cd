/*
 * Listens for OrderTaken events from the settlement-chain order contract and turns each into a
 * lock-order task for the task manager. Spring calls init after construction, so listening starts
 * at once. It starts from the block after the height stored for this chain, or from the latest
 * block when no height above zero is stored. stopListen disposes the single subscription.
 */
package com.solsavia.settlement.event.sc;

import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.config.BlockchainConfig;
import com.solsavia.settlement.repository.ChainBlockHeightRepository;
import com.solsavia.settlement.task.LockOrderTask;
import com.solsavia.settlement.task.TaskManager;

import io.reactivex.disposables.Disposable;

import jakarta.annotation.PostConstruct;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;

@Component
public class SCOrderContractEventListener {
    private static final Logger log = LoggerFactory.getLogger(SCOrderContractEventListener.class);

    private final Web3j web3j;
    private final SCOrder scOrder;
    private final BlockchainConfig blockchainConfig;
    private final ChainBlockHeightRepository chainBlockHeightRepository;
    private final TaskManager taskManager;
    private Disposable orderTakenSubscription;

    @Autowired
    public SCOrderContractEventListener(Web3j web3j, SCOrder scOrder, ChainBlockHeightRepository chainBlockHeightRepository, BlockchainConfig blockchainConfig, TaskManager taskManager) {
        this.web3j = web3j;
        this.scOrder = scOrder;
        this.chainBlockHeightRepository = chainBlockHeightRepository;
        this.blockchainConfig = blockchainConfig;
        this.taskManager = taskManager;
    }

    @PostConstruct
    public void init() {
        this.startListen();
    }

    public void startListen() {
        // The repository key is the UTF-8 bytes of the chain id's string form. A chain id printed
        // as "56" is therefore looked up as the two bytes of that text, not as a number.
        BigInteger startBlockNumber = chainBlockHeightRepository.findBlockHeightOrZero(this.blockchainConfig.getChainId().toString().getBytes(StandardCharsets.UTF_8));

        log.info("Settlement chain event start listen, contract address= {}, startBlockNumber={}",
                scOrder.getContractAddress(),
                startBlockNumber);

        DefaultBlockParameter startBlock = DefaultBlockParameterName.LATEST;
        // This follows the same rule as the bridge listeners: a stored height of 100 resumes at
        // block 101, while null or zero starts at LATEST.
        if (startBlockNumber != null && startBlockNumber.compareTo(BigInteger.ZERO) > 0) {
            startBlock = DefaultBlockParameter.valueOf(startBlockNumber.add(BigInteger.ONE));
        }

        orderTakenSubscription = scOrder.orderTakenEventFlowable(startBlock, DefaultBlockParameterName.LATEST)
                .subscribe(event -> {
                    // Handler exceptions are caught, so one bad event leaves the subscription
                    // alive. A stream error goes to the second callback and ends the stream.
                    try {
                        log.info("SC OrderTaken event: orderId={}, start block number = {}, event block number = {}",
                                Hex.toHexString(event.orderId),
                                startBlockNumber,
                                event.log.getBlockNumber());
                        // Only the order id and the event's block number go into the task; no
                        // other event field is read here.
                        LockOrderTask lockOrderTask = new LockOrderTask(event.orderId, event.log.getBlockNumber());
                        taskManager.createTask(lockOrderTask);
                    } catch (Exception e) {
                        log.error("OrderTaken event handle error", e);
                    }
                }, error -> {
                    log.error("OrderTaken event error", error);
                });
    }

    public void stopListen() {
        // A subscription that was never created or is already disposed is skipped, so repeated
        // calls are harmless.
        if (orderTakenSubscription != null && !orderTakenSubscription.isDisposed()) {
            orderTakenSubscription.dispose();
        }
    }
}

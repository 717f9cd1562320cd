/*
 * Subscribes to three bridge-contract events on an EVM chain and turns each into a task for the
 * task manager. OrderCreated becomes a create-order task with the converted order core, OrderTaken
 * becomes a take-order task, and OrderCanceled becomes a cancel-order task with the transaction
 * hash. The stored block number decides where replay starts. The chain id passed to startListen is
 * stamped on every task, and stopListen has nothing to dispose until startListen has run.
 */
package com.solsavia.settlement.event.evm;

import com.solsavia.settlement.blockchain.generated.scorderbridge.SCOrderBridge;
import com.solsavia.settlement.task.CancelOrderTask;
import com.solsavia.settlement.task.CreateOrderTask;
import com.solsavia.settlement.task.TakeOrderTask;
import com.solsavia.settlement.task.TaskManager;
import com.solsavia.settlement.utils.TransactionUtils;

import io.reactivex.disposables.Disposable;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.tx.ReadonlyTransactionManager;
import org.web3j.tx.gas.DefaultGasProvider;

public class BridgeContractEventListener {
    private static final Logger log = LoggerFactory.getLogger(BridgeContractEventListener.class);

    private final Web3j web3j;
    private final SCOrderBridge contract;
    private final TaskManager taskManager;
    /**
     * The last block already handled for this chain, as read by the factory. It is fixed at
     * construction and read only by startListen.
     */
    BigInteger blockNumber;
    private Disposable orderCreatedSubscription;
    private Disposable orderTakenSubscription;
    private Disposable orderCanceledSubscription;

    public BridgeContractEventListener(
            Web3j web3j,
            String contractAddress,
            TaskManager taskManager,
            BigInteger blockNumber) {
        this.web3j = web3j;
        // The read-only transaction manager means this contract wrapper serves only event queries
        // and does not send transactions.
        this.contract = SCOrderBridge.load(contractAddress, web3j, new ReadonlyTransactionManager(web3j, contractAddress), new DefaultGasProvider());
        this.taskManager = taskManager;
        this.blockNumber = blockNumber;
    }

    public void startListen(byte[] chainId) {
        DefaultBlockParameter startBlock = DefaultBlockParameterName.LATEST;
        // A height above zero means events up to that block were handled, so replay starts one
        // block later: a stored 100 resumes at 101. Null or zero falls back to LATEST, which skips
        // past blocks.
        if (blockNumber != null && blockNumber.compareTo(BigInteger.ZERO) > 0) {
            startBlock = DefaultBlockParameter.valueOf(blockNumber.add(BigInteger.ONE));
            log.info("Starting to listen from block: {}", startBlock);
        }

        orderCreatedSubscription = contract.orderCreatedEventFlowable(startBlock, DefaultBlockParameterName.LATEST)
                .subscribe(event -> {
                    // Exceptions while building or queuing a task are caught and logged, so one
                    // bad event does not end the subscription. Errors from the event stream itself
                    // go to the second callback, and under RxJava that ends the stream.
                    try {
                        log.info("OrderCreated: orderId={}, chainId={}, now block number={}, txHash={}",
                                Hex.toHexString(event.orderId),
                                Hex.toHexString(chainId),
                                event.log.getBlockNumber(),
                                event.log.getTransactionHash());

                        // The event's order core is converted into the task's own order type, and
                        // the event's block number travels with the task.
                        CreateOrderTask task = new CreateOrderTask(event.orderId, TransactionUtils.convertBridgeScOrderCoreToOrderCore(event.orderCore), chainId, event.log.getBlockNumber());
                        taskManager.createTask(task);
                    } catch (Exception e) {
                        log.error("OrderCreated event handle error", e);
                    }
                }, error -> {
                    log.error("OrderCreated event error", error);
                });

        orderTakenSubscription = contract.orderTakenEventFlowable(startBlock, DefaultBlockParameterName.LATEST)
                .subscribe(event -> {
                    try {
                        log.info("OrderTaken: orderId={}, chainId={}, now block number={}, txHash={}",
                                Hex.toHexString(event.orderId),
                                Hex.toHexString(chainId),
                                event.log.getBlockNumber(),
                                event.log.getTransactionHash());

                        TakeOrderTask task = new TakeOrderTask(event.orderId, chainId, event.log.getBlockNumber());
                        taskManager.createTask(task);
                    } catch (Exception e) {
                        log.error("OrderTaken event handle error", e);
                    }
                }, error -> {
                    log.error("OrderTaken event error", error);
                });

        orderCanceledSubscription = contract.orderCanceledEventFlowable(startBlock, DefaultBlockParameterName.LATEST)
                .subscribe(event -> {
                    try {
                        log.info("OrderCanceled: orderId={}, chainId={}, now block number={}, txHash={}",
                                Hex.toHexString(event.orderId),
                                Hex.toHexString(chainId),
                                event.log.getBlockNumber(),
                                event.log.getTransactionHash());

                        // The leading 0x is removed from the hash string, which is then
                        // hex-decoded into raw bytes, so "0xab12" becomes the two bytes 0xab and
                        // 0x12.
                        CancelOrderTask task = new CancelOrderTask(event.orderId, chainId, Hex.decode(event.log.getTransactionHash().replaceFirst("^0x", "")), event.log.getBlockNumber());
                        taskManager.createTask(task);
                    } catch (Exception e) {
                        log.error("OrderCanceled event handle error", e);
                    }
                }, error -> {
                    log.error("OrderCanceled event error", error);
                });
    }

    public void stopListen(byte[] chainId, String contractAddress) {
        // Each of the three subscriptions is disposed if it is still active. Null ones, left when
        // startListen never ran, are skipped.
        for (Disposable subscription : new Disposable[]{orderCreatedSubscription, orderTakenSubscription, orderCanceledSubscription}) {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }

}

/*
 * Rejects one order on the settlement order contract by sending a rejectOrder transaction through
 * TransactionUtils.sendTxWithRetry. The Web3j client, credentials, contract address and retry
 * limit all come from the TaskBeanManager, which must be set on the task before execute runs. The
 * retry helper is also handed a check that reads the order's on-chain state and reports true once
 * the order is no longer CREATED. Any failure leaves execute as a RuntimeException.
 */
package com.solsavia.settlement.task;

import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.model.OrderStatus;
import com.solsavia.settlement.utils.TransactionUtils;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class RejectOrderTask extends BaseTask {
    private static final Logger log = LoggerFactory.getLogger(RejectOrderTask.class);

    private final byte[] orderId;
    private BigInteger blockNumber;

    public RejectOrderTask(byte[] orderId, BigInteger blockNumber) {
        this.orderId = orderId;
        this.blockNumber = blockNumber;
    }

    @Override
    public String toString() {
        return String.format("RejectOrderTask{orderId=%s, blockNumber=%s}",
                Hex.toHexString(orderId),
                blockNumber);
    }

    @Override
    public void execute() {

        log.info("执行 RejectOrderTask，任务信息: {} ", this);

        try {
            // The injected SCOrder is used here only to log its address; the transaction itself
            // goes to the address from BlockchainConfig through the SCOrder::load factory passed
            // below.
            SCOrder scOrder = getTaskBeanManager().getScOrder();
            log.info("获取scOrder address: {} ", scOrder.getContractAddress());

            // The last argument reads the order's state and yields true for any state other than
            // CREATED, such as an order already rejected or taken, so the helper can tell that the
            // order no longer sits in CREATED.
            TransactionReceipt transactionReceipt = TransactionUtils.sendTxWithRetry(
                    getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                    getTaskBeanManager().getWeb3j(),
                    getTaskBeanManager().getCredentials(),
                    SCOrder::load,
                    contract -> ((SCOrder) contract).rejectOrder(orderId),
                    orderId,
                    getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(),
                    (contract, orderId) -> ((SCOrder) contract).state(orderId).send().intValue() != OrderStatus.CREATED.getValue());

            // A receipt status of 0x0 marks a reverted Ethereum transaction; the exception thrown
            // here is caught below and wrapped a second time.
            if (transactionReceipt.getStatus().equals("0x0")) {
                log.error("RejectOrderTask 失败, 交易失败, receipt: {}", transactionReceipt);
                throw new RuntimeException("交易失败, receipt: " + transactionReceipt);
            }

            log.info("执行 RejectOrderTask 成功, receipt: {}", transactionReceipt);
        } catch (Exception e) {
            log.error("执行 RejectOrderTask 失败, 错误", e);
            // Wrapping keeps execute free of checked exceptions while still signalling failure to
            // whatever runs the task.
            throw new RuntimeException(e);
        }
    }
}

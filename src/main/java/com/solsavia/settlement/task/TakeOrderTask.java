/*
 * Takes one order on the settlement order contract and, once the take transaction succeeds,
 * records the task's block number as the processed height for the chain given by chainId.
 * Dependencies come from the TaskBeanManager set on the task beforehand. The retry helper receives
 * the same check as the reject flow, which reports true once the order has left CREATED. A null
 * receipt ends the task quietly, while a failed receipt or any exception becomes a
 * RuntimeException; in all three cases the block height is left unchanged.
 */
package com.solsavia.settlement.task;

import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.model.OrderStatus;
import com.solsavia.settlement.service.BlockHeightUpdateManager;
import com.solsavia.settlement.utils.TransactionUtils;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class TakeOrderTask extends BaseTask {
    private static final Logger log = LoggerFactory.getLogger(TakeOrderTask.class);

    private final byte[] orderId;
    private final byte[] chainId;
    /**
     * Height of the block the task came from; it is written for chainId only after a successful
     * take.
     */
    private final BigInteger blockNumber;

    public TakeOrderTask(byte[] orderId, byte[] chainId, BigInteger blockNumber) {
        this.orderId = orderId;
        this.chainId = chainId;
        this.blockNumber = blockNumber;
    }

    @Override
    public String toString() {
        return String.format("TakeOrderTask{orderId=%s, chainId=%s, blockNumber=%s}",
                Hex.toHexString(orderId),
                Hex.toHexString(chainId),
                blockNumber);
    }

    @Override
    public void execute() {
        log.info("执行TakeOrderTask，任务信息: {} ", this);

        try {
            BlockHeightUpdateManager blockHeightUpdateManager = getTaskBeanManager().getBlockHeightUpdateManager();
            // 调用takeOrder
            TransactionReceipt transactionReceipt = TransactionUtils.sendTxWithRetry(
                    getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                    getTaskBeanManager().getWeb3j(),
                    getTaskBeanManager().getCredentials(),
                    SCOrder::load,
                    contract -> ((SCOrder) contract).takeOrder(orderId),
                    orderId,
                    getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(),
                    (contract, orderId) -> ((SCOrder) contract).state(orderId).send().intValue() != OrderStatus.CREATED.getValue());
            // A null receipt returns without raising an error and without moving the block height,
            // so the stored height keeps its previous value.
            if (transactionReceipt == null) {
                return;
            }
            // Status 0x0 means the transaction reverted; throwing here skips the height update
            // below.
            if (transactionReceipt.getStatus().equals("0x0")) {
                log.error("TakeOrderTask失败, 交易失败, receipt: {}", transactionReceipt);
                throw new RuntimeException("交易失败, receipt: " + transactionReceipt);
            }

            log.info("任务成功, 开始设置区块高度 {}到链 {}", blockNumber, Hex.toHexString(chainId));
            // Because the height update runs only after the receipt check, a failed take never
            // advances the stored height. For example, a task from block 1200 whose transaction
            // reverts leaves that chain's height untouched.
            blockHeightUpdateManager.setBlockNumber(chainId, blockNumber);
            log.info("执行 TakeOrderTask 成功, receipt: {}", transactionReceipt);

        } catch (Exception e) {
            log.error("执行TakeOrderTask失败, 错误", e);
            throw new RuntimeException(e);
        }
    }
}

/*
 * Sends a cancelOrder transaction for one order to the order contract. Once the receipt reports
 * success, it records the task's block number for its chain. Services and settings come from the
 * TaskBeanManager set on the task. Any failure, including a reverted receipt, is wrapped in a
 * RuntimeException that BaseTask.run catches and passes to handleException. This class does not
 * override handleException, so on failure the block height is left unrecorded.
 */
package com.solsavia.settlement.task;

import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.service.BlockHeightUpdateManager;
import com.solsavia.settlement.utils.TransactionUtils;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class CancelOrderTask extends BaseTask {
    private static final Logger log = LoggerFactory.getLogger(CancelOrderTask.class);
    private final byte[] orderId;
    private final byte[] chainId;
    private final byte[] txId;
    private final BigInteger blockNumber;

    public CancelOrderTask(byte[] orderId, byte[] chainId, byte[] txId, BigInteger blockNumber) {
        this.orderId = orderId;
        this.chainId = chainId;
        this.txId = txId;
        this.blockNumber = blockNumber;
    }

    @Override
    public String toString() {
        return String.format("CancelOrderTask{orderId=%s, chainId=%s, txId=%s, blockNumber=%s}", Hex.toHexString(orderId), Hex.toHexString(chainId), Hex.toHexString(txId), blockNumber);
    }

    @Override
    public void execute() {
        log.info("执行CancelOrderTask，任务信息: {} ", this);
        // 1. 发送取消订单的交易
        try {
            BlockHeightUpdateManager blockHeightUpdateManager = getTaskBeanManager().getBlockHeightUpdateManager();
            SCOrder scOrder = getTaskBeanManager().getScOrder();
            log.info("获取scOrder address: {} ", scOrder.getContractAddress());
            // Loads the contract at the configured order address and sends cancelOrder with the
            // order ID and transaction ID, passing the configured retry count. The final check
            // lambda returns false for every contract and order.
            TransactionReceipt transactionReceipt = TransactionUtils.sendTxWithRetry(
                    getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                    getTaskBeanManager().getWeb3j(), 
                    getTaskBeanManager().getCredentials(), 
                    SCOrder::load, 
                    contract -> ((SCOrder) contract).cancelOrder(orderId, txId),
                    orderId, 
                    getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(),
                    (contract, orderId) -> false
            );
            // A receipt status of 0x0 marks a reverted transaction. It is treated as failure, so
            // the block height below is not recorded.
            if (transactionReceipt.getStatus().equals("0x0")) {
                log.error("CancelOrderTask失败, 交易失败, receipt: {}", transactionReceipt);
                throw new RuntimeException("交易失败, receipt: " + transactionReceipt);
            }

            log.info("任务成功, 开始设置区块高度 {}到链 {}", blockNumber, Hex.toHexString(chainId));
            // setBlockNumber writes straight to the repository, and the stored height only moves
            // up. A cancel from a block older than the stored one therefore leaves the stored
            // height unchanged.
            blockHeightUpdateManager.setBlockNumber(chainId, blockNumber);
            log.info("执行CancelOrderTask成功, receipt: {}", transactionReceipt);
        } catch (Exception e) {
            log.error("执行CancelOrderTask失败, 错误", e);
            // This also re-wraps the exception thrown above for a failed receipt, so handlers see
            // it nested one level deeper.
            throw new RuntimeException(e);
        }
        log.info("CancelOrderTask成功");
    }
}

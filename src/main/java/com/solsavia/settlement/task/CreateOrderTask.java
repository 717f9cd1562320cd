/*
 * Sends one order-creation transaction to the settlement order contract and, once it is confirmed,
 * records a block number for the order's chain. execute passes TransactionUtils.sendTxWithRetry
 * both the createOrder call and an isOrderExists check, so an order that is already on chain is
 * not created again. A failed receipt or any exception comes out as a RuntimeException, so the
 * block height is written only after a receipt whose status is not 0x0.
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

public class CreateOrderTask extends BaseTask {
    private static final Logger log = LoggerFactory.getLogger(CreateOrderTask.class);
    private final byte[] orderId;
    private final SCOrder.OrderCore orderCore;
    /**
     * Chain key and height are passed unchanged to BlockHeightUpdateManager.setBlockNumber, and
     * only on the success path.
     */
    private final byte[] chainId;
    private final BigInteger blockNumber;

    public CreateOrderTask(byte[] orderId, SCOrder.OrderCore orderCore, byte[] chainId, BigInteger blockNumber) {
        this.orderId = orderId;
        this.orderCore = orderCore;
        this.chainId = chainId;
        this.blockNumber = blockNumber;
    }

    @Override
    public String toString() {
        return "CreateOrderTask{" +
                "orderId=" + Hex.toHexString(orderId) +
                ",chainId=" + Hex.toHexString(chainId) +
                ",blockNumber=" + blockNumber +
                '}';
    }

    @Override
    public void execute() {
        log.info("执行CreateOrderTask，任务信息: {} ", this);
        final BlockHeightUpdateManager blockHeightUpdateManager = getTaskBeanManager().getBlockHeightUpdateManager();
        try {
            TransactionReceipt transactionReceipt = TransactionUtils.sendTxWithRetry(
                    getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                    getTaskBeanManager().getWeb3j(),
                    getTaskBeanManager().getCredentials(),
                    SCOrder::load,
                    contract -> ((SCOrder)contract).createOrder(orderCore), // 上链重试操作
                    orderId,
                    getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(), // 最大重试次数
                    (contract, orderId) -> ((SCOrder)contract).isOrderExists(orderId).send() // 当前交易是否已经成功
            );
            // A null receipt is taken to mean the order already exists; returning here also skips
            // the block-height update and the final success log.
            if (transactionReceipt == null) {
                return; // 交易已经成功
            }

            // Status 0x0 is the standard Ethereum receipt value for a reverted transaction.
            if (transactionReceipt.getStatus().equals("0x0")) {
                log.error("执行 CreateOrderTask 失败, 交易失败, receipt: {}", transactionReceipt);
                throw new RuntimeException("交易失败, receipt: " + transactionReceipt);
            } else {
                log.info("执行 CreateOrderTask 成功, receipt: {}", transactionReceipt);
                log.info("任务成功, 设置区块高度 {}到链 {}", blockNumber, Hex.toHexString(chainId));
                blockHeightUpdateManager.setBlockNumber(chainId, blockNumber);
            }
        } catch (Exception e) {
            // This catch also catches the RuntimeException thrown above, so callers see that one
            // nested one level deeper.
            log.error("执行 CreateOrderTask 失败, 错误", e);
            throw new RuntimeException(e);
        }
        log.info("执行 CreateOrderTask 成功");
    }
}

/*
 * Locks an order's assets in three steps: lock on the source chain's bridge contract, lock on the
 * target chain's bridge contract, then record both lock transaction hashes with LOCKED status on
 * the settlement order contract. Endpoints, addresses and credentials for both sides come from
 * TaskUtils.getTaskInfoByChain. Each send goes through TransactionUtils.sendTxWithRetry with a
 * check that counts the step as done once state has moved on: bridge state no longer PENDING, or
 * settlement order state no longer TAKEN. A failed bridge lock ends the sequence after writing
 * LOCK_FAILED to the settlement contract, and the block height is stored only when all three steps
 * succeed.
 */
package com.solsavia.settlement.task;

import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scorderbridge.SCOrderBridge;
import com.solsavia.settlement.model.BridgeStatus;
import com.solsavia.settlement.model.OrderStatus;
import com.solsavia.settlement.service.BlockHeightUpdateManager;
import com.solsavia.settlement.utils.TaskUtils;
import com.solsavia.settlement.utils.TransactionUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class LockOrderTask extends BaseTask {
    private static final Logger log = LoggerFactory.getLogger(LockOrderTask.class);
    private final byte[] orderId;
    /**
     * Stored for the chain only after the settlement record succeeds; every failure path leaves it
     * unwritten.
     */
    private final BigInteger blockNumber;

    public LockOrderTask(byte[] orderId, BigInteger blockNumber) {
        this.orderId = orderId;
        this.blockNumber = blockNumber;
    }

    @Override
    public String toString() {
        return String.format("LockOrderTask{orderId=%s, blockNumber=%s}",
                Hex.toHexString(orderId),
                blockNumber);
    }

    @Override
    public void execute() {
        log.info("执行LockOrderTask，任务信息: {} ", this);
        try {
            // One lookup supplies both chains' connection data and the config whose chain id keys
            // the block height at the end. The bridge skip checks read the bridge's own state for
            // this order, and any value other than PENDING counts as already locked.
            TaskUtils.ScTaskInfo taskInfo = TaskUtils.getTaskInfoByChain(orderId, getTaskBeanManager());
            BlockHeightUpdateManager blockHeightUpdateManager =
                    getTaskBeanManager().getBlockHeightUpdateManager();

            // 1. source chain lock order
            TransactionReceipt sourceChainReceipt = TransactionUtils.sendTxWithRetry(
                    taskInfo.sourceBridgeContractAddress(),
                    taskInfo.sourceWeb3j(),
                    taskInfo.sourceChainCredentials(),
                    SCOrderBridge::load,
                    contract -> ((SCOrderBridge)contract).lockSourceAsset(orderId), // 上链重试操作
                    orderId,
                    getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(), // 最大重试次数
                    (contract, orderId) -> // 当前交易是否已经成功
                                ((SCOrderBridge)contract).state(orderId).send()
                                        .intValue() != BridgeStatus.PENDING.getValue()
            );
            // Source lock failed: the target chain is never touched, and the settlement contract
            // is told that both sides are LOCK_FAILED.
            if (!TransactionUtils.checkTransactionReceipt(sourceChainReceipt)) {
                log.error("LockOrderTask失败, source lock失败, sourceChainReceipt: {}", sourceChainReceipt);

                // No lock hash exists, so both hash arguments are empty byte arrays; the receipt
                // of this write is only logged, not checked.
                TransactionReceipt scChainReceipt = TransactionUtils.sendTxWithRetry(
                        getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                        getTaskBeanManager().getWeb3j(),
                        getTaskBeanManager().getCredentials(),
                        SCOrder::load,
                        contract -> ((SCOrder)contract).lockAsset(orderId,
                                new byte[0],
                                new byte[0],
                                BigInteger.valueOf(BridgeStatus.LOCK_FAILED.getValue()),  // source failed status
                                BigInteger.valueOf(BridgeStatus.LOCK_FAILED.getValue()),  // target failed status
                                "sourceChainReceipt revert"), // 上链重试操作, 交易哈希为空
                        orderId,
                        getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(), // 最大重试次数
                        (contract, orderId) -> // 当前交易是否已经成功
                                // order状态不再是TAKEN
                                ((SCOrder)contract).state(orderId).send()
                                        .intValue() != OrderStatus.TAKEN.getValue()
                );
                log.info("LockOrderTask失败, 交易失败, scChainReceipt: {}", scChainReceipt);
                return;
            } else {
                log.info("执行source LockOrderTask成功, receipt: {}", sourceChainReceipt);
            }

            // 2. target chain lock order
            TransactionReceipt targetChainReceipt = TransactionUtils.sendTxWithRetry(
                    taskInfo.targetBridgeContractAddress(),
                    taskInfo.targetWeb3j(),
                    taskInfo.targetChainCredentials(),
                    SCOrderBridge::load,
                    contract -> ((SCOrderBridge)contract).lockTargetAsset(orderId), // 上链重试操作
                    orderId,
                    getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(), // 最大重试次数
                    (contract, orderId) -> // 当前交易是否已经成功
                        ((SCOrderBridge)contract).state(orderId).send()
                                .intValue() != BridgeStatus.PENDING.getValue()
            );
            // Target lock failed after the source lock succeeded: the settlement contract records
            // source LOCKED and target LOCK_FAILED, and the source bridge lock is left as it is.
            if (!TransactionUtils.checkTransactionReceipt(targetChainReceipt)) {
                log.error("LockOrderTask失败, Target lock 失败, receipt: {}", targetChainReceipt);

                TransactionReceipt scChainReceipt = TransactionUtils.sendTxWithRetry(
                        getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                        getTaskBeanManager().getWeb3j(),
                        getTaskBeanManager().getCredentials(),
                        SCOrder::load,
                        contract -> ((SCOrder)contract).lockAsset(orderId,
                                new byte[0],
                                new byte[0],
                                BigInteger.valueOf(BridgeStatus.LOCKED.getValue()),  // source success status
                                BigInteger.valueOf(BridgeStatus.LOCK_FAILED.getValue()),  // target failed status
                                "targetChainReceipt revert"), // 上链重试操作, 交易哈希为空
                        orderId,
                        getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(), // 最大重试次数
                        (contract, orderId) -> // 当前交易是否已经成功
                            // order状态不再是TAKEN
                            ((SCOrder)contract).state(orderId).send()
                                    .intValue() != OrderStatus.TAKEN.getValue()
                );
                log.info("LockOrderTask失败, 交易失败, scChainReceipt: {}", scChainReceipt);
                return;
            } else {
                log.info("执行target LockOrderTask成功, receipt: {}", targetChainReceipt);
            }

            // Both lock receipts have passed checkTransactionReceipt at this point, and their
            // hashes are what step 3 records.
            log.info("执行order: {} sc LockOrderTask, sourceChainReceipt: {}, targetChainReceipt: {}",
                    Hex.toHexString(orderId),
                    sourceChainReceipt.getTransactionHash(),
                    targetChainReceipt.getTransactionHash());
            // 3. settlement chain set lock 成功状态
            TransactionReceipt scChainReceipt = TransactionUtils.sendTxWithRetry(
                    getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                    getTaskBeanManager().getWeb3j(),
                    getTaskBeanManager().getCredentials(),
                    SCOrder::load,
                    contract -> ((SCOrder)contract).lockAsset(orderId,
                                Hex.decode(sourceChainReceipt.getTransactionHash().replaceFirst("^0[xX]", "")),
                                Hex.decode(targetChainReceipt.getTransactionHash().replaceFirst("^0[xX]", "")),
                            BigInteger.valueOf(BridgeStatus.LOCKED.getValue()),  // source success status
                            BigInteger.valueOf(BridgeStatus.LOCKED.getValue()),  // target success status
                            ""), // 上链重试操作
                    orderId,
                    getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(), // 最大重试次数
                    (contract, orderId) -> // 当前交易是否已经成功
                                // order状态不再是TAKEN
                                ((SCOrder)contract).state(orderId).send()
                                        .intValue() != OrderStatus.TAKEN.getValue()
            );

            // A failed settlement record returns without an error log and without updating the
            // block height, and the task still ends without an exception.
            if (!TransactionUtils.checkTransactionReceipt(scChainReceipt)) {
                return;
            } else {
                log.info("执行order: {} sc LockOrderTask成功, receipt: {}", Hex.toHexString(orderId), scChainReceipt);
            }

            // The block-height key here is the UTF-8 bytes of the chain id's string form from the
            // task info config.
            blockHeightUpdateManager.setBlockNumber(taskInfo.blockchainConfig().getChainId()
                    .toString().getBytes(StandardCharsets.UTF_8), blockNumber);
        } catch (Exception e) {
            // Every exception, including those from the contract calls' send, is rethrown wrapped,
            // so the caller sees the task as failed.
            log.error("执行LockOrderTask失败, 错误", e);
            throw new RuntimeException(e);
        }
        log.info("执行LockOrderTask成功");
    }
}

/*
 * Completes an order by releasing its locked assets on two bridge chains and recording the outcome
 * on the settlement order contract. execute first loads per-order chain details, stops if the
 * settlement contract does not show the order as LOCKED, and checks the supplied secret against
 * the order's hash lock. It then unlocks the target-chain asset, then the source-chain asset, and
 * finally calls unlockAsset on the settlement contract with both transaction hashes. If either
 * bridge step fails, unlockAsset is called instead with the bridge statuses reached so far and the
 * failure text, and the task returns.
 */
package com.solsavia.settlement.task;

import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scorderbridge.SCOrderBridge;
import com.solsavia.settlement.model.BridgeStatus;
import com.solsavia.settlement.model.OrderStatus;
import com.solsavia.settlement.utils.HashUtils;
import com.solsavia.settlement.utils.TaskUtils;
import com.solsavia.settlement.utils.TransactionUtils;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class UnlockOrderTask extends BaseTask {
    private static final Logger log = LoggerFactory.getLogger(UnlockOrderTask.class);

    private final byte[] orderId;
    private byte[] chainId;
    private final BigInteger blockNumber;
    /**
     * Preimage of the order's hash lock; it is sent to both bridge contracts and to the settlement
     * contract.
     */
    private final byte[] secret;

    public UnlockOrderTask(byte[] orderId, byte[] secret, BigInteger blockNumber) {
        this.orderId = orderId;
        this.secret = secret;
        this.blockNumber = blockNumber;
    }

    @Override
    public String toString() {
        return String.format("UnlockOrderTask{orderId=%s, secret=%s, blockNumber=%s}",
                Hex.toHexString(orderId),
                Hex.toHexString(secret),
                blockNumber);
    }

    @Override
    public void execute() {

        log.info("执行UnlockOrderTask，任务信息: {} ", this);

        try {
            // Holds the hash lock, plus the Web3j client, credentials and bridge address for both
            // the source and the target chain of this order.
            TaskUtils.ScTaskInfo taskInfoByChain = TaskUtils.getTaskInfoByChain(orderId, getTaskBeanManager());

            // Reading the state first means a repeated task for an order that has already moved
            // past LOCKED ends here without sending any transaction.
            int orderStatus = getTaskBeanManager().getScOrder().state(orderId).send().intValue();
            if (orderStatus != OrderStatus.LOCKED.getValue()) {
                log.info("order {} status not match, orderStatus: {}", Hex.toHexString(orderId), orderStatus);
                return;
            }

            log.info("unlock order {}, orderStatus: {}", Hex.toHexString(orderId), orderStatus);
            byte[] hashlock = taskInfoByChain.hashLock();

            // 哈希secret
            byte[] calculatedHash = HashUtils.keccak256(secret);

            // 对比hashlock和calculatedHash
            if (!HashUtils.compareBytes(calculatedHash, hashlock)) {
                // 不匹配, 抛出异常
                log.warn("hash does not match: calculatedHash={}, hash lock={}",
                        Hex.toHexString(calculatedHash),
                        Hex.toHexString(hashlock));
                throw new RuntimeException("hash does not match");
            }

            // 匹配, 释放对目标链的锁定资产
            log.info("unlock target chain");
            // The target chain is unlocked first; the source chain is tried only after the target
            // receipt passes the check, so a target failure leaves the source asset locked.
            TransactionReceipt targetChainReceipt = TransactionUtils.sendTxWithRetry(
                    taskInfoByChain.targetBridgeContractAddress(),
                    taskInfoByChain.targetWeb3j(),
                    taskInfoByChain.targetChainCredentials(),
                    SCOrderBridge::load,
                    contract -> ((SCOrderBridge) contract).unlockTargetAsset(orderId, secret),
                    orderId,
                    getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(),
                    (contract, orderId) -> ((SCOrderBridge) contract).state(orderId).send()
                            .intValue() != BridgeStatus.LOCKED.getValue());

            // On a target failure, both bridge statuses are recorded as LOCKED, with empty byte
            // arrays in both hash positions, since neither bridge was unlocked.
            if (!TransactionUtils.checkTransactionReceipt(targetChainReceipt)) {
                log.error("UnlockOrderTask 失败, 交易失败, receipt: {}", targetChainReceipt);
                String errorMsg;
                // The error text is the receipt's toString when a receipt exists, or a fixed note
                // when the helper returned none.
                if (targetChainReceipt != null) {
                    // 交易失败, 返回交易信息
                    errorMsg = targetChainReceipt.toString();
                } else {
                    // 没有交易回执
                    errorMsg = "Receipt is null";
                }
                // 在结算合约上记录解锁失败的状态
                TransactionReceipt scChainReceipt = TransactionUtils.sendTxWithRetry(
                        getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                        getTaskBeanManager().getWeb3j(),
                        getTaskBeanManager().getCredentials(),
                        SCOrder::load,
                        contract -> ((SCOrder) contract).unlockAsset(orderId, secret, new byte[0], new byte[0], BigInteger.valueOf(BridgeStatus.LOCKED.getValue()), BigInteger.valueOf(BridgeStatus.LOCKED.getValue()), errorMsg),
                        orderId,
                        getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(),
                        (contract, orderId) -> ((SCOrder) contract).state(orderId).send().intValue() != OrderStatus.LOCKED.getValue());

                log.warn("UnlockOrderTask 失败, 交易失败, scChainReceipt: {}", scChainReceipt);
                return;
            }

            log.info("执行target UnlockOrderTask 成功, receipt: {}", targetChainReceipt);

            log.info("unlock source chain, secret: {}", Hex.toHexString(secret));
            TransactionReceipt sourceChainReceipt = TransactionUtils.sendTxWithRetry(
                    taskInfoByChain.sourceBridgeContractAddress(),
                    taskInfoByChain.sourceWeb3j(),
                    taskInfoByChain.sourceChainCredentials(),
                    SCOrderBridge::load,
                    contract -> ((SCOrderBridge) contract).unlockSourceAsset(orderId, secret),
                    orderId,
                    getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(),
                    (contract, orderId) -> ((SCOrderBridge) contract).state(orderId).send().intValue()
                            != BridgeStatus.LOCKED.getValue());

            // The target is already unlocked at this point, so the failure record carries the
            // target transaction hash, with the source status LOCKED and the target status
            // UNLOCKED.
            if (!TransactionUtils.checkTransactionReceipt(sourceChainReceipt)) {
                // 交易失败
                log.error("UnlockOrderTask 失败, 交易失败, receipt: {}", sourceChainReceipt);

                String errorMsg;
                if (sourceChainReceipt != null) {
                    // 交易失败, 返回交易信息
                    errorMsg = sourceChainReceipt.toString();
                } else {
                    // 没有交易回执
                    errorMsg = "Receipt is null";
                }
                // 在结算合约上记录解锁失败的状态
                TransactionReceipt scChainReceipt = TransactionUtils.sendTxWithRetry(
                        getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                        getTaskBeanManager().getWeb3j(),
                        getTaskBeanManager().getCredentials(),
                        SCOrder::load,
                        contract -> ((SCOrder) contract).unlockAsset(orderId, secret, new byte[0],
                                Hex.decode(targetChainReceipt.getTransactionHash().replaceFirst("^0[xX]", "")),
                                BigInteger.valueOf(BridgeStatus.LOCKED.getValue()), BigInteger.valueOf(BridgeStatus.UNLOCKED.getValue()), errorMsg),
                        orderId,
                        getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(),
                        (contract, orderId) -> ((SCOrder) contract).state(orderId).send().intValue() != OrderStatus.LOCKED.getValue());

                log.info("UnlockOrderTask 失败, 交易失败, scChainReceipt: {}", scChainReceipt);
                return;
            }

            // A receipt that passes the check but carries no transaction hash is taken, as the log
            // says, to mean the source was already unlocked; the task then returns without writing
            // the final settlement record.
            if (sourceChainReceipt.getTransactionHash() == null) {
                // 已经解锁
                log.info("already unlocked, orderId: {}", Hex.toHexString(orderId));
                return;
            }

            log.info("unlock source chain, receipt: {}", sourceChainReceipt);

            log.info("unlock target chain, targetChainReceipt: {}, targetChainReceipt: {}", targetChainReceipt.getTransactionHash(), targetChainReceipt.getBlockHash());
            // The argument order, matching the failure calls above, is source hash, target hash,
            // source status, target status, then error text; here both statuses are UNLOCKED.
            // Hex.decode expects bare hex digits, so each web3j hash has its 0x prefix stripped
            // first: 0xab12 becomes ab12, which decodes to the bytes 0xab and 0x12.
            TransactionReceipt scChainReceipt = TransactionUtils.sendTxWithRetry(
                    getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                    getTaskBeanManager().getWeb3j(),
                    getTaskBeanManager().getCredentials(),
                    SCOrder::load,
                    contract -> ((SCOrder) contract).unlockAsset(orderId, secret,
                            Hex.decode(sourceChainReceipt.getTransactionHash().replaceFirst("^0[xX]", "")),
                            Hex.decode(targetChainReceipt.getTransactionHash().replaceFirst("^0[xX]", "")),
                            BigInteger.valueOf(BridgeStatus.UNLOCKED.getValue()),
                            BigInteger.valueOf(BridgeStatus.UNLOCKED.getValue()),
                            ""),
                    orderId,
                    getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(),
                    (contract, orderId) -> ((SCOrder) contract).state(orderId).send().intValue() != OrderStatus.LOCKED.getValue());

            // A failed settlement record only logs and returns, which also skips the success log
            // at the end of the method.
            if (!TransactionUtils.checkTransactionReceipt(scChainReceipt)) {
                log.info("UnlockOrderTask 失败, 交易失败, scChainReceipt: {}", scChainReceipt);
                // 交易上链失败
                return;
            }

            log.info("执行 order {} sc unlockOrderTask 成功, receipt: {}", Hex.toHexString(orderId), scChainReceipt);
        } catch (Exception e) {
            log.error("执行unlockOrderTask失败, 错误", e);
            // Every exception, including the hash mismatch, leaves as a RuntimeException. The
            // returns inside the try also bypass the final log, so it is reached only when all
            // three transactions succeed.
            throw new RuntimeException(e);
        }

        log.info("执行unlockOrderTask成功");
    }

}

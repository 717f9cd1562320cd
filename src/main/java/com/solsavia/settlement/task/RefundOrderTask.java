/*
 * Refunds the locked asset of an expired order on the side that expired, then records the refund
 * on the settlement order contract. execute reads the order from the settlement contract and picks
 * the target or source asset id from orderStatus. It sends a refund to that chain's bridge only
 * when that side's recorded status is LOCKED. The bridge address and signing key come from
 * BlockchainConfig's chain key map, and the connection comes from ChainWeb3jManager. The
 * settlement write that marks the side REFUNDED is sent whether or not a bridge refund happened,
 * and it carries the bridge refund's transaction hash.
 */
package com.solsavia.settlement.task;

import com.solsavia.settlement.adapter.ChainWeb3jManager;
import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scorderbridge.SCOrderBridge;
import com.solsavia.settlement.blockchain.generated.scsettings.SCSettings;
import com.solsavia.settlement.config.BlockchainConfig;
import com.solsavia.settlement.model.BridgeStatus;
import com.solsavia.settlement.model.OrderStatus;
import com.solsavia.settlement.utils.TransactionUtils;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.gas.DefaultGasProvider;

public class RefundOrderTask extends BaseTask {
    private static final Logger log = LoggerFactory.getLogger(RefundOrderTask.class);
    private final byte[] orderId;
    /**
     * Only TARGET_EXPIRED and SOURCE_EXPIRED are handled; any other value throws before any
     * transaction is sent.
     */
    private final OrderStatus orderStatus;
    private final BigInteger blockNumber;

    public RefundOrderTask(byte[] orderId, OrderStatus orderStatus, BigInteger blockNumber) {
        this.orderId = orderId;
        this.orderStatus = orderStatus;
        this.blockNumber = blockNumber;
    }

    @Override
    public String toString() {
        return String.format("RefundOrderTask{orderId=%s, blockNumber=%s}",
                Hex.toHexString(orderId),
                blockNumber);
    }

    @Override
    public void execute() {
        log.info("执行RefundOrderTask，任务信息: {} ", this);
        try {
            SCOrder scOrder = getTaskBeanManager().getScOrder();
            log.info("获取scOrder address: {} ", scOrder.getContractAddress());
            // The order is read through the shared settlement contract instance; its core supplies
            // both asset ids, while its top-level fields hold the per-side bridge statuses.
            SCOrder.Order taskOrder = scOrder.getOrderById(orderId).send();
            SCOrder.OrderCore taskCore = taskOrder.core;

            BigInteger assetId = null;
            // Becomes true only when the expired side's recorded status is LOCKED: TARGET_EXPIRED
            // checks targetStatus with targetAssetId, and SOURCE_EXPIRED uses the source fields.
            boolean isRefundFlag = false;
            // Starts with hash 0x00 and no status; when no bridge refund is sent, this hash is
            // what step 6 records after the prefix is stripped and decoded.
            TransactionReceipt transactionReceipt = new TransactionReceipt();
            transactionReceipt.setTransactionHash("0x00");
            // 1. 获取退款链的assetId，检查order的锁定状态
            if (orderStatus.equals(OrderStatus.TARGET_EXPIRED)) {
                assetId = taskCore.targetAssetId;
                log.info("Refund Task: {}, targetChain assetId: {}", Hex.toHexString(orderId), assetId);
                // 2. 目标链资产处于锁定状态才执行退款
                if (taskOrder.targetStatus.intValue() == BridgeStatus.LOCKED.getValue()) {
                    log.info("Refund Task: {}, targetStatus: {}", Hex.toHexString(orderId), taskOrder.targetStatus.intValue());
                    isRefundFlag = true;
                } else {
                    log.info("Refund Task false: {}, targetStatus: {}", Hex.toHexString(orderId), taskOrder.targetStatus);
                }

            } else if (orderStatus.equals(OrderStatus.SOURCE_EXPIRED)) {
                assetId = taskCore.sourceAssetId;
                log.info("Refund Task: {}, sourceChain assetId: {}", Hex.toHexString(orderId), assetId);
                if (taskOrder.sourceStatus.intValue() == BridgeStatus.LOCKED.getValue()) {
                    log.info("Refund Task: {}, sourceStatus: {}", Hex.toHexString(orderId), taskOrder.sourceStatus.intValue());
                    isRefundFlag = true;
                } else {
                    log.info("Refund Task false: {}, sourceStatus: {}", Hex.toHexString(orderId), taskOrder.sourceStatus.intValue());
                }
            } else {
                log.warn("orderStatus unknown, status: {}", orderStatus);
                throw new RuntimeException("orderStatus unknown");
            }

            if (isRefundFlag) {
                log.info("isRefundFlag true Refund Task: {}, assetId: {}", Hex.toHexString(orderId), assetId);
                // 3. 获取退款链的bridge地址
                SCSettings assetConfig = getTaskBeanManager().getAssetConfig();
                // The asset id resolves to a chain whose id, as a hex string, keys chainKeyMap;
                // entry 0 of that list is the hex private key and entry 1 the bridge contract
                // address.
                SCSettings.ChainInfo chain = assetConfig.getChainInfoByAssetId(assetId).send();
                BlockchainConfig blockchainConfig = getTaskBeanManager().getBlockchainConfig();
                String chainPrivateKey = blockchainConfig.getChainKeyMap().get(Hex.toHexString(chain.chainId)).get(0);
                String chainAddress = blockchainConfig.getChainKeyMap().get(Hex.toHexString(chain.chainId)).get(1);
                // 4. 获取退款链的资产信息
                SCSettings.AssetInfo asset = assetConfig.getAssetInfo(assetId).send();
                log.info("Refund Task: {}, sourceChain: {}, contract address: {}", Hex.toHexString(orderId), chain.chainName, chainAddress);

                // 5. 根据orderStatus调用退款链的bridge合约对应的退款方法
                ChainWeb3jManager chainConnectionManager = getTaskBeanManager().getChainWeb3jManager();
                // The connection is looked up by the chain id from getAssetInfo, not from the
                // chain info read above, and an unconnected chain throws before the key is
                // checked.
                if (!chainConnectionManager.isConnected(asset.chainId)) {
                    log.error("Refund Task: {}, chainId: {}, web3j not connect", Hex.toHexString(orderId), Hex.toHexString(asset.chainId));
                    throw new RuntimeException("web3j not connect");
                }
                Web3j web3j = chainConnectionManager.getWeb3j(asset.chainId);

                // 构造密钥对 签名
                if (chainPrivateKey == null) {
                    log.error("Refund Task: {}, chainPrivateKey is null", Hex.toHexString(orderId));
                    throw new RuntimeException("Refund Task chainPrivateKey is null");
                }

                // The hex private key is decoded to bytes to build the key pair whose Credentials
                // sign the bridge refund.
                ECKeyPair chainKeyPair = ECKeyPair.create(Hex.decode(chainPrivateKey));
                Credentials chainCredentials = Credentials.create(chainKeyPair);
                // 构造bridge合约对象
                SCOrderBridge chainBridge = SCOrderBridge.load(chainAddress, web3j, chainCredentials, new DefaultGasProvider());
                // This bridge object, built with web3j's DefaultGasProvider, is used here only to
                // log its address; the retried sends below load their own instance through
                // SCOrderBridge::load.
                log.info("Refund Task: {}, chainBridge address: {}", Hex.toHexString(orderId), chainBridge.getContractAddress());

                // 如果是SOURCE_EXPIRED，退款Source资产
                if (orderStatus.equals(OrderStatus.SOURCE_EXPIRED)) {
                    log.info("Refund Task: {}, sourceChain: {}", Hex.toHexString(orderId), assetId);
                    // The same status branch chosen in step 1 selects refundSourceAsset or
                    // refundTargetAsset, and the skip check counts any bridge state other than
                    // LOCKED as a refund already done.
                    transactionReceipt = TransactionUtils.sendTxWithRetry(
                            chainAddress,
                            web3j,
                            chainCredentials,
                            SCOrderBridge::load,
                            contract -> ((SCOrderBridge) contract).refundSourceAsset(orderId), // 上链重试操作
                            orderId,
                            getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(), // 最大重试次数
                            (contract, orderId) -> ((SCOrderBridge) contract).state(orderId).send()
                                    .intValue() != BridgeStatus.LOCKED.getValue()
                    );

                    // 如果是TARGET_EXPIRED，退款Target资产
                } else if (orderStatus.equals(OrderStatus.TARGET_EXPIRED)) {
                    log.info("Refund Task: {}, targetChain: {}", Hex.toHexString(orderId), assetId);
                    transactionReceipt = TransactionUtils.sendTxWithRetry(
                            chainAddress,
                            web3j,
                            chainCredentials,
                            SCOrderBridge::load,
                            contract -> ((SCOrderBridge) contract).refundTargetAsset(orderId), // 上链重试操作
                            orderId,
                            getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(), // 最大重试次数
                            (contract, orderId) -> ((SCOrderBridge) contract).state(orderId).send()
                                    .intValue() != BridgeStatus.LOCKED.getValue()
                    );
                }

                // A reverted bridge refund throws and skips step 6, so the settlement order keeps
                // its recorded LOCKED status.
                if (transactionReceipt.getStatus().equals("0x0")) {
                    log.error("Refund Task 失败, 交易失败, receipt: {}", transactionReceipt);
                    throw new RuntimeException("交易失败, receipt: " + transactionReceipt);
                }
            }
            // Reached both after a successful bridge refund and when no refund was needed; the
            // logged hash is either the bridge refund's hash or the initial 0x00.
            log.info("refund for settlement chain, orderid: {}, transactionReceipt: {}",
                    Hex.toHexString(orderId), transactionReceipt.getTransactionHash());
            // 6. 在settle的合约修改退款状态为REFUNDED
            TransactionReceipt scChainReceipt;
            // The status picks the settlement method, refundTargetAsset or refundSourceAsset, and
            // each sets that side to REFUNDED with the bridge hash and the status name as the
            // reason.
            if (orderStatus.equals(OrderStatus.TARGET_EXPIRED)) {
                log.info("Refund Task: {}, targetChain: {}", Hex.toHexString(orderId), assetId);
                // The receipt is copied into an effectively final local so the lambda below can
                // capture it.
                TransactionReceipt finalTransactionReceipt = transactionReceipt;
                // The skip check always returns false, so the helper never treats this write as
                // already done.
                scChainReceipt = TransactionUtils.sendTxWithRetry(
                        getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                        getTaskBeanManager().getWeb3j(),
                        getTaskBeanManager().getCredentials(),
                        SCOrder::load,
                        contract -> ((SCOrder) contract).refundTargetAsset(orderId,
                                Hex.decode(finalTransactionReceipt.getTransactionHash().replaceFirst("^0[xX]", "")),
                                BigInteger.valueOf(BridgeStatus.REFUNDED.getValue()),  // target status是REFUNDED
                                "OrderStatus.TARGET_EXPIRED"),
                        orderId,
                        getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(), // 最大重试次数
                        (contract, orderId) -> false); // 当前交易是否已经成功: 无论交易成功必须调用交易
            } else if (orderStatus.equals(OrderStatus.SOURCE_EXPIRED)) {
                log.info("Refund Task: {}, sourceChain: {}", Hex.toHexString(orderId), assetId);
                TransactionReceipt finalTransactionReceipt = transactionReceipt;
                scChainReceipt = TransactionUtils.sendTxWithRetry(
                        getTaskBeanManager().getBlockchainConfig().getContractOrderAddress(),
                        getTaskBeanManager().getWeb3j(),
                        getTaskBeanManager().getCredentials(),
                        SCOrder::load,
                        contract -> ((SCOrder) contract).refundSourceAsset(orderId,
                                Hex.decode(finalTransactionReceipt.getTransactionHash().replaceFirst("^0[xX]", "")),
                                BigInteger.valueOf(BridgeStatus.REFUNDED.getValue()),  // source status是REFUNDED
                                "OrderStatus.SOURCE_EXPIRED"),
                        orderId,
                        getTaskBeanManager().getSettlementConfig().getTaskRetryMaxCount(), // 最大重试次数
                        (contract, orderId) -> false); // 当前交易是否已经成功: 无论交易成功必须调用交易
            } else {
                log.warn("orderStatus unknown, status: {}", orderStatus);
                throw new RuntimeException("orderStatus unknown");
            }

            // Like a bridge revert, a reverted settlement write throws, and the catch below
            // wraps it again.
            if (scChainReceipt.getStatus().equals("0x0")) {
                log.error("RefundOrderTask 失败, 交易失败, receipt: {}", scChainReceipt);
                throw new RuntimeException("交易失败, receipt: " + scChainReceipt);
            } else {
                log.info("执行order {} RefundOrderTask成功, receipt: {}", Hex.toHexString(orderId), scChainReceipt);
            }

        } catch (Exception e) {
            // Every failure, including those thrown inside the try, leaves here as a
            // RuntimeException wrapping the cause.
            log.error("refund failed, error message:", e);
            throw new RuntimeException(e);
        }
    }
}

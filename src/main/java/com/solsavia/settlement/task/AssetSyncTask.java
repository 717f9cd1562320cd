/*
 * Runs two scheduled jobs. The first reads chain settings from the settings contract, opens a
 * web3j connection to each EVM chain not yet connected, and starts a bridge-contract event
 * listener on it. The second runs every 3 seconds, fetches refundable orders from the order
 * contract and queues refund tasks. The refund job does nothing until the config job has finished
 * a full pass without an exception, which the volatile assetsSynced flag records. A chain whose ID
 * has no entry in the local chain key map, or whose listener cannot be created, is disconnected.
 */
package com.solsavia.settlement.task;

import com.solsavia.settlement.adapter.ChainWeb3jManager;
import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scsettings.SCSettings;
import com.solsavia.settlement.config.BlockchainConfig;
import com.solsavia.settlement.event.evm.BridgeContractEventListenerFactory;
import com.solsavia.settlement.model.ChainType;
import com.solsavia.settlement.model.OrderStatus;

import java.math.BigInteger;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.web3j.protocol.Web3j;
import org.web3j.tuples.generated.Tuple3;

/**
 * 同步链上的链配置并开启合约监听
 * 1. 获取链上的链信息，连接未连接的链并监听桥合约
 * 2. 定时拉取待退款订单并创建退款任务
 */
@Component
public class AssetSyncTask {
    private static final Logger log = LoggerFactory.getLogger(AssetSyncTask.class);

    private final ChainWeb3jManager chainConnectionManager;
    private final BridgeContractEventListenerFactory bridgeContractEventListenerFactory;
    private final SCSettings assetConfig;
    private final SCOrder scOrder;
    private final TaskManager taskManager;
    private final BlockchainConfig blockchainConfig;

    private volatile boolean assetsSynced = false; // 链配置同步完成后才开始退款同步

    @Autowired
    public AssetSyncTask(BlockchainConfig blockchainConfig,
                         ChainWeb3jManager chainConnectionManager,
                         BridgeContractEventListenerFactory bridgeContractEventListenerFactory,
                         SCSettings assetConfig,
                         SCOrder scOrder,
                         TaskManager taskManager) {
        this.chainConnectionManager = chainConnectionManager;
        this.blockchainConfig = blockchainConfig;
        this.bridgeContractEventListenerFactory = bridgeContractEventListenerFactory;
        this.assetConfig = assetConfig;
        this.scOrder = scOrder;
        this.taskManager = taskManager;
    }

    /**
     * Starts at once and repeats every 3,000 ms. Until a config sync has succeeded, it returns
     * right away.
     */
    @Scheduled(initialDelay = 0, fixedRate =  3000)
    public void syncRefund(){
        if (!assetsSynced) {
            log.info("Assets not synced yet, skip refund sync.");
            return;
        }
        try {
            log.debug("Sync refund from blockchain");
            // Passed as the limit to each of the two contract queries below.
            int limit = 10;
            // 查询target 上等待退款的订单
            // Target-expired and source-expired orders are fetched separately and queued with the
            // matching status.
            Tuple3<List<BigInteger>, List<BigInteger>, List<byte[]>> targetOrdersInfos = scOrder.getRefundableOrders(BigInteger.valueOf(limit), BigInteger.valueOf(OrderStatus.TARGET_EXPIRED.getValue())).send();
            // Only the third list of the tuple, the order IDs, is used; the other two lists are
            // ignored.
            List<byte[]> targetOrderIds = targetOrdersInfos.getValue3();
            for (int i = 0; i < targetOrderIds.size(); i++) {
                byte[] orderId = targetOrderIds.get(i);
                log.info("Sync target refund order: {}", Hex.toHexString(orderId));
                RefundOrderTask task = new RefundOrderTask(orderId, OrderStatus.TARGET_EXPIRED, BigInteger.ZERO);
                // Whether an order returned by repeated polls is queued more than once depends on
                // TaskManager.createTask.
                taskManager.createTask(task);
            }
            // 查询source 上等待退款的订单

            Tuple3<List<BigInteger>, List<BigInteger>, List<byte[]>> sourceOrdersInfos = scOrder.getRefundableOrders(BigInteger.valueOf(limit), BigInteger.valueOf(OrderStatus.SOURCE_EXPIRED.getValue())).send();
            List<byte[]> sourceOrderIds = sourceOrdersInfos.getValue3();
            for (int i = 0; i < sourceOrderIds.size(); i++) {
                byte[] orderId = sourceOrderIds.get(i);
                log.info("Sync source refund order: {}", Hex.toHexString(orderId));
                RefundOrderTask task = new RefundOrderTask(orderId, OrderStatus.SOURCE_EXPIRED, BigInteger.ZERO);
                taskManager.createTask(task);
            }



        }catch (Exception e){
            // Any failure, including a failed contract call, is wrapped and thrown out of the
            // scheduled method. Target-expired tasks already queued in this run stay queued.
            throw new RuntimeException(e);
        }
    }

    /**
     * 3,000,000 ms is 50 minutes. Connected chains are skipped, so each run only handles chains
     * not yet connected; a chain that gets no listener is disconnected again.
     */
    @Scheduled(initialDelay = 0, fixedRate = 3000000L)
    public void syncGlobalConfig() {
        try {
            log.info("Sync assets from blockchain");
            // One call returns every chain the settings contract lists. A failure here ends the
            // run before assetsSynced is set.
            List<SCSettings.ChainInfo> chainInfos = assetConfig.getAllChainInfos().send();
            log.info("Chain size: {}", chainInfos.size());
            for (SCSettings.ChainInfo chainInfo : chainInfos) {
                byte[] chainId = chainInfo.chainId;
                // Connected chains are skipped entirely, so a listener is only checked or created
                // when a chain is not connected at the start of the run.
                if (!chainConnectionManager.isConnected(chainId)) {
                    log.info("Chain[{}][url:{}] is not connected, try to connect", chainInfo.chainName, chainInfo.rpcUrl);
                    // chainType is compared with the EVM code 0. Solana and Bitcoin codes fall
                    // through to the warning branch.
                    if (chainInfo.chainType.intValue() == ChainType.EVM.getValue()) {
                        log.info("EVM Chain[{}] is not connected, try to connect", chainInfo.chainName);
                        chainConnectionManager.buildWeb3j(chainId, chainInfo.rpcUrl);
                        // 获取链连接
                        Web3j connectWeb3j = chainConnectionManager.getWeb3j(chainId);
                        // When buildWeb3j leaves no connection, getWeb3j gives null and nothing
                        // more is done for this chain in this run.
                        if (connectWeb3j == null) {
                            log.warn("Chain[{}][url:{}] is not connected,", chainInfo.chainName, chainInfo.rpcUrl);
                        } else {
                            log.info("Chain[{}][url:{}] is connected,", chainInfo.chainName, chainInfo.rpcUrl);
                            // 开启监听
                            String chainIdKey = Hex.toHexString(chainId);
                            log.info("Looking for chainId key: {}, chainId length: {}", chainIdKey, chainId.length);
                            List<String> chainKeyList = blockchainConfig.getChainKeyMap().get(chainIdKey);
                            log.info("Chain[{}] key map: {}", chainInfo.chainName, chainKeyList);
                            if (chainKeyList != null) {
                                // Index 1 of the chain's key list is taken as the bridge contract
                                // address. A list with fewer than two entries throws here; the
                                // outer catch logs it and the run ends.
                                String bridgeAddress = chainKeyList.get(1);
                                log.info("Chain[{}] id: {}, contract[{}] is connected", chainInfo.chainName, Hex.toHexString(chainId), bridgeAddress);
                                // Checks by chain ID and address, so a listener already created
                                // for this pair is not created again after a reconnect.
                                if (!bridgeContractEventListenerFactory.isListen(chainId, bridgeAddress)) {
                                    log.info("Chain[{}] contract[{}] is not listen, try to listen", chainInfo.chainName, bridgeAddress);
                                    try {
                                        bridgeContractEventListenerFactory.create(connectWeb3j, chainId, bridgeAddress);
                                    } catch (RuntimeException e) {
                                        // 断开连接，下次同步重新连接并监听
                                        chainConnectionManager.closeConnect(chainId);
                                        // Rethrowing leaves the loop, so chains after this one
                                        // wait for the next run, and assetsSynced is not set in
                                        // this run.
                                        throw e;
                                    }

                                }
                                log.info("Chain[{}] id: {}, contract[{}] is listen", chainInfo.chainName, Hex.toHexString(chainId), bridgeAddress);
                            } else {
                                log.warn("Chain[{}] is not support, chainId: {}, available keys: {}", chainInfo.chainName, chainIdKey, blockchainConfig.getChainKeyMap().keySet());
                                // 没有监听就断开连接，下次同步再检查配置
                                chainConnectionManager.closeConnect(chainId);
                            }
                        }
                    } else {
                        // Logged by raw type code. These chains stay unconnected and are seen
                        // again on every run.
                        log.warn("{} Chain[{}] is not connected, not support", chainInfo.chainType.intValue(), chainInfo.chainName);
                    }
                }
            }
            log.info("All chain is listened");
            // Reached only when the loop finishes without an exception. Once true it stays true,
            // even if a later run fails.
            assetsSynced = true; // 设置标志为true
        } catch (Exception e) {
            // Errors are logged and swallowed, so assetsSynced keeps its previous value and the
            // next scheduled run tries again.
            log.error("Failed to sync assets from blockchain", e);
        }

    }
}

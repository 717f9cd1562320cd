/*
 * Gathers everything a settlement task needs to act on one order across two chains. It reads the
 * order from the order contract and maps its source and target asset ids to chain and asset
 * records through the settings contract. It then picks a connected Web3j client for each asset's
 * chain id and builds signing credentials and a bridge address from the configured key list for
 * each chain. Every contract read is a blocking send(), and any missing or unconnected piece stops
 * the call with a RuntimeException instead of returning a partial result. The result is one
 * ScTaskInfo record that carries both clients, both credentials, both addresses and the order's
 * hashlock.
 */
package com.solsavia.settlement.utils;

import com.solsavia.settlement.adapter.ChainWeb3jManager;
import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scsettings.SCSettings;
import com.solsavia.settlement.config.BlockchainConfig;
import com.solsavia.settlement.task.TaskBeanManager;

import java.math.BigInteger;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.bouncycastle.util.encoders.Hex;
import org.jetbrains.annotations.NotNull;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.protocol.Web3j;

@Slf4j
public class TaskUtils {

    /**
     * 根据链上信息获取任务相关的参数
     */
    @NotNull
    public static ScTaskInfo getTaskInfoByChain(byte[] orderId, TaskBeanManager taskBeanManager) throws Exception {
        // The existence check runs before getOrderById. The null checks on the order and its core
        // stop a null from reaching the field reads and logging below.
        SCOrder scOrder = taskBeanManager.getScOrder();
        log.info("获取scOrder address: {} ", scOrder.getContractAddress());
        boolean isOrderExists = scOrder.isOrderExists(orderId).send();
        if (!isOrderExists) {
            log.warn("orderId:{} not exist", orderId);
            throw new RuntimeException("orderId not exist");
        }
        SCOrder.Order taskOrder = scOrder.getOrderById(orderId).send();
        if (taskOrder == null) {
            log.warn("orderId:{} not exist", orderId);
            throw new RuntimeException("orderId not exist");
        }
        SCOrder.OrderCore taskCore = taskOrder.core;
        if (taskCore == null) {
            log.warn("orderId:{} not exist", orderId);
            throw new RuntimeException("orderId not exist");
        }
        log.info("Task: {}, taskCore info: sourceAssetId: {}, targetAssetId: {}, sourceAmount: {}, targetAmount: {}, hashlock: {}, " +
                        "expirationTime: {}, makerAccount: {}, makerReceiver: {}, takerAccount: {}, takerReceiver: {}",
                Hex.toHexString(orderId),
                taskCore.sourceAssetId,
                taskCore.targetAssetId,
                taskCore.sourceAmount,
                taskCore.targetAmount,
                Hex.toHexString(taskCore.hashlock),
                taskCore.expirationTime,
                Hex.toHexString(taskCore.makerAccount),
                Hex.toHexString(taskCore.makerReceiver),
                Hex.toHexString(taskCore.takerAccount),
                Hex.toHexString(taskCore.takerReceiver));
        // Each asset id drives two settings reads, one for chain info and one for asset info, and
        // the source and target sides resolve the same way.
        BigInteger sourceAssetId = taskCore.sourceAssetId;
        BigInteger targetAssetId = taskCore.targetAssetId;
        SCSettings assetConfig = taskBeanManager.getAssetConfig();

        // 链信息
        SCSettings.ChainInfo sourceChain;
        // Two different chain ids are used. The one on the chain info (sourceChain.chainId) keys
        // the private-key config below. The one on the asset info (sourceAsset.chainId) selects
        // the Web3j connection.
        sourceChain = assetConfig.getChainInfoByAssetId(sourceAssetId).send();
        // 资产信息包括 chain id
        SCSettings.AssetInfo sourceAsset = assetConfig.getAssetInfo(sourceAssetId).send();
        log.info("Task: {}, sourceChain: {}", Hex.toHexString(orderId), sourceChain.chainName);

        SCSettings.ChainInfo targetChain = assetConfig.getChainInfoByAssetId(targetAssetId).send();
        SCSettings.AssetInfo targetAsset = assetConfig.getAssetInfo(targetAssetId).send();
        log.info("Task: {}, targetChain: {}", Hex.toHexString(orderId), targetChain.chainName);

        ChainWeb3jManager chainConnectionManager = taskBeanManager.getChainWeb3jManager();
        // isConnected is checked before getWeb3j, so an unconnected chain fails here with a named
        // error rather than later inside a send.
        if (!chainConnectionManager.isConnected(sourceAsset.chainId)) {
            log.error("Task: {}, chainId: {}, sourceWeb3j not connect", Hex.toHexString(orderId), Hex.toHexString(sourceAsset.chainId));
            throw new RuntimeException("sourceWeb3j not connect");
        }
        Web3j sourceWeb3j = chainConnectionManager.getWeb3j(sourceAsset.chainId);

        if (!chainConnectionManager.isConnected(targetAsset.chainId)) {
            log.error("Task: {}, chainId: {}, targetWeb3j not connect", Hex.toHexString(orderId), Hex.toHexString(targetAsset.chainId));
            throw new RuntimeException("targetWeb3j not connect");
        }
        Web3j targetWeb3j = chainConnectionManager.getWeb3j(targetAsset.chainId);

        BlockchainConfig blockchainConfig = taskBeanManager.getBlockchainConfig();

        // 检查源链配置是否存在
        String sourceChainIdHex = Hex.toHexString(sourceChain.chainId);
        // The config map is keyed by Hex.toHexString of the chain id bytes, which yields lowercase
        // hex without a prefix. For example, bytes {0x01, 0xAB} look up "01ab", so config keys
        // must be written in that form or the lookup returns null.
        List<String> sourceChainKeyList = blockchainConfig.getChainKeyMap().get(sourceChainIdHex);
        if (sourceChainKeyList == null) {
            log.error("Task: {}, sourceChain chainId: {} not found in blockchain config", Hex.toHexString(orderId), sourceChainIdHex);
            throw new RuntimeException("sourceChain chainId not found in blockchain config: " + sourceChainIdHex);
        }
        // The list layout is positional: index 0 holds the private key in hex and index 1 holds
        // the bridge contract address. Fewer than two entries is rejected, and any entries past
        // index 1 are ignored.
        if (sourceChainKeyList.size() < 2) {
            log.error("Task: {}, sourceChain chainId: {} config incomplete", Hex.toHexString(orderId), sourceChainIdHex);
            throw new RuntimeException("sourceChain config incomplete for chainId: " + sourceChainIdHex);
        }
        String sourceChainPrivateKey = sourceChainKeyList.get(0);
        String sourceBridgeContractAddress = sourceChainKeyList.get(1);
        // Only the key is null-checked. The address from index 1 is passed into the result as it
        // stands.
        if (sourceChainPrivateKey == null) {
            log.error("Task: {}, sourceChainPrivateKey is null", Hex.toHexString(orderId));
            throw new RuntimeException("sourceChainPrivateKey is null");
        }
        // Hex.decode turns the key string into bytes, and a malformed hex string throws there.
        // ECKeyPair.create treats the bytes as the private scalar and derives the public key,
        // whose address Credentials uses for signing.
        ECKeyPair sourceChainKeyPair = ECKeyPair.create(Hex.decode(sourceChainPrivateKey));
        Credentials sourceChainCredentials = Credentials.create(sourceChainKeyPair);

        // 检查目标链配置是否存在
        String targetChainIdHex = Hex.toHexString(targetChain.chainId);
        // Same checks as the source side, applied to the target chain's entry.
        List<String> targetChainKeyList = blockchainConfig.getChainKeyMap().get(targetChainIdHex);
        if (targetChainKeyList == null) {
            log.error("Task: {}, targetChain chainId: {} not found in blockchain config", Hex.toHexString(orderId), targetChainIdHex);
            throw new RuntimeException("targetChain chainId not found in blockchain config: " + targetChainIdHex);
        }
        if (targetChainKeyList.size() < 2) {
            log.error("Task: {}, targetChain chainId: {} config incomplete", Hex.toHexString(orderId), targetChainIdHex);
            throw new RuntimeException("targetChain config incomplete for chainId: " + targetChainIdHex);
        }
        String targetChainPrivateKey = targetChainKeyList.get(0);
        String targetBridgeContractAddress = targetChainKeyList.get(1);
        if (targetChainPrivateKey == null) {
            log.error("Task: {}, targetChainPrivateKey is null", Hex.toHexString(orderId));
            throw new RuntimeException("targetChainPrivateKey is null");
        }
        ECKeyPair targetChainKeyPair = ECKeyPair.create(Hex.decode(targetChainPrivateKey));
        Credentials targetChainCredentials = Credentials.create(targetChainKeyPair);

        // The record stores the hashlock array that came from the order core. The record's
        // canonical constructor does not copy it.
        return new ScTaskInfo(blockchainConfig, sourceWeb3j, targetWeb3j, sourceChainCredentials, targetChainCredentials, sourceBridgeContractAddress, targetBridgeContractAddress, taskCore.hashlock);
    }

    /**
     * Immutable carrier that ties the source and target clients, credentials and bridge addresses
     * together for later transaction sends.
     */
    public record ScTaskInfo(BlockchainConfig blockchainConfig, Web3j sourceWeb3j, Web3j targetWeb3j,
                             Credentials sourceChainCredentials, Credentials targetChainCredentials,
                             String sourceBridgeContractAddress, String targetBridgeContractAddress,
                             byte[] hashLock){
    }

}

/*
 * Creates and tracks one bridge event listener per chain and contract address. create reads the
 * chain's stored block height, starts a listener from that height and records it in a map.
 * isListen checks the map, and stopListen removes the entry and disposes the listener's
 * subscriptions.
 */
package com.solsavia.settlement.event.evm;

import com.solsavia.settlement.repository.ChainBlockHeightRepository;
import com.solsavia.settlement.task.TaskManager;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.web3j.protocol.Web3j;

@Component
public class BridgeContractEventListenerFactory {
    private static final Logger log = LoggerFactory.getLogger(BridgeContractEventListenerFactory.class);
    private final ChainBlockHeightRepository chainBlockHeightRepository;
    private final TaskManager taskManager;
    /**
     * The key is Arrays.toString of the chain id, then ":" and the address, for example "[1,
     * 2]:0xabc". Byte arrays compare by identity, so they cannot be keys directly. Address strings
     * compare exactly, so different letter case gives different keys.
     */
    private final Map<String, BridgeContractEventListener> web3jContractAddressMap = new HashMap<>();

    @Autowired
    public BridgeContractEventListenerFactory(
            TaskManager taskManager,
            ChainBlockHeightRepository chainBlockHeightRepository)
    {
        this.taskManager = taskManager;
        this.chainBlockHeightRepository = chainBlockHeightRepository;
    }

    public void create(Web3j web3j, byte[] chainId, String contractAddress) {
        BigInteger blockNumber =
                chainBlockHeightRepository.findBlockHeightOrZero(chainId);

        log.info("读取链{} 到 db 中区块高度 {}", Hex.toHexString(chainId), blockNumber);

        BridgeContractEventListener bridgeContractEventListener =
                new BridgeContractEventListener(
                        web3j,
                        contractAddress,
                        this.taskManager, blockNumber);
        // The listener starts before it is recorded, so isListen reports false until startListen
        // returns.
        bridgeContractEventListener.startListen(chainId);

        // 放入正在监听的 map
        web3jContractAddressMap.put(String.format("%s:%s", Arrays.toString(chainId), contractAddress), bridgeContractEventListener);
    }

    public boolean isListen(byte[] chainId, String contractAddress) {
        return web3jContractAddressMap.get(String.format("%s:%s", Arrays.toString(chainId), contractAddress)) != null;
    }

    public void stopListen(byte[] chainId, String contractAddress) {
        // Removing first means an unknown key does nothing, and a stopped listener can no longer
        // be found.
        BridgeContractEventListener listener = web3jContractAddressMap.remove(String.format("%s:%s", Arrays.toString(chainId), contractAddress));
        if (listener != null) {
            listener.stopListen(chainId, contractAddress);
        }
    }
}

/*
 * Keeps one Web3j client per chain id in a concurrent map that every method shares. buildWeb3j
 * registers a client, getWeb3j looks it up, closeConnect removes and shuts one down, and closeAll
 * runs at bean destruction.
 */
package com.solsavia.settlement.adapter;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Async;

@Component
public class ChainWeb3jManager {

    private static final Logger log = LoggerFactory.getLogger(ChainWeb3jManager.class);
    /**
     * Keys are lowercase hex of the chain id bytes, so arrays with equal content share one entry;
     * for example {0x01, 0xa4} becomes "01a4".
     */
    private final Map<String, Web3j> web3jMap = new ConcurrentHashMap<>();

    /**
     * 创建一条chainId到Web3j的映射
     *
     * @param chainId
     * @param rpcUrl
     */
    public void buildWeb3j(byte[] chainId, String rpcUrl) {
        long pollingIntervalMs = 100000;//毫秒
        // If the key already exists, the existing client is kept and rpcUrl is ignored. A second
        // call with a new URL therefore needs closeConnect first.
        web3jMap.computeIfAbsent(Hex.toHexString(chainId), k -> Web3j.build(new HttpService(rpcUrl), pollingIntervalMs, Async.defaultExecutorService()));
    }

    public Web3j getWeb3j(byte[] chainId) {
        return web3jMap.get(Hex.toHexString(chainId));
    }

    public void forEachWeb3j() {
        web3jMap.forEach((key, value) -> {
            log.info("key: {}, value: {}", key, value);
        });
    }

    /**
     * 断开连接
     *
     * @param chainId
     */
    public void closeConnect(byte[] chainId) {
        // Removing before shutdown means getWeb3j stops returning the client before it closes.
        Web3j web3j = web3jMap.remove(Hex.toHexString(chainId));
        if (web3j != null) {
            web3j.shutdown();
        }
    }

    /**
     * 检查是否已为该 chainId 创建 Web3j 客户端
     *
     * @return true 如果已创建，false 如果未创建
     */
    public boolean isConnected(byte[] chainId) {
        // Only checks that the map has an entry; it sends nothing to the node.
        return web3jMap.containsKey(Hex.toHexString(chainId));
    }


    /**
     * 关闭所有 Web3j 客户端连接
     */
    @PreDestroy
    public void closeAll() {
        web3jMap.values().forEach(web3j -> web3j.shutdown());
        web3jMap.clear();
    }

}

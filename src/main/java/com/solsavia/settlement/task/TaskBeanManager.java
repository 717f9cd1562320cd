/*
 * Spring singleton that gathers the shared dependencies order tasks need: the settlement and
 * blockchain configuration, the Web3j client and signing Credentials, a ChainWeb3jManager, the
 * BlockHeightUpdateManager, and the SCOrder and SCSettings contract wrappers. Each is injected
 * once through the constructor and exposed by a plain getter, with no other state or logic. Task
 * objects are built with their own constructors rather than by Spring, so they reach these beans
 * through the instance that TaskManager.createTask attaches to them.
 */
package com.solsavia.settlement.task;

import com.solsavia.settlement.adapter.ChainWeb3jManager;
import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scsettings.SCSettings;
import com.solsavia.settlement.config.BlockchainConfig;
import com.solsavia.settlement.config.SettlementConfig;
import com.solsavia.settlement.service.BlockHeightUpdateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;

@Component
public class TaskBeanManager {
    private static final Logger log = LoggerFactory.getLogger(TaskBeanManager.class);

    private final SettlementConfig settlementConfig;
    private final Web3j web3j;
    private final Credentials credentials;
    private final ChainWeb3jManager chainWeb3jManager;
    private final BlockchainConfig blockchainConfig;
    private final BlockHeightUpdateManager blockHeightUpdateManager;
    /**
     * Contract wrapper that tasks use for read calls such as state, and for logging its address.
     */
    private final SCOrder scOrder;
    private final SCSettings assetConfig;

    /**
     * All eight collaborators are required constructor arguments, so Spring fails at startup if
     * any bean is missing, instead of a task failing later at run time.
     */
    @Autowired
    public TaskBeanManager(SettlementConfig settlementConfig,
                           Web3j web3j, Credentials credentials,
                           ChainWeb3jManager chainWeb3jManager,
                           BlockchainConfig blockchainConfig,
                           BlockHeightUpdateManager blockHeightUpdateManager, SCOrder scOrder, SCSettings assetConfig) {
        this.settlementConfig = settlementConfig;
        this.web3j = web3j;
        this.credentials = credentials;
        this.chainWeb3jManager = chainWeb3jManager;
        this.blockchainConfig = blockchainConfig;
        this.blockHeightUpdateManager = blockHeightUpdateManager;
        this.assetConfig = assetConfig;
        this.scOrder=scOrder;
    }

    public SettlementConfig getSettlementConfig() {
        return settlementConfig;
    }

    public Web3j getWeb3j() {
        return web3j;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public ChainWeb3jManager getChainWeb3jManager() {
        return chainWeb3jManager;
    }

    public BlockchainConfig getBlockchainConfig() {
        return blockchainConfig;
    }

    public BlockHeightUpdateManager getBlockHeightUpdateManager() {
        return blockHeightUpdateManager;
    }

    public SCOrder getScOrder() {
        return scOrder;
    }

    public SCSettings getAssetConfig() {
        return assetConfig;
    }
}

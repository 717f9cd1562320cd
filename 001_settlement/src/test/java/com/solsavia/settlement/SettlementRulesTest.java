package com.solsavia.settlement;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.solsavia.settlement.adapter.ChainWeb3jManager;
import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scsettings.SCSettings;
import com.solsavia.settlement.config.BlockchainConfig;
import com.solsavia.settlement.config.SettlementConfig;
import com.solsavia.settlement.event.evm.BridgeContractEventListenerFactory;
import com.solsavia.settlement.event.sc.SCOrderContractEventListener;
import com.solsavia.settlement.model.OrderStatus;
import com.solsavia.settlement.repository.ChainBlockHeightRepository;
import com.solsavia.settlement.service.BlockHeightUpdateManager;
import com.solsavia.settlement.task.AssetSyncTask;
import com.solsavia.settlement.task.BaseTask;
import com.solsavia.settlement.task.LockOrderTask;
import com.solsavia.settlement.task.RefundOrderTask;
import com.solsavia.settlement.task.TaskBeanManager;
import com.solsavia.settlement.task.TaskManager;
import com.solsavia.settlement.utils.TaskUtils;
import com.solsavia.settlement.utils.TransactionUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.utils.Numeric;

/**
 * The rules and error paths the jobs rest on, on orders written straight to SCOrder. The SCOrder
 * listener is stopped, so a taken order here is locked only by the task a test runs.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class SettlementRulesTest {
    private static final int LOCK_FAILED = 2, REFUNDED = 4;

    @Autowired
    SCOrder scOrder;
    @Autowired
    SCSettings assetConfig;
    @Autowired
    Web3j web3j;
    @Autowired
    Credentials credentials;
    @Autowired
    BlockchainConfig blockchainConfig;
    @Autowired
    TaskBeanManager taskBeanManager;
    @Autowired
    TaskManager taskManager;
    @Autowired
    ChainWeb3jManager chainWeb3jManager;
    @Autowired
    BlockHeightUpdateManager blockHeightUpdateManager;
    @Autowired
    ChainBlockHeightRepository heights;
    @Autowired
    SCOrderContractEventListener scOrderListener;
    @Autowired
    TestRestTemplate http;

    @BeforeEach
    void stopScOrderListenerOnceBridgeChainsAreConnected() {
        scOrderListener.stopListen();
        await().atMost(60, SECONDS).until(() -> chainWeb3jManager.isConnected(Hex.decode("0002")));
    }

    @Test
    void chainWithoutKeyMapEntryIsNotListened() {
        BlockchainConfig config = configWithout("0002");
        BridgeContractEventListenerFactory factory = new BridgeContractEventListenerFactory(taskManager, heights);
        ChainWeb3jManager manager = new ChainWeb3jManager();
        new AssetSyncTask(config, manager, factory, assetConfig, scOrder, taskManager).syncGlobalConfig();
        manager.closeAll();
        assertTrue(factory.isListen(Hex.decode("0001"), bridge("0001")));
        assertFalse(factory.isListen(Hex.decode("0002"), bridge("0002")));
    }

    @Test
    void sendTxWithRetryPlaceholders() throws Exception {
        byte[] orderId = newOrderId();
        BigInteger nonce = nonce();
        TransactionReceipt processed = TransactionUtils.sendTxWithRetry(blockchainConfig.getContractOrderAddress(), web3j, credentials,
                SCOrder::load, contract -> ((SCOrder) contract).takeOrder(orderId), orderId, 3, (contract, id) -> true);
        assertEquals("0x1", processed.getStatus());
        assertEquals("0x00", processed.getTransactionHash());
        assertEquals(nonce, nonce());

        // takeOrder on an unknown order reverts every time
        TransactionReceipt exhausted = TransactionUtils.sendTxWithRetry(blockchainConfig.getContractOrderAddress(), web3j, credentials,
                SCOrder::load, contract -> ((SCOrder) contract).takeOrder(orderId), orderId, 1, (contract, id) -> false);
        assertEquals("0x0", exhausted.getStatus());
        assertFalse(TransactionUtils.checkTransactionReceipt(exhausted));
        assertFalse(TransactionUtils.checkTransactionReceipt(null));
    }

    @Test
    void taskInfoNeedsAKnownOrderAndAKeyMapEntryForBothChains() throws Exception {
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> TaskUtils.getTaskInfoByChain(newOrderId(), taskBeanManager));
        assertEquals("orderId not exist", unknown.getMessage());

        byte[] orderId = takenOrder();
        RuntimeException noKey = assertThrows(RuntimeException.class,
                () -> TaskUtils.getTaskInfoByChain(orderId, beansWith(configWithout("0002"))));
        assertTrue(noKey.getMessage().startsWith("targetChain chainId not found"));
    }

    @Test
    void failedSourceLockRecordsLockFailedForBothSides() throws Exception {
        byte[] orderId = takenOrder();
        // 源链私钥没有余额, source lock 失败
        Map<String, List<String>> keyMap = new HashMap<>(blockchainConfig.getChainKeyMap());
        keyMap.put("0001", List.of(Numeric.toHexStringNoPrefixZeroPadded(Keys.createEcKeyPair().getPrivateKey(), 64), bridge("0001")));
        BlockchainConfig config = configWith(keyMap);
        run(new LockOrderTask(orderId, BigInteger.ZERO), beansWith(config));

        SCOrder.Order order = scOrder.getOrderById(orderId).send();
        assertEquals(List.of(LOCK_FAILED, LOCK_FAILED), List.of(order.sourceStatus.intValue(), order.targetStatus.intValue()));
        assertEquals(0, ChainDriver.run("state", "0x" + Hex.toHexString(orderId)).get("bridges").get("0001").asInt());
    }

    @Test
    void refundOfASideThatIsNotLockedOnlyMarksItRefunded() throws Exception {
        byte[] orderId = takenOrder();
        scOrder.lockAsset(orderId, new byte[0], new byte[0], BigInteger.valueOf(LOCK_FAILED), BigInteger.valueOf(LOCK_FAILED), "").send();
        run(new RefundOrderTask(orderId, OrderStatus.TARGET_EXPIRED, BigInteger.ZERO), taskBeanManager);

        assertEquals(REFUNDED, scOrder.getOrderById(orderId).send().targetStatus.intValue());
        // 没有桥上的退款交易, 记录的是占位哈希
        assertEquals("0x00", ChainDriver.run("state", "0x" + Hex.toHexString(orderId)).get("targetTxHash").asText());
    }

    @Test
    void takerRejectAnswersSuccessEvenForBadBase64() {
        JsonNode answer = http.postForObject("/api/v1/router/taker/reject", Map.of("orderId", "not base64!"), JsonNode.class);
        assertEquals(200, answer.get("code").asInt());
    }

    private byte[] newOrderId() {
        return Hash.sha3(String.valueOf(System.nanoTime()).getBytes());
    }

    /** An order from asset 1 (chain 0001) to asset 2 (chain 0002), taken on SCOrder. */
    private byte[] takenOrder() throws Exception {
        byte[] orderId = newOrderId();
        scOrder.createOrder(new SCOrder.OrderCore(orderId, new byte[20], new byte[20], new byte[0], new byte[0],
                BigInteger.ONE, BigInteger.TWO, BigInteger.ONE, BigInteger.ONE, Hash.sha3(orderId), BigInteger.valueOf(Long.MAX_VALUE))).send();
        scOrder.takeOrder(orderId).send();
        return orderId;
    }

    private BigInteger nonce() throws Exception {
        return web3j.ethGetTransactionCount(credentials.getAddress(), DefaultBlockParameterName.LATEST).send().getTransactionCount();
    }

    private String bridge(String chainId) {
        return blockchainConfig.getChainKeyMap().get(chainId).get(1);
    }

    private BlockchainConfig configWithout(String chainId) {
        Map<String, List<String>> keyMap = new HashMap<>(blockchainConfig.getChainKeyMap());
        keyMap.remove(chainId);
        return configWith(keyMap);
    }

    private BlockchainConfig configWith(Map<String, List<String>> keyMap) {
        BlockchainConfig config = new BlockchainConfig();
        config.setContractOrderAddress(blockchainConfig.getContractOrderAddress());
        config.setChainId(blockchainConfig.getChainId());
        config.setChainKeyMap(keyMap);
        return config;
    }

    /** The service's beans with another config, and one try per transaction. */
    private TaskBeanManager beansWith(BlockchainConfig config) {
        SettlementConfig settlementConfig = new SettlementConfig();
        settlementConfig.setTaskRetryMaxCount(1);
        return new TaskBeanManager(settlementConfig, web3j, credentials, chainWeb3jManager, config,
                blockHeightUpdateManager, scOrder, assetConfig);
    }

    private static void run(BaseTask task, TaskBeanManager beans) {
        task.setTaskBeanManager(beans);
        task.run();
    }
}

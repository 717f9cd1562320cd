/*
 * Checks single rules and error paths outside the full flow. These cover listener setup driven by
 * the key map, a stopped bridge listener delivering no more events, sendTxWithRetry's placeholder
 * receipts, task info lookups, and what lock, unlock and refund tasks record when one side fails.
 * Orders are created and taken directly on SCOrder. Tasks run on the test thread through a
 * TaskBeanManager built from a copied BlockchainConfig with a single retry. An unfunded key makes
 * just one bridge's transactions fail, so a test can check which side's status SCOrder records.
 */
package com.solsavia.settlement;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsavia.settlement.adapter.ChainWeb3jManager;
import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scsettings.SCSettings;
import com.solsavia.settlement.config.BlockchainConfig;
import com.solsavia.settlement.config.SettlementConfig;
import com.solsavia.settlement.event.evm.BridgeContractEventListenerFactory;
import com.solsavia.settlement.event.sc.SCOrderContractEventListener;
import com.solsavia.settlement.model.BridgeStatus;
import com.solsavia.settlement.model.OrderStatus;
import com.solsavia.settlement.repository.ChainBlockHeightRepository;
import com.solsavia.settlement.service.BlockHeightUpdateManager;
import com.solsavia.settlement.task.AssetSyncTask;
import com.solsavia.settlement.task.BaseTask;
import com.solsavia.settlement.task.LockOrderTask;
import com.solsavia.settlement.task.RefundOrderTask;
import com.solsavia.settlement.task.TaskBeanManager;
import com.solsavia.settlement.task.TaskManager;
import com.solsavia.settlement.task.UnlockOrderTask;
import com.solsavia.settlement.utils.TaskUtils;
import com.solsavia.settlement.utils.TransactionUtils;

import java.math.BigInteger;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.RemoteCall;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Async;
import org.web3j.utils.Numeric;

/**
 * The rules and error paths the jobs rest on, on orders written straight to SCOrder. The SCOrder
 * listener is stopped, so a taken order here is locked only by the task a test runs.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class SettlementRulesTest {
    /**
     * Bridge status codes are taken from BridgeStatus as ints, so they compare directly with the
     * contract's status fields after intValue.
     */
    private static final int PENDING = BridgeStatus.PENDING.getValue(), LOCKED = BridgeStatus.LOCKED.getValue(),
            LOCK_FAILED = BridgeStatus.LOCK_FAILED.getValue(), UNLOCKED = BridgeStatus.UNLOCKED.getValue(),
            REFUNDED = BridgeStatus.REFUNDED.getValue();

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

    @BeforeEach
    void stopScOrderListenerOnceBridgeChainsAreConnected() {
        // Stopping the listener before each test keeps the service from acting on orders written
        // here. Waiting for chain 0002 makes sure the bridge clients the tasks use are connected.
        scOrderListener.stopListen();
        await().atMost(60, SECONDS).until(() -> chainWeb3jManager.isConnected(Hex.decode("0002")));
    }

    @Test
    void chainWithoutKeyMapEntryIsNotListenedUntilTheEntryIsThere() {
        // The config lacks chain 0002, and a new factory and manager keep this sync apart from the
        // service's own listeners.
        BlockchainConfig config = configWithout("0002");
        BridgeContractEventListenerFactory factory = new BridgeContractEventListenerFactory(taskManager, heights);
        ChainWeb3jManager manager = new ChainWeb3jManager();
        AssetSyncTask sync = new AssetSyncTask(config, manager, factory, assetConfig, scOrder, taskManager);
        // The first sync can only listen on 0001, because 0002 has no key map entry.
        sync.syncGlobalConfig();
        assertTrue(factory.isListen(Hex.decode("0001"), bridge("0001")));
        assertFalse(factory.isListen(Hex.decode("0002"), bridge("0002")));

        // 配置补上后, 下一次同步开始监听
        config.getChainKeyMap().put("0002", blockchainConfig.getChainKeyMap().get("0002"));
        // The second sync sees the restored entry; the manager's connections are closed before the
        // final check, and 0002 must still be reported as listened.
        sync.syncGlobalConfig();
        manager.closeAll();
        assertTrue(factory.isListen(Hex.decode("0002"), bridge("0002")));
    }

    @Test
    void stoppedBridgeListenerHandsOnNoMoreEvents() throws Exception {
        // A copy-on-write list, because the listener adds tasks from its polling thread while the
        // test thread reads them.
        List<String> tasks = new CopyOnWriteArrayList<>();
        // Overriding createTask records each task's text instead of running it, so duplicate
        // deliveries can be counted.
        TaskManager recorder = new TaskManager(null, null) {
            @Override
            public void createTask(BaseTask task) {
                tasks.add(task.toString());
            }
        };
        BridgeContractEventListenerFactory factory = new BridgeContractEventListenerFactory(recorder, heights);
        // Polling every 500 ms means the 3 s sleep below spans about six polls, enough for a
        // leftover listener to hand on the same event again.
        Web3j fastPolling = Web3j.build(new HttpService(blockchainConfig.getUrl().getFirst()), 500, Async.defaultExecutorService());
        byte[] chainA = Hex.decode("0001");
        // Create, stop, then create again: if the stop left the first listener polling, two
        // listeners would deliver the same event.
        factory.create(fastPolling, chainA, bridge("0001"));
        factory.stopListen(chainA, bridge("0001"));
        factory.create(fastPolling, chainA, bridge("0001"));

        // substring(2) drops the 0x prefix so the id matches the hex inside each recorded task
        // string.
        String orderId = ChainDriver.run("create", "0001", "0002").get("orderId").asText().substring(2);
        await().atMost(30, SECONDS).until(() -> tasks.stream().anyMatch(task -> task.contains(orderId)));
        // 停掉的监听若还在轮询, 几次轮询内会再交出同一个事件
        Thread.sleep(3000);
        fastPolling.shutdown();
        // Exactly one recorded task may mention the order; two would mean the stopped listener
        // still delivered it.
        assertEquals(1, tasks.stream().filter(task -> task.contains(orderId)).count());
    }

    @Test
    void sendTxWithRetryPlaceholders() throws Exception {
        byte[] orderId = newOrderId();
        BigInteger nonce = nonce();
        // The predicate answers true, so the method returns the 0x1 placeholder before sending; an
        // unchanged account nonce afterwards shows nothing was mined.
        TransactionReceipt processed = TransactionUtils.sendTxWithRetry(blockchainConfig.getContractOrderAddress(), web3j, credentials,
                SCOrder::load, contract -> ((SCOrder) contract).takeOrder(orderId), orderId, 3, (contract, id) -> true);
        assertEquals("0x1", processed.getStatus());
        assertEquals("0x00", processed.getTransactionHash());
        assertEquals(nonce, nonce());

        // takeOrder on an unknown order reverts every time
        TransactionReceipt exhausted = TransactionUtils.sendTxWithRetry(blockchainConfig.getContractOrderAddress(), web3j, credentials,
                SCOrder::load, contract -> ((SCOrder) contract).takeOrder(orderId), orderId, 1, (contract, id) -> false);
        // With maxRetry 1, the revert uses up the only retry and the 0x0 placeholder comes back;
        // checkTransactionReceipt rejects it, as it does null.
        assertEquals("0x0", exhausted.getStatus());
        assertFalse(TransactionUtils.checkTransactionReceipt(exhausted));
        assertFalse(TransactionUtils.checkTransactionReceipt(null));

        // 不返回回执的发送也计入重试次数
        TransactionReceipt noReceipt = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> TransactionUtils.sendTxWithRetry(
                blockchainConfig.getContractOrderAddress(), web3j, credentials,
                SCOrder::load, contract -> new RemoteCall<>(() -> null), orderId, 2, (contract, id) -> false));
        // With maxRetry 2 there are two random delays of at most 9999 ms each, under 20 s in
        // total, well inside the 60 s limit.
        assertEquals("0x0", noReceipt.getStatus());
    }

    @Test
    void taskInfoNeedsAKnownOrderAndAKeyMapEntryForBothChains() throws Exception {
        // A fresh id that is not on SCOrder must fail with exactly this message.
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> TaskUtils.getTaskInfoByChain(newOrderId(), taskBeanManager));
        assertEquals("orderId not exist", unknown.getMessage());

        byte[] orderId = takenOrder();
        // The order is known, but the key map lacks 0002, so the lookup fails on the target chain;
        // only the message prefix is checked.
        RuntimeException noKey = assertThrows(RuntimeException.class,
                () -> TaskUtils.getTaskInfoByChain(orderId, beansWith(configWithout("0002"))));
        assertTrue(noKey.getMessage().startsWith("targetChain chainId not found"));
    }

    @Test
    void failedSourceLockRecordsLockFailedForBothSides() throws Exception {
        byte[] orderId = takenOrder();
        // Only chain 0001's key is unfunded, so the source-side lock fails.
        run(new LockOrderTask(orderId, BigInteger.ZERO), beansWith(configWithUnfundedKey("0001")));

        SCOrder.Order order = scOrder.getOrderById(orderId).send();
        // SCOrder records LOCK_FAILED for both sides even though only the source failed, and the
        // 0001 bridge stays PENDING.
        assertEquals(List.of(LOCK_FAILED, LOCK_FAILED), List.of(order.sourceStatus.intValue(), order.targetStatus.intValue()));
        assertEquals(PENDING, ChainDriver.run("state", "0x" + Hex.toHexString(orderId)).get("bridges").get("0001").asInt());
    }

    @Test
    void failedBridgeUnlockRecordsEachSideAsItStands() throws Exception {
        // 目标链解锁失败: 两边都还锁着
        byte[] targetFails = lockedOrder();
        // The same id is passed as both of the first two arguments; with chain 0002's key
        // unfunded, the recorded statuses must not change.
        run(new UnlockOrderTask(targetFails, targetFails, BigInteger.ZERO), beansWith(configWithUnfundedKey("0002")));
        SCOrder.Order order = scOrder.getOrderById(targetFails).send();
        assertEquals(List.of(LOCKED, LOCKED), List.of(order.sourceStatus.intValue(), order.targetStatus.intValue()));

        // 目标链已解锁, 源链解锁失败: 记下目标链的解锁和它的交易哈希
        byte[] sourceFails = lockedOrder();
        run(new UnlockOrderTask(sourceFails, sourceFails, BigInteger.ZERO), beansWith(configWithUnfundedKey("0001")));
        order = scOrder.getOrderById(sourceFails).send();
        assertEquals(List.of(LOCKED, UNLOCKED), List.of(order.sourceStatus.intValue(), order.targetStatus.intValue()));
        // The recorded target hash must be a full 66-character transaction hash, not the 0x00
        // placeholder.
        assertEquals(66, ChainDriver.run("state", "0x" + Hex.toHexString(sourceFails)).get("targetTxHash").asText().length());
    }

    @Test
    void failedBridgeRefundIsReportedAsAFailure() throws Exception {
        byte[] orderId = lockedOrder();
        List<Exception> failures = new CopyOnWriteArrayList<>();
        // handleException is overridden to collect errors, so the test can count the reported
        // failures.
        run(new RefundOrderTask(orderId, OrderStatus.TARGET_EXPIRED, BigInteger.ZERO) {
            @Override
            protected void handleException(Exception e) {
                failures.add(e);
            }
        }, beansWith(configWithUnfundedKey("0002")));
        // Exactly one failure is reported, and the target side stays LOCKED on SCOrder.
        assertEquals(1, failures.size());
        assertEquals(LOCKED, scOrder.getOrderById(orderId).send().targetStatus.intValue());
    }

    @Test
    void refundOfASideThatIsNotLockedOnlyMarksItRefunded() throws Exception {
        byte[] orderId = takenOrder();
        // Records LOCK_FAILED for both sides straight on SCOrder, so neither bridge has locked
        // anything.
        scOrder.lockAsset(orderId, new byte[0], new byte[0], BigInteger.valueOf(LOCK_FAILED), BigInteger.valueOf(LOCK_FAILED), "").send();
        // Runs with the service's own beans; the target side must still end REFUNDED without a
        // bridge transaction.
        run(new RefundOrderTask(orderId, OrderStatus.TARGET_EXPIRED, BigInteger.ZERO), taskBeanManager);

        assertEquals(REFUNDED, scOrder.getOrderById(orderId).send().targetStatus.intValue());
        // 没有桥上的退款交易, 记录的是占位哈希
        assertEquals("0x00", ChainDriver.run("state", "0x" + Hex.toHexString(orderId)).get("targetTxHash").asText());
    }

    private byte[] newOrderId() {
        // Keccak-256 of the current nanosecond time gives a new 32-byte id on each call.
        return Hash.sha3(String.valueOf(System.nanoTime()).getBytes());
    }

    /** An order from asset 1 (chain 0001) to asset 2 (chain 0002), taken on SCOrder. */
    private byte[] takenOrder() throws Exception {
        byte[] orderId = newOrderId();
        // Zeroed 20-byte maker fields and empty taker fields, assets 1 and 2, amounts of 1, a
        // hashlock that is the Keccak of the id, and an expiration of Long.MAX_VALUE, far beyond
        // any time these tests advance.
        scOrder.createOrder(new SCOrder.OrderCore(orderId, new byte[20], new byte[20], new byte[0], new byte[0],
                BigInteger.ONE, BigInteger.TWO, BigInteger.ONE, BigInteger.ONE, Hash.sha3(orderId), BigInteger.valueOf(Long.MAX_VALUE))).send();
        scOrder.takeOrder(orderId).send();
        return orderId;
    }

    /** A taken order, locked on both bridges and on SCOrder by the service's LockOrderTask. */
    private byte[] lockedOrder() throws Exception {
        byte[] orderId = takenOrder();
        // Runs with the service's own beans and funded keys, so both sides lock before the order
        // is returned.
        run(new LockOrderTask(orderId, BigInteger.ZERO), taskBeanManager);
        return orderId;
    }

    private BigInteger nonce() throws Exception {
        // LATEST counts only mined transactions, the same count sendTxWithRetry reads.
        return web3j.ethGetTransactionCount(credentials.getAddress(), DefaultBlockParameterName.LATEST).send().getTransactionCount();
    }

    private String bridge(String chainId) {
        // The second entry of the key map list is the chain's bridge address.
        return blockchainConfig.getChainKeyMap().get(chainId).get(1);
    }

    private BlockchainConfig configWithout(String chainId) {
        // Copies the key map, so removing a chain leaves the shared config bean unchanged.
        Map<String, List<String>> keyMap = new HashMap<>(blockchainConfig.getChainKeyMap());
        keyMap.remove(chainId);
        return configWith(keyMap);
    }

    /** The chain's bridge signed for by a new key with no balance, so its transactions fail. */
    private BlockchainConfig configWithUnfundedKey(String chainId) throws Exception {
        Map<String, List<String>> keyMap = new HashMap<>(blockchainConfig.getChainKeyMap());
        // A new random key, hex-encoded and zero-padded to 64 digits, replaces only this chain's
        // signer; the bridge address is kept.
        keyMap.put(chainId, List.of(Numeric.toHexStringNoPrefixZeroPadded(Keys.createEcKeyPair().getPrivateKey(), 64), bridge(chainId)));
        return configWith(keyMap);
    }

    private BlockchainConfig configWith(Map<String, List<String>> keyMap) {
        // Only the order contract address, chain id and key map are copied; other fields keep
        // their defaults.
        BlockchainConfig config = new BlockchainConfig();
        config.setContractOrderAddress(blockchainConfig.getContractOrderAddress());
        config.setChainId(blockchainConfig.getChainId());
        config.setChainKeyMap(keyMap);
        return config;
    }

    /** The service's beans with another config, and one try per transaction. */
    private TaskBeanManager beansWith(BlockchainConfig config) {
        SettlementConfig settlementConfig = new SettlementConfig();
        // With a single try, a failing transaction ends its task after one attempt instead of
        // several randomly delayed ones.
        settlementConfig.setTaskRetryMaxCount(1);
        return new TaskBeanManager(settlementConfig, web3j, credentials, chainWeb3jManager, config,
                blockHeightUpdateManager, scOrder, assetConfig);
    }

    private static void run(BaseTask task, TaskBeanManager beans) {
        // run is called directly rather than through TaskManager, so the task finishes on the test
        // thread before the assertions read its results.
        task.setTaskBeanManager(beans);
        task.run();
    }
}

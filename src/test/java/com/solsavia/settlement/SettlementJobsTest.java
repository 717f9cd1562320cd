/*
 * Ordered tests carry four orders through create, take, cancel, lock, unlock, reject and refund,
 * so each test depends on the static order nodes and chain state left by the ones before it.
 * Orders are created and acted on through the chain driver. Reveal and reject go through the HTTP
 * endpoints. Each test then polls the driver's state view, the SCOrder contract or the stored
 * block heights until the service has reacted. DirtiesContext drops the Spring context afterwards,
 * so later test classes start a new one.
 */
package com.solsavia.settlement;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.solsavia.settlement.adapter.ChainWeb3jManager;
import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scsettings.SCSettings;
import com.solsavia.settlement.config.BlockchainConfig;
import com.solsavia.settlement.event.evm.BridgeContractEventListenerFactory;
import com.solsavia.settlement.model.BridgeStatus;
import com.solsavia.settlement.model.OrderStatus;
import com.solsavia.settlement.repository.ChainBlockHeightRepository;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The service's jobs, in order, on orders that the maker and taker of the chain stand-in
 * make. A bridge event reaches the service at the bridge clients' next poll (every 100 s).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@DirtiesContext
class SettlementJobsTest {
    /**
     * Two-byte chain ids, the same ids passed to the driver as the hex strings "0001" and "0002".
     */
    private static final byte[] CHAIN_A = Hex.decode("0001");
    private static final byte[] CHAIN_B = Hex.decode("0002");
    // 合约中的订单终态
    private static final int UNLOCKED = 6, REJECTED = 7, CANCELED = 8, REFUNDED = 9;

    /**
     * These are static because JUnit makes a new instance for each test method; later tests read
     * the orders the third test created.
     */
    private static JsonNode unlockOrder, cancelOrder, rejectOrder, refundOrder;

    @Autowired
    SCOrder scOrder;
    @Autowired
    SCSettings assetConfig;
    @Autowired
    BlockchainConfig blockchainConfig;
    @Autowired
    ChainWeb3jManager chainWeb3jManager;
    @Autowired
    BridgeContractEventListenerFactory listenerFactory;
    @Autowired
    ChainBlockHeightRepository heights;
    @Autowired
    TestRestTemplate http;

    @Test
    @Order(1)
    void startLoadsContractsFromTheSettlementNode() throws Exception {
        // The SCOrder bean must be bound to the configured order contract address.
        assertEquals(blockchainConfig.getContractOrderAddress(), scOrder.getContractAddress());
        assertFalse(scOrder.isOrderExists(new byte[32]).send());
        // Exactly three chains must be registered in SCSettings; the next test expects 0001 and
        // 0002 to be listened on and 0003 to stay unconnected.
        assertEquals(3, assetConfig.getAllChainInfos().send().size());
    }

    @Test
    @Order(2)
    void chainSyncListensOnEveryEvmBridgeAndSkipsTheOthers() {
        // Only chain 0002 is awaited, for up to 60 s; 0001 is then asserted at once, without
        // waiting.
        await().atMost(60, SECONDS).until(() -> listenerFactory.isListen(CHAIN_B, bridge(CHAIN_B)));
        assertTrue(listenerFactory.isListen(CHAIN_A, bridge(CHAIN_A)));
        // Chain 0003 must have no connection in the manager.
        assertFalse(chainWeb3jManager.isConnected(Hex.decode("0003")));
    }

    @Test
    @Order(3)
    void orderCreatedOnBridgeIsCreatedOnScOrder() throws Exception {
        // Three orders are created with chains 0001 then 0002; the reject order is created with
        // the two swapped.
        unlockOrder = ChainDriver.run("create", "0001", "0002");
        cancelOrder = ChainDriver.run("create", "0001", "0002");
        refundOrder = ChainDriver.run("create", "0001", "0002");
        rejectOrder = ChainDriver.run("create", "0002", "0001");
        for (JsonNode order : List.of(unlockOrder, cancelOrder, refundOrder, rejectOrder)) {
            // Each order must reach CREATED on SCOrder; awaitState allows 150 s, which is more
            // than one 100-second bridge poll.
            awaitState(order, OrderStatus.CREATED.getValue());
        }
        // The refund order is the last one created on 0001 and the reject order the only one on
        // 0002, so their blocks are the highest each chain's stored height must reach.
        assertStoredHeight(CHAIN_A, refundOrder);
        assertStoredHeight(CHAIN_B, rejectOrder);
    }

    @Test
    @Order(4)
    void orderTakenOnBridgeIsTakenOnScOrder() throws Exception {
        // Both the unlock and refund orders are taken; only the refund order's state is awaited
        // here, and the sixth test checks both for LOCKED.
        ChainDriver.run("take", unlockOrder.get("orderId").asText(), "0002");
        JsonNode take = ChainDriver.run("take", refundOrder.get("orderId").asText(), "0002");
        // The check uses >= because the service may already have moved the order past TAKEN toward
        // LOCKED by the time the state is read.
        await().atMost(150, SECONDS).until(() -> ChainDriver.state(refundOrder).get("state").asInt() >= OrderStatus.TAKEN.getValue());
        // The take happened on chain 0002, so that chain's stored height must reach the take's
        // block.
        assertStoredHeight(CHAIN_B, take);
    }

    @Test
    @Order(5)
    void orderCanceledOnBridgeIsCanceledOnScOrder() throws Exception {
        JsonNode cancel = ChainDriver.run("cancel", cancelOrder.get("orderId").asText(), "0001");
        // awaitState matches exactly, so this waits for code 8, the contract's cancelled state.
        awaitState(cancelOrder, CANCELED);
        assertStoredHeight(CHAIN_A, cancel);
    }

    @Test
    @Order(6)
    void takenOrderIsLockedOnBothBridges() throws Exception {
        for (JsonNode order : List.of(unlockOrder, refundOrder)) {
            // Both orders must be LOCKED on SCOrder and on both bridges, with each hash 66
            // characters long: a 0x prefix plus 64 hex digits.
            JsonNode state = awaitState(order, OrderStatus.LOCKED.getValue());
            assertEquals(Map.of("0001", BridgeStatus.LOCKED.getValue(), "0002", BridgeStatus.LOCKED.getValue()), bridges(state));
            assertEquals(66, state.get("sourceTxHash").asText().length());
            assertEquals(66, state.get("targetTxHash").asText().length());
        }
    }

    @Test
    @Order(7)
    void revealedSecretUnlocksOnlyALockedOrderWithTheRightSecret() throws Exception {
        // A secret that is not Base64 makes the endpoint answer with code 400 in the body.
        assertEquals(400, reveal(unlockOrder.get("orderIdBase64").asText(), "not base64!").get("code").asInt());
        // 未锁定的订单不处理
        reveal(rejectOrder.get("orderIdBase64").asText(), rejectOrder.get("secretBase64").asText());
        // The reject order was never taken, so even with its own correct secret both bridges stay
        // PENDING.
        assertEquals(Map.of("0001", BridgeStatus.PENDING.getValue(), "0002", BridgeStatus.PENDING.getValue()), bridges(ChainDriver.state(rejectOrder)));
        // 错误的 secret 不解锁
        reveal(unlockOrder.get("orderIdBase64").asText(), refundOrder.get("secretBase64").asText());
        // The refund order's secret does not belong to the unlock order, so the unlock order's
        // bridges must still be LOCKED.
        assertEquals(Map.of("0001", BridgeStatus.LOCKED.getValue(), "0002", BridgeStatus.LOCKED.getValue()), bridges(ChainDriver.state(unlockOrder)));

        // The state is read right after the 200, without waiting, so the unlock must be complete
        // when the endpoint answers: UNLOCKED (6) on SCOrder and on both bridges.
        assertEquals(200, reveal(unlockOrder.get("orderIdBase64").asText(), unlockOrder.get("secretBase64").asText()).get("code").asInt());
        JsonNode state = ChainDriver.state(unlockOrder);
        assertEquals(UNLOCKED, state.get("state").asInt());
        assertEquals(Map.of("0001", BridgeStatus.UNLOCKED.getValue(), "0002", BridgeStatus.UNLOCKED.getValue()), bridges(state));
    }

    @Test
    @Order(8)
    void takerRejectRejectsTheOrder() throws Exception {
        // Bad Base64 gives 400, and the REJECTED (7) state is read straight after the 200, without
        // waiting.
        assertEquals(400, reject("not base64!").get("code").asInt());
        assertEquals(200, reject(rejectOrder.get("orderIdBase64").asText()).get("code").asInt());
        assertEquals(REJECTED, ChainDriver.state(rejectOrder).get("state").asInt());
    }

    @Test
    @Order(9)
    void expiredOrderIsRefundedOnBothSides() throws Exception {
        // The driver moves chain time forward by 172800 s, two days, so the refund order, locked
        // since the sixth test, can expire.
        ChainDriver.run("time", "172800");
        JsonNode state = awaitState(refundOrder, REFUNDED);
        assertEquals(Map.of("0001", BridgeStatus.REFUNDED.getValue(), "0002", BridgeStatus.REFUNDED.getValue()), bridges(state));
        // substring(2) drops the 0x prefix so the id decodes to the same bytes SCOrder returns.
        byte[] orderId = Hex.decode(refundOrder.get("orderId").asText().substring(2));
        for (OrderStatus status : List.of(OrderStatus.TARGET_EXPIRED, OrderStatus.SOURCE_EXPIRED)) {
            // Both expiry statuses are queried; the refunded order's id must be absent from the
            // third returned value for each.
            List<byte[]> refundable = scOrder.getRefundableOrders(BigInteger.TEN, BigInteger.valueOf(status.getValue())).send().getValue3();
            assertTrue(refundable.stream().noneMatch(id -> Hex.toHexString(id).equals(Hex.toHexString(orderId))));
        }
    }

    /**
     * The second entry of a chain's key map list is the bridge address; SettlementRulesTest puts a
     * private key in the first.
     */
    private String bridge(byte[] chainId) {
        return blockchainConfig.getChainKeyMap().get(Hex.toHexString(chainId)).get(1);
    }

    /**
     * Posts a JSON body and returns the response body; the tests assert the body's code field, not
     * the HTTP status.
     */
    private JsonNode reveal(String orderId, String secret) {
        return http.postForObject("/api/v1/router/maker/reveal_secret", Map.of("orderId", orderId, "secret", secret), JsonNode.class);
    }

    private JsonNode reject(String orderId) {
        return http.postForObject("/api/v1/router/taker/reject", Map.of("orderId", orderId), JsonNode.class);
    }

    /**
     * Polls the driver every 2 s for up to 150 s until the state equals the wanted code, then
     * returns that matching state node.
     */
    private static JsonNode awaitState(JsonNode order, int state) {
        return await().atMost(150, SECONDS).pollInterval(2, SECONDS).until(() -> ChainDriver.state(order), s -> s.get("state").asInt() == state);
    }

    /**
     * Reduces the bridges node to a chain-id-to-status map, so one assertEquals covers both sides.
     */
    private static Map<String, Integer> bridges(JsonNode state) {
        return Map.of("0001", state.get("bridges").get("0001").asInt(), "0002", state.get("bridges").get("0002").asInt());
    }

    private void assertStoredHeight(byte[] chainId, JsonNode tx) {
        // Waits up to 30 s for the chain's stored height to reach the block of the given driver
        // transaction.
        await().atMost(30, SECONDS).until(() -> heights.findBlockHeightOrZero(chainId).longValue() >= tx.get("block").asLong());
    }
}

/*
 * Starts the application, creates an order with the chain driver and waits until chain 0001's
 * stored height reaches its block. It then closes the context, creates a second order with nothing
 * running, and starts the application again. The second context must store a height at or past
 * that second order's block.
 */
package com.solsavia.settlement;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.solsavia.settlement.repository.ChainBlockHeightRepository;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * An order created on a bridge while the service is down is relayed after a restart,
 * because the bridge listener resumes from the stored height + 1.
 */
class RestartResumeTest {
    private static final byte[] CHAIN_A = Hex.decode("0001");

    @Test
    void orderCreatedWhileServiceIsDownIsRelayedAfterRestart() throws Exception {
        try (ConfigurableApplicationContext first = start()) {
            // 先让链 A 存下一个高度
            JsonNode before = ChainDriver.run("create", "0001", "0002");
            // The 150-second budget covers startup plus the bridge poll. Passing means a height
            // exists in the repository before shutdown.
            awaitStoredHeight(first, before, 150);
        }
        // The try-with-resources block has already closed the first context, so no listener is
        // running when this order is made.
        JsonNode whileDown = ChainDriver.run("create", "0001", "0002");
        try (ConfigurableApplicationContext second = start()) {
            // 从 LATEST 开始的监听看不到这个订单; 只有重启后的服务能写入这个高度
            awaitStoredHeight(second, whileDown, 60);
        }
    }

    private static ConfigurableApplicationContext start() {
        return new SpringApplicationBuilder(SettlementApplication.class).run("--server.port=0");
    }

    /**
     * Polls once a second until chain 0001's stored height is at least the block the driver
     * reported for tx. Awaitility fails the test if the time runs out.
     */
    private static void awaitStoredHeight(ConfigurableApplicationContext context, JsonNode tx, int seconds) {
        ChainBlockHeightRepository heights = context.getBean(ChainBlockHeightRepository.class);
        await().atMost(seconds, SECONDS).pollInterval(1, SECONDS)
                .until(() -> heights.findBlockHeightOrZero(CHAIN_A).longValue() >= tx.get("block").asLong());
    }
}

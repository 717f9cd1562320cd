package com.solsavia.settlement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/driver.js, the maker and taker of the chain stand-in, and reads its JSON answer.
 */
public final class ChainDriver {

    private ChainDriver() {
    }

    public static JsonNode run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("node", "stubs/driver.js"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("driver failed: " + command);
        }
        return new ObjectMapper().readTree(out);
    }

    /** The order's state on SCOrder and on each bridge, see driver.js state. */
    public static JsonNode state(JsonNode order) throws Exception {
        return run("state", order.get("orderId").asText());
    }
}

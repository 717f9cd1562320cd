/*
 * Binds the blockchain.* properties into fields that Lombok exposes through getters and setters,
 * for use by Web3jConfig and other beans.
 */
package com.solsavia.settlement.config;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "blockchain")
@Data
public class BlockchainConfig {

    /**
     * Web3jConfig connects only to the first entry and throws if the list is empty.
     */
    private List<String> url;
    private Integer chainId;
    private String contractSettingAddress;
    private String contractOrderAddress;
    /**
     * Used in milliseconds for the connect, read and write timeouts.
     */
    private Integer timeout;
    private String privateKey;

    private Map<String, List<String>> chainKeyMap;

    /**
     * Solana 节点私钥
     */
    private String solanaPrivateKey;

    /**
     * Solana 链上项目id
     */
    private String solanaProjectId;
}

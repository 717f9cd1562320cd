/*
 * Builds the Spring beans for the settlement chain. These are one Web3j client on the first
 * configured URL with timeouts, signing credentials from the configured private key, and the
 * SCSettings and SCOrder contract wrappers. Both wrappers are loaded on that same client and those
 * same credentials. Spring resolves the bean parameters by type, so the client and credentials
 * exist before either contract is loaded. A missing URL stops the application context from
 * starting.
 */
package com.solsavia.settlement.config;

import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scsettings.SCSettings;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.gas.DefaultGasProvider;

@Configuration
public class Web3jConfig {

    private static final Logger log = LoggerFactory.getLogger(Web3jConfig.class);

    // 初始化 Web3j 客户端
    @Bean
    public Web3j web3j(BlockchainConfig blockchainConfig) {
        // 使用 OkHttpClient 设置超时
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(blockchainConfig.getTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(blockchainConfig.getTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(blockchainConfig.getTimeout(), TimeUnit.MILLISECONDS);

        // 检查列表是否为空，并获取第一个URL
        if (blockchainConfig.getUrl().isEmpty()) {
            // Throwing here makes bean creation, and so startup, fail.
            throw new IllegalArgumentException("The URL list in BlockchainConfig is empty. Please provide at least one URL.");
        }
        // Any further URLs in the list are not used by this bean.
        String rpcUrl = blockchainConfig.getUrl().getFirst();
        // 创建 HttpService，并设置 OkHttpClient
        HttpService httpService = new HttpService(rpcUrl, builder.build());
        // The node is not contacted here, so a wrong URL only shows up on the first request.
        Web3j web3j = Web3j.build(httpService);
        log.info("Connecting to settlement chain node: {}", rpcUrl);
        return web3j;
    }

    // 初始化 Credentials 对象
    @Bean
    public Credentials credentials(BlockchainConfig blockchainConfig) {
        // Every transaction sent through the contract beans below is signed with this key.
        return Credentials.create(blockchainConfig.getPrivateKey());
    }

    // 初始化 SCSettings合约
    @Bean
    public SCSettings assetConfig(Web3j web3j, Credentials credentials, BlockchainConfig blockchainConfig) {
        log.info("Loading SCSettings contract at address: {}", blockchainConfig.getContractSettingAddress());
        // Each contract gets its own DefaultGasProvider, which uses web3j's fixed default gas
        // price and limit rather than values from the network.
        DefaultGasProvider gasProvider = new DefaultGasProvider();
        return SCSettings.load(blockchainConfig.getContractSettingAddress(), web3j, credentials, gasProvider);
    }

    // 初始化 SCOrder合约
    @Bean
    public SCOrder scOrder(Web3j web3j, Credentials credentials, BlockchainConfig blockchainConfig) {
        log.info("Loading SCOrder contract at address: {}", blockchainConfig.getContractOrderAddress());
        DefaultGasProvider gasProvider = new DefaultGasProvider();
        // The bean uses the same client, credentials and gas settings as the SCSettings bean, just
        // at the order contract address.
        return SCOrder.load(blockchainConfig.getContractOrderAddress(), web3j, credentials, gasProvider);
    }

}

/*
 * Binds settlement.* properties for task retries, falling back to 3 attempts and an interval of
 * 300000.
 */
package com.solsavia.settlement.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "settlement")
@Data
public class SettlementConfig {

    /**
     * 任务调度重试次数
     */
    private Integer taskRetryMaxCount = 3;
    /**
     * 任务调度重试间隔
     */
    private Long taskRetryInterval = 300000L;
}

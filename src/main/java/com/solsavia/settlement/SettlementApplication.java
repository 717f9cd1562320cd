/*
 * Boots the settlement service as a Spring Boot application and turns on Spring's scheduled-task
 * support, so @Scheduled methods run.
 */
package com.solsavia.settlement;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class SettlementApplication {

    public static void main(String[] args) {
        SpringApplication.run(SettlementApplication.class, args);
    }
}

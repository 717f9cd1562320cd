/*
 * Registers itself with OrderTaskQueue at startup, so every task added afterwards runs at once on
 * the thread that called addTask.
 */
package com.solsavia.settlement.task;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class OrderTaskScheduler {
    private static final Logger log = LoggerFactory.getLogger(OrderTaskScheduler.class);

    private final OrderTaskQueue taskQueue;

    /**
     * 当容器激活的时候调用该函数
     */
    @PostConstruct
    public void init() {
        // 将 executeTask 注册为监听器
        taskQueue.setTaskListener(this::executeTask);
    }

    /**
     * Runs the task directly, so an exception from it propagates back to addTask's caller.
     */
    public void executeTask(Runnable task) {
        log.info("从队列取出任务，准备执行...");
        task.run();
    }
}

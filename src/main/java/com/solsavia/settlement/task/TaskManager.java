/*
 * Attaches the shared TaskBeanManager to each task and then places the task on the OrderTaskQueue.
 */
package com.solsavia.settlement.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 任务管理类，统一创建任务
 */
@Component
public class TaskManager {
    private static final Logger log = LoggerFactory.getLogger(TaskManager.class);
    private final OrderTaskQueue orderTaskQueue;
    private final TaskBeanManager taskBeanManager;

    @Autowired
    public TaskManager(OrderTaskQueue orderTaskQueue, TaskBeanManager taskBeanManager) {
        this.orderTaskQueue = orderTaskQueue;
        this.taskBeanManager = taskBeanManager;
    }

    public void createTask(BaseTask task) {
        // This must happen before addTask: a queued task may run at any time, and its execute
        // method reads every dependency through getTaskBeanManager.
        task.setTaskBeanManager(taskBeanManager);
        orderTaskQueue.addTask(task);
    }
}

/*
 * Keeps added tasks in an unbounded FIFO queue and hands each one to an optional listener as soon
 * as it is added.
 */
package com.solsavia.settlement.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class OrderTaskQueue {

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    // 监听器回调函数
    private Consumer<Runnable> taskListener;

    /**
     * 设置任务监听器
     */
    public void setTaskListener(Consumer<Runnable> listener) {
        this.taskListener = listener;
    }

    /**
     * The listener runs synchronously on the caller's thread after the offer; the task stays
     * queued, and only pollTask removes it.
     */
    public void addTask(Runnable task) {
        queue.offer(task);
        // 通知监听器
        if (taskListener != null) {
            taskListener.accept(task);
        }
    }

    /**
     * Returns null when the queue is empty.
     */
    public Runnable pollTask() {
        return queue.poll();
    }
}

/*
 * Base for runnable tasks. The final run method wraps the subclass's execute with start, finish
 * and error logs, and passes any Exception to handleException, which does nothing unless a
 * subclass overrides it.
 */
package com.solsavia.settlement.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(BaseTask.class);

    private TaskBeanManager taskBeanManager;

    @Override
    public final void run() {
        log.info("开始执行任务: {}", this);
        try {
            execute();
            log.info("任务执行完成: {}", this);
        } catch (Exception e) {
            log.error("任务执行异常: {}", this, e);
            handleException(e);
        }
    }

    protected abstract void execute() throws Exception;

    protected void handleException(Exception e){
    }

    public TaskBeanManager getTaskBeanManager() {
        return taskBeanManager;
    }

    /**
     * Subclasses reach services through getTaskBeanManager, so this must be set before run.
     */
    public void setTaskBeanManager(final TaskBeanManager taskBeanManager) {
        this.taskBeanManager = taskBeanManager;
    }
}

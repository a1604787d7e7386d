// Stand-in for the core SDK, which can't be had here: runs tasks on background threads.
package com.brilavan.core.common.task;

import com.brilavan.core.common.pattern.SingletonParent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager extends SingletonParent {
    public static TaskManager getInstance() {
        return (TaskManager) getInstance(TaskManager.class);
    }

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void runProxy(Runnable runnable) {
        executor.execute(runnable);
    }
}

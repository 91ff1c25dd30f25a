/*
 * Runs tasks on a fixed pool of 16 threads with room for 16 queued tasks. When all threads and
 * queue slots are busy, the default policy rejects a new task by throwing.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private ThreadPoolExecutor executor;

    public TaskExecutor() {
        executor = new ThreadPoolExecutor(16, 16, 20000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(16));
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}

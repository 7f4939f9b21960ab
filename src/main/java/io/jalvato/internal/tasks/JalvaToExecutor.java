/*
 * Runs SDK work on one shared background thread; because tasks run in order, a task queued last
 * runs only after earlier ones finish, which tests use to wait for them.
 */
package io.jalvato.internal.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JalvaToExecutor {
    // One thread: tasks run one after another, in the order given.
    private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    public static void runSerialTask(Runnable task) {
        serialExecutor.execute(task);
    }
}

// Stand-in game server: the one thread that runs every plugin call, in a thread group of its own.
package standin;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs queued tasks one after another. Threads the plugin starts from here fall into the same
 * thread group, which is how the server knows when the plugin has gone quiet.
 */
final class WorldThread implements Executor {

    private static final Runnable STOP = () -> { };

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final AtomicInteger pending = new AtomicInteger();
    private final Thread thread;

    WorldThread(ThreadGroup group, String name) {
        thread = new Thread(group, this::loop, name);
        thread.setDaemon(true);
        thread.start();
    }

    Thread thread() {
        return thread;
    }

    /** Queues a task (from any thread, the world thread included). */
    @Override
    public void execute(Runnable task) {
        Objects.requireNonNull(task, "task");
        pending.incrementAndGet();
        queue.add(task);
    }

    /** Runs the task on the world thread and waits for it; its exception is rethrown here. */
    <T> T call(Callable<T> task) {
        if (Thread.currentThread() == thread) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        FutureTask<T> future = new FutureTask<>(task);
        execute(future);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the world thread", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        }
    }

    void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** No task queued or running. */
    boolean isIdle() {
        return pending.get() == 0;
    }

    void shutdown() {
        execute(STOP);
        if (Thread.currentThread() != thread) {
            try {
                thread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        while (true) {
            Runnable task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                continue;
            }
            try {
                if (task == STOP) {
                    return;
                }
                task.run();
            } catch (Throwable t) {
                System.err.println("[SEVERE] [WorldThread] task failed");
                t.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        }
    }
}

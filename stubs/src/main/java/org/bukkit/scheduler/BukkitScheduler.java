// Stand-in for the Paper server API: runs tasks on the main thread by tick, and async tasks on
// other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit, where BukkitScheduler is an interface taking any Plugin and the server drives the
 * ticks, this class advances only when tick() is called, and it adds async() and awaitAsync(),
 * which Bukkit lacks, so callers can wait for background work to finish.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Queue<Future<?>> pending = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    /** First run after [delay] ticks (at least the next tick), then every [period] ticks when it is positive. */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        checkEnabled(plugin);
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        checkEnabled(plugin);
        async(task);
        return new BukkitTask(plugin, task, -1, -1);
    }

    /** Runs [task] on another thread; failures are printed. */
    public void async(Runnable task) {
        pending.add(async.submit(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }));
    }

    /** Waits until every async task, including those they start, has finished. */
    public void awaitAsync() {
        for (Future<?> future; (future = pending.poll()) != null; ) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
    }

    /** One server tick: runs the due tasks on the calling thread. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            due = tasks.stream().filter(task -> task.nextRun <= currentTick).toList();
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try {
                task.runnable.run();
            } catch (Throwable e) {
                task.plugin.getLogger().warning("Task threw: " + e);
                e.printStackTrace();
            }
            synchronized (this) {
                if (task.period > 0) task.nextRun = currentTick + task.period;
                else tasks.remove(task);
            }
        }
    }

    public void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void checkEnabled(JavaPlugin plugin) {
        // Bukkit throws IllegalPluginAccessException in this case, whereas this stub throws
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
    }
}

// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Tasks counted in server ticks. At each tick the server calls {@link #mainThreadHeartbeat}: due sync
 * tasks run there, on the tick thread; due async tasks are handed to a thread pool.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler-Async");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task)                  { return add(plugin, task, true, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, period);
    }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task)    { return add(plugin, task, false, 0, 0); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, period);
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, body, sync, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
    }

    /** Runs one tick's due tasks. */
    public void mainThreadHeartbeat(long tick) {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick = tick;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) {
                if (t.nextTick > tick) continue;
                due.add(t);
                t.nextTick = tick + t.period;
            }
            // A period of 0 or less ends the task after one run, and this holds for runTaskTimer
            // too. Bukkit raises a timer period of 0 to 1, so such a task repeats every tick.
            tasks.removeIf(t -> t.period <= 0 && due.contains(t));
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.sync) run(t);
            else {
                asyncRunning.incrementAndGet();
                // Async tasks start only from this heartbeat, so a slow tick delays them. Paper
                // drives its async tasks from a timer thread of their own.
                pool.execute(() -> {
                    try { run(t); } finally { asyncRunning.decrementAndGet(); }
                });
            }
        }
    }

    private void run(BukkitTask t) {
        try {
            t.body.run();
        } catch (Throwable e) {
            Logger.getLogger("").log(Level.WARNING, "Task of " + (t.owner == null ? "server" : t.owner.getName())
                    + " generated an exception", e);
        }
    }

    /** Waits, at most the given milliseconds, until no async task is running. */
    public boolean awaitAsync(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (asyncRunning.get() > 0) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
        return true;
    }

    public void shutdown() throws InterruptedException {
        synchronized (this) { tasks.clear(); }
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }
}

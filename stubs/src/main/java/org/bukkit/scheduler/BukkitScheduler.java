// Stand-in for the Bukkit API: tasks for the main thread, counted in ticks of 50 ms, and tasks on
// other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private long currentTick;

    private record Task(long due, Runnable runnable) {
    }

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    public synchronized void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(0, delay), task));
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(() -> run(task));
    }

    // Stand-in: runs the main-thread tasks that are due, the earliest first
    public void runDueTasks() {
        for (Task task = nextDue(); task != null; task = nextDue()) {
            run(task.runnable());
        }
    }

    private synchronized Task nextDue() {
        Task next = null;
        for (Task task : tasks) {
            if (task.due() <= currentTick && (next == null || task.due() < next.due())) {
                next = task;
            }
        }
        tasks.remove(next);
        return next;
    }

    public synchronized void tick() {
        currentTick++;
    }

    // Stand-in: lets the running async tasks finish and takes no more
    public void awaitAsyncTasks() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(30, TimeUnit.SECONDS);
    }

    private void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            server.print("Task failed: " + e);
            e.printStackTrace();
        }
    }
}

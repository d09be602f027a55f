// Stand-in server program: Paper's region-aware schedulers for the stand-in server.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Global, region and entity tasks all run on the one server thread, in tick order; async tasks
 * run on a small pool. Tasks of a disabled plugin are dropped.
 */
final class StandInScheduler {
    private final AtomicLong currentTick;
    private final List<SyncTask> tasks = new ArrayList<>();
    private final ConcurrentLinkedQueue<SyncTask> incoming = new ConcurrentLinkedQueue<>();
    private final Set<SyncTask> live = ConcurrentHashMap.newKeySet();
    private final Set<AsyncTask> asyncTasks = ConcurrentHashMap.newKeySet();
    private final AtomicLong sequence = new AtomicLong();
    private final ScheduledThreadPoolExecutor pool;
    final GlobalRegionScheduler global = new Global();
    final RegionScheduler region = new Region();
    final AsyncScheduler async = new Async();

    private enum Kind { GLOBAL, REGION, ENTITY }

    /** Where a task is in its life. */
    private enum ExecutionState { IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING }

    StandInScheduler(AtomicLong currentTick) {
        this.currentTick = currentTick;
        AtomicInteger threads = new AtomicInteger();
        this.pool = new ScheduledThreadPoolExecutor(4, runnable -> {
            Thread thread = new Thread(runnable, "Async Task Thread - " + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        pool.setRemoveOnCancelPolicy(true);
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        pool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    EntityScheduler entity(BooleanSupplier valid) {
        return new Entity(valid);
    }

    /** Runs, on the server thread, every task due at this tick. */
    void tick(long tick) {
        for (SyncTask task; (task = incoming.poll()) != null; ) {
            tasks.add(task);
        }
        tasks.sort(Comparator.comparingLong((SyncTask task) -> task.nextRun).thenComparingLong(task -> task.order));
        List<SyncTask> due = new ArrayList<>();
        for (SyncTask task : tasks) {
            if (task.nextRun <= tick) {
                due.add(task);
            }
        }
        for (SyncTask task : due) {
            if (!task.runAt(tick)) {
                tasks.remove(task);
                live.remove(task);
            }
        }
    }

    /** Lets running async tasks finish (up to 10 s); delayed and repeating ones are dropped. */
    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Nothing here checks plugin.isEnabled(). Paper's schedulers throw
     * IllegalPluginAccessException when a disabled plugin schedules a task; here the task is
     * accepted and only dropped in runAt when it comes due.
     */
    private SyncTask schedule(Plugin plugin, Kind kind, Consumer<ScheduledTask> body, BooleanSupplier owner, Runnable retired, long delay, long period) {
        SyncTask task = new SyncTask(plugin, kind, body, owner, retired, currentTick.get() + delay, period, sequence.incrementAndGet());
        live.add(task);
        incoming.add(task);
        return task;
    }

    private void cancelSync(Plugin plugin, Kind kind) {
        // Cancelled tasks leave the tick list (touched only on the server thread) when they come due.
        for (SyncTask task : List.copyOf(live)) {
            if (task.plugin == plugin && task.kind == kind) task.cancel();
        }
    }

    /** A task on the server thread. */
    private final class SyncTask implements ScheduledTask {
        private final Plugin plugin;
        private final Kind kind;
        private final Consumer<ScheduledTask> body;
        private final BooleanSupplier owner;
        private final Runnable retired;
        private final long period;
        private final long order;
        private long nextRun;
        private ExecutionState state = ExecutionState.IDLE;

        SyncTask(Plugin plugin, Kind kind, Consumer<ScheduledTask> body, BooleanSupplier owner, Runnable retired, long nextRun, long period, long order) {
            this.plugin = plugin;
            this.kind = kind;
            this.body = body;
            this.owner = owner;
            this.retired = retired;
            this.nextRun = nextRun;
            this.period = period;
            this.order = order;
        }

        /** False once the task is done and leaves the list. */
        boolean runAt(long tick) {
            synchronized (this) {
                if (state == ExecutionState.CANCELLED) {
                    return false;
                }
                if (!plugin.isEnabled()) {
                    state = ExecutionState.CANCELLED;
                    return false;
                }
                if (owner != null && !owner.getAsBoolean()) {
                    state = ExecutionState.CANCELLED;
                    if (retired != null) {
                        runLogged(plugin, retired);
                    }
                    return false;
                }
                state = ExecutionState.RUNNING;
            }
            runLogged(plugin, () -> body.accept(this));
            synchronized (this) {
                if (state == ExecutionState.CANCELLED_RUNNING) {
                    state = ExecutionState.CANCELLED;
                    return false;
                }
                if (period > 0) {
                    state = ExecutionState.IDLE;
                    nextRun = tick + period;
                    return true;
                }
                state = ExecutionState.FINISHED;
                return false;
            }
        }

        @Override
        public synchronized CancelledState cancel() {
            return cancelState(this::setState, state, period > 0);
        }

        private void setState(ExecutionState newState) { state = newState; }
    }

    /** A task on the async pool. */
    private final class AsyncTask implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final boolean repeating;
        private Future<?> future;
        private ExecutionState state = ExecutionState.IDLE;

        AsyncTask(Plugin plugin, Consumer<ScheduledTask> body, boolean repeating) {
            this.plugin = plugin;
            this.body = body;
            this.repeating = repeating;
        }

        void start(long delay, long period, TimeUnit unit) {
            asyncTasks.add(this);
            Future<?> scheduled = repeating
                    ? pool.scheduleAtFixedRate(this::runOnce, delay, period, unit)
                    : pool.schedule(this::runOnce, delay, unit);
            synchronized (this) {
                future = scheduled;
                if (state == ExecutionState.CANCELLED) {
                    future.cancel(false);
                }
            }
        }

        private void runOnce() {
            synchronized (this) {
                if (state == ExecutionState.CANCELLED || state == ExecutionState.FINISHED) {
                    return;
                }
                state = ExecutionState.RUNNING;
            }
            runLogged(plugin, () -> body.accept(this));
            synchronized (this) {
                if (state == ExecutionState.CANCELLED_RUNNING) {
                    state = ExecutionState.CANCELLED;
                } else {
                    state = repeating ? ExecutionState.IDLE : ExecutionState.FINISHED;
                }
                if (state != ExecutionState.IDLE) {
                    asyncTasks.remove(this);
                    if (future != null) future.cancel(false);
                }
            }
        }

        @Override
        public synchronized CancelledState cancel() {
            CancelledState result = cancelState(newState -> state = newState, state, repeating);
            if (state == ExecutionState.CANCELLED || state == ExecutionState.CANCELLED_RUNNING) {
                asyncTasks.remove(this);
                if (future != null) future.cancel(false);
            }
            return result;
        }
    }

    private static ScheduledTask.CancelledState cancelState(Consumer<ExecutionState> set, ExecutionState state, boolean repeating) {
        switch (state) {
            case IDLE -> {
                set.accept(ExecutionState.CANCELLED);
                return ScheduledTask.CancelledState.CANCELLED_BY_CALLER;
            }
            case RUNNING -> {
                if (!repeating) return ScheduledTask.CancelledState.RUNNING;
                set.accept(ExecutionState.CANCELLED_RUNNING);
                return ScheduledTask.CancelledState.NEXT_RUNS_CANCELLED;
            }
            case CANCELLED_RUNNING -> {
                return ScheduledTask.CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
            }
            case FINISHED -> {
                return ScheduledTask.CancelledState.ALREADY_EXECUTED;
            }
            default -> {
                return ScheduledTask.CancelledState.CANCELLED_ALREADY;
            }
        }
    }

    private static void runLogged(Plugin plugin, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Task of " + plugin.getName() + " generated an exception", throwable);
        }
    }

    private final class Global implements GlobalRegionScheduler {
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return schedule(plugin, Kind.GLOBAL, task, null, null, 1, 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            // Delay and period are not range-checked. Paper throws IllegalArgumentException for an
            // initial delay or period below 1. Here a period of 0 or less runs the task once, and
            // a delay of 0 or less makes it due on the next tick.
            return schedule(plugin, Kind.GLOBAL, task, null, null, initialDelayTicks, periodTicks);
        }

        @Override public void cancelTasks(Plugin plugin) { cancelSync(plugin, Kind.GLOBAL); }
    }

    private final class Region implements RegionScheduler {
        @Override
        public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
            return schedule(plugin, Kind.REGION, task, null, null, 1, 0);
        }
    }

    private final class Entity implements EntityScheduler {
        private final BooleanSupplier valid;

        Entity(BooleanSupplier valid) {
            this.valid = valid;
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return valid.getAsBoolean() ? schedule(plugin, Kind.ENTITY, task, valid, retired, 1, 0) : null;
        }
    }

    private final class Async implements AsyncScheduler {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return runDelayed(plugin, task, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            AsyncTask scheduled = new AsyncTask(plugin, task, false);
            scheduled.start(delay, 0, unit);
            return scheduled;
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
            AsyncTask scheduled = new AsyncTask(plugin, task, true);
            scheduled.start(initialDelay, period, unit);
            return scheduled;
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            for (AsyncTask task : List.copyOf(asyncTasks)) {
                if (task.plugin == plugin) task.cancel();
            }
        }
    }
}

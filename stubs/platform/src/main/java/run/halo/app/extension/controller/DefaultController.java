package run.halo.app.extension.controller;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import lombok.extern.slf4j.Slf4j;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionStore;

/**
 * Platform stand-in: a queue of object names with delays, worked off by its own threads, so
 * reconcilers may block. A failed pass is retried after a growing delay.
 */
@Slf4j
class DefaultController implements Controller {

    private static final Duration MAX_DELAY = Duration.ofMinutes(1);

    private final Reconciler<Reconciler.Request> reconciler;

    private final ExtensionStore store;

    private final Class<? extends Extension> type;

    private final boolean syncAllOnStart;

    private final int workerCount;

    private final DelayQueue<Entry> queue = new DelayQueue<>();

    private final Map<String, Entry> pending = new ConcurrentHashMap<>();

    private final Map<String, Duration> failures = new ConcurrentHashMap<>();

    private final List<Thread> workers = new ArrayList<>();

    private final ThreadLocal<String> reconciling = new ThreadLocal<>();

    private Runnable unwatch;

    DefaultController(Reconciler<Reconciler.Request> reconciler, ExtensionStore store,
        Class<? extends Extension> type, boolean syncAllOnStart, int workerCount) {
        this.reconciler = reconciler;
        this.store = store;
        this.type = type;
        this.syncAllOnStart = syncAllOnStart;
        this.workerCount = Math.max(1, workerCount);
    }

    @Override
    public String getName() {
        return reconciler.getClass().getSimpleName();
    }

    @Override
    public synchronized void start() {
        // A change that the reconciler makes to the object it is reconciling does not queue it
        // again.
        unwatch = store.watch(type, name -> {
            if (!name.equals(reconciling.get())) {
                enqueue(name, Duration.ZERO);
            }
        });
        if (syncAllOnStart) {
            store.list(type, null, null)
                .forEach(e -> enqueue(e.getMetadata().getName(), Duration.ZERO));
        }
        for (int i = 0; i < workerCount; i++) {
            Thread worker = Thread.ofPlatform().daemon().name(getName() + "-" + i)
                .start(this::work);
            workers.add(worker);
        }
    }

    private synchronized void enqueue(String name, Duration delay) {
        Entry entry = new Entry(name, System.nanoTime() + delay.toNanos());
        Entry old = pending.get(name);
        if (old != null) {
            if (old.at <= entry.at) {
                return;
            }
            queue.remove(old);
        }
        pending.put(name, entry);
        queue.add(entry);
    }

    private void work() {
        while (!Thread.currentThread().isInterrupted()) {
            Entry entry;
            try {
                entry = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                pending.remove(entry.name, entry);
            }
            reconciling.set(entry.name);
            try {
                Reconciler.Result result = reconciler.reconcile(new Reconciler.Request(entry.name));
                failures.remove(entry.name);
                if (result != null && result.reEnqueue()) {
                    enqueue(entry.name, result.retryAfter() == null ? Duration.ofSeconds(1)
                        : result.retryAfter());
                }
            } catch (RuntimeException e) {
                Duration delay = failures.merge(entry.name, Duration.ofSeconds(1),
                    (old, one) -> old.multipliedBy(2).compareTo(MAX_DELAY) > 0 ? MAX_DELAY
                        : old.multipliedBy(2));
                log.warn("{} failed on {}, retrying in {}", getName(), entry.name, delay, e);
                enqueue(entry.name, delay);
            } finally {
                reconciling.remove();
            }
        }
    }

    @Override
    public synchronized void close() {
        if (unwatch != null) {
            unwatch.run();
        }
        workers.forEach(Thread::interrupt);
        workers.clear();
    }

    private record Entry(String name, long at) implements Delayed {

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(at - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            return Long.compare(at, ((Entry) other).at);
        }
    }
}

/*
 * Holds a shared scheduled thread pool for scan-code record work; afterPropertiesSet creates it
 * when Spring initialises the bean, and shutdown stops it.
 */
package run.halo.post.resrict.read.starter.job;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.springframework.beans.factory.InitializingBean;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;

@Slf4j
@AllArgsConstructor
public class PostScanCodeJob implements InitializingBean {

    /**
     * Static, so every instance of this class shares one pool, and a later initialisation replaces
     * the earlier pool.
     */
    private static ScheduledExecutorService service;

    private final ReactiveExtensionClient client;

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("Job Service properties set");
        // Stops a pool left from a previous initialisation before the reference is overwritten, so
        // its threads are not left running with no way to reach them.
        if (service != null) {
            service.shutdown();
        }
        service = Executors.newScheduledThreadPool(5,
            threadFactory(ScanCodeRecord.class.getSimpleName()));
    }

    private static ThreadFactory threadFactory(String name) {
        // Threads are named from the class name plus a counter, for example ScanCodeRecord-t-1,
        // and are non-daemon, so they keep the JVM alive until the pool is shut down.
        return new BasicThreadFactory.Builder()
            .namingPattern(name + "-t-%d")
            .daemon(false)
            .uncaughtExceptionHandler(
                (t, e) -> log.error("PostScanCode Job " + t.getName()
                    + " encountered an error unexpectedly", e)
            )
            .build();
    }

    public void shutdown() {
        service.shutdown();
    }

    public void startJob() {

    }
}

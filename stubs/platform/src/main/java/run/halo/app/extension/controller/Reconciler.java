package run.halo.app.extension.controller;

import java.time.Duration;

/**
 * Platform stand-in: brings one extension to its wanted state; run by a controller on each
 * change of the watched kind.
 */
public interface Reconciler<R> {

    Result reconcile(R request);

    Controller setupWith(ControllerBuilder builder);

    /**
     * The name of the extension to reconcile.
     */
    record Request(String name) {
    }

    /**
     * Whether to run again, and after how long.
     */
    record Result(boolean reEnqueue, Duration retryAfter) {

        public static Result doNotRetry() {
            return new Result(false, null);
        }

        public static Result requeue(Duration retryAfter) {
            return new Result(true, retryAfter);
        }
    }
}

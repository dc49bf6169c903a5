package run.halo.app.extension.controller;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionStore;

/**
 * Platform stand-in: sets up a controller for a reconciler: the kind it watches, whether every
 * object is reconciled at start, and how many workers run it.
 */
public class ControllerBuilder {

    private final Reconciler<Reconciler.Request> reconciler;

    private final ExtensionStore store;

    private Class<? extends Extension> type;

    private boolean syncAllOnStart = true;

    private int workerCount = 1;

    public ControllerBuilder(Reconciler<Reconciler.Request> reconciler, ExtensionStore store) {
        this.reconciler = reconciler;
        this.store = store;
    }

    public ControllerBuilder extension(Extension extension) {
        this.type = extension.getClass();
        return this;
    }

    public ControllerBuilder syncAllOnStart(boolean syncAllOnStart) {
        this.syncAllOnStart = syncAllOnStart;
        return this;
    }

    public ControllerBuilder workerCount(int workerCount) {
        this.workerCount = workerCount;
        return this;
    }

    public Controller build() {
        return new DefaultController(reconciler, store, type, syncAllOnStart, workerCount);
    }
}

package run.halo.app.extension.controller;

/**
 * Platform stand-in: a running reconciler loop.
 */
public interface Controller extends AutoCloseable {

    String getName();

    void start();

    @Override
    void close();
}

package com.prinemex.lumba;

/**
 * The CacheTask the services create for each read or write. cancel() is called on the main thread
 * while the worker checks isCancelled(), so the flag is volatile.
 */
public class CancelSignal implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

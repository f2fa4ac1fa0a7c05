package com.prinemex.lumba;

/**
 * A running cache read or write that another thread may ask to stop.
 */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}

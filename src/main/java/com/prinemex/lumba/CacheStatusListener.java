package com.prinemex.lumba;

import android.support.annotation.NonNull;

import com.prinemex.lumba.CacheItem.CacheStatus;

/**
 * Told of every change of an item's status in an AudioCacheMap.
 */
public interface CacheStatusListener {
    void onStatusChanged(@NonNull String key, @NonNull CacheStatus status);
}

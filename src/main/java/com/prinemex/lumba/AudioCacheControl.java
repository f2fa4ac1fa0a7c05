/*
 * Declares what a client can do with the audio cache: start or cancel downloads, delete cached
 * files, check an entry's state, and map between keys and file paths.
 */
package com.prinemex.lumba;

import android.app.PendingIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What a bound client can ask of the audio cache (AudioCacheService implements it).
 */
public interface AudioCacheControl {
    boolean downloadFile(@NonNull String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCachePath();

    void cancelDownload(String key);

    boolean download(@NonNull String fromUri);

    boolean deleteCachedFile(String key);

    boolean isTracked(@NonNull String key);

    boolean isCached(@NonNull String key);

    String getFilePath(@NonNull String key);

    /**
     * Returns null when no entry has that file path.
     */
    @Nullable
    String getCacheKey(@NonNull String filePath);
}

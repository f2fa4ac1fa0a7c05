package com.prinemex.lumba;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Reads the screen facts that the layout managers need from a context's configuration.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The smallest screen width in pixels, the unit of View.getWidth().
     */
    public static int getSmallestScreenWidth(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return Math.round(configuration.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
    }
}

package com.prinemex.lumba;

/**
 * The attribute arrays of the custom views, as aapt makes them from res/values/attrs.xml.
 */
public final class ViewResources {

    private ViewResources() {
    }

    public static final class SlidingPanelStyleable {
        // Index 0 is the duration of the fade-out in milliseconds.
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private SlidingPanelStyleable() {
        }
    }
}

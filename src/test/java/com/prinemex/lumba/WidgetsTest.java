/*
 * Covers two widgets: the span count that ColumnGridLayoutManager chooses for its grid, and
 * SlidingPanel's hide fade together with its saved state. spanCountOfGrid attaches one fresh grid
 * to an activity one or more times and reads the span count after layout. The panel test times a
 * hide on the looper clock, then passes its saved state through a Parcel into a new panel.
 */
package com.prinemex.lumba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    // A 1200 px wide grid of 4 spans: with an 800 px smallest width, the example in ColumnGridLayoutManager's comment.
    private static int spanCountOfGrid(int attachments) {
        // Each pass replaces the content with a blank view and then attaches the same RecyclerView
        // again at 1200 by 600 px, so n passes give n attach cycles on one manager built with 4
        // spans.
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(manager);
        for (int n = 0; n < attachments; n++) {
            activity.setContentView(new View(activity));
            activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1200, 600));
            // Idling runs the layout pass that sets the span count.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w600dp-h400dp-land-xhdpi")
    public void columnGridPicksSpanCountInLandscapeAndKeepsItInPortraitAndWhenAttachedAgain() {
        assertEquals(6, spanCountOfGrid(1));
        // Attached again, the grid starts from its own span count, not from the last result.
        assertEquals(6, spanCountOfGrid(2));
        // "+port" switches the current qualifiers to portrait, where the grid keeps the 4 spans it
        // was constructed with.
        RuntimeEnvironment.setQualifiers("+port");
        assertEquals(4, spanCountOfGrid(1));
    }

    @Test
    public void slidingPanelHidesAfterItsFadeAndStaysHiddenAcrossSavedState() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The duration attribute of 500 makes the hide fade last 500 ms.
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attributes);
        // Views without an id are skipped by saveHierarchyState, so the panel needs one.
        panel.setId(View.generateViewId());
        activity.setContentView(panel);
        shadowOf(Looper.getMainLooper()).idle();

        long start = SystemClock.uptimeMillis();
        panel.hide();
        // hide() starts the fade, and the panel stays visible until the fade ends.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idle(); // runs the fade frame by frame on the looper clock
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(SystemClock.uptimeMillis() - start >= 500);

        SparseArray<Parcelable> states = new SparseArray<>();
        panel.saveHierarchyState(states);
        // Writing the state to a Parcel and reading it back through CREATOR from position 0
        // rebuilds it the way a restored activity would.
        Parcel parcel = Parcel.obtain();
        states.get(panel.getId()).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        states.put(panel.getId(), SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // restoreHierarchyState matches states by view id, so the new panel gets the same id as
        // the saved one.
        SlidingPanel restored = new SlidingPanel(activity, attributes);
        restored.setId(panel.getId());
        restored.restoreHierarchyState(states);
        assertEquals(View.GONE, restored.getVisibility());
    }
}

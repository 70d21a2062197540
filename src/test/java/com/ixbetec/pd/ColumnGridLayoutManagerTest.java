/*
 * Tests that ColumnGridLayoutManager raises its span in landscape so that items stay near the
 * width they have upright, and that it keeps the span it was given when upright or when it has no
 * recycler.
 */
package com.ixbetec.pd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private ColumnGridLayoutManager showInRecycler(Activity activity) {
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        // Idling the main looper runs the pending layout, so the span has been resolved before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void inLandscapeTheSpanKeepsTheUprightItemWidth() {
        // upright, two items are 160 pixels wide: in landscape, three of 156 are the closest
        assertEquals(3, showInRecycler(Robolectric.setupActivity(Activity.class)).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port-mdpi")
    public void uprightOrWithoutItsRecyclerTheSpanStays() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ColumnGridLayoutManager manager = showInRecycler(activity);
        assertEquals(2, manager.getSpanCount());

        // Replacing the content detaches the recycler; resolveSpanCount then gives back the count
        // it was passed, here 5.
        activity.setContentView(new android.view.View(activity));
        assertEquals(5, manager.resolveSpanCount(5));
    }
}

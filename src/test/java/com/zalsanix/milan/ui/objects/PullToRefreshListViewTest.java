/*
 * Checks that PullToRefreshListView puts a header ahead of the adapter's rows, that tapping it
 * starts only one refresh until onRefreshComplete is called, and that a click at list position 0
 * reaches the item listener as position and id -1.
 */
package com.zalsanix.milan.ui.objects;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    private int refreshes = 0;
    private int clickedPosition;
    private long clickedId;

    @Test
    public void headerTapRefreshesOnceUntilCompleteAndReachesItemListenersAsMinusOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView list = new PullToRefreshListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList("a", "b"))));
        list.setOnRefreshListener(() -> refreshes++);
        list.setOnItemClickListener((parent, view, position, id) -> {
            clickedPosition = position;
            clickedId = id;
        });

        // Position 0 of the list's adapter is the header, not row "a", since tapping it refreshes.
        View header = list.getAdapter().getView(0, null, list);
        header.performClick();
        // A second tap while a refresh is running must be ignored, so the count stays at 1.
        header.performClick();
        assertEquals(1, refreshes);
        list.onRefreshComplete();
        header.performClick();
        assertEquals(2, refreshes);

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertEquals(-1, clickedPosition);
        assertEquals(-1, clickedId);
    }
}

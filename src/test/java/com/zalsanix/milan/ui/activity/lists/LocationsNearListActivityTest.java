package com.zalsanix.milan.ui.activity.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.zalsanix.milan.BackgroundLoads;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LocationsNearListActivityTest {

    private MilanApp app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(18089);
        app = (MilanApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        BackgroundLoads.await();
        server.stop();
        app.deconstructInstances();
    }

    @Test
    public void theMenuOpensLocationsNearThatPageRefreshAndOpenALocation() throws Exception {
        LocationsNearListActivity near = fromHomeMenu(45.4642, 9.19);
        ListView list = near.findViewById(android.R.id.list);
        waitFor(() -> rows(list) == 10 ? true : null);
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list) == 16 ? true : null);

        for (int row : new int[] {1, 16}) {
            Loc loc = (Loc) list.getItemAtPosition(row);
            shadowOf(list).performItemClick(row);
            Intent show = shadowOf(app).getNextStartedActivity();
            assertEquals(LocationShowActivity.class.getName(), show.getComponent().getClassName());
            assertEquals(loc.getId(), ((Loc) show.getParcelableExtra(LocationShowActivity.L_LOCATION)).getId());
        }
        waitFor(() -> server.posted("location_clicks.xml").size() == 2 ? true : null);

        list.findViewById(R.id.ptr_id_header).performClick();
        waitFor(() -> rows(list) == 10 ? true : null);
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list) == 16 ? true : null);
        shadowOf(near).clickMenuItem(R.id.menu_app_locations_near);
        waitFor(() -> rows(list) == 10 ? true : null);
    }

    @Test
    public void noLocationsNearOpenTheOutOfAreaScreen() throws Exception {
        LocationsNearListActivity near = fromHomeMenu(0, 0);
        Intent next = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(OutOfAreaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.string.title_locations_near, next.getIntExtra(OutOfAreaActivity.TITLE_ID, 0));
        assertTrue(near.isFinishing());
    }

    private LocationsNearListActivity fromHomeMenu(double lat, double lng) {
        LocationLoader loader = LocationLoader.getInstance(app);
        loader.setFixedLocation("fix");
        loader.setFixedLat(lat);
        loader.setFixedLng(lng);
        CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_app_locations_near);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LocationsNearListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LocationsNearListActivity.class, intent).setup().get();
    }

    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static <T> T waitFor(Callable<T> state) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = state.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("state not reached within 10 s");
    }
}

/*
 * Opens GalleryShowActivity for location 1 as the location screen's gallery button does, and
 * checks its image pager and dot indicator. There is one page and one dot per image, two here. The
 * dot of the page shown uses the selected drawable, and the highlight moves when page 2 is
 * selected. Finally, the page's image view receives the served bitmap once its progress bar is
 * hidden.
 */
package com.zalsanix.milan.ui.activity.gallery;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.idle;
import static com.zalsanix.milan.TestApp.location;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryShowActivityTest {

    private final MilanApp app = app();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        fixAt(45.4642, 9.19);
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void showsTheLocationsImagesThroughTheLoaderWithADotMarkingThePageShown() throws Exception {
        Loc loc = location(1);
        // As the location screen's gallery button starts it.
        Bundle bundle = new Bundle();
        bundle.putParcelable(LocationShowActivity.L_LOCATION, loc);
        Intent intent = new Intent(app, GalleryShowActivity.class);
        intent.putExtras(bundle);
        GalleryShowActivity gallery = Robolectric.buildActivity(GalleryShowActivity.class, intent).setup().get();

        Gallery pages = gallery.findViewById(R.id.gallery_images_view);
        LinearLayout dots = gallery.findViewById(R.id.gallery_page_indicator);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.gallery_page_dot_selected, dot(dots, 0));
        assertEquals(R.drawable.gallery_page_dot, dot(dots, 1));

        pages.setSelection(1);
        // Lets the main looper run the selection callback, which updates the dots before they are
        // read.
        idle();
        assertEquals(R.drawable.gallery_page_dot, dot(dots, 0));
        assertEquals(R.drawable.gallery_page_dot_selected, dot(dots, 1));

        // The page shows the served picture (a 320 x 64 image), not the placeholder.
        View page = pages.getSelectedView();
        // The progress bar leaving VISIBLE marks the end of the image load for that page.
        waitFor(() -> page.findViewById(R.id.idProgressBar).getVisibility() != View.VISIBLE);
        ImageView image = page.findViewById(R.id.idImage);
        // A width of 320 tells the served picture apart from the placeholder.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    private static int dot(LinearLayout dots, int index) {
        // Robolectric's shadow reports the resource a drawable was created from, so the dots are
        // compared by drawable resource rather than by pixels.
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }
}

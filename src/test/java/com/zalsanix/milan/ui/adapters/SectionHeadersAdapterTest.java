/*
 * Checks that SectionHeadersAdapter matches sections by category id, not by object or name. A
 * selection survives a setAll that keeps id 2, the check on dropped id 1 is lost, and removing a
 * differently named id 2 empties the adapter.
 */
package com.zalsanix.milan.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SectionHeadersAdapterTest {

    /** The sectioned adapter names sections with fresh OfferCategory objects built from an id. */
    @Test
    public void sectionsAreMatchedByIdAndKeepTheirStateAcrossSetAll() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SectionHeadersAdapter headers = new SectionHeadersAdapter(activity, R.layout.milan_lib_ui_section_item, 0, null, null);
        headers.setAll(new ArrayList<OfferCategory>(Arrays.asList(new OfferCategory(1, "Food"), new OfferCategory(2, "Toys"))));

        // The names differ from the ones given to setAll, so only the id can match here.
        headers.setSectionSelected(new OfferCategory(2, "Toys (3)"), true);
        headers.setSectionChecked(new OfferCategory(1, "Food (1)"), true);
        headers.setAll(new ArrayList<OfferCategory>(Arrays.asList(new OfferCategory(2, "Toys"))));

        assertTrue(headers.isSectionSelected(2));
        assertEquals(0, headers.getSectionsChecked().size());

        // Same id but another name: removal goes by id and takes the selection with it.
        headers.remove(new OfferCategory(2, "other name"));
        assertEquals(0, headers.getCount());
        assertFalse(headers.isSectionSelected(2));
    }
}

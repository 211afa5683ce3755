/*
 * Tests the offer adapters under Robolectric: setting a SectionedOffersAdapter's sections again
 * must leave only the new ones, in their new order, and a ListView must accept an OfferAdapter
 * over an empty list.
 */
package com.zalsanix.milan.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SectionedOffersAdapterTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void sectionsSetAgainAreOnlyTheNewOnesInTheirOrder() {
        SectionedOffersAdapter adapter = new SectionedOffersAdapter(activity, R.layout.milan_lib_ui_section_item, 0, true, "");
        adapter.setAllSections(sections(1, 2, 3));
        // This drops section 2 and reverses the rest. A leftover section 2, or the first call's
        // order of 1 then 3, would fail the checks below.
        adapter.setAllSections(sections(3, 1));

        // Both sections collapsed: their two headers.
        assertEquals(2, adapter.getCount());
        assertEquals(3, ((OfferCategory) adapter.getItem(0)).get_category_id().intValue());
        assertEquals(1, ((OfferCategory) adapter.getItem(1)).get_category_id().intValue());
    }

    @Test
    public void aListViewTakesAnEmptyOfferList() {
        ListView list = new ListView(activity);
        list.setAdapter(new OfferAdapter(activity, R.layout.milan_lib_ui_list_item_offer, new ArrayList<Offer>(), false, null));
        assertEquals(0, list.getCount());
    }

    /** One offer in each category with the given id. */
    private static Map<OfferCategory, ArrayList<Offer>> sections(int... ids) {
        // A LinkedHashMap, so the sections reach the adapter in argument order; a HashMap gives no
        // order guarantee, and the order assertions rely on it.
        Map<OfferCategory, ArrayList<Offer>> sections = new LinkedHashMap<OfferCategory, ArrayList<Offer>>();
        for (int id : ids) {
            OfferCategory category = new OfferCategory(id, "Category " + id);
            Offer offer = new Offer();
            offer.setId(id);
            // Each offer names its own category, the same object that keys its list in the map.
            offer.setOfferCategory(category);
            ArrayList<Offer> offers = new ArrayList<Offer>();
            offers.add(offer);
            sections.put(category, offers);
        }
        return sections;
    }
}

/*
 * Groups the intent Loc's offers into ordered sections and shows them all expanded. The cat_type
 * extra picks the grouping key: with "type_offer" each section is a store, built from the offer's
 * location id and name; otherwise each section is the offer's category. A LinkedHashMap keeps
 * sections in the order their first offer appears, and keeps offers in list order inside each
 * section. A tap on a header toggles that section, and a tap on an offer opens OfferShowActivity.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivitySuper;
import com.zalsanix.milan.ui.adapters.SectionedOffersAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The coupon book offers of one section on their own screen: the Loc given under L_LOCATION holds
 * its name and offers. A store's offers ("type_location") are shown in sections by offer
 * category, an offer category's ("type_offer") in sections by store. A tap opens the offer.
 */
public class FavoriteOffersListExActivity extends ListAndBannerActivity {

    /**
     * Built once in onCreate. The click listener reads both items and section state from it.
     */
    private SectionedOffersAdapter sectionedOfferAdapter;
    private CheckBox ckbSelectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Loc store = getIntent().getParcelableExtra(LocationShowActivity.L_LOCATION);
        // Any cat_type other than "type_offer", including a missing one, groups by offer category.
        boolean byStore = "type_offer".equals(getIntent().getStringExtra("cat_type"));

        tvHeaderText.setText(store.getName());
        setTitle(store.getName());
        findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);
        ckbSelectAll = (CheckBox) findViewById(R.id.ckb_select_all);

        getWindow().setBackgroundDrawableResource(R.color.color_white);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setOnItemClickListener(OICL);
        // A string resource switches on the supermarket row style; with it, rows have no divider.
        if (getString(R.string.use_supermarket_offer_list_item).contentEquals("true")) {
            list.setDividerHeight(0);
        }

        // Iteration order of this map becomes the order of sections on screen.
        Map<OfferCategory, ArrayList<Offer>> sections = new LinkedHashMap<OfferCategory, ArrayList<Offer>>();
        for (Offer offer : store.getOffers()) {
            // Both groupings use OfferCategory keys, so for stores the location id and name fill
            // the category slots. Offers share a section only when their keys are equal under
            // OfferCategory's equals and hashCode.
            OfferCategory section = byStore ? new OfferCategory(offer.getLocation_id(), offer.getLocation_name())
                    : new OfferCategory(offer.getOfferCategory().get_category_id(), offer.getOfferCategory().get_category_name());
            // The first offer with a given key opens its section, which fixes that section's
            // position.
            if (!sections.containsKey(section)) {
                sections.put(section, new ArrayList<Offer>());
            }
            sections.get(section).add(offer);
        }
        // The sort name passed always matches the grouping: sort_store for stores, sort_categories
        // for offer categories.
        sectionedOfferAdapter = new SectionedOffersAdapter(this, R.layout.milan_lib_ui_section_item,
                getResources().getColor(R.color.section_border_color), false,
                byStore ? "sort_store" : "sort_categories",
                getString(R.string.use_supermarket_offer_list_item).contentEquals("true"), true);
        sectionedOfferAdapter.setAllSections(sections);
        // Every section starts expanded: the screen is about these offers.
        for (OfferCategory section : sections.keySet()) {
            sectionedOfferAdapter.expandSection(section.get_category_id());
        }
        list.setAdapter(sectionedOfferAdapter);
    }

    /**
     * The header's home button, shown as a back arrow, closes this screen instead of going home.
     */
    @Override
    public void onClickHome(View v) {
        finish();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter before the base teardown.
        list.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Called by SectionedOffersAdapter when its offers' check boxes change: keeps the select-all
     * box in step.
     */
    public void checkSelectAll(boolean checked, boolean applyToOffers) {
        ckbSelectAll.setChecked(checked);
    }

    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = sectionedOfferAdapter.getItem(position);
            if (item instanceof OfferCategory) {
                // A header opens or closes its section, unless it is the only one.
                Integer sectionId = ((OfferCategory) item).get_category_id();
                if (sectionedOfferAdapter.getSectionsCount() > 1) {
                    // A section reported as selected is collapsed; any other section is expanded.
                    if (sectionedOfferAdapter.isSectionSelected(sectionId)) {
                        sectionedOfferAdapter.collapseSection(sectionId);
                    } else {
                        sectionedOfferAdapter.expandSection(sectionId);
                    }
                }
            } else if (item instanceof Offer) {
                Offer offer = (Offer) item;
                Intent intent = new Intent(FavoriteOffersListExActivity.this, OfferShowActivity.class);
                // The cast selects the Serializable overload of putExtra, so the offer travels as
                // a Serializable extra.
                intent.putExtra(OfferShowActivitySuper.OFFER, (Serializable) offer);
                intent.putExtra(OfferShowActivitySuper.FROM_COUPON_BOOK, true);
                // For example, store "Cafe" with headline "Half off" gives "Cafe Offer From
                // Favorites Extended: Half off".
                intent.putExtra(TRACKER_VIEW_NAME, offer.getLocation_name() + " Offer From Favorites Extended: " + offer.getHeadline());
                startActivity(intent);
            }
        }
    };
}

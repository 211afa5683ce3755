/*
 * Supplies the collapsible section header rows for SectionedOffersAdapter and keeps two id sets
 * across rebuilds: the expanded sections and the sections ticked in edit mode. setAll swaps the
 * list and prunes both sets to the ids still present. remove and the setSection methods update
 * that state and redraw. getView builds each header from scratch, draws the arrow from the
 * expanded set, and shows either the checkbox in edit mode or the store button otherwise. The
 * tapped OfferCategory reaches the caller's listeners through the view's tag.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The section header rows of SectionedOffersAdapter. A section is selected when it is expanded and
 * checked when its box is ticked in edit mode; both states are kept by category id, so a freshly
 * built OfferCategory with the same id names the same section.
 */
public class SectionHeadersAdapter extends ArrayAdapter<OfferCategory> {

    private Activity _activity;
    private int _layout;
    /**
     * This is the stroke colour of every header's border, drawn 2 pixels wide in getView.
     */
    private int _borderColor;
    /**
     * Receives checkbox changes; the button's tag holds that row's OfferCategory.
     */
    private CompoundButton.OnCheckedChangeListener _checkedListener;
    /**
     * Receives store-button taps; the button's tag holds that row's OfferCategory.
     */
    private View.OnClickListener _storeButtonListener;
    private Boolean _editMode = false;
    /**
     * Holds the ids of expanded sections; the LinkedHashSet keeps insertion order and ignores
     * duplicates.
     */
    private Set<Integer> sectionsSelected = new LinkedHashSet<Integer>();
    /**
     * Holds ticked ids in the order they were ticked; setSectionChecked avoids duplicates by hand,
     * since a list allows them.
     */
    private ArrayList<Integer> sectionsChecked = new ArrayList<Integer>();

    public SectionHeadersAdapter(Activity activity, int textViewResourceId, int hexBorderColor,
            CompoundButton.OnCheckedChangeListener checkedListener, View.OnClickListener storeButtonListener) {
        super(activity, textViewResourceId, new ArrayList<OfferCategory>());
        this._activity = activity;
        this._layout = textViewResourceId;
        this._borderColor = hexBorderColor;
        this._checkedListener = checkedListener;
        this._storeButtonListener = storeButtonListener;
    }

    /**
     * Replaces the sections. Sections that stay keep their selected and checked states.
     */
    public void setAll(ArrayList<OfferCategory> sections) {
        // Notification is off during clear and addAll so the list is not redrawn around a
        // half-built state; the notifyDataSetChanged below redraws once, after the id sets are
        // pruned.
        setNotifyOnChange(false);
        clear();
        addAll(sections);
        setNotifyOnChange(true);

        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (OfferCategory section : sections) {
            ids.add(section.get_category_id());
        }
        // Drops state for ids that are gone: selected {3, 7} with new sections {7, 9} leaves {7},
        // and section 9 starts collapsed and unchecked.
        sectionsSelected.retainAll(ids);
        sectionsChecked.retainAll(ids);
        notifyDataSetChanged();
    }

    @Override
    public void remove(OfferCategory section) {
        // Matching is by id, not by object, so a category with the same id from a fresh load
        // removes the stored instance; the loop walks a copy, so super.remove does not disturb it.
        Integer id = section.get_category_id();
        for (OfferCategory item : getAllSectionItems()) {
            if (item.get_category_id().equals(id)) {
                super.remove(item);
            }
        }
        // Both states are dropped, so a later section with this id starts fresh.
        sectionsSelected.remove(id);
        sectionsChecked.remove(id);
    }

    public List<OfferCategory> getAllSectionItems() {
        ArrayList<OfferCategory> items = new ArrayList<OfferCategory>();
        // Copies the current items by position, so changing the returned list does not change the
        // adapter.
        for (int i = 0; i < getCount(); i++) {
            items.add(getItem(i));
        }
        return items;
    }

    public void setEditMode(Boolean editMode) {
        this._editMode = editMode;
        notifyDataSetChanged();
    }

    public Boolean isSectionSelected(Integer sectionId) {
        return sectionsSelected.contains(sectionId);
    }

    public void setSectionSelected(OfferCategory section, boolean selected) {
        if (selected) {
            sectionsSelected.add(section.get_category_id());
        } else {
            sectionsSelected.remove(section.get_category_id());
        }
        notifyDataSetChanged();
    }

    /**
     * This returns the live set, not a copy, so changes made through it skip notifyDataSetChanged.
     */
    public Set<Integer> getSectionsSelected() {
        return sectionsSelected;
    }

    public void setSectionChecked(OfferCategory section, boolean checked) {
        Integer id = section.get_category_id();
        if (checked) {
            if (!sectionsChecked.contains(id)) {
                sectionsChecked.add(id);
            }
        } else {
            sectionsChecked.remove(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Ticking all copies every current id in list order, and unticking empties the list; either
     * way one redraw follows.
     */
    public void setAllSectionsChecked(Boolean checked) {
        sectionsChecked.clear();
        if (checked) {
            for (OfferCategory section : getAllSectionItems()) {
                sectionsChecked.add(section.get_category_id());
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<Integer> getSectionsChecked() {
        return sectionsChecked;
    }

    /**
     * Results come back in adapter order, not ticking order: sections ticked as 7 then 3 return in
     * their list positions.
     */
    public ArrayList<OfferCategory> getSectionItemsChecked() {
        ArrayList<OfferCategory> items = new ArrayList<OfferCategory>();
        for (OfferCategory section : getAllSectionItems()) {
            if (sectionsChecked.contains(section.get_category_id())) {
                items.add(section);
            }
        }
        return items;
    }

    /**
     * Always builds a new row, as the offer rows do.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because each row is inflated afresh, the listeners and tags set below start out unset on
        // every row.
        LayoutInflater vi = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(_layout, parent, false);
        OfferCategory section = getItem(position);
        Integer id = section.get_category_id();

        // Each row gets its own drawable, a white fill with a 2-pixel border in the constructor's
        // colour, so no two rows share one background.
        GradientDrawable border = new GradientDrawable();
        border.setColor(_activity.getResources().getColor(R.color.color_white));
        border.setStroke(2, _borderColor);
        v.findViewById(R.id.rl_section_container).setBackground(border);

        ((TextView) v.findViewById(R.id.txt_header)).setText(section.get_category_name());
        ((ImageView) v.findViewById(R.id.iv_expand)).setImageResource(sectionsSelected.contains(id)
                ? R.drawable.draw_round_arrow_button_up : R.drawable.draw_round_arrow_button_down);

        // In edit mode the checkbox replaces the store button, so a row shows at most one of them.
        CheckBox cbxSelection = (CheckBox) v.findViewById(R.id.cbx_selection);
        if (_editMode) {
            cbxSelection.setVisibility(View.VISIBLE);
            // The state is restored before the listener is set, so it does not fire here.
            cbxSelection.setChecked(sectionsChecked.contains(id));
            // The tag carries the section to _checkedListener, which receives only the
            // CompoundButton.
            cbxSelection.setTag(section);
            cbxSelection.setOnCheckedChangeListener(_checkedListener);
        } else {
            cbxSelection.setVisibility(View.GONE);
        }

        // Only sections that stand for a store or an offer type open on their own screen.
        Button btnOpenStore = (Button) v.findViewById(R.id.btn_open_store_offers);
        // The button is hidden in edit mode and for sections whose category type is null.
        if (!_editMode && section.get_category_type() != null) {
            btnOpenStore.setVisibility(View.VISIBLE);
            btnOpenStore.setTag(section);
            btnOpenStore.setOnClickListener(_storeButtonListener);
        } else {
            btnOpenStore.setVisibility(View.GONE);
        }

        return v;
    }
}

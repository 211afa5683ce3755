/*
 * Flattens a list of sections, keyed by offer category or by location, into one list view, where
 * each section is a header row from SectionHeadersAdapter followed by the rows of an OfferAdapter.
 * Two maps keyed by category id share the state: sections holds the adapter each section shows,
 * which is an empty placeholder while the section is collapsed, and sections_cache holds an
 * adapter with the section's offers. Expanding a section copies its cached adapter into sections,
 * and collapsing it puts a new empty adapter in its place. Row positions are resolved by walking
 * the sections in order and subtracting each section's offer count plus one for its header.
 * Checkbox listeners keep offer, header and the hosting activity's select-all states in step, and
 * the add-to-list button stores offer ids in shared preferences.
 */
package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListExActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedOffersAdapter
        extends BaseAdapter {

    /**
     * Adapter with the section's offers for each category id, kept while the section is collapsed
     * so that expandSection can restore it.
     */
    private Map<Integer, OfferAdapter> sections_cache = new LinkedHashMap<Integer, OfferAdapter>();
    /**
     * Adapter shown for each category id. A collapsed section maps to an empty adapter, so it adds
     * only its header row. The iteration order of this map is the row order used by getView and
     * getItemViewType.
     */
    private Map<Integer, OfferAdapter> sections = new LinkedHashMap<Integer, OfferAdapter>();
    private SectionHeadersAdapter headers;
    private static final String LOG_KEY = "Sectioned Offer Adapter";
    /**
     * Offer row view types in getViewTypeCount and getItemViewType start at this value plus one,
     * i.e. 2.
     */
    private static int TYPE_SECTION_HEADER = 1;
    private Activity _activity;
    private Boolean _isLocShow;
    private Boolean _editMode;
    private Boolean _use_super_offer_item;
    private Boolean _isFavorites;
    /**
     * "sort_categories" means the sections are offer categories. Any other value means the
     * sections are locations, and the header item is rebuilt from an offer's location id and name.
     */
    private String _sortType;
    SharedPreferences sp;

    /**
     * Builds plain offer rows with the favorites flag off. sortType must not be null because
     * contentEquals is called on it.
     */
    public SectionedOffersAdapter(Activity activity, int textViewResourceId, int hexBorderColor, Boolean isLocShow, String sortType) {
        this._activity = activity;
        this.headers = new SectionHeadersAdapter(_activity, textViewResourceId, hexBorderColor, _checkedSectionListener, _onStoreSectionButtonClick);
        this._isLocShow = isLocShow;
        this._editMode = false;
        this._use_super_offer_item = false;
        this._isFavorites = false;
        // This file holds the favorite offer ids written by _onAddToListClick.
        this.sp = activity.getApplication().getSharedPreferences("MilanFavoriteOffers", Context.MODE_PRIVATE);
        // An empty sortType becomes "sort_categories", and any other string is kept as given.
        this._sortType = sortType.contentEquals("") ? "sort_categories" : sortType;
    }

    /**
     * Same as the other constructor, but the given flags choose the super offer item and favorites
     * mode. In that mode the adapters are built with _onAddToListClick.
     */
    public SectionedOffersAdapter(Activity activity, int textViewResourceId, int hexBorderColor, Boolean isLocShow, String sortType, Boolean use_super_offer_item, Boolean isFavorites) {
        this._activity = activity;
        this.headers = new SectionHeadersAdapter(_activity, textViewResourceId, hexBorderColor, _checkedSectionListener, _onStoreSectionButtonClick);
        this._isLocShow = isLocShow;
        this._editMode = false;
        this._use_super_offer_item = use_super_offer_item;
        this._isFavorites = isFavorites;
        this.sp = activity.getApplication().getSharedPreferences("MilanFavoriteOffers", Context.MODE_PRIVATE);
        this._sortType = sortType.contentEquals("") ? "sort_categories" : sortType;
    }

    /**
     * Replaces every section with the map's keys in the map's iteration order. A section that is
     * present and selected in the header keeps its shown adapter, and that adapter's offers are
     * refreshed. Every other section gets an empty placeholder plus a cached adapter holding its
     * offers, so it starts collapsed.
     */
    public void setAllSections(Map<OfferCategory, ArrayList<Offer>> offer_sections_list) {
        ArrayList<OfferCategory> sectionsList = new ArrayList<OfferCategory>(offer_sections_list.keySet());
        headers.setAll(sectionsList);
        // Both maps are rebuilt in the new order, so no section that has gone stays behind; the
        // old map still gives an expanded section its adapter.
        Map<Integer, OfferAdapter> shown = sections;
        sections = new LinkedHashMap<Integer, OfferAdapter>();
        sections_cache.clear();
        OfferAdapter offersAdapter;
        for (OfferCategory section : sectionsList) {
            if (_use_super_offer_item) {
                offersAdapter = new OfferAdapter(
                        _activity,
                        -1,
                        new ArrayList<Offer>(),
                        _isLocShow,
                        _isFavorites,
                        _checkedOfferListener,
                        _onAddToListClick);
            } else {
                offersAdapter = new OfferAdapter(
                        _activity,
                        -1,
                        new ArrayList<Offer>(),
                        _isLocShow,
                        _checkedOfferListener);
            }
            // A kept section must both already be shown and be selected in the header, so only an
            // expanded section keeps its adapter through a refresh.
            if (shown.containsKey(section.get_category_id()) && headers.isSectionSelected(section.get_category_id())) {
                offersAdapter = shown.get(section.get_category_id());
                if (offersAdapter != null) {
                    // setAllOffers is skipped when the new list equals the one already held.
                    if (!offersAdapter.getAllOffers().equals(offer_sections_list.get(section))) {
                        offersAdapter.setAllOffers(offer_sections_list.get(section));
                    }
                }
            }
            sections.put(section.get_category_id(), offersAdapter);
            // A freshly made placeholder is always empty and lands in the else branch. A kept
            // expanded section with offers is cached as the same adapter and stays selected.
            if (!offersAdapter.isEmpty()) {
                sections_cache.put(section.get_category_id(), offersAdapter);
                headers.setSectionSelected(section, true);
            } else {
                if (_use_super_offer_item) {
                    sections_cache.put(section.get_category_id(), new OfferAdapter(
                            _activity,
                            R.layout.milan_lib_ui_list_item_offer,
                            offer_sections_list.get(section),
                            _isLocShow,
                            _isFavorites,
                            _checkedOfferListener,
                            _onAddToListClick));
                } else {
                    sections_cache.put(section.get_category_id(), new OfferAdapter(
                            _activity,
                            R.layout.milan_lib_ui_list_item_offer,
                            offer_sections_list.get(section),
                            _isLocShow,
                            _checkedOfferListener));
                }
                headers.setSectionSelected(section, false);
            }
            // The shown adapter is notified whether it is the placeholder or the kept one.
            sections.get(section.get_category_id()).notifyDataSetChanged();
        }
        // With exactly one section, both its shown adapter and its cached adapter are flagged, so
        // the flag survives an expand or a collapse.
        if (sectionsList.size() == 1) {
            sections.get(sectionsList.get(0).get_category_id()).setIsOnlySection(true);
            sections_cache.get(sectionsList.get(0).get_category_id()).setIsOnlySection(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a collapsed section: an empty placeholder is shown and the adapter holding the
     * offers goes to the cache. An id that is already present has its entries replaced in both
     * maps.
     */
    public void addSection(OfferCategory section, ArrayList<Offer> offer_sections_list) {
        OfferAdapter adapter;
        if (_use_super_offer_item) {
            adapter = new OfferAdapter(
                    _activity,
                    R.layout.milan_lib_ui_list_item_offer,
                    offer_sections_list,
                    _isLocShow,
                    _isFavorites,
                    _checkedOfferListener,
                    _onAddToListClick);
        } else {
            adapter = new OfferAdapter(_activity,
                    R.layout.milan_lib_ui_list_item_offer,
                    offer_sections_list,
                    _isLocShow,
                    _checkedOfferListener);
        }
        headers.add(section);
        sections.put(section.get_category_id(),
                new OfferAdapter(_activity,
                        -1,
                        new ArrayList<Offer>(),
                        _isLocShow,
                        _checkedOfferListener));
        sections_cache.put(section.get_category_id(), adapter);
        notifyDataSetChanged();
    }

    /**
     * Pushes the mode to the header adapter and to each shown adapter, looked up through the
     * header items. A cached adapter picks up the mode later, when expandSection copies _editMode
     * into it.
     */
    public void setEditMode(Boolean edit_mode) {
        headers.setEditMode(edit_mode);
        this._editMode = edit_mode;
        for (int i = 0; i < headers.getCount(); i++) {
            sections.get(headers.getItem(i).get_category_id()).setEditMode(edit_mode);
        }
        notifyDataSetChanged();
    }

    public Boolean isEditMode() {
        return _editMode;
    }

    /**
     * Makes the section show its cached adapter, carrying over the current edit mode. The header
     * item to mark as selected comes from the first offer: its category in category mode, or a new
     * OfferCategory built from its location otherwise. Any exception, such as Integer.valueOf
     * failing on a non-numeric location id, is shown as a long toast instead of being thrown.
     */
    public void expandSection(int category_id) {
        try {
            if (sections_cache.containsKey(category_id)) {
                OfferAdapter offers = sections_cache.get(category_id);
                if (offers != null) {
                    offers.setEditMode(_editMode);
                    sections.put(category_id, offers);
                    if (_sortType.contentEquals("sort_categories")) {
                        headers.setSectionSelected(offers.getItem(0).getOfferCategory(), true);
                    } else {
                        OfferCategory oc = new OfferCategory(Integer.valueOf(offers.getItem(0).getLocation_id()), offers.getItem(0).getLocation_name());
                        headers.setSectionSelected(oc, true);
                    }
                    notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            Toast.makeText(_activity, String.format("Error expanding section: %s", e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts a new empty adapter in the section's shown slot and leaves the cache alone, so the
     * section can be expanded again. The header item is found the same way as in expandSection.
     */
    public void collapseSection(int category_id) {
        try {
            if (sections_cache.containsKey(category_id)) {
                OfferAdapter offers = sections_cache.get(category_id);
                if (offers != null) {
                    sections.put(category_id, new OfferAdapter(
                            _activity,
                            -1,
                            new ArrayList<Offer>(),
                            false,
                            _checkedOfferListener));
                    if (_sortType.contentEquals("sort_categories")) {
                        headers.setSectionSelected(offers.getItem(0).getOfferCategory(), false);
                    } else {
                        OfferCategory oc = new OfferCategory(Integer.valueOf(offers.getItem(0).getLocation_id()), offers.getItem(0).getLocation_name());
                        headers.setSectionSelected(oc, false);
                    }
                    notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            Toast.makeText(_activity, String.format("Error collapsing section: %s", e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Walks the headers in order, with each section taking its shown offer count plus one rows.
     * For example, if section A shows 2 offers and B is collapsed, position 0 is A's header, 1 and
     * 2 are A's offers, 3 is B's header and 4 returns null. A header with no shown adapter counts
     * as zero rows.
     */
    @Override
    public Object getItem(int position) {
        Object rval = null;
        for (OfferCategory section : headers.getAllSectionItems()) {
            rval = section;
            OfferAdapter adapter = sections.get(section.get_category_id());
            int size = adapter != null ? adapter.getCount() + 1 : 0;
            if (position == 0) {
                return rval;
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    /**
     * Gathers the ids from the adapters in sections, in section order, so a collapsed section
     * contributes only what its placeholder reports.
     */
    public ArrayList<String> getSelectedOfferIds() {
        ArrayList<String> offers_str = new ArrayList<String>();
        for (Object section_key : sections.keySet()) {
            ArrayList<String> section_offers = sections.get(section_key).getSelectedOffers();
            if (!section_offers.isEmpty()) {
                offers_str.addAll(section_offers);
            }
        }
        return offers_str;
    }

    /**
     * Reads from the cache, so the offers are returned even while the section is collapsed. The id
     * must have been added, or get returns null.
     */
    public ArrayList<Offer> getSectionOffers(int category_id) {
        return sections_cache.get(category_id).getAllOffers();
    }

    /**
     * True when the header adapter lists the id among its selected sections, which expandSection
     * and collapseSection keep in step with the shown state.
     */
    public Boolean isSectionSelected(Integer section_id) {
        return headers.getSectionsSelected().contains(section_id);
    }

    public ArrayList<Integer> getCheckedSections() {
        return headers.getSectionsChecked();
    }

    public ArrayList<OfferCategory> getCheckedSectionItems() {
        return headers.getSectionItemsChecked();
    }

    /**
     * When selecting, each section is expanded first so that the adapter receiving the selection
     * holds the offers. When deselecting, sections keep their current shown adapters.
     * expandSection only puts to keys that already exist, which does not change the map's
     * structure while its keySet is being iterated.
     */
    public void setAllOffersSelected(Boolean isselected) {
        headers.setAllSectionsChecked(isselected);
        for (Integer section_key : sections.keySet()) {
            if (isselected) {
                expandSection(section_key);
            }
            sections.get(section_key).setAllOffersSelected(isselected);
        }
        notifyDataSetChanged();
    }

    /**
     * The clicked view's tag is the offer id. It is stored as both key and value, but only if no
     * stored value already equals it. The favorites manager is then asked to load using every
     * stored id, 1 and the number of stored entries.
     */
    private View.OnClickListener _onAddToListClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean alreadySaved = false;
            String offer_id = String.valueOf(v.getTag());
            Object[] ids = sp.getAll().values().toArray();
            for (Object s : ids) {
                if (String.valueOf(s).contentEquals(offer_id)){
                    alreadySaved=true;
                }
            }
            if(!alreadySaved){
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(offer_id, offer_id);
                // commit writes synchronously, and the getAll calls on the next line include the
                // new id.
                editor.commit();
                FavoriteOffersListManager.getInstance(null, null).startLoadingFavoriteOffers(sp.getAll().values().toArray(), 1, sp.getAll().size());
                notifyDataSetChanged();
            }
        }
    };

    /**
     * The header checkbox's tag is its OfferCategory. Unchecking a section that shows offers
     * clears the activity's select-all. Checking, or unchecking a collapsed section, expands the
     * section, and select-all follows isChecked once every header is checked. The host must be a
     * FavoriteOffersListActivity because it is cast unconditionally.
     */
    private CompoundButton.OnCheckedChangeListener _checkedSectionListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton chb_vw, boolean isChecked) {
            OfferCategory subitem = (OfferCategory) chb_vw.getTag();
            headers.setSectionChecked(subitem, isChecked);
            if(!isChecked && !sections.get(subitem.get_category_id()).isEmpty()){
                ((FavoriteOffersListActivity) _activity).checkSelectAll(false, false);
            } else {
                expandSection(subitem.get_category_id());
                if (headers.getSectionsChecked().size() == headers.getCount()) {
                    ((FavoriteOffersListActivity) _activity).checkSelectAll(isChecked, false);
                }
            }
            // Read after expandSection, so an expanded section yields the adapter holding its
            // offers and every offer in it is set to isChecked.
            OfferAdapter offer_adapter = sections.get(subitem.get_category_id());
            offer_adapter.setAllOffersSelected(isChecked);
            notifyDataSetChanged();
        }
    };

    /**
     * The checkbox's tag is the Offer. The section's shown adapter records the selection. Once all
     * its offers are selected, the header is checked and marked selected, and select-all follows
     * when every header is checked. Otherwise the header is unchecked and select-all is cleared.
     * The activity is matched by its exact class, so a subclass gets no callback.
     */
    private CompoundButton.OnCheckedChangeListener _checkedOfferListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton chb_vw, boolean isChecked) {
            Offer subitem = (Offer) chb_vw.getTag();
            if (_sortType.contentEquals("sort_categories")) {
                OfferAdapter offer_adapter = sections.get(subitem.getOfferCategory().get_category_id());
                offer_adapter.setOfferSelected(String.valueOf(subitem.getId()), isChecked);
                // For example, with 3 offers shown and the third one now checked, 3 equals 3 and
                // the header is checked.
                if (offer_adapter.getSelectedOffers().size() == offer_adapter.getCount()) {
                    headers.setSectionChecked(subitem.getOfferCategory(), true);
                    headers.setSectionSelected(subitem.getOfferCategory(), true);
                    if (headers.getSectionsChecked().size() == headers.getCount()) {
                        if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                            ((FavoriteOffersListActivity) _activity).checkSelectAll(isChecked, false);
                        } else if (_activity.getClass().equals(FavoriteOffersListExActivity.class)) {
                            ((FavoriteOffersListExActivity) _activity).checkSelectAll(isChecked, false);
                        }
                    }
                } else {
                    headers.setSectionChecked(subitem.getOfferCategory(), false);
                    if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                        ((FavoriteOffersListActivity) _activity).checkSelectAll(false, false);
                    } else if (_activity.getClass().equals(FavoriteOffersListExActivity.class)) {
                        ((FavoriteOffersListExActivity) _activity).checkSelectAll(false, false);
                    }
                }
            } else {
                // sections are keyed by location when not sorted by category
                OfferCategory oc = new OfferCategory(Integer.valueOf(subitem.getLocation_id()), subitem.getLocation_name());
                // The lookup uses the location id parsed as an integer, and Integer.valueOf throws
                // NumberFormatException if it is not numeric.
                OfferAdapter offer_adapter = sections.get(oc.get_category_id());
                offer_adapter.setOfferSelected(String.valueOf(subitem.getId()), isChecked);
                if (offer_adapter.getSelectedOffers().size() == offer_adapter.getCount()) {
                    headers.setSectionChecked(oc, true);
                    headers.setSectionSelected(oc, true);
                    if (headers.getSectionsChecked().size() == headers.getCount()) {
                        if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                            ((FavoriteOffersListActivity) _activity).checkSelectAll(isChecked, false);
                        } else if (_activity.getClass().equals(FavoriteOffersListExActivity.class)) {
                            ((FavoriteOffersListExActivity) _activity).checkSelectAll(isChecked, false);
                        }
                    }
                } else {
                    headers.setSectionChecked(oc, false);
                    if (_activity.getClass().equals(FavoriteOffersListActivity.class)) {
                        ((FavoriteOffersListActivity) _activity).checkSelectAll(false, false);
                    } else if (_activity.getClass().equals(FavoriteOffersListExActivity.class)) {
                        ((FavoriteOffersListExActivity) _activity).checkSelectAll(false, false);
                    }
                }
            }
            notifyDataSetChanged();
        }
    };

    /**
     * Opens the store's offers only for the category types "type_location" and "type_offer", and
     * only when the host's exact class is FavoriteOffersListActivity. Any other click does
     * nothing.
     */
    private View.OnClickListener _onStoreSectionButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OfferCategory category = (OfferCategory) v.getTag();
            if (
                    (category.get_category_type().contentEquals("type_location") || category.get_category_type().contentEquals("type_offer"))
                            && _activity.getClass().equals(FavoriteOffersListActivity.class)) {
                ((FavoriteOffersListActivity) _activity).openStoreOffers(category);

            }
        }
    };

    /**
     * Removes the section from the headers and from both maps, so it cannot be expanded again.
     */
    public void removeSection(OfferCategory section) {
        headers.remove(section);
        sections.remove(section.get_category_id());
        sections_cache.remove(section.get_category_id());
        notifyDataSetChanged();
    }

    /**
     * Sums the shown offer count plus one header row per section, reached through the header at
     * each index. For example, 2 shown offers and one collapsed section give 3 + 1 = 4.
     */
    public int getTotalCount() {
        int total = 0;
        for (int i = 0; i < sections.size(); i++) {
            total += sections.get(headers.getItem(i).get_category_id()).getCount() + 1;
        }
        return total;
    }

    /**
     * Counts the shown adapter, so a collapsed section gives 0.
     */
    public int getSectionCount(OfferCategory section) {
        return sections.get(section.get_category_id()).getCount();
    }

    /**
     * Header rows have a type of their own and each section's rows the types after them, counted
     * from the cached adapters, which hold a section's offers whether it is shown or collapsed.
     */
    @Override
    public int getViewTypeCount() {
        // For example, two cached adapters reporting 1 type each give 2 + 1 + 1 = 4.
        int total = TYPE_SECTION_HEADER + 1;
        for (OfferAdapter adapter : sections_cache.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * A header row gets 0, and an offer row gets a base plus its adapter's own type. The base
     * starts at 2 and grows by each earlier section's type count, so types from different sections
     * never collide. Positions past the end give -1.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_SECTION_HEADER + 1;
        for (int i = 0; i < sections.size(); i++) {
            if (position == 0) {
                return (0);
            }
            Object section = sections.keySet().toArray()[i];
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position < size) {
                // For example, in a first section whose adapter gives type 0, position 1 maps to 2
                // + 0 = 2.
                return (type + adapter.getItemViewType(position - 1));
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }

        return (-1);
    }

    public boolean areAllItemsSelectable() {
        return (false);
    }

    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * Same walk as getItem, but over the keys of sections. A running index picks the header view
     * from the headers adapter, so both must list the sections in the same order. convertView is
     * passed through unchanged, and the view types keep recycled rows of a matching kind.
     * Positions past the end give null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return (headers.getView(sectionnum, convertView, parent));
            }
            if (position < size) {
                return (adapter.getView(position - 1, convertView, parent));
            }
            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return (null);
    }

    /**
     * The row position serves as the id, so ids change whenever rows are added, removed or
     * collapsed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return getTotalCount();
    }

    /**
     * Counts every header, whether its section is collapsed or not.
     */
    public int getSectionsCount() {
        return headers.getAllSectionItems().size();
    }

}

/*
 * Extends ListView with a header row that doubles as a refresh control. Touch dispatch records
 * where a downward pull began and triggers a refresh on release. refresh() switches the header to
 * its loading look and calls the listener once per cycle, and isRefreshing blocks repeats until
 * the owner calls onRefreshComplete. Item clicks are re-indexed to skip the header, and an
 * optional lock swallows drags while a refresh runs.
 */
package com.zalsanix.milan.ui.objects;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.milan.ui.R;

import java.util.Date;

/**
 * A ListView whose first row is a refresh header: tapping it, or dragging down past it while the
 * list is at its top, starts a refresh through the listener, and the screen ends it with
 * onRefreshComplete. Item clicks reach the listener with positions in the adapter; the header row
 * reports position -1 and id -1.
 */
public class PullToRefreshListView extends ListView {

    /**
     * Called once per refresh cycle, from a header tap or a pull.
     */
    public static interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener onRefreshListener;
    /**
     * When true, ACTION_MOVE events are consumed during a refresh so the list stays put.
     */
    private boolean lockScrollWhileRefreshing = false;
    private boolean showLastUpdatedText = false;
    /**
     * This guards refresh(): setRefreshing sets it and only onRefreshComplete clears it, so a
     * screen that never calls onRefreshComplete blocks every later refresh.
     */
    private boolean isRefreshing = false;
    /** Where a touch that began with the list at its top went down; -1 for any other touch. */
    private float pullStartY = -1;

    private View header;
    private View image;
    private ProgressBar spinner;
    private TextView text;
    private TextView lastUpdatedText;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The list is passed as parent only for layout params; addHeaderView below attaches the
        // header.
        header = LayoutInflater.from(context).inflate(R.layout.milan_lib_ui_layout_progress, this, false);
        image = header.findViewById(R.id.ptr_id_image);
        spinner = (ProgressBar) header.findViewById(R.id.ptr_id_spinner);
        text = (TextView) header.findViewById(R.id.ptr_id_text);
        lastUpdatedText = (TextView) header.findViewById(R.id.ptr_id_last_updated);

        // The header handles its own taps, so it is not an item row.
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // null is the header's data object and false makes the header unselectable.
        addHeaderView(header, null, false);
    }

    private void refresh() {
        // Taps or pulls during a refresh do nothing, so the listener fires at most once per cycle.
        if (!isRefreshing) {
            // The header shows the loading state before onRefresh runs, so a listener that calls
            // onRefreshComplete at once still leaves the header consistent.
            setRefreshing();
            // With no listener the header still enters the refresh state.
            if (onRefreshListener != null) {
                onRefreshListener.onRefresh();
            }
        }
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setLockScrollWhileRefreshing(boolean lockScrollWhileRefreshing) {
        this.lockScrollWhileRefreshing = lockScrollWhileRefreshing;
    }

    public void setShowLastUpdatedText(boolean showLastUpdatedText) {
        this.showLastUpdatedText = showLastUpdatedText;
        // Turning the option on does not show the text at once; onRefreshComplete shows it after
        // the next refresh.
        if (!showLastUpdatedText) {
            lastUpdatedText.setVisibility(View.GONE);
        }
    }

    private void setRefreshing() {
        isRefreshing = true;
        image.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        text.setText(R.string.progress_text_retrieving_data);
    }

    /**
     * Ends the refresh state; the last-updated time is shown when enabled.
     */
    public void onRefreshComplete() {
        isRefreshing = false;
        spinner.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);
        text.setText(R.string.progress_text_pull_to_refresh);
        if (showLastUpdatedText) {
            // One Date feeds both formatters, so the date and time come from the same instant, in
            // the device's locale formats.
            Date lastUpdated = new Date();
            lastUpdatedText.setText(getContext().getString(R.string.updated_at) + " "
                    + DateFormat.getDateFormat(getContext()).format(lastUpdated) + " "
                    + DateFormat.getTimeFormat(getContext()).format(lastUpdated));
            lastUpdatedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener gets the position in the adapter, so the header row comes as -1 (its id is -1).
     */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the header count: with one header, the first data row at list position
                // 1 reaches the listener as 0, and the id passes through unchanged.
                listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While refreshing with the lock on, drags do not scroll the list.
        if (lockScrollWhileRefreshing && isRefreshing && ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Returning true consumes the move without scrolling.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Watches every touch, the header's own included: one that went down with the list at its top
     * and is released more than the header's height lower refreshes.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // canScrollVertically(-1) is true when content lies above, so only a touch that starts
            // with the list at its very top arms a pull; any other touch resets the start to -1.
            pullStartY = canScrollVertically(-1) ? -1 : ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && pullStartY >= 0 && ev.getY() - pullStartY > header.getHeight()) {
            refresh();
        }
        // Events always go on to the superclass, so pulls still scroll and taps still click.
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * Builds a single-choice dialog from parallel label and value arrays, with one radio button per
 * label in a RadioGroup and the selected index pre-checked. A click on a button reports through
 * the AdapterView listener with a null parent.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalsanix.milan.ui.R;

/**
 * A dialog listing labels to choose from. A tap calls the listener with the label's position and
 * its value as the id; the caller dismisses the dialog.
 */
public class MilanSelectDialog extends Dialog {

    public MilanSelectDialog(Context context, final int[] values, String[] labels, int selected,
            final AdapterView.OnItemClickListener listener, String title) {
        super(context);
        setContentView(R.layout.selectdialog);
        setTitle(title);

        RadioGroup vgItems = (RadioGroup) findViewById(R.id.vgItems);
        // values must be at least as long as labels, since values[i] pairs with labels[i].
        for (int i = 0; i < labels.length; i++) {
            final int position = i;
            RadioButton item = new RadioButton(context);
            item.setText(labels[i]);
            vgItems.addView(item);
            // A selected index outside 0 to labels.length - 1 leaves every button unchecked.
            item.setChecked(i == selected);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The AdapterView passed is null, so listeners must not use it; tapping the
                    // second label gives position 1 and id values[1].
                    listener.onItemClick(null, v, position, values[position]);
                }
            });
        }
    }
}

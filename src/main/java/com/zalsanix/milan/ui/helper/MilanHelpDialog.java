/*
 * Shows the help layout as a dialog in the given theme and dismisses itself when OK is tapped; the
 * caller only has to construct and show it.
 */
package com.zalsanix.milan.ui.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zalsanix.milan.ui.R;

/**
 * The help screen shown on first start; OK closes it.
 */
public class MilanHelpDialog extends Dialog {

    public MilanHelpDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.milan_lib_ui_help_file_layout);

        findViewById(R.id.btn_help_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}

/*
 * Collects a promo code in a dialog and, once the code is non-empty, hands it to MilanPromoLoader.
 * A spinner shows and submit stays disabled while the task runs. When the task reports completion
 * the dialog closes and the app reloads its data, so the loader's listener drives every change to
 * the UI.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.taskrunners.MilanPromoLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;

/**
 * Asks for a promo code and runs MilanPromoLoader with it; the promo it answers with then serves
 * the later requests (see UrlUtil), and the app's data reloads. Skip closes the dialog.
 */
public class MilanPromoDialog extends Dialog {

    private MilanApp _app;
    private EditText txtPromoCode;

    public MilanPromoDialog(Activity activity) {
        super(activity);
        // The application is cached so onPostExecute can still reload after the dialog is gone.
        _app = (MilanApp) activity.getApplication();
        setTitle(R.string.title_edit_promo_code);
        setContentView(R.layout.milan_lib_ui_layout_promo_code);

        txtPromoCode = (EditText) findViewById(R.id.txt_promo_code);
        findViewById(R.id.btn_promo_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(R.id.btn_promo_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void submit() {
        // The code is trimmed, so one made only of spaces counts as empty.
        String code = txtPromoCode.getText().toString().trim();
        // An empty code is refused: sent to the server it would only end the promo in use.
        if (code.length() == 0) {
            txtPromoCode.setError(getContext().getString(R.string.promo_txt_hint));
            return;
        }

        new MilanPromoLoader(_app, new MilanTaskRunnerManager.LoadingDataListener() {
            @Override
            public void onPreExecute() {
                findViewById(R.id.pbPromoLoader).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.lbl_promo_caption)).setText(R.string.promo_loading_caption);
                // Disabling submit keeps a second loader from starting from this dialog while one
                // runs.
                findViewById(R.id.btn_promo_submit).setEnabled(false);
            }

            @Override
            public void onProgressUpdate(String message) {
            }

            @Override
            public void onPostExecute() {
                // Dismiss comes before reloadData, so the reload runs with the dialog already
                // gone.
                dismiss();
                // The lists reload for the campaign the code switched to.
                _app.reloadData();
            }
        }).execute(code);
    }
}

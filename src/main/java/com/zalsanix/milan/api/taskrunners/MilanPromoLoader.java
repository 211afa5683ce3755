/*
 * Sends a promo code to the server through an initialize URL and leaves the response to
 * PromoProviderXmlParser, which parses it on the background thread. The constructor reads
 * credentials and the locale from string resources found by reflection. If that lookup fails, it
 * reports an error to the listener and cancels the task. The listener only learns that the task
 * has started and finished.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.PromoProviderXmlParser;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

public class MilanPromoLoader extends AsyncTask<String, String, Void> {
    private MilanApp _app;
    private String _userName;
    private String _password;
    private String _locale;

    MilanTaskRunnerManager.LoadingDataListener _listener;

    public MilanPromoLoader(MilanApp app, MilanTaskRunnerManager.LoadingDataListener listener) {
        _app = app;
        _listener = listener;

        try {
            Class<?> rClass = Class.forName(_app.getPackageName() + ".R$string");

            _userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
            _password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));
            _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

            if (_listener != null) {
                _listener.onProgressUpdate("Error Loading Favorites: " + e.getMessage());
            }

            // Cancelling before execute makes AsyncTask call onCancelled rather than onPostExecute
            // after it has run.
            cancel(true);
        }
    }

    public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
        _listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (_listener != null) {
            _listener.onPreExecute();
        }
    }

    @Override
    protected Void doInBackground(String... promoCode) {
        // execute must be given at least one promo code, and only the first is used. With no
        // argument, promoCode[0] throws, and nothing here catches it.
        String url = UrlUtil_Extended.composeInitializeUrl(_app, _locale, "2", promoCode[0]);

        PromoProviderXmlParser promoParser = new PromoProviderXmlParser(url, _app, _userName, _password);
        // The parse result is not kept here, so any effect of the response comes from inside the
        // parser.
        promoParser.parse();

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        if (_listener != null) {
            _listener.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        if (_listener != null) {
            _listener.onPostExecute();
        }
    }
}

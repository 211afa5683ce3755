/*
 * Sends the init request and turns its answer into the state of the single PromoProvider. It reads
 * the id and server_host children of the first promo element it finds. It then sets both on the
 * provider in one call: a missing promo element passes two nulls, and that ends the promo. Any
 * exception is logged, and the provider is returned unchanged.
 */
package com.zalsanix.milan.api.parsers;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.PromoProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses the init answer, {@code <init><promo><id/><server_host/></promo></init>}, into
 * PromoProvider: a promo element starts the promo, an answer without one ends it. Its loader
 * calls it outside any try, so a failed request is logged and leaves the promo as it was.
 */
public class PromoProviderXmlParser extends ApiXmlParser {

    public PromoProviderXmlParser(String url, MilanApp app, String userName, String password) {
        super(url, userName, password);
    }

    public PromoProvider parse() {
        // The singleton is taken first so it can be returned even when the request fails.
        PromoProvider provider = PromoProvider.getInstance();
        try {
            XmlPullParser parser = fetch();
            // A two-slot array: index 0 holds the id and index 1 the server host. The anonymous
            // handler can write to its elements, although it cannot assign a local variable.
            final String[] promo = new String[2];
            if (nextStartTag(parser, "promo")) {
                readChildren(parser, new ChildHandler() {
                    public boolean onChild(String name, XmlPullParser p) throws IOException, XmlPullParserException {
                        if (name.equals("id")) promo[0] = text(p);
                        else if (name.equals("server_host")) promo[1] = text(p);
                        else return false;
                        return true;
                    }
                });
            }
            // Reached only when fetching and reading succeed. Without a promo element both slots
            // are still null, so set_promo(null, null) ends any active promo.
            provider.set_promo(promo[0], promo[1]);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null".
            Log.e("PromoProviderXmlParser", String.valueOf(e.getMessage()));
        }
        return provider;
    }
}

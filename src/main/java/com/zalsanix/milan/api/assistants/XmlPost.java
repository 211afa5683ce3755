/*
 * Sends an XML document as the body of an HTTP POST with basic credentials through Apache
 * HttpClient, and returns the answer's text. post makes the request on the calling thread.
 * postInBackground wraps post in an AsyncTask and drops its result. element builds the escaped
 * child elements that callers concatenate into their documents.
 */
package com.zalsanix.milan.api.assistants;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * The app's POST of one XML document with basic credentials (the assistants, the feedback screen),
 * as TrackUtil sends its views and clicks.
 */
public class XmlPost {

    /**
     * Posts xml to url and returns the answer's body; a status outside 2xx throws.
     */
    public static String post(String url, String username, String password, String xml) throws IOException {
        HttpPost httppost = new HttpPost(url);

        // The body is encoded as UTF-8 and the Content-Type header names that charset, so
        // non-ASCII text in headlines is sent as UTF-8 bytes.
        StringEntity se = new StringEntity(xml, HTTP.UTF_8);
        se.setContentType("text/xml");
        httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.setEntity(se);

        // A new client is built for each call, so no connection or credential state carries over
        // between posts.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // AuthScope(null, -1) matches any host and port, so the credentials are offered to
        // whichever server challenges the request.
        httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(null, -1),
                new UsernamePasswordCredentials(username, password));

        HttpResponse response = httpClient.execute(httppost);
        // The body is read before the status is checked. An answer without an entity counts as
        // empty text.
        String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), HTTP.UTF_8) : "";
        int status = response.getStatusLine().getStatusCode();
        // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 301 or 404 give
        // 3 or 4 and throw.
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " for " + url);
        }
        return body;
    }

    /**
     * Posts xml in the background; a failure is only logged under tag.
     */
    static void postInBackground(final String tag, final String url, final String username, final String password, final String xml) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The answer's body is discarded.
                    post(url, username, password, xml);
                } catch (Exception e) {
                    Log.e(tag, e.toString());
                }
                return null;
            }
        }.execute();
    }

    /**
     * One element with its text escaped.
     */
    public static String element(String name, Object value) {
        // String.valueOf turns numbers into their decimal text. For example, element("offer_id",
        // 42) gives <offer_id>42</offer_id>, and a value a<b is written as a&lt;b.
        return "<" + name + ">" + TextUtils.htmlEncode(String.valueOf(value)) + "</" + name + ">";
    }
}

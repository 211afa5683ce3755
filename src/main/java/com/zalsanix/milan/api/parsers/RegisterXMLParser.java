/*
 * POSTs an XML body over the HTTP connection from the base class and returns only whether the
 * reply status was 2xx. The connection is always disconnected, and the output stream is always
 * closed before the status is read.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Posts a device registration body and reports whether the server accepted it.
 */
public class RegisterXMLParser extends ApiXmlParser {

    private final String _body;

    public RegisterXMLParser(String url, Context context, String userName, String password, String xmlBody) {
        super(url, userName, password);
        _body = xmlBody;
    }

    /**
     * @return true when the server answered 2xx; an unreachable server throws
     */
    public boolean parse() throws IOException {
        HttpURLConnection connection = openConnection();
        try {
            // Must come before getOutputStream, which HttpURLConnection only allows on an
            // output-enabled connection.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                // Encoded as UTF-8 to match the charset named in the Content-Type header.
                out.write(_body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // The status divided by 100 gives its class: 201 / 100 = 2 returns true, and 302 / 100
            // = 3 returns false.
            return connection.getResponseCode() / 100 == 2;
        } finally {
            // Runs on success, on a false result and on an exception, so the connection is never
            // left open.
            connection.disconnect();
        }
    }
}

/*
 * Both public calls open an HttpURLConnection, send their request and hand the connection to
 * readBody. readBody reads the whole reply as UTF-8 and disconnects in every case. Any IOException
 * is logged and turned into an empty string, so callers must treat "" as failure. That includes
 * the one getInputStream throws for an error status.
 */
package com.mobile.pokesite.net;

import android.content.ContentValues;

import com.mobile.pokesite.util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/* HTTP requests to the backend and the time-zone service. Any failure gives "". */
public class HttpApi {
    private static final String TAG = "HttpApi";

    /* POSTs the JSON text to GlobalAPI.global_URL and returns the reply's body. */
    public static String getJSONResponse(String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(GlobalAPI.global_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The body is written as UTF-8 bytes to match the charset in the Content-Type header.
            // Closing the stream ends the request body before the reply is read.
            out.write(json.getBytes("UTF-8"));
            out.close();
            return readBody(connection);
        } catch (IOException e) {
            AppLogger.e(TAG, "POST failed", e);
            return "";
        }
    }

    /* GETs values[0]'s "url" followed by its other keys as URL-encoded key=value pairs. */
    public static String getGetResponse(ContentValues... values) {
        try {
            // Only values[0] is used; a call with no arguments throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            StringBuilder url = new StringBuilder(values[0].getAsString("url"));
            String separator = "";
            // Pairs follow the key set's order, and the first pair is appended straight after the
            // url text with no separator added. For example, a url ending in "?" plus the key
            // location with the value "1,2" ends in "?location=1%2C2".
            for (String key : values[0].keySet()) {
                if (key.equals("url"))
                    continue;
                url.append(separator).append(key).append('=')
                        .append(URLEncoder.encode(values[0].getAsString(key), "UTF-8"));
                separator = "&";
            }
            return readBody((HttpURLConnection) new URL(url.toString()).openConnection());
        } catch (IOException e) {
            AppLogger.e(TAG, "GET failed", e);
            return "";
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the reply in chunks of up to 4096 bytes until read returns -1 at the end of
            // the stream.
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } finally {
            // The disconnect runs whether the reading succeeded or threw.
            connection.disconnect();
        }
    }
}

/*
 * Fetches a URL's body as one UTF-8 string, with 5-second connect and read timeouts. Every failure
 * becomes the sentinel "error".
 */
package com.elraro.core.utils.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class DownLoadHelper {

    /**
     * GETs url and returns the body, or "error" when it can't be had.
     */
    public static String downLoadServiceObject(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status but 200, such as 204 or 404, gives the sentinel without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "error";
            }
            InputStream in = conn.getInputStream();
            try {
                // An empty body makes next() throw NoSuchElementException, which the catch below
                // also turns into "error".
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }
}

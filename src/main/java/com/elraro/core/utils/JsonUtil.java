/*
 * Turns JSON text into a list of Items. One overload parses a given string; the other reads the
 * whole bundled asset and passes it to the first. Both take the array under a key the caller
 * chooses.
 */
package com.elraro.core.utils;

import android.content.Context;

import com.elraro.core.model.Item;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /** The bundled data file in assets, read when the server gives nothing usable. */
    private static final String DATA_FILE = "data.json";

    /**
     * The items listed under key in a JSON text.
     */
    public static LinkedList<Item> handleJson(String json, String key)
            throws JSONException {
        // A missing key, a non-array value under it, or a non-object element throws JSONException.
        JSONArray array = new JSONObject(json).getJSONArray(key);
        LinkedList<Item> items = new LinkedList<Item>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Item item = new Item();
            // optString gives an empty string for an absent field, so none of the three fields is
            // ever null.
            item.img = o.optString("img");
            item.url = o.optString("url");
            item.desc = o.optString("desc");
            items.add(item);
        }
        return items;
    }

    /**
     * The items listed under key in the bundled data file.
     */
    public static LinkedList<Item> handleJson(String key, Context context)
            throws IOException, JSONException {
        InputStream in = context.getAssets().open(DATA_FILE);
        try {
            // The \A delimiter makes next() return the whole stream as one token.
            return handleJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), key);
        } finally {
            in.close();
        }
    }
}

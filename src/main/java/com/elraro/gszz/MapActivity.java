/*
 * Reuses WebviewActivity's page display; actionMap only supplies the url and title from string
 * resources, as the extras it reads.
 */
package com.elraro.gszz;

import android.content.Context;
import android.content.Intent;

/**
 * 地图: the map page of R.string.map_url, shown as a web page.
 */
public class MapActivity extends WebviewActivity {

    public static void actionMap(Context context) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra("url", context.getString(R.string.map_url));
        intent.putExtra("title", context.getString(R.string.map_title));
        context.startActivity(intent);
    }
}

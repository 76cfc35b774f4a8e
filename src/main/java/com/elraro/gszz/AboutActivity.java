/*
 * Shows one TextView reading the application label, a space, then the package's version name;
 * other screens open it through actionAbout.
 */
package com.elraro.gszz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于: the app's name and version name.
 */
public class AboutActivity extends Activity {

    public static void actionAbout(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        try {
            // If the lookup throws, the text stays empty but the view is still set as content.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textView.setText(getApplicationInfo().loadLabel(getPackageManager()) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setContentView(textView);
    }
}

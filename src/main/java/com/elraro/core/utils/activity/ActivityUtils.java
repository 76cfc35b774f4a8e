/*
 * Process-wide singleton offering an immediate exit and an exit behind an OK/Cancel dialog; the
 * dialog's OK calls the immediate exit.
 */
package com.elraro.core.utils.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;

public class ActivityUtils {

    private static final ActivityUtils INSTANCE = new ActivityUtils();

    public static ActivityUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 退出客户端: ends the client's process.
     */
    public void exitClient(Context context) {
        // Kills the current process outright, so no further lifecycle callbacks run.
        Process.killProcess(Process.myPid());
    }

    /**
     * 确认退出: asks first, and exits on OK.
     */
    public void ConfirmExit(Activity activity, final Context context) {
        // Cancel has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity).setMessage("确定要退出客户端吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitClient(context);
                    }
                }).setNegativeButton("取消", null).show();
    }
}

/*
 * Holds only a process-wide static flag; the Application itself adds no behaviour.
 */
package com.elraro.gszz;

import android.app.Application;

public class ClientApplication extends Application {

    /** Set once the service expiry check has run in this process. */
    public static boolean mHasShowExpiredDialog = false;
}

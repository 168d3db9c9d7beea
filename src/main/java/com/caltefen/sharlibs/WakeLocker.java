package com.caltefen.sharlibs;

import android.content.Context;
import android.os.PowerManager;

/**
 * One app-wide wake lock that turns the screen on, e.g. while a push notification is shown.
 * acquire replaces a lock still held; release frees it.
 */
public abstract class WakeLocker {

    private static PowerManager.WakeLock s_wakeLock;

    @SuppressWarnings("deprecation")
    public static void acquire(Context context) {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        s_wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "sharlibs:WakeLocker");
        s_wakeLock.acquire();
    }

    public static void release() {
        if (s_wakeLock != null) {
            s_wakeLock.release();
        }
        s_wakeLock = null;
    }
}

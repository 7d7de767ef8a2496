package com.fenvatec.spatialmusic.devicelibrary;

import android.app.Activity;

public final class AppLifecycleBridge {
    private AppLifecycleBridge() {}

    /**
     * Finishes the activity and removes its task from Recents on the UI thread,
     * falling back to a plain finish() if that fails.
     */
    public static boolean finishAndRemoveTask(final Activity activity) {
        if (activity == null) {
            return false;
        }

        activity.runOnUiThread(() -> {
            try {
                activity.finishAndRemoveTask();
            } catch (RuntimeException ignored) {
                activity.finish();
            }
        });
        // Returns true as soon as the finish is queued on the UI thread. It does not wait for the
        // finish, and it does not report whether finishAndRemoveTask or the fallback ran.
        return true;
    }
}

/*
 * Checks that AppLifecycleBridge.finishAndRemoveTask finishes a live Robolectric activity and
 * returns true, and that a null activity returns false.
 */
package com.fenvatec.spatialmusic.devicelibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleBridgeTest {
    @Test
    public void finishAndRemoveTaskFinishesTheActivity() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(AppLifecycleBridge.finishAndRemoveTask(activity));
        assertTrue(activity.isFinishing());
        // Null is answered with false rather than with an exception.
        assertFalse(AppLifecycleBridge.finishAndRemoveTask(null));
    }
}

/*
 * Checks the pure helpers of ProcessingThreadPolicy with plain JUnit and no Robolectric runner.
 * The helpers count performance cores from per-core capacities, choose the pair of inference and
 * FFT thread counts from cores, memory and constraints, and decide when the model is freed after a
 * song.
 */
package com.fenvatec.spatialmusic.devicelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.junit.Test;

public class ProcessingThreadPolicyTest {
    private static final int NONE = PowerManager.THERMAL_STATUS_NONE;

    @Test
    public void performanceCoresCountsCoresNearTheLargest() {
        assertEquals(2, ProcessingThreadPolicy.performanceCores(new int[]{400, 400, 1024, 1024}));
        // A zero among the capacities gives 0 here, even though two cores share the top value.
        assertEquals(0, ProcessingThreadPolicy.performanceCores(new int[]{1024, 0, 1024}));
    }

    @Test
    public void budgetFollowsCoresMemoryAndConstraints() {
        assertArrayEquals(new int[]{4, 4},
                ProcessingThreadPolicy.budget(8, 4, 8_192, false, false, NONE, Float.NaN));
        // Setting the fifth argument halves both counts, from {4, 4} to {2, 2}.
        assertArrayEquals(new int[]{2, 2},
                ProcessingThreadPolicy.budget(8, 4, 8_192, false, true, NONE, Float.NaN));
        assertArrayEquals(new int[]{1, 1}, ProcessingThreadPolicy.budget(
                8, 4, 8_192, false, false, PowerManager.THERMAL_STATUS_SEVERE, Float.NaN));
        // A memory value of 4,608 in place of 8,192 halves only the first count and leaves 4 for
        // the FFT.
        assertArrayEquals(new int[]{2, 4},
                ProcessingThreadPolicy.budget(8, 4, 4_608, false, false, NONE, Float.NaN));
        // Unknown performance cores: half the processors infer, all but one run the FFT.
        assertArrayEquals(new int[]{2, 3},
                ProcessingThreadPolicy.budget(4, 0, 8_192, false, false, NONE, Float.NaN));
    }

    @Test
    public void releaseModelAfterSongOnLowMemoryOnly() {
        // 4,608 is the highest value that still releases the model and 4,609 keeps it, unless the
        // second argument is true.
        assertTrue(ProcessingThreadPolicy.releaseModelAfterSong(4_608, false));
        assertFalse(ProcessingThreadPolicy.releaseModelAfterSong(4_609, false));
        assertTrue(ProcessingThreadPolicy.releaseModelAfterSong(8_192, true));
    }

    @Test
    public void refreshBeforeAnySongGivesOneThread() {
        // Outside Robolectric's sandbox no test begins a song, so the bridge is as the app starts.
        assertEquals(1, HtdemucsInferenceBridge.refreshThreadBudget());
    }
}

/*
 * Exercises HtdemucsInferenceBridge in three ways: installing a model asset to a file once, fixing
 * a thread budget when a song begins, and running one segment through the model on direct buffers.
 * The Module on the test classpath returns the frequency output first and the time output second,
 * and it splits each input into four sources of a quarter each, so the packed output values can be
 * predicted. The bridge keeps its loaded model between calls, and the last test checks when that
 * model is kept and when it is released.
 */
package com.fenvatec.spatialmusic.devicelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtdemucsInferenceBridgeTest {
    /** An asset that android-all itself carries, so no apk needs building. */
    private static final String ASSET = "images/clock_font.png";
    /**
     * Mix floats for the [1, 2, samples] input shape; the count must match exactly, because a
     * buffer one float short is refused below.
     */
    private static final int MIX_FLOATS = 2 * 343_980;
    private static final int MAGNITUDE_FLOATS = 4 * 2048 * 336;
    /**
     * Four sources for each magnitude value gives 4 × 4 × 2048 × 336 = 11,010,048 floats, and
     * these lead the packed output.
     */
    private static final int FREQUENCY_OUTPUT_FLOATS = 4 * MAGNITUDE_FLOATS;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void copyAssetIfMissingInstallsTheModelOnce() throws Exception {
        final byte[] asset;
        try (InputStream input = activity.getAssets().open(ASSET)) {
            asset = input.readAllBytes();
        }
        final File model = new File(folder.getRoot(), "models/htdemucs.pte");

        HtdemucsInferenceBridge.copyAssetIfMissing(activity, ASSET, model.getPath(), asset.length);
        assertArrayEquals(asset, Files.readAllBytes(model.toPath()));

        // The file keeps the same length but holds only zeros, so a second copy would change the
        // bytes back; the test expects a file of the expected length to be left as it is.
        final byte[] cached = new byte[asset.length];
        Files.write(model.toPath(), cached);
        HtdemucsInferenceBridge.copyAssetIfMissing(activity, ASSET, model.getPath(), asset.length);
        assertArrayEquals(cached, Files.readAllBytes(model.toPath()));
    }

    @Test
    public void copyAssetIfMissingRefusesAShortAsset() throws Exception {
        final File model = new File(folder.getRoot(), "htdemucs.pte");

        // An expected length of Long.MAX_VALUE can never be reached, so the copy runs out of asset
        // bytes; the test then expects neither the model file nor its .partial file to remain.
        assertThrows(EOFException.class, () -> HtdemucsInferenceBridge.copyAssetIfMissing(
                activity, ASSET, model.getPath(), Long.MAX_VALUE));
        assertFalse(model.exists());
        assertFalse(new File(model.getPath() + ".partial").exists());
    }

    @Test
    public void threadBudgetFollowsHeatAndNeverGrowsMidSong() {
        final PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Severe heat gives a budget of one thread.
        assertEquals(1, HtdemucsInferenceBridge.beginSong(activity));

        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        // Cooling down in the middle of a song does not raise the budget, which stays at 1.
        assertEquals(1, HtdemucsInferenceBridge.refreshThreadBudget());
        // Closes the song begun above.
        HtdemucsInferenceBridge.endSong();
    }

    @Test
    public void runSegmentDirectPacksFrequencyThenTimeOutput() throws Exception {
        final String model = folder.newFile("htdemucs.pte").getPath();

        final FloatBuffer output = HtdemucsInferenceBridge.runSegmentDirect(
                model, filled(MIX_FLOATS, 8f), filled(MAGNITUDE_FLOATS, 4f)).asFloatBuffer();

        // Each of the 4 sources is a quarter of its input in the stand-in model.
        assertEquals(FREQUENCY_OUTPUT_FLOATS + 4 * MIX_FLOATS, output.capacity());
        // Magnitude values of 4f split four ways give 1f at both ends of the frequency section.
        // Mix values of 8f give 2f from index 11,010,048 to the end, which makes 13,761,888 floats
        // in all.
        assertEquals(1f, output.get(0), 0f);
        assertEquals(1f, output.get(FREQUENCY_OUTPUT_FLOATS - 1), 0f);
        assertEquals(2f, output.get(FREQUENCY_OUTPUT_FLOATS), 0f);
        assertEquals(2f, output.get(output.capacity() - 1), 0f);
    }

    @Test
    public void runSegmentDirectRefusesOtherBuffers() throws Exception {
        final String model = folder.newFile("htdemucs.pte").getPath();
        final ByteBuffer magnitude = filled(MAGNITUDE_FLOATS, 0f);

        assertThrows(IOException.class, () -> HtdemucsInferenceBridge.runSegmentDirect(
                model, ByteBuffer.allocate(MIX_FLOATS * Float.BYTES), magnitude));
        // A direct buffer that is one float short is refused as well.
        assertThrows(IOException.class, () -> HtdemucsInferenceBridge.runSegmentDirect(
                model, filled(MIX_FLOATS - 1, 0f), magnitude));
    }

    @Test
    public void modelIsKeptUntilPathChangesOrALowMemorySongEnds() throws Exception {
        final File model = folder.newFile("htdemucs.pte");
        final ByteBuffer mix = filled(MIX_FLOATS, 0f);
        final ByteBuffer magnitude = filled(MAGNITUDE_FLOATS, 0f);
        final ActivityManager activityManager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // On a low-RAM device the test expects the model to be released when the song ends.
        shadowOf(activityManager).setIsLowRamDevice(true);
        HtdemucsInferenceBridge.beginSong(activity);
        HtdemucsInferenceBridge.runSegmentDirect(model.getPath(), mix, magnitude);

        // The stand-in runtime refuses a missing file, so only a reload fails from here on.
        Files.delete(model.toPath());
        // The same path still works after its file is gone, so the loaded model was reused rather
        // than loaded again.
        HtdemucsInferenceBridge.runSegmentDirect(model.getPath(), mix, magnitude);
        // A new path forces a load, and Module.load throws IllegalStateException because no file
        // exists at that path.
        assertThrows(RuntimeException.class, () -> HtdemucsInferenceBridge.runSegmentDirect(
                model.getPath() + ".other", mix, magnitude));

        // A one-byte file is enough for a load under the first path to succeed again.
        Files.write(model.toPath(), new byte[]{1});
        HtdemucsInferenceBridge.runSegmentDirect(model.getPath(), mix, magnitude);
        Files.delete(model.toPath());
        HtdemucsInferenceBridge.endSong();
        // On this low-RAM device endSong dropped the model, so this run has to load again from the
        // deleted file and fails.
        assertThrows(RuntimeException.class, () -> HtdemucsInferenceBridge.runSegmentDirect(
                model.getPath(), mix, magnitude));
    }

    private static ByteBuffer filled(final int floats, final float value) {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(floats * Float.BYTES)
                .order(ByteOrder.nativeOrder());
        // The values are written through a float view, so the byte buffer's own position stays at
        // 0 and the whole buffer is handed over. The view uses the buffer's native order, so the
        // floats are read back in that same order.
        final FloatBuffer values = buffer.asFloatBuffer();
        while (values.hasRemaining()) {
            values.put(value);
        }
        return buffer;
    }
}

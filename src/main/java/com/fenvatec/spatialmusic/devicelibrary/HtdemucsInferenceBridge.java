/*
 * Runs one audio segment through an ExecuTorch model held in static state, and keeps the per-song
 * thread budget that controls how that model is loaded. beginSong builds a ProcessingDeviceProfile
 * and records the inference and FFT thread counts. refreshThreadBudget can only lower those
 * counts. endSong may drop the model and the output buffer when memory is tight.
 * copyAssetIfMissing puts the bundled model file on disk. runSegmentDirect loads or reuses the
 * module, wraps two direct input buffers as tensors, and copies both outputs into one reused
 * direct buffer. Every public method is synchronized on the class, so the static fields are read
 * and written under one lock.
 */
package com.fenvatec.spatialmusic.devicelibrary;

import android.app.Activity;
import android.os.Trace;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.pytorch.executorch.EValue;
import org.pytorch.executorch.Module;
import org.pytorch.executorch.Tensor;

public final class HtdemucsInferenceBridge {
    private static final int IO_BUFFER_BYTES = 1024 * 1024;

    /**
     * These are float counts, not bytes. The frequency output is 16 x 2048 x 336 = 11,010,048
     * floats and the time output is 8 x 343,980 = 2,751,840 floats, so OUTPUT_FLOATS is
     * 13,761,888, or 55,047,552 bytes in the shared output buffer.
     */
    private static final int MIX_FLOATS = 2 * 343_980;
    private static final int MAGNITUDE_FLOATS = 4 * 2048 * 336;
    private static final int FREQUENCY_OUTPUT_FLOATS = 4 * 4 * 2048 * 336;
    private static final int TIME_OUTPUT_FLOATS = 4 * 2 * 343_980;
    private static final int OUTPUT_FLOATS = FREQUENCY_OUTPUT_FLOATS + TIME_OUTPUT_FLOATS;

    /**
     * module, loadedModelPath and loadedThreads describe the module that is currently loaded;
     * ensureModule compares them with the requested path and with inferenceThreads to decide
     * whether to reload.
     */
    private static Module module;
    private static String loadedModelPath;
    private static ByteBuffer outputBuffer;
    private static int inferenceThreads;
    private static int fftThreads;
    private static int loadedThreads;
    private static ProcessingDeviceProfile deviceProfile;

    private HtdemucsInferenceBridge() {}

    public static synchronized int beginSong(final Activity activity) {
        deviceProfile = new ProcessingDeviceProfile(activity.getApplicationContext());
        // Index 0 of the budget is the inference thread count and index 1 is the FFT thread count.
        // The caller receives only the FFT count.
        final int[] budget = deviceProfile.budget();
        inferenceThreads = budget[0];
        fftThreads = budget[1];
        Log.i("SpatialMusicProcessing",
                "Song thread budget: inference=" + inferenceThreads + " fft=" + fftThreads);
        return fftThreads;
    }

    public static synchronized int refreshThreadBudget() {
        if (deviceProfile != null) {
            final int[] budget = deviceProfile.budget();
            // Apply runtime reductions only; never grow the current song's budget.
            inferenceThreads = Math.min(inferenceThreads, budget[0]);
            fftThreads = Math.min(fftThreads, budget[1]);
        }
        // The result is at least 1, even when no song has started and fftThreads is still 0.
        // Lowering inferenceThreads here makes the next runSegmentDirect reload the module,
        // because loadedThreads no longer matches.
        return Math.max(1, fftThreads);
    }

    public static synchronized void endSong() {
        try {
            // The model is released only when the profile reports low RAM or a small total memory;
            // otherwise it stays loaded for the next song.
            if (deviceProfile != null && deviceProfile.releaseModelAfterSong()) {
                if (module != null) {
                    module.destroy();
                }
                module = null;
                loadedModelPath = null;
                outputBuffer = null;
                Log.i("SpatialMusicProcessing",
                        "Released idle model for device memory budget");
            }
        } finally {
            // The profile is cleared in finally, even if destroy throws, so refreshThreadBudget
            // leaves the counts unchanged until the next beginSong.
            deviceProfile = null;
        }
    }

    public static synchronized void copyAssetIfMissing(
            final Activity activity,
            final String assetName,
            final String outputPath,
            final long expectedBytes) throws IOException {
        final File output = new File(outputPath);
        // Only the file length is compared, so any existing file of at least expectedBytes is kept
        // without reading its contents.
        if (output.isFile() && output.length() >= expectedBytes) {
            return;
        }

        final File parent = output.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create the model directory.");
        }

        // The copy is written to a ".partial" file and renamed only after the size check passes,
        // so an interrupted copy never leaves a short file at outputPath.
        final File partial = new File(outputPath + ".partial");
        try (
                InputStream input = new BufferedInputStream(activity.getAssets().open(assetName));
                BufferedOutputStream outputStream =
                        new BufferedOutputStream(new FileOutputStream(partial, false), IO_BUFFER_BYTES)
        ) {
            final byte[] buffer = new byte[IO_BUFFER_BYTES];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    outputStream.write(buffer, 0, read);
                }
            }
        }

        if (partial.length() < expectedBytes) {
            //noinspection ResultOfMethodCallIgnored
            partial.delete();
            throw new EOFException("The bundled htdemucs model is incomplete.");
        }

        // The old file is deleted before the rename because File.renameTo does not reliably
        // replace an existing target on every platform.
        if (output.exists() && !output.delete()) {
            //noinspection ResultOfMethodCallIgnored
            partial.delete();
            throw new IOException("Could not replace the cached htdemucs model.");
        }
        if (!partial.renameTo(output)) {
            //noinspection ResultOfMethodCallIgnored
            partial.delete();
            throw new IOException("Could not activate the cached htdemucs model.");
        }
    }

    public static synchronized ByteBuffer runSegmentDirect(
            final String modelPath,
            final ByteBuffer mixBuffer,
            final ByteBuffer magnitudeBuffer) throws IOException {
        // The module is loaded or reused before the buffers are checked, so a model-load failure
        // is raised first.
        ensureModule(modelPath);

        // Both inputs must be direct and hold exactly the expected number of floats; the tensors
        // read their data from them without copying.
        final FloatBuffer mix = asFloatBuffer(mixBuffer, MIX_FLOATS, "mix");
        final FloatBuffer magnitude = asFloatBuffer(magnitudeBuffer, MAGNITUDE_FLOATS, "magnitude");
        // Both tensors have a leading batch dimension of 1, matching MIX_FLOATS and
        // MAGNITUDE_FLOATS.
        final Tensor mixTensor = Tensor.fromBlob(mix, new long[]{1, 2, 343_980});
        final Tensor magnitudeTensor = Tensor.fromBlob(magnitude, new long[]{1, 4, 2048, 336});

        final EValue[] outputs;
        Trace.beginSection("SpatialMusic/inference");
        try {
            outputs = module.forward(EValue.from(mixTensor), EValue.from(magnitudeTensor));
        } finally {
            Trace.endSection();
        }
        // The model must return exactly two outputs, frequency first and time second.
        if (outputs == null || outputs.length != 2) {
            throw new IOException("htdemucs returned an invalid output list.");
        }

        final Tensor frequencyOutput = outputs[0].toTensor();
        final Tensor timeOutput = outputs[1].toTensor();
        if (frequencyOutput.numel() != FREQUENCY_OUTPUT_FLOATS
                || timeOutput.numel() != TIME_OUTPUT_FLOATS) {
            throw new IOException("htdemucs returned invalid output tensor sizes.");
        }

        // In the returned buffer, the frequency floats come first and the time floats start at
        // float offset FREQUENCY_OUTPUT_FLOATS.
        final ByteBuffer combined = getOutputBuffer();
        final FloatBuffer combinedFloat = combined.asFloatBuffer();
        // The first slice starts at float 0. Its limit keeps the copy inside the frequency region.
        final FloatBuffer frequencyFloat = combinedFloat.slice();
        frequencyFloat.limit(FREQUENCY_OUTPUT_FLOATS);
        frequencyOutput.copyDataInto(frequencyFloat);
        // Setting the position before the second slice makes it begin right after the frequency
        // region.
        combinedFloat.position(FREQUENCY_OUTPUT_FLOATS);
        final FloatBuffer timeFloat = combinedFloat.slice();
        timeFloat.limit(TIME_OUTPUT_FLOATS);
        timeOutput.copyDataInto(timeFloat);
        // Position and limit are reset so the caller sees the whole buffer. The same buffer is
        // returned on every call, so its contents are overwritten by the next segment.
        combined.clear();
        return combined;
    }

    private static void ensureModule(final String modelPath) {
        // The module is reloaded when the model path changes or when the inference thread count
        // differs from the count it was loaded with.
        if (module != null && modelPath.equals(loadedModelPath) && loadedThreads == inferenceThreads) {
            return;
        }
        if (module != null) {
            module.destroy();
            module = null;
        }
        module = Module.load(
                modelPath,
                1,
                inferenceThreads);
        loadedModelPath = modelPath;
        loadedThreads = inferenceThreads;
        Log.i("SpatialMusicProcessing", "Model loaded with inference threads=" + loadedThreads);
    }

    private static FloatBuffer asFloatBuffer(
            final ByteBuffer buffer,
            final int expectedFloats,
            final String name) throws IOException {
        if (buffer == null || !buffer.isDirect()) {
            throw new IOException("The htdemucs " + name + " buffer is not direct.");
        }
        // A duplicate is used so the caller's position, limit and byte order stay untouched.
        // clear() makes the size check cover the full capacity, not just what remains.
        final ByteBuffer duplicate = buffer.duplicate().order(ByteOrder.nativeOrder());
        duplicate.clear();
        if (duplicate.remaining() != expectedFloats * Float.BYTES) {
            throw new IOException("Unexpected htdemucs " + name + " buffer size.");
        }
        final FloatBuffer values = duplicate.asFloatBuffer();
        if (values.capacity() != expectedFloats) {
            throw new IOException("Unexpected htdemucs " + name + " tensor size.");
        }
        return values;
    }

    private static ByteBuffer getOutputBuffer() {
        final int bytes = OUTPUT_FLOATS * Float.BYTES;
        // The buffer is allocated once and then reused, unless endSong has released it.
        if (outputBuffer == null || outputBuffer.capacity() != bytes) {
            outputBuffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        }
        outputBuffer.clear();
        return outputBuffer;
    }
}

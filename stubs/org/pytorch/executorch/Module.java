/*
 * Stand-in for the ExecuTorch runtime's Module and the htdemucs model, neither of which can be had
 * or run here (see README.md). It holds only the members that HtdemucsInferenceBridge calls; the
 * real runtime and model replace it in the app.
 *
 * forward takes the mix [1, 2, samples] and the spectrum [1, 4, bins, frames] and returns, like the
 * model, the frequency output first and the time output second. In place of the separation it
 * splits each input evenly into 4 sources ([1, 4, ...]), each a quarter of the input, so that the
 * sources add up to what came in.
 */
package org.pytorch.executorch;

import java.io.File;
import java.nio.FloatBuffer;

public final class Module {
    private static final int SOURCES = 4;

    private Module() {}

    /** Refuses, as the real runtime does, a path where no file is. */
    public static Module load(final String modelPath, final int loadMode, final int numThreads) {
        if (modelPath == null || !new File(modelPath).isFile()) {
            throw new IllegalStateException("Cannot load model path " + modelPath);
        }
        return new Module();
    }

    public EValue[] forward(final EValue... inputs) {
        final Tensor mix = inputs[0].toTensor();
        final Tensor magnitude = inputs[1].toTensor();
        return new EValue[]{EValue.from(splitIntoSources(magnitude)), EValue.from(splitIntoSources(mix))};
    }

    public void destroy() {}

    private static Tensor splitIntoSources(final Tensor input) {
        final long[] shape = new long[input.shape.length + 1];
        shape[0] = 1;
        shape[1] = SOURCES;
        System.arraycopy(input.shape, 1, shape, 2, input.shape.length - 1);

        final FloatBuffer source = input.data.duplicate();
        final int count = (int) input.numel();
        final float[] output = new float[count * SOURCES];
        for (int i = 0; i < count; i++) {
            final float quarter = source.get(i) / SOURCES;
            for (int s = 0; s < SOURCES; s++) {
                output[s * count + i] = quarter;
            }
        }
        return Tensor.fromBlob(FloatBuffer.wrap(output), shape);
    }
}

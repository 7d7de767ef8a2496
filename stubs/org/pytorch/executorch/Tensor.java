/*
 * Stand-in for the ExecuTorch runtime's Tensor, which is not served here (see README.md). It holds
 * only the members that HtdemucsInferenceBridge calls; the real runtime replaces it in the app.
 */
package org.pytorch.executorch;

import java.nio.FloatBuffer;

public final class Tensor {
    final FloatBuffer data;
    final long[] shape;

    private Tensor(final FloatBuffer data, final long[] shape) {
        this.data = data;
        this.shape = shape.clone();
    }

    /** Wraps the buffer without copying it, as the real runtime does. */
    public static Tensor fromBlob(final FloatBuffer data, final long[] shape) {
        return new Tensor(data, shape);
    }

    public long numel() {
        long count = 1;
        for (final long dimension : shape) {
            count *= dimension;
        }
        return count;
    }

    /** Copies all of this tensor's values into destination, starting at its position. */
    public void copyDataInto(final FloatBuffer destination) {
        final FloatBuffer source = data.duplicate();
        source.rewind();
        destination.put(source);
    }
}

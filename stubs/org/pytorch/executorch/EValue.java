/*
 * Stand-in for the ExecuTorch runtime's EValue, which is not served here (see README.md). It holds
 * only the members that HtdemucsInferenceBridge calls; the real runtime replaces it in the app.
 */
package org.pytorch.executorch;

public final class EValue {
    private final Tensor tensor;

    private EValue(final Tensor tensor) {
        this.tensor = tensor;
    }

    public static EValue from(final Tensor tensor) {
        return new EValue(tensor);
    }

    public Tensor toTensor() {
        return tensor;
    }
}

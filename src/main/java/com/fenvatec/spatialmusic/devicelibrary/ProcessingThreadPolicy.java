/*
 * Pure calculations for how many cores count as performance cores, how many inference and FFT
 * threads to use, and whether to release the model after a song.
 */
package com.fenvatec.spatialmusic.devicelibrary;

import android.os.PowerManager;

public final class ProcessingThreadPolicy {
    private ProcessingThreadPolicy() {}

    /**
     * Counts cores whose capacity is at least three quarters of the largest. Any non-positive
     * capacity means capacities are unknown, so the result is 0. Example: {1024, 1024, 512, 512}
     * has a threshold of 768, giving 2. The long multiplication avoids int overflow.
     */
    public static int performanceCores(final int[] capacities) {
        if (capacities == null || capacities.length == 0) {
            return 0;
        }

        int largest = 0;
        for (final int capacity : capacities) {
            if (capacity <= 0) {
                return 0;
            }
            largest = Math.max(largest, capacity);
        }

        int performance = 0;
        for (final int capacity : capacities) {
            if (capacity * 4L >= largest * 3L) {
                performance++;
            }
        }
        return performance;
    }

    /**
     * Returns {inference, fft}. Example: 8 processors with no measured performance cores and 4,000
     * MB gives inference min(4, 4, 7) = 4, then the memory cap lowers it to 2; fft is min(4, 7, 7)
     * = 4. The result is {2, 4} when no constraint applies.
     */
    public static int[] budget(
            final int logicalProcessors,
            final int performanceCores,
            final long totalMemoryMb,
            final boolean lowRamDevice,
            final boolean batterySaver,
            final int thermalStatus,
            final float thermalHeadroom) {
        final int processors = Math.max(1, logicalProcessors);
        // One processor is left free, but at least one worker is always allowed.
        final int maxUsableWorkers = Math.max(1, processors - 1);
        final int measuredPerformanceCores = Math.min(processors, Math.max(0, performanceCores));
        final int inferenceWanted = measuredPerformanceCores > 0
                ? measuredPerformanceCores
                : Math.max(1, processors / 2);
        final int fftWanted = measuredPerformanceCores > 0
                ? measuredPerformanceCores
                : maxUsableWorkers;

        // Both pools are capped at four workers.
        int inferenceThreads = Math.min(Math.min(4, inferenceWanted), maxUsableWorkers);
        int fftThreads = Math.min(Math.min(4, fftWanted), maxUsableWorkers);

        // A total of 0 MB means unknown and does not trigger this cap.
        if (totalMemoryMb > 0 && totalMemoryMb <= 4_608L) {
            inferenceThreads = Math.min(inferenceThreads, 2);
        }

        final boolean constrained = lowRamDevice
                || batterySaver
                || thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
                || (!Float.isNaN(thermalHeadroom) && thermalHeadroom >= 0.80f);
        // Severe thermal status limits both pools to 1 thread, any other constraint limits them to
        // 2, and otherwise the four-worker cap stands.
        final int constraintLimit = thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
                ? 1
                : constrained ? 2 : 4;

        inferenceThreads = Math.min(inferenceThreads, constraintLimit);
        fftThreads = Math.min(fftThreads, constraintLimit);
        return new int[]{inferenceThreads, fftThreads};
    }

    public static boolean releaseModelAfterSong(final long totalMemoryMb, final boolean lowRamDevice) {
        // Uses the same memory threshold as the inference cap in budget.
        return lowRamDevice || (totalMemoryMb > 0L && totalMemoryMb <= 4_608L);
    }
}

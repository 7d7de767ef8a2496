/*
 * Collects fixed device facts once and live conditions on each call, then passes them to
 * ProcessingThreadPolicy. The constructor counts processors and reads each core's cpu_capacity
 * from sysfs. Any unreadable or malformed value becomes 0, which makes the policy report no
 * measured performance cores. budget() reads memory, low-RAM, battery saver and thermal status on
 * every call, but samples thermal headroom at most once every 10 seconds and reuses that value in
 * between.
 */
package com.fenvatec.spatialmusic.devicelibrary;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

final class ProcessingDeviceProfile {
    private final ActivityManager activityManager;
    private final PowerManager powerManager;
    private final int processors;
    private final int performanceCores;
    /**
     * Starting at -10,000 makes the first call on API 30 or higher read headroom at once: even
     * with elapsedRealtime at 0, the difference is 10,000.
     */
    private long lastHeadroomRead = -10_000L;
    /**
     * Stays NaN below API 30, and the policy ignores NaN headroom.
     */
    private float headroom = Float.NaN;

    ProcessingDeviceProfile(final Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        processors = Math.max(1, Runtime.getRuntime().availableProcessors());
        final int[] capacities = new int[processors];
        for (int cpu = 0; cpu < processors; cpu++) {
            try (BufferedReader reader = new BufferedReader(new FileReader(
                    "/sys/devices/system/cpu/cpu" + cpu + "/cpu_capacity"))) {
                final String value = reader.readLine();
                capacities[cpu] = value == null ? 0 : Integer.parseInt(value.trim());
            } catch (IOException | SecurityException | NumberFormatException ignored) {
                capacities[cpu] = 0;
            }
        }
        performanceCores = ProcessingThreadPolicy.performanceCores(capacities);
    }

    int[] budget() {
        final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        final boolean lowRam;
        if (activityManager != null) {
            activityManager.getMemoryInfo(memory);
            // A device counts as low on RAM if it is a low-RAM device or memory is low right now.
            lowRam = activityManager.isLowRamDevice() || memory.lowMemory;
        } else {
            lowRam = false;
        }

        final boolean powerSave;
        final int thermalStatus;
        if (powerManager != null) {
            powerSave = powerManager.isPowerSaveMode();
            thermalStatus = Build.VERSION.SDK_INT >= 29
                    ? powerManager.getCurrentThermalStatus()
                    : PowerManager.THERMAL_STATUS_NONE;
            final long now = SystemClock.elapsedRealtime();
            if (Build.VERSION.SDK_INT >= 30 && now - lastHeadroomRead >= 10_000L) {
                // Asks for the headroom forecast 0 seconds ahead.
                headroom = powerManager.getThermalHeadroom(0);
                lastHeadroomRead = now;
            }
        } else {
            powerSave = false;
            thermalStatus = PowerManager.THERMAL_STATUS_NONE;
        }

        return ProcessingThreadPolicy.budget(
                processors,
                performanceCores,
                memory.totalMem / (1024L * 1024L),
                lowRam,
                powerSave,
                thermalStatus,
                headroom);
    }

    boolean releaseModelAfterSong() {
        // With no activity manager, the model is kept.
        if (activityManager == null) {
            return false;
        }
        final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memory);
        return ProcessingThreadPolicy.releaseModelAfterSong(
                memory.totalMem / (1024L * 1024L),
                activityManager.isLowRamDevice() || memory.lowMemory);
    }
}

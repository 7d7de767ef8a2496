/*
 * Lets the user pick a .spatialmusic package with the system document chooser and reports the
 * outcome through a polled string. openPackage adds a headless, retained PickerFragment on the UI
 * thread. On its first onResume the fragment launches the chooser. onActivityResult then copies
 * the choice into the cache on a background thread through DeviceAudioBridge. The outcome is
 * stored in pendingResult as "OK|path", "ERROR|message" or "CANCELLED|". consumeResult returns
 * that value once and clears it, giving an empty string while nothing is pending. The fragment
 * removes itself when it is done.
 */
package com.fenvatec.spatialmusic.devicelibrary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;

public final class ProcessedSongPickerBridge {
    private static final String FRAGMENT_TAG = "SpatialMusicProcessedSongPicker";
    /**
     * volatile because the UI thread and the import thread write this value while a polling caller
     * reads it.
     */
    private static volatile String pendingResult;

    private ProcessedSongPickerBridge() {}

    /**
     * Opens the Android document chooser on the UI thread; the selected package is
     * copied into the app cache and reported through consumeResult(). A short-lived
     * retained fragment receives the activity result.
     */
    public static void openPackage(final Activity activity) {
        if (activity == null) {
            pendingResult = "ERROR|Android activity is unavailable.";
            return;
        }

        activity.runOnUiThread(() -> {
            // If a picker fragment already exists, a pick is in progress. The new call is ignored
            // and the pending result is left as it is.
            if (activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG) != null) {
                return;
            }
            // Any earlier result is discarded before a new pick starts.
            pendingResult = null;
            activity.getFragmentManager().beginTransaction()
                    .add(new PickerFragment(), FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        });
    }

    public static String consumeResult() {
        final String result = pendingResult;
        pendingResult = null;
        return result == null ? "" : result;
    }

    @SuppressWarnings("deprecation")
    public static final class PickerFragment extends Fragment {
        private static final int REQUEST_PACKAGE = 41731;
        /**
         * Set on the first resume so that resuming again, such as after returning from the
         * chooser, does not reopen it. The retained instance keeps this flag across configuration
         * changes.
         */
        private boolean opened;

        @Override
        public void onCreate(final Bundle state) {
            super.onCreate(state);
            setRetainInstance(true);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (opened) {
                return;
            }
            opened = true;

            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"application/zip", "application/octet-stream"});
            startActivityForResult(intent, REQUEST_PACKAGE);
        }

        @Override
        public void onActivityResult(
                final int requestCode,
                final int resultCode,
                final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_PACKAGE) {
                return;
            }

            // Backing out of the chooser or getting an empty result both report CANCELLED.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                pendingResult = "CANCELLED|";
                removeSelf();
                return;
            }

            // The activity is read on the UI thread before the copy thread starts, and that thread
            // uses it for the rest of the import.
            final Activity activity = getActivity();
            final Uri selected = data.getData();
            new Thread(() -> copySelection(activity, selected),
                    "SpatialMusicPackageImport").start();
        }

        private void copySelection(final Activity activity, final Uri selected) {
            try {
                final String displayName = readDisplayName(activity, selected);
                // The check uses the provider's display name. When no name is available, the
                // fallback "selected-file" fails it and produces an ERROR result.
                if (!displayName.toLowerCase().endsWith(".spatialmusic")) {
                    throw new IllegalArgumentException(
                            "Choose a .spatialmusic package made by the Windows processor.");
                }

                // The millisecond timestamp gives each import its own cache file.
                final File output = new File(activity.getCacheDir(),
                        "spatialmusic-import-" + System.currentTimeMillis()
                                + ".spatialmusic");
                // An empty source throws EOFException here, which becomes an ERROR result.
                DeviceAudioBridge.copyContentUriToFile(
                        activity,
                        selected.toString(),
                        output.getAbsolutePath());
                pendingResult = "OK|" + output.getAbsolutePath();
            } catch (Exception ex) {
                // A null exception message produces "ERROR|null".
                pendingResult = "ERROR|" + ex.getMessage();
            } finally {
                // The fragment is removed on the UI thread, whether the copy succeeded or failed.
                activity.runOnUiThread(this::removeSelf);
            }
        }

        private static String readDisplayName(
                final Activity activity,
                final Uri selected) {
            try (
                    Cursor cursor = activity.getContentResolver().query(
                            selected,
                            new String[]{OpenableColumns.DISPLAY_NAME},
                            null,
                            null,
                            null)
            ) {
                // Only the first row is read. A null cursor, a missing column or a null value all
                // fall through to the fallback name.
                if (cursor != null && cursor.moveToFirst()) {
                    final int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column >= 0) {
                        final String value = cursor.getString(column);
                        if (value != null) {
                            return value;
                        }
                    }
                }
            }
            return "selected-file";
        }

        private void removeSelf() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.getFragmentManager().beginTransaction()
                        .remove(this)
                        .commitAllowingStateLoss();
            }
        }
    }
}

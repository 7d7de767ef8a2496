/*
 * Copies the bytes behind an Android content URI into a file at a given path and returns how many
 * bytes were written. The parent directory is created first if needed. An empty source counts as a
 * failure: the output file is deleted and an EOFException is thrown.
 */
package com.fenvatec.spatialmusic.devicelibrary;

import android.app.Activity;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DeviceAudioBridge {
    /**
     * Each read and write moves at most 64 KiB.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private DeviceAudioBridge() {}

    public static long copyContentUriToFile(
            final Activity activity,
            final String uriString,
            final String outputPath) throws IOException {
        if (activity == null || uriString == null || outputPath == null) {
            throw new IllegalArgumentException("Audio copy arguments cannot be null.");
        }

        final File output = new File(outputPath);
        final File parent = output.getParentFile();
        // The directory is created only when it is missing, so a failed mkdirs here means the file
        // cannot be written.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create the audio cache directory.");
        }

        long bytes = 0L;
        // The resources close in reverse order. openInputStream can return null, so the buffered
        // wrapper is built only when a stream exists. The output is opened with append set to
        // false, which truncates any existing file at outputPath.
        try (
                InputStream rawInput = activity.getContentResolver().openInputStream(Uri.parse(uriString));
                InputStream input = rawInput == null ? null : new BufferedInputStream(rawInput);
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(output, false))
        ) {
            if (input == null) {
                throw new FileNotFoundException("Android could not open the selected audio file.");
            }

            final byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // A zero-length read is skipped; only -1 ends the loop.
                if (read == 0) {
                    continue;
                }
                outputStream.write(buffer, 0, read);
                bytes += read;
            }
            outputStream.flush();
        }

        // This check runs after the try block, so both streams are already closed when the empty
        // file is deleted.
        if (bytes <= 0L) {
            //noinspection ResultOfMethodCallIgnored
            output.delete();
            throw new EOFException("The selected audio file contains no data.");
        }
        return bytes;
    }
}

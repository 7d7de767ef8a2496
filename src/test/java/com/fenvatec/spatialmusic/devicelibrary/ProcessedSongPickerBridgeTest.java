/*
 * Tests ProcessedSongPickerBridge, which opens the system document chooser from an activity and
 * copies the chosen package into the cache on its own thread. It leaves a STATUS|detail string
 * that consumeResult hands out once. A content provider registered for the test authority answers
 * the name query, while the shadow resolver serves the document's bytes. Each pick drives the
 * chooser by hand, then polls until the result is read and the picker fragment is gone.
 */
package com.fenvatec.spatialmusic.devicelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProcessedSongPickerBridgeTest {
    private static final String AUTHORITY = "com.example.documents";

    /** A document provider that names each document after the last segment of its URI. */
    public static final class NamingProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection,
                final String[] selectionArgs, final String sortOrder) {
            // The row holds one value, so it fits only a projection of exactly one column.
            final MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(final Uri uri) {
            return null;
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            return null;
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection,
                final String[] selectionArgs) {
            return 0;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void registerProvider() {
        // Registers the provider before each test so that queries on the test authority reach it.
        Robolectric.setupContentProvider(NamingProvider.class, AUTHORITY);
    }

    @Test
    public void importsAPickedPackageIntoTheCacheOnce() throws Exception {
        final byte[] song = {7, 8, 9};
        final String result = pick(Activity.RESULT_OK, "album.spatialmusic", song);

        // On success the detail is the absolute path of the copy inside the activity's cache
        // directory.
        assertTrue(result, result.startsWith("OK|" + activity.getCacheDir().getAbsolutePath()));
        // substring(3) drops the "OK|" prefix.
        assertArrayEquals(song, Files.readAllBytes(new File(result.substring(3)).toPath()));
        // A second read gives an empty string, so each result is handed out only once.
        assertEquals("", ProcessedSongPickerBridge.consumeResult());
    }

    @Test
    public void refusedCancelledAndMissingPicksSayWhy() throws Exception {
        // The name has to end in .spatialmusic, so album.zip is refused with this message.
        assertEquals("ERROR|Choose a .spatialmusic package made by the Windows processor.",
                pick(Activity.RESULT_OK, "album.zip", new byte[]{1}));
        assertEquals("CANCELLED|", pick(Activity.RESULT_CANCELED, "album.spatialmusic", new byte[]{1}));

        ProcessedSongPickerBridge.openPackage(null);
        // With no activity the error is set at once, with no chooser or thread to wait for.
        assertEquals("ERROR|Android activity is unavailable.", ProcessedSongPickerBridge.consumeResult());
    }

    /** Opens the chooser as the host does, answers it and waits for the bridge's result. */
    private String pick(final int resultCode, final String name, final byte[] content)
            throws InterruptedException {
        final Uri uri = Uri.parse("content://" + AUTHORITY + "/document/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));

        ProcessedSongPickerBridge.openPackage(activity);
        // Idling the main looper lets the picker fragment attach and start the chooser for a
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.IntentForResult chooser =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
        // Hands the chosen URI back to the activity as the chooser's answer.
        shadowOf(activity).receiveResult(chooser.intent, resultCode, new Intent().setData(uri));

        // The copy runs on its own thread, then removes the picker fragment on the UI thread.
        final long deadline = System.currentTimeMillis() + 10_000L;
        String result = "";
        // Polls for up to ten seconds until a result has arrived and the fragment manager is
        // empty, so no picker fragment is left over for the next pick. If the time runs out,
        // whatever was read is returned and the caller's assertions fail.
        while ((result.isEmpty() || !activity.getFragmentManager().getFragments().isEmpty())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            // Reads only until a result appears, because each read clears it.
            if (result.isEmpty()) {
                result = ProcessedSongPickerBridge.consumeResult();
            }
        }
        return result;
    }
}

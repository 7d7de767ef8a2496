/*
 * Tests DeviceAudioBridge.copyContentUriToFile against Robolectric's content resolver, which
 * serves the byte streams registered for content URIs. One case copies five bytes to a path whose
 * parent folders do not exist yet. The other expects an empty stream or a null URI to be refused
 * with an exception and no output file to be left behind.
 */
package com.fenvatec.spatialmusic.devicelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceAudioBridgeTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity and its
     * own stream registrations.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void copiesTheContentIntoNewFolders() throws Exception {
        final byte[] audio = {1, 2, 3, 4, 5};
        final Uri uri = Uri.parse("content://media/audio/1");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(audio));
        final File output = new File(folder.getRoot(), "cache/audio/song.wav");

        // The result is the number of bytes copied, so five input bytes give 5L; the cache/audio
        // folders under the temporary root are created on the way.
        assertEquals(5L, DeviceAudioBridge.copyContentUriToFile(
                activity, uri.toString(), output.getAbsolutePath()));
        assertArrayEquals(audio, Files.readAllBytes(output.toPath()));
    }

    @Test
    public void emptyOrMissingInputIsRefused() {
        final Uri uri = Uri.parse("content://media/audio/2");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[0]));
        final File output = new File(folder.getRoot(), "empty.wav");

        // An empty stream ends in an EOFException, and the next check expects that no partly
        // written output file remains.
        assertThrows(EOFException.class, () -> DeviceAudioBridge.copyContentUriToFile(
                activity, uri.toString(), output.getAbsolutePath()));
        assertFalse(output.exists());
        assertThrows(IllegalArgumentException.class, () -> DeviceAudioBridge.copyContentUriToFile(
                activity, null, output.getAbsolutePath()));
    }
}

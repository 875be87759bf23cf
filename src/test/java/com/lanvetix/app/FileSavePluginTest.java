/*
 * Exercises the file-save plugin's session protocol through the bridge. beginSave opens one
 * session sized by byteLength and typed by MIME type. appendChunk writes base64 chunks at given
 * offsets into a temp file under the cache directory. saveDocument opens a create-document picker
 * whose result sends the data to the chosen URI. Tests feed picker results back to the activity
 * and check the answer, the picked file's bytes, and that the temp directory ends up empty. The
 * refusal test covers the session rules: one save at a time, a matching id, a complete transfer,
 * size and type limits, and in-order offsets, with a failed step ending the session.
 */
package com.lanvetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Saving an export through the picker, and cancelling a save. */
public class FileSavePluginTest extends BridgeTest {
    /**
     * One message covers unknown ids, ended sessions and a session dropped after a failure.
     */
    private static final String UNAVAILABLE = "The file save session is unavailable. Please export again.";

    /**
     * The picked target lives in a folder outside the app's directories, and it is deleted after
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JSONObject save(String method, Object... keysAndValues) throws Exception {
        JSONObject options = new JSONObject();
        // Arguments come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return call("QuotrFileSave", method, options);
    }

    private String begin(int byteLength, String mimeType) throws Exception {
        // The filename has surrounding spaces and a slash. The tests expect the title Q1_Acme plus
        // an extension from the MIME type, so it is trimmed and the slash becomes an underscore.
        return data(save("beginSave", "byteLength", byteLength, "mimeType", mimeType, "filename", " Q1/Acme ")).getString("id");
    }

    private JSONObject append(String id, int offset, byte[] bytes) throws Exception {
        return save("appendChunk", "id", id, "offset", offset, "data", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /** Calls saveDocument and returns its callbackId once the picker has opened. */
    private String openPicker(String id) throws Exception {
        // This uses post rather than call, because the answer only arrives after the picker
        // result, so the callbackId is kept and read later with answer().
        String callbackId = post("QuotrFileSave", "saveDocument", new JSONObject().put("id", id));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult());
        return callbackId;
    }

    private Intent picker() {
        // Peeking leaves the intent queued, so picker() can be called repeatedly and receiveResult
        // can match the same intent.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    private String[] tempFiles() {
        File directory = new File(activity.getCacheDir(), "quotr-pdf-exports");
        // A directory that doesn't exist counts as holding no temp files.
        return directory.exists() ? directory.list() : new String[0];
    }

    @Test
    public void savesTheChunksToThePickedDocument() throws Exception {
        byte[] pdf = "%PDF-1.4 first chunk, second chunk %%EOF".getBytes(StandardCharsets.US_ASCII);
        // The 40-byte PDF is split into 21 and 19 bytes, and the second append uses offset 21, so
        // the chunks are contiguous.
        byte[] first = Arrays.copyOfRange(pdf, 0, 21);
        byte[] second = Arrays.copyOfRange(pdf, 21, pdf.length);
        String id = begin(pdf.length, "application/pdf");
        data(append(id, 0, first));
        data(append(id, first.length, second));
        String saving = openPicker(id);

        Intent intent = picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("Q1_Acme.pdf", intent.getStringExtra(Intent.EXTRA_TITLE));
        File picked = new File(folder.newFolder(), "picked.pdf");
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertFalse(data(answer(saving)).getBoolean("cancelled"));
        assertArrayEquals(pdf, Files.readAllBytes(picked.toPath()));
        // A successful save also removes the session's temp file.
        assertEquals(0, tempFiles().length);
    }

    @Test
    public void cancelledPickerResolvesCancelledAndEndsTheSession() throws Exception {
        String id = begin(4, "text/csv");
        data(append(id, 0, "a,b\n".getBytes(StandardCharsets.US_ASCII)));
        String saving = openPicker(id);
        assertEquals("Q1_Acme.csv", picker().getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);

        assertTrue(data(answer(saving)).getBoolean("cancelled"));
        assertEquals(0, tempFiles().length);
        // This second begin succeeds only because the cancelled save freed the session, since a
        // begin is refused while another save is open.
        begin(4, "text/csv");
    }

    @Test
    public void cancelSaveDropsTheSessionAndItsFile() throws Exception {
        String id = begin(8, "application/pdf");
        data(append(id, 0, new byte[] {1, 2, 3}));
        // One temp file exists even though only 3 of the 8 declared bytes have arrived.
        assertEquals(1, tempFiles().length);

        data(save("cancelSave", "id", id));
        assertEquals(0, tempFiles().length);
        assertEquals(UNAVAILABLE, rejection(append(id, 3, new byte[] {4})));
        // Cancelling an unknown id still resolves, without an error.
        data(save("cancelSave", "id", "no-session"));
    }

    @Test
    public void refusesWhatTheSessionRulesForbid() throws Exception {
        String tooLarge = "The file is empty or exceeds the 512 MB device-save limit. Use Email PDF or Save to Files.";
        String id = begin(10, "application/pdf");
        // This call has no mimeType, yet it is refused as in progress, so the open-session check
        // comes before the type check.
        assertEquals("A file save is already in progress.", rejection(save("beginSave", "byteLength", 10)));
        assertEquals(UNAVAILABLE, rejection(append("wrong-id", 0, new byte[] {1})));
        assertEquals(UNAVAILABLE, rejection(save("saveDocument", "id", "wrong-id")));
        data(append(id, 0, new byte[] {1, 2, 3, 4}));
        // Only 4 of the 10 bytes were sent, so the save is refused, and the refusal also ends the
        // session and deletes its temp file.
        assertEquals("The file transfer is incomplete. Please export again.", rejection(save("saveDocument", "id", id)));
        assertEquals(0, tempFiles().length);

        // A missing byteLength, zero, and 536870913 (one byte over 512 MiB) all get the same size
        // message, and the size is checked before the type.
        assertEquals(tooLarge, rejection(save("beginSave", "mimeType", "application/pdf")));
        assertEquals(tooLarge, rejection(save("beginSave", "byteLength", 0)));
        assertEquals(tooLarge, rejection(save("beginSave", "byteLength", 512 * 1024 * 1024 + 1)));
        assertEquals("Unsupported export file type.", rejection(save("beginSave", "byteLength", 10, "mimeType", "image/png")));

        id = begin(10, "application/pdf");
        // Offset 5 is rejected because 0 bytes have been written so far. That failure ends the
        // session, so even the correct offset 0 is then unavailable.
        assertEquals("Could not prepare the file data: Invalid or out-of-order file data.",
            rejection(append(id, 5, new byte[] {1})));
        assertEquals(UNAVAILABLE, rejection(append(id, 0, new byte[] {1})));
        assertEquals(0, tempFiles().length);
    }
}

/*
 * Collects an export from the WebView as ordered base64 chunks in a temporary cache file, then
 * opens Android's create-document picker and copies that file to the chosen destination on a
 * background thread. Callers go through beginSave, then appendChunk repeatedly, then saveDocument,
 * and may use cancelSave before the picker opens. Only one session exists at a time, and its state
 * lives in instance fields guarded by the plugin's monitor. Every later call must echo the random
 * id from beginSave, and any failure clears the session and deletes the temporary file.
 */
package com.lanvetix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Saves exported PDF or CSV files through Android's system file picker. The
 * WebView sends base64 chunks that are written to a private temporary file,
 * which is then copied to the destination the user picks.
 */
@CapacitorPlugin(name = "QuotrFileSave")
public class FileSavePlugin extends Plugin {
    /**
     * Upper bound for byteLength in beginSave: 512 * 1024 * 1024 = 536,870,912 bytes, which still
     * fits in an int.
     */
    private static final int MAX_FILE_BYTES = 512 * 1024 * 1024;
    /**
     * Largest decoded chunk appendChunk accepts: 262,144 bytes.
     */
    private static final int MAX_CHUNK_BYTES = 256 * 1024;

    /**
     * Non-null exactly while a session is active, so beginSave uses it as the busy check.
     */
    private File pendingFile;
    private String sessionId;
    private String filename;
    private String mimeType;
    private int expectedBytes;
    /**
     * Bytes appended so far, which is also the only offset the next chunk may carry.
     */
    private int writtenBytes;
    /**
     * True once the picker has launched, so appendChunk, saveDocument and cancelSave leave the
     * file alone while it may be copied.
     */
    private boolean pickerOpen;

    @PluginMethod
    public synchronized void beginSave(PluginCall call) {
        if (pendingFile != null) {
            call.reject("A file save is already in progress.");
            return;
        }

        Integer requestedBytes = call.getInt("byteLength");
        // Null, zero, negative or over-limit lengths are refused before any file is created.
        if (requestedBytes == null || requestedBytes <= 0 || requestedBytes > MAX_FILE_BYTES) {
            call.reject("The file is empty or exceeds the 512 MB device-save limit. Use Email PDF or Save to Files.");
            return;
        }

        String requestedMime = call.getString("mimeType", "application/pdf");
        if (!"application/pdf".equals(requestedMime) && !"text/csv".equals(requestedMime)) {
            call.reject("Unsupported export file type.");
            return;
        }
        // Any other type was rejected above, so everything not CSV gets the PDF extension.
        String extension = "text/csv".equals(requestedMime) ? ".csv" : ".pdf";
        mimeType = requestedMime;

        try {
            File directory = new File(getContext().getCacheDir(), "quotr-pdf-exports");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Could not prepare temporary storage.");
            }

            // Deletes leftover temp files older than 24 hours (86,400,000 ms) that earlier
            // sessions never cleared; the prefix test spares unrelated cache files.
            File[] existing = directory.listFiles();
            if (existing != null) {
                for (File file : existing) {
                    if (file.isFile() && file.getName().startsWith("quotr-pdf-")
                            && System.currentTimeMillis() - file.lastModified() > 24 * 60 * 60 * 1000L) {
                        file.delete();
                    }
                }
            }

            // The "quotr-pdf-" prefix matches the sweep above, so this file can be removed by a
            // later sweep if it is never cleared.
            pendingFile = File.createTempFile("quotr-pdf-", extension, directory);
            sessionId = UUID.randomUUID().toString();
            String requestedFilename = call.getString("filename", "Quotr" + extension);
            // Slashes, backslashes and control characters become underscores before trimming, so
            // " Q1/Acme " becomes "Q1_Acme" and then "Q1_Acme.pdf".
            filename = requestedFilename == null
                    ? "Quotr" + extension
                    : requestedFilename.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
            if (filename.isEmpty()) filename = "Quotr" + extension;
            // Truncation happens before the extension check, so a cut extension is re-added and
            // the final name can reach 184 characters.
            if (filename.length() > 180) filename = filename.substring(0, 180);
            if (!filename.toLowerCase(Locale.ROOT).endsWith(extension)) filename += extension;
            expectedBytes = requestedBytes;
            writtenBytes = 0;
            pickerOpen = false;

            JSObject result = new JSObject();
            result.put("id", sessionId);
            call.resolve(result);
        } catch (Exception error) {
            // mimeType was already set above, so clearing also resets it and deletes any temp file
            // created.
            clearSession();
            call.reject("Could not prepare the file save: " + error.getMessage());
        }
    }

    private boolean matches(PluginCall call) {
        // A call matches only if its id equals the current session id and a temp file is still
        // held.
        return sessionId != null && sessionId.equals(call.getString("id")) && pendingFile != null;
    }

    @PluginMethod
    public synchronized void appendChunk(PluginCall call) {
        if (!matches(call) || pickerOpen) {
            call.reject("The file save session is unavailable. Please export again.");
            return;
        }

        try {
            Integer offset = call.getInt("offset");
            String encoded = call.getString("data");
            // The offset must equal writtenBytes, so chunks arrive in order with no gaps or
            // replays; after two 262,144-byte chunks the next offset must be 524,288.
            if (offset == null || offset != writtenBytes || encoded == null || encoded.length() > 349528) {
                throw new IOException("Invalid or out-of-order file data.");
            }

            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            // The long cast keeps the running total from overflowing int near the 512 MB limit.
            if (bytes.length == 0 || bytes.length > MAX_CHUNK_BYTES
                    || writtenBytes + (long) bytes.length > expectedBytes) {
                throw new IOException("Unexpected file data length.");
            }

            // Opened in append mode per chunk, so no file handle is held between calls.
            try (FileOutputStream output = new FileOutputStream(pendingFile, true)) {
                output.write(bytes);
            }
            // The counter advances only after the write succeeds.
            writtenBytes += bytes.length;
            call.resolve();
        } catch (Exception error) {
            // One bad chunk ends the whole session, and the caller must start a new export.
            clearSession();
            call.reject("Could not prepare the file data: " + error.getMessage());
        }
    }

    @PluginMethod
    public synchronized void saveDocument(PluginCall call) {
        if (!matches(call) || pickerOpen) {
            call.reject("The file save session is unavailable. Please export again.");
            return;
        }
        // Both the counter and the file's real length must equal the declared total before the
        // picker opens.
        if (writtenBytes != expectedBytes || pendingFile.length() != expectedBytes) {
            clearSession();
            call.reject("The file transfer is incomplete. Please export again.");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, filename);
            // Set before launching so that chunk and cancel calls are refused meanwhile; if the
            // launch throws, clearSession resets it.
            pickerOpen = true;
            startActivityForResult(call, intent, "documentCreated");
        } catch (Exception error) {
            clearSession();
            call.reject("Could not open Android's save dialog: " + error.getMessage());
        }
    }

    @ActivityCallback
    private void documentCreated(PluginCall call, ActivityResult result) {
        // These values are copied under the lock so that the copy thread never reads fields that
        // clearSession may null.
        final File source;
        final String currentSession;
        final int byteCount;
        synchronized (this) {
            // With no call to answer, the session is simply discarded.
            if (call == null) {
                clearSession();
                return;
            }
            // The session is not cleared here, because a different current session, if any,
            // belongs to another export.
            if (!matches(call)) {
                call.reject("The file save session ended. Please export again.");
                return;
            }
            // A cancelled picker resolves with cancelled true rather than rejecting.
            if (result.getResultCode() != Activity.RESULT_OK) {
                clearSession();
                JSObject cancelled = new JSObject();
                cancelled.put("cancelled", true);
                call.resolve(cancelled);
                return;
            }
            source = pendingFile;
            currentSession = sessionId;
            byteCount = expectedBytes;
        }

        Intent data = result.getData();
        Uri destination = data == null ? null : data.getData();
        if (destination == null) {
            synchronized (this) {
                clearSession();
            }
            call.reject("Android did not provide a save destination.");
            return;
        }

        // The copy runs without holding the monitor, while pickerOpen stays true so other calls
        // are refused.
        new Thread(() -> {
            Exception failure = null;
            try (FileInputStream input = new FileInputStream(source);
                 OutputStream output = getContext().getContentResolver().openOutputStream(destination, "w")) {
                if (output == null) throw new IOException("The selected destination could not be opened.");
                byte[] buffer = new byte[64 * 1024];
                int read;
                long copied = 0;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    copied += read;
                }
                output.flush();
                // Compared with the snapshot, because the live expectedBytes may already have been
                // reset.
                if (copied != byteCount) {
                    throw new IOException("The file could not be copied completely.");
                }
            } catch (Exception error) {
                failure = error;
            }

            if (failure != null) {
                // Tries to remove the partly written destination so that a failed save leaves no
                // truncated document.
                try {
                    DocumentsContract.deleteDocument(getContext().getContentResolver(), destination);
                } catch (Exception ignored) {
                    // Removing the partial document is best effort.
                }
            }
            synchronized (FileSavePlugin.this) {
                // Clears only if this session is still current; a session already cleared
                // elsewhere keeps its null id and is left alone.
                if (currentSession.equals(sessionId)) clearSession();
            }
            if (failure != null) {
                call.reject("The file was not saved: " + failure.getMessage());
            } else {
                JSObject saved = new JSObject();
                saved.put("cancelled", false);
                call.resolve(saved);
            }
        }, "Quotr-PDF-Save").start();
    }

    @PluginMethod
    public synchronized void cancelSave(PluginCall call) {
        // The call always resolves, even when ignored because the id differs or the picker is
        // open.
        if (matches(call) && !pickerOpen) clearSession();
        call.resolve();
    }

    /**
     * Callers hold the monitor; deletes the temp file, ignoring the result, and resets every field
     * to the no-session state.
     */
    private void clearSession() {
        if (pendingFile != null) {
            pendingFile.delete();
        }
        pendingFile = null;
        sessionId = null;
        filename = null;
        mimeType = null;
        expectedBytes = 0;
        writtenBytes = 0;
        pickerOpen = false;
    }

    @Override
    protected synchronized void handleOnDestroy() {
        // Discards any session, including one waiting on the picker, whose callback will then find
        // no matching session.
        clearSession();
        super.handleOnDestroy();
    }
}

package com.gardalia.actas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;

public class OpenFilePluginTest extends BridgeTestCase {

    @Test
    public void startsAViewerForASavedFile() throws Exception {
        resolve("OpenFile", "open", options("uri", "content://media/external/downloads/3", "mimeType", "text/plain"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("content://media/external/downloads/3"), intent.getData());
        assertEquals("text/plain", intent.getType());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void opensAFileOfTheAppThroughItsFileProvider() throws Exception {
        File file = new File(activity.getFilesDir(), "actas/generated/acta.pdf");
        // No mime type is sent, so the intent must carry the application/pdf default; the file is
        // never created, and the uri is still built.
        resolve("OpenFile", "open", options("uri", Uri.fromFile(file).toString()));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.gardalia.actas.fileprovider/files/actas/generated/acta.pdf"),
            intent.getData());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void rejectsAnEmptyUriOrWhenNoAppCanOpenIt() throws Exception {
        assertEquals("Selecciona un archivo para abrir", reject("OpenFile", "open", options("uri", "")));
        // With activity checking on, no registered activity matches the intent, so starting it
        // throws and the plugin rejects with its second message.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("No hay ninguna aplicación para abrir este archivo",
            reject("OpenFile", "open", options("uri", "content://media/external/downloads/3")));
    }
}

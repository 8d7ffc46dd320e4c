/*
 * Drives the DeviceStorage plugin through the bridge. Summary reads load JSON written under the
 * app's files dir and must drop heavy fields and refuse paths outside their folder. Saves write
 * base64 content to Downloads, through the MediaStore by default or to the public folder when the
 * SDK is forced below Android 10. Each test writes its own inputs first.
 */
package com.gardalia.actas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DeviceStoragePluginTest extends BridgeTestCase {

    /**
     * Writes UTF-8 text at a path relative to the files dir, creating parent folders first so
     * nested paths can be written.
     */
    private void write(String path, String json) throws Exception {
        File file = new File(activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsARecordWithoutItsMediaAndOnlyInsideRecords() throws Exception {
        // Media fields sit beside a nested "vecino" object, so the test can check that media is
        // dropped while other nested values survive exactly.
        write("actas/records/a.json",
            "{\"id\":\"a\",\"fotos\":[\"big\"],\"fachada\":\"big\",\"vecino\":{\"piso\":2,\"notas\":[true,null]}}");
        write("actas/x.json", "{\"id\":\"x\"}");

        JSONObject record = resolve("DeviceStorage", "readRecordSummary",
            options("path", "actas/records/a.json")).getJSONObject("record");
        assertEquals("a", record.getString("id"));
        assertEquals("{\"piso\":2,\"notas\":[true,null]}", record.getJSONObject("vecino").toString());
        // The photo list comes back empty and "fachada" is removed, with mediaDeferred marking
        // what was left out.
        assertEquals(0, record.getJSONArray("fotos").length());
        assertFalse(record.has("fachada"));
        assertTrue(record.getBoolean("mediaDeferred"));

        // "actas/records/../x.json" leads to actas/x.json, which exists, so the rejection comes
        // from the path check and not from a missing file.
        assertEquals("Ruta de acta inválida",
            reject("DeviceStorage", "readRecordSummary", options("path", "actas/records/../x.json")));
    }

    @Test
    public void readsAGeneratedDocumentWithoutItsContent() throws Exception {
        write("actas/generated/d.json", "{\"id\":\"d\",\"contentBase64\":\"QUJD\",\"fotos\":[]}");

        JSONObject record = resolve("DeviceStorage", "readGeneratedSummary",
            options("path", "actas/generated/d.json")).getJSONObject("record");
        // The exact string shows contentBase64 removed and contentDeferred added as true.
        assertEquals("{\"id\":\"d\",\"fotos\":[],\"contentDeferred\":true}", record.toString());
        assertEquals("Ruta de acta inválida",
            reject("DeviceStorage", "readGeneratedSummary", options("path", "actas/records/a.json")));
    }

    @Test
    public void savesToDownloadsThroughTheMediaStoreAndReusesItsRow() throws Exception {
        JSONObject saved = resolve("DeviceStorage", "saveFile",
            options("fileName", "acta 1/2.pdf", "base64Data", "JVBERi0x", "mimeType", "application/pdf"));
        // The "/" in "acta 1/2.pdf" comes back as "-", and with no subdirectory given the path
        // sits under Descargas/Actas de Vecindad.
        assertEquals("Descargas/Actas de Vecindad/acta 1-2.pdf", saved.getString("path"));
        Uri uri = Uri.parse(saved.getString("uri"));
        assertEquals("%PDF-1", read(uri));

        // A second save of the same name overwrites the same row, shorter content included.
        JSONObject again = resolve("DeviceStorage", "saveFile",
            options("fileName", "acta 1-2.pdf", "base64Data", "QUI="));
        // The second save uses the already cleaned name and no mime type, and must land on the
        // same uri.
        assertEquals(uri.toString(), again.getString("uri"));
        // If the old bytes were kept, writing two bytes over the six of %PDF-1 would read "ABF-1",
        // so "AB" shows the row was truncated.
        assertEquals("AB", read(uri));
    }

    private String read(Uri uri) throws Exception {
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void savesAFileInThePublicDownloadsFolderBelowAndroid10() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to P so the plugin takes its pre-Android 10 path; finally restores it,
        // since the static field would otherwise carry into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            JSONObject saved = resolve("DeviceStorage", "saveFile",
                options("fileName", "acta.txt", "base64Data", "QUJD", "subdirectory", "Actas/Norte"));
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Actas/Norte/acta.txt");
            assertEquals(file.getAbsolutePath(), saved.getString("path"));
            assertEquals(Uri.fromFile(file).toString(), saved.getString("uri"));
            assertArrayEquals("ABC".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void rejectsANameOfSpaces() throws Exception {
        // A name of only spaces counts as empty even when content is present.
        assertEquals("Nombre de archivo o contenido vacio",
            reject("DeviceStorage", "saveFile", options("fileName", " ", "base64Data", "QUJD")));
    }
}

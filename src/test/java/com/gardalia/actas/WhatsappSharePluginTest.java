/*
 * Calls WhatsappShare's "shareFiles" through the bridge and checks the started share intent and
 * the package the call reports. One file goes as ACTION_SEND to com.whatsapp with a FileProvider
 * uri and read permission. Several files go as ACTION_SEND_MULTIPLE and fall back to WhatsApp
 * Business when only it can take them.
 */
package com.gardalia.actas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class WhatsappSharePluginTest extends BridgeTestCase {

    /** Options to share files of the app's files dir, given as name, mime type, name, ... */
    private JSObject share(String... namesAndTypes) throws Exception {
        JSArray files = new JSArray();
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            String uri = Uri.fromFile(new File(activity.getFilesDir(), namesAndTypes[i])).toString();
            files.put(new JSONObject().put("uri", uri).put("mimeType", namesAndTypes[i + 1]));
        }
        // Each share carries the same text, which the first test reads back as EXTRA_TEXT.
        return options("files", files, "text", "Acta 12");
    }

    @Test
    public void sendsAFileOfTheAppToWhatsappThroughTheFileProvider() throws Exception {
        JSONObject result = resolve("WhatsappShare", "shareFiles", share("actas/generated/acta.pdf", "application/pdf"));
        assertEquals("com.whatsapp", result.getString("packageName"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        Uri shared = Uri.parse("content://com.gardalia.actas.fileprovider/files/actas/generated/acta.pdf");
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("application/pdf", intent.getType());
        assertEquals(shared, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Acta 12", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(shared, intent.getClipData().getItemAt(0).getUri());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void fallsBackToWhatsappBusinessForSeveralFiles() throws Exception {
        // With activity checking on, only registered activities resolve, so the w4b Share activity
        // added below is the single receiver.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName business = new ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(business);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(business, filter);

        JSONObject result = resolve("WhatsappShare", "shareFiles",
            share("actas/generated/acta.pdf", "application/pdf", "actas/records/foto.jpg", "image/jpeg"));
        assertEquals("com.whatsapp.w4b", result.getString("packageName"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals("*/*", intent.getType());
        ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals(2, intent.getClipData().getItemCount());
    }

    @Test
    public void rejectsNoFilesOrNoWhatsapp() throws Exception {
        // share() with no pairs sends an empty files array.
        assertEquals("Selecciona al menos un archivo", reject("WhatsappShare", "shareFiles", share()));
        // No WhatsApp activity is registered here, so the share finds no receiver and rejects.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("WhatsApp no está instalado o no puede recibir estos archivos",
            reject("WhatsappShare", "shareFiles", share("acta.pdf", "application/pdf")));
    }
}

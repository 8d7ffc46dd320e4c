/*
 * Lets the web layer read trimmed summaries of saved actas JSON files and export base64 content
 * into a Downloads subfolder. The read path confines the requested file to one of two app-private
 * folders, then parses it as a stream and keeps everything except the heavy fields, so only a
 * small record crosses the bridge. The save path sanitizes the names, decodes the bytes, and
 * writes them through MediaStore on Android 10 and later, or straight to the public Downloads
 * folder on older versions. Each call resolves once with its result or rejects with a Spanish
 * message.
 */
package com.gardalia.actas;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "DeviceStorage")
public class DeviceStoragePlugin extends Plugin {

    @PluginMethod
    public void readRecordSummary(PluginCall call) {
        readSummary(call, false);
    }

    @PluginMethod
    public void readGeneratedSummary(PluginCall call) {
        readSummary(call, true);
    }

    /**
     * The generated flag picks both the folder (actas/generated or actas/records) and which fields
     * are treated as heavy.
     */
    private void readSummary(PluginCall call, boolean generated) {
        try {
            // Both paths are made canonical before the prefix check, so "..", "." and symlinks are
            // resolved first. The default path of "" resolves to filesRoot itself, which then
            // fails the check.
            File filesRoot = getContext().getFilesDir().getCanonicalFile();
            File inputFile = new File(filesRoot, call.getString("path", "")).getCanonicalFile();
            // The check appends a separator to this path, so the folder itself and a sibling such
            // as "actas/recordsOld/x.json" are both rejected.
            File expectedDirectory = new File(
                filesRoot,
                generated ? "actas/generated" : "actas/records"
            );
            // Only files inside the expected actas directory may be read.
            if (!inputFile.getPath().startsWith(expectedDirectory.getPath() + File.separator)) {
                call.reject("Ruta de acta inválida");
                return;
            }

            try (
                JsonReader reader = new JsonReader(
                    new InputStreamReader(new FileInputStream(inputFile), StandardCharsets.UTF_8)
                )
            ) {
                JSObject record = new JSObject();
                // The file must hold a single top-level object; anything else throws and ends up
                // in the reject below.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Heavy content fields are skipped and loaded separately.
                    if (generated
                        ? name.equals("contentBase64")
                        : name.equals("fotos") || name.equals("fachada")) {
                        // skipValue consumes the whole nested value without building it, so large
                        // base64 or photo arrays never reach memory as objects.
                        reader.skipValue();
                    } else {
                        record.put(name, readJsonValue(reader));
                    }
                }
                reader.endObject();
                // The flag tells the caller that some content was left out. Records also get an
                // empty fotos array so the key still holds an array.
                record.put(generated ? "contentDeferred" : "mediaDeferred", true);
                if (!generated) {
                    record.put("fotos", new JSONArray());
                }
                JSObject result = new JSObject();
                result.put("record", record);
                call.resolve(result);
            }
        } catch (Exception error) {
            call.reject("No se pudo leer el resumen del acta", error);
        }
    }

    /**
     * Recursively converts the value at the reader's position into org.json types. Every number
     * becomes a double, so 3 comes back as 3.0. Strings, and any token not matched above, are read
     * with nextString.
     */
    private Object readJsonValue(JsonReader reader) throws Exception {
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            JSONObject object = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) {
                object.put(reader.nextName(), readJsonValue(reader));
            }
            reader.endObject();
            return object;
        }
        if (token == JsonToken.BEGIN_ARRAY) {
            JSONArray array = new JSONArray();
            reader.beginArray();
            while (reader.hasNext()) array.put(readJsonValue(reader));
            reader.endArray();
            return array;
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            // Returning JSONObject.NULL instead of Java null keeps the key present in the parent
            // object.
            return JSONObject.NULL;
        }
        if (token == JsonToken.BOOLEAN) return reader.nextBoolean();
        if (token == JsonToken.NUMBER) return reader.nextDouble();
        return reader.nextString();
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        // Path and reserved characters become a dash, so "acta/01:a.pdf" becomes "acta-01-a.pdf"
        // and cannot escape the target folder.
        String fileName = sanitizeFileName(call.getString("fileName", ""));
        String mimeType = call.getString("mimeType", "application/octet-stream");
        String base64 = call.getString("base64Data", "");
        String directory = sanitizeDirectory(call.getString("subdirectory", "Actas de Vecindad"));

        if (fileName.isEmpty() || base64.isEmpty()) {
            call.reject("Nombre de archivo o contenido vacio");
            return;
        }

        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into a
            // rejection.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // VERSION_CODES.Q is API 29, where scoped storage requires MediaStore for shared
            // Downloads.
            SavedFile saved = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? saveWithMediaStore(fileName, mimeType, directory, bytes)
                : saveLegacy(fileName, directory, bytes);

            JSObject result = new JSObject();
            result.put("uri", saved.uri);
            result.put("path", saved.path);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("No se pudo guardar el archivo en Descargas", error);
        }
    }

    private SavedFile saveWithMediaStore(String fileName, String mimeType, String directory, byte[] bytes) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // The trailing separator matches the stored RELATIVE_PATH form. The same string is used
        // for the lookup and the insert, so a second save of the same name finds the first entry.
        String relativePath = Environment.DIRECTORY_DOWNLOADS + File.separator + directory + File.separator;
        Uri uri = findExistingFile(resolver, collection, fileName, relativePath);
        // Only new entries go through the IS_PENDING handshake. Existing ones are simply
        // overwritten.
        boolean inserted = uri == null;

        if (inserted) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // While pending, the new entry is hidden from other apps until its bytes have been
            // written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(collection, values);
        }
        if (uri == null) throw new IllegalStateException("Android no entregó una ruta de archivo");

        // Mode "wt" truncates, so overwriting a 10 KB file with 4 KB leaves no stale trailing
        // bytes.
        try (OutputStream stream = resolver.openOutputStream(uri, "wt")) {
            if (stream == null) throw new IllegalStateException("No se pudo abrir el archivo para escritura");
            stream.write(bytes);
        }
        if (inserted) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing IS_PENDING publishes the finished file.
            resolver.update(uri, done, null, null);
        }
        // The returned path is a display label for the user, not a filesystem path.
        return new SavedFile(uri.toString(), "Descargas/" + directory + "/" + fileName);
    }

    /**
     * Returns a content URI for the first entry with this exact name and folder, or null when none
     * is visible to the query.
     */
    private Uri findExistingFile(
        ContentResolver resolver,
        Uri collection,
        String fileName,
        String relativePath
    ) {
        String[] columns = new String[] { MediaStore.MediaColumns._ID };
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
            + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
        String[] arguments = new String[] { fileName, relativePath };
        try (
            Cursor cursor = resolver.query(collection, columns, selection, arguments, null)
        ) {
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                return ContentUris.withAppendedId(collection, id);
            }
        }
        return null;
    }

    /**
     * Writes into the public Downloads folder, replacing any file of the same name because append
     * is false.
     */
    private SavedFile saveLegacy(String fileName, String directory, byte[] bytes) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File folder = new File(downloads, directory);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("No se pudo crear la carpeta de exportación");
        }
        File file = new File(folder, fileName);
        try (FileOutputStream stream = new FileOutputStream(file, false)) {
            stream.write(bytes);
        }
        // The scan registers the file so gallery and download apps can list it. The callback is
        // null, so this call does not wait for the scan.
        MediaScannerConnection.scanFile(
            getContext(),
            new String[] { file.getAbsolutePath() },
            null,
            null
        );
        return new SavedFile(Uri.fromFile(file).toString(), file.getAbsolutePath());
    }

    private String sanitizeFileName(String value) {
        // A null value yields "", which saveFile rejects as empty.
        return value == null ? "" : value.replaceAll("[\\\\/:*?\"<>|]+", "-").trim();
    }

    private String sanitizeDirectory(String value) {
        // Unlike file names, "/" is kept here, so "Actas/2" creates nested folders. A value that
        // is blank after trimming falls back to the default folder.
        String clean = value == null ? "" : value.replaceAll("[\\\\:*?\"<>|]+", "-").trim();
        return clean.isEmpty() ? "Actas de Vecindad" : clean;
    }

    /**
     * Pairs the URI string and the display path that saveFile returns to JavaScript.
     */
    private static class SavedFile {
        final String uri;
        final String path;
        SavedFile(String uri, String path) {
            this.uri = uri;
            this.path = path;
        }
    }
}

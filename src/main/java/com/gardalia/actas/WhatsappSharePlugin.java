/*
 * Sends one or more files with a caption to WhatsApp through an explicit share intent. It collects
 * the given URIs, turning file URIs into FileProvider content URIs, and picks a single or multiple
 * send action and a combined MIME type. It grants read access through ClipData, then tries the
 * regular WhatsApp package and then the Business package. The call resolves with the package that
 * accepted the intent.
 */
package com.gardalia.actas;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

@CapacitorPlugin(name = "WhatsappShare")
public class WhatsappSharePlugin extends Plugin {

    @PluginMethod
    public void shareFiles(PluginCall call) {
        // Each entry is an object with a uri and an optional mimeType.
        JSArray filesArray = call.getArray("files");
        String text = call.getString("text", "Actas de Vecindad");
        if (filesArray == null || filesArray.length() == 0) {
            call.reject("Selecciona al menos un archivo");
            return;
        }

        try {
            ArrayList<Uri> uris = new ArrayList<>();
            ArrayList<String> mimeTypes = new ArrayList<>();
            for (int i = 0; i < filesArray.length(); i += 1) {
                JSONObject fileObject = filesArray.getJSONObject(i);
                String uriValue = fileObject.optString("uri", "");
                // Entries without a uri are skipped silently. A missing mimeType defaults to
                // application/pdf, while an explicit empty one adds nothing to the list.
                if (uriValue.isEmpty()) continue;
                uris.add(shareableUri(getContext(), uriValue));
                String mimeType = fileObject.optString("mimeType", "application/pdf");
                if (!mimeType.isEmpty()) mimeTypes.add(mimeType);
            }
            if (uris.isEmpty()) {
                call.reject("No se encontró ningún archivo para enviar");
                return;
            }

            Intent intent = new Intent(uris.size() > 1
                ? Intent.ACTION_SEND_MULTIPLE
                : Intent.ACTION_SEND);
            intent.setType(intentMimeType(mimeTypes));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // The read grant covers the URIs in the ClipData, which is why every URI is also
            // placed there and not only in EXTRA_STREAM.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(clipDataFor(uris));
            if (uris.size() > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }

            // Try regular WhatsApp first, then WhatsApp Business.
            if (tryStart(intent, "com.whatsapp")) {
                // tryStart returns false only when the app is missing. Other start failures throw
                // to the catch below.
                resolve(call, "com.whatsapp");
            } else if (tryStart(intent, "com.whatsapp.w4b")) {
                resolve(call, "com.whatsapp.w4b");
            } else {
                call.reject("WhatsApp no está instalado o no puede recibir estos archivos");
            }
        } catch (Exception error) {
            call.reject("No se pudieron enviar los archivos por WhatsApp", error);
        }
    }

    /**
     * Non-file URIs, such as content URIs, are returned unchanged. File URIs are converted using
     * the packageName + ".fileprovider" authority. getUriForFile throws for files outside the
     * configured paths, which makes shareFiles reject.
     */
    static Uri shareableUri(Context context, String value) {
        Uri uri = Uri.parse(value);
        if (!"file".equalsIgnoreCase(uri.getScheme())) return uri;
        File file = new File(uri.getPath() == null ? "" : uri.getPath());
        return FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileprovider",
            file
        );
    }

    private String intentMimeType(ArrayList<String> mimeTypes) {
        if (mimeTypes.isEmpty()) return "application/pdf";
        String first = mimeTypes.get(0);
        for (String mimeType : mimeTypes) {
            if (!first.equals(mimeType)) return "*/*";
        }
        return first;
    }

    /**
     * The first URI goes through newUri, which asks the resolver for its type. The remaining URIs
     * are added as plain items in order.
     */
    private ClipData clipDataFor(ArrayList<Uri> uris) {
        ClipData data = ClipData.newUri(
            getContext().getContentResolver(),
            "Actas de Vecindad",
            uris.get(0)
        );
        for (int i = 1; i < uris.size(); i += 1) {
            data.addItem(new ClipData.Item(uris.get(i)));
        }
        return data;
    }

    /**
     * The intent is copied so setPackage does not pin the base intent, which the second attempt
     * reuses with a different package.
     */
    private boolean tryStart(Intent baseIntent, String packageName) {
        Intent intent = new Intent(baseIntent);
        intent.setPackage(packageName);
        try {
            getActivity().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException error) {
            return false;
        }
    }

    private void resolve(PluginCall call, String packageName) {
        JSObject result = new JSObject();
        result.put("packageName", packageName);
        call.resolve(result);
    }
}

/*
 * Opens a file in another app through Capacitor: "open" rejects an empty "uri", passes it through
 * WhatsappSharePlugin.shareableUri and starts an ACTION_VIEW intent with that uri and the mime
 * type, which defaults to application/pdf. The call resolves once the activity starts and rejects
 * if starting it throws.
 */
package com.gardalia.actas;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OpenFile")
public class OpenFilePlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        // The empty default makes a missing "uri" fail the same check as an explicit empty string.
        String uriValue = call.getString("uri", "");
        String mimeType = call.getString("mimeType", "application/pdf");
        if (uriValue.isEmpty()) {
            call.reject("Selecciona un archivo para abrir");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A file:// uri goes through the app's FileProvider, as for WhatsApp.
            intent.setDataAndType(WhatsappSharePlugin.shareableUri(getContext(), uriValue), mimeType);
            // Gives the started viewer read access to the intent's data uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Throws ActivityNotFoundException when no installed app can open the file.
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("No hay ninguna aplicación para abrir este archivo", error);
        }
    }
}

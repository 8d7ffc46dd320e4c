/*
 * Starts the Capacitor web shell with the app's four native plugins registered.
 */
package com.gardalia.actas;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(DeviceStoragePlugin.class);
        registerPlugin(OpenFilePlugin.class);
        registerPlugin(ReverseGeocoderPlugin.class);
        registerPlugin(WhatsappSharePlugin.class);
        // The plugins are registered before super.onCreate, which builds the bridge that exposes
        // them.
        super.onCreate(savedInstanceState);
    }
}

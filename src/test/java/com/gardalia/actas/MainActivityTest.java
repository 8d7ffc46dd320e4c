/*
 * Checks that MainActivity starts the bridge with a WebView and registers each of the four plugins
 * by name.
 */
package com.gardalia.actas;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {

    @Test
    public void startsTheBridgeWithItsFourPlugins() {
        assertNotNull(bridge.getWebView());
        for (String plugin : new String[] { "DeviceStorage", "OpenFile", "ReverseGeocoder", "WhatsappShare" }) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }
}

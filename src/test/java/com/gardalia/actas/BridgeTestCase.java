package com.gardalia.actas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity in Robolectric and calls its plugins the way the web side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
    protected MainActivity activity;
    protected Bridge bridge;
    private Looper pluginLooper;
    private int callbackId;

    @Before
    public void startApp() throws Exception {
        // Stands in for the device's WebView, whose version Capacitor reads at start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // FileProvider keeps its roots in a static cache, and every test has its own files dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        CompletableFuture<Looper> looper = new CompletableFuture<>();
        bridge.execute(() -> looper.complete(Looper.myLooper()));
        pluginLooper = looper.get(10, TimeUnit.SECONDS);
    }

    /** The options of a call, given as name, value, name, value, ... */
    protected static JSObject options(Object... pairs) {
        JSObject options = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    /** Posts the call to the WebView's "androidBridge" and returns the reply sent back to it. */
    private JSONObject call(String pluginId, String methodName, JSObject options) throws Exception {
        String id = "call" + (++callbackId);
        JSObject message = options("callbackId", id, "pluginId", pluginId, "methodName", methodName, "options", options);
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        shadowOf(pluginLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String script = webView.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.Capacitor.fromNative("));
        JSONObject reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        assertEquals(id, reply.getString("callbackId"));
        return reply;
    }

    /** The data of a call that must resolve ({} when it resolves with none). */
    protected JSONObject resolve(String pluginId, String methodName, JSObject options) throws Exception {
        JSONObject reply = call(pluginId, methodName, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
    }

    /** The message of a call that must be rejected. */
    protected String reject(String pluginId, String methodName, JSObject options) throws Exception {
        JSONObject reply = call(pluginId, methodName, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }
}

package com.lanvetix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.Supplier;

/**
 * Launches MainActivity as the app starts and calls its plugins as the web layer does: posting to the
 * bridge's "androidBridge" handler and reading the window.Capacitor.fromNative(...) answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    protected MainActivity activity;
    protected WebView webView;
    private int callbacks;

    @Before
    public void launch() {
        // The device's WebView package, as a device has one; Robolectric reports none.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a plugin call to the bridge and returns its callbackId. */
    protected String post(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbacks);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", method)
            .put("options", options)
            .toString());
        return callbackId;
    }

    /** The bridge's answer to a call: {success, data} or {success:false, error:{message}}. */
    protected JSONObject answer(String callbackId) throws Exception {
        String js = await(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            return last != null && last.contains("\"callbackId\":\"" + callbackId + "\"") ? last : null;
        });
        return new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
    }

    protected JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        return answer(post(pluginId, method, options));
    }

    /** Runs the main looper, where plugin threads post their answers, until the condition holds. */
    protected <T> T await(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        fail("Timed out waiting for the bridge.");
        return null;
    }

    protected static String rejection(JSONObject answer) throws Exception {
        if (answer.getBoolean("success")) fail("Expected a reject, got " + answer);
        return answer.getJSONObject("error").getString("message");
    }

    protected static JSONObject data(JSONObject answer) throws Exception {
        if (!answer.getBoolean("success")) fail("Expected a resolve, got " + answer);
        JSONObject data = answer.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }
}

package run.anydo.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import dalvik.system.CloseGuard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web layer under Robolectric: launches MainActivity, posts calls through the bridge's
 * message handler and reads what the bridge sends back with window.Capacitor.fromNative.
 */
public class WebLayer {
	private static final String PREFIX = "window.Capacitor.fromNative(";
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final WebView webView;
	/** Every message the bridge sent back to the WebView, answers and events, in order. */
	public final List<JSONObject> messages = new ArrayList<>();
	private Consumer<JSONObject> printer = message -> { };
	private String lastScript;
	private int nextCallbackId;

	public WebLayer(final Intent intent) {
		final PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.google.android.webview";
		webViewPackage.versionName = "120.0.0.0";
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		// The message store keeps its database open for the life of the process.
		CloseGuard.setEnabled(false);
		try {
			// FileProvider keeps each authority's roots for the process; Robolectric gives each
			// test new folders.
			final Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException error) {
			throw new AssertionError(error);
		}
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		webView = activity.getBridge().getWebView();
	}

	public WebLayer() {
		this(new Intent(Intent.ACTION_MAIN));
	}

	public void printTo(final Consumer<JSONObject> printer) {
		this.printer = printer;
	}

	/** Posts a call as the web layer does and returns its callbackId. */
	public String post(final String pluginId, final String methodName, final JSONObject options) throws Exception {
		final String callbackId = String.valueOf(++nextCallbackId);
		final JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
				.put("pluginId", pluginId).put("methodName", methodName).put("options", options);
		((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
		return callbackId;
	}

	/** Posts a call and waits for its answer; null when none came within the timeout. */
	public JSONObject call(final String pluginId, final String methodName, final JSONObject options) throws Exception {
		return await(post(pluginId, methodName, options), 5000);
	}

	/** Posts a call and returns the data of its answer, failing when it was rejected or never came. */
	public JSONObject resolve(final String pluginId, final String methodName, final String options) throws Exception {
		final JSONObject answer = call(pluginId, methodName, new JSONObject(options));
		assertTrue(pluginId + "." + methodName + ": " + answer, answer != null && answer.getBoolean("success"));
		return answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
	}

	/** Posts a call and returns the message it was rejected with, failing when it resolved. */
	public String reject(final String pluginId, final String methodName, final String options) throws Exception {
		final JSONObject answer = call(pluginId, methodName, new JSONObject(options));
		assertFalse(pluginId + "." + methodName + ": " + answer, answer == null || answer.getBoolean("success"));
		return answer.getJSONObject("error").getString("message");
	}

	/** Runs the main looper one task at a time until a message for callbackId arrives. */
	public JSONObject await(final String callbackId, final long timeoutMillis) throws Exception {
		final long deadline = System.currentTimeMillis() + timeoutMillis;
		final ShadowLooper looper = shadowOf(Looper.getMainLooper());
		int seen = messages.size();
		while (true) {
			for (; seen < messages.size(); seen++) {
				if (callbackId.equals(messages.get(seen).optString("callbackId"))) return messages.get(seen);
			}
			if (System.currentTimeMillis() > deadline) return null;
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
			final String script = shadowOf(webView).getLastEvaluatedJavascript();
			if (script != null && script != lastScript && script.startsWith(PREFIX)) {
				lastScript = script;
				final JSONObject message = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
				messages.add(message);
				printer.accept(message);
			}
		}
	}
}

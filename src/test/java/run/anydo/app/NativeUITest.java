/*
 * Tests the AnydoNativeUI plugin. The checks cover biometric status and prompts through
 * Robolectric's biometric shadows, the intents the activity starts for settings, previews, sharing
 * and saving, a media store insert for photos, and clearing of cache folders at launch. Downloads
 * come from a loopback HttpServer started by serve and stopped after each test. Calls that wait on
 * the user are posted, the main looper is pumped until the prompt or picker appears, the shadow
 * supplies the answer, and the callback is awaited. FilesProvider instances stand in for the
 * picked document and the media store.
 */
package run.anydo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class NativeUITest {
	private static final String UI = "AnydoNativeUI";
	/**
	 * The content every download, decoded payload and saved file is compared against.
	 */
	private static final byte[] BYTES = "hello".getBytes();
	/**
	 * Set on the server's thread and read on the test thread.
	 */
	private final AtomicReference<String> receivedToken = new AtomicReference<>();
	private HttpServer server;

	@After
	public void stopServer() {
		// Stops with no delay, so no server outlives its test.
		if (server != null) server.stop(0);
	}

	@Test
	public void biometricStatusReportsTheSensorKind() throws Exception {
		final WebLayer web = new WebLayer();
		// The default shadow reports available, and kind "biometric" when neither feature is
		// declared.
		assertEquals("{\"available\":true,\"kind\":\"biometric\"}", web.resolve(UI, "biometricStatus", "{}").toString());
		final PackageManager packages = web.activity.getPackageManager();
		shadowOf(packages).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		// Fingerprint alone gives "fingerprint", both features give "biometric", and face alone
		// gives "face".
		assertEquals("fingerprint", web.resolve(UI, "biometricStatus", "{}").getString("kind"));
		shadowOf(packages).setSystemFeature(PackageManager.FEATURE_FACE, true);
		assertEquals("biometric", web.resolve(UI, "biometricStatus", "{}").getString("kind"));
		shadowOf(packages).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
		assertEquals("face", web.resolve(UI, "biometricStatus", "{}").getString("kind"));
		// With no authenticator the answer is unavailable with kind "none", whatever features are
		// declared.
		withoutAuthenticator(web);
		assertEquals("{\"available\":false,\"kind\":\"none\"}", web.resolve(UI, "biometricStatus", "{}").toString());
	}

	@Test
	public void authenticateAnswersThePromptsOutcome() throws Exception {
		final WebLayer web = new WebLayer();
		// Posted because the result arrives only after the prompt is answered.
		String callbackId = web.post(UI, "authenticate", new JSONObject("{reason:'Unlock'}"));
		awaitPrompt();
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		assertTrue(web.await(callbackId, 5000).getJSONObject("data").getBoolean("authenticated"));

		callbackId = web.post(UI, "authenticate", new JSONObject());
		awaitPrompt();
		// A prompt error resolves with authenticated false rather than rejecting.
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "gone");
		assertFalse(web.await(callbackId, 5000).getJSONObject("data").getBoolean("authenticated"));

		withoutAuthenticator(web);
		// Without an authenticator the call resolves false.
		assertFalse(web.resolve(UI, "authenticate", "{}").getBoolean("authenticated"));
	}

	private static void withoutAuthenticator(WebLayer web) {
		((ShadowBiometricManager) Shadow.extract(web.activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
	}

	private static void awaitPrompt() throws Exception {
		// Without reset, the previous session's prompt would end the wait at once.
		ShadowBiometricPrompt.reset();
		pumpUntil(ShadowBiometricPrompt::getCurrentPrompt);
	}

	/** Runs the main looper until the supplier gives a value, and returns it. */
	private static <T> T pumpUntil(Supplier<T> supplier) throws Exception {
		T value = supplier.get();
		// About five seconds; idling the main looper runs work the plugin posted to the main
		// thread.
		for (int tries = 0; tries < 500 && value == null; tries++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			value = supplier.get();
		}
		// Fails the test if the value never appeared.
		assertNotNull(value);
		return value;
	}

	@Test
	public void openAppSettingsStartsTheAppDetails() throws Exception {
		final WebLayer web = new WebLayer();
		assertTrue(web.resolve(UI, "openAppSettings", "{}").getBoolean("opened"));
		final Intent started = shadowOf(web.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// The settings intent targets the app's own package.
		assertEquals("package:run.anydo.app", started.getDataString());
	}

	@Test
	public void previewFileDownloadsAndViewsTheFile() throws Exception {
		final WebLayer web = new WebLayer();
		// Headers are sent with the request, and a numeric header value is accepted too.
		assertTrue(web.resolve(UI, "previewFile", "{url:'" + serve() + "/files/report', filename:'report.pdf', "
				+ "headers:{'X-Token':'secret', 'X-Count':2}}").getBoolean("presented"));
		assertEquals("secret", receivedToken.get());
		final Intent view = shadowOf(web.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The downloaded file is offered through the app's file provider authority.
		assertTrue(view.getDataString().startsWith("content://run.anydo.app.fileprovider/"));
		assertArrayEquals(BYTES, read(web, view.getData()));
	}

	@Test
	public void previewFileRefusesOtherSchemesErrorStatusesAndOversizedBodies() throws Exception {
		final WebLayer web = new WebLayer();
		final String base = serve();
		// Refused in turn: an ftp URL, a 404, a declared length over the 100 MiB cap, and a body
		// with no length that streams past it.
		for (String url : new String[] { "ftp://127.0.0.1/file", base + "/missing", base + "/large", base + "/streamed" }) {
			assertFalse(url, web.resolve(UI, "previewFile", "{url:'" + url + "'}").getBoolean("presented"));
		}
		final File previews = new File(web.activity.getCacheDir(), "native-previews");
		// No partial file is left behind; list() is null if the folder was never created.
		assertTrue(previews.list() == null || previews.list().length == 0);
		assertNull(shadowOf(web.activity).getNextStartedActivity());
	}

	@Test
	public void presentFileSharesBase64AndUrlContent() throws Exception {
		final WebLayer web = new WebLayer();
		assertTrue(web.resolve(UI, "presentFile", "{base64:'aGVsbG8=', filename:'note.txt'}").getBoolean("presented"));
		// The send intent is wrapped as EXTRA_INTENT of the started chooser.
		Intent send = shadowOf(web.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertArrayEquals(BYTES, read(web, send.getParcelableExtra(Intent.EXTRA_STREAM)));

		assertTrue(web.resolve(UI, "presentFile", "{url:'" + serve() + "/files/page', filename:'page.html'}").getBoolean("presented"));
		send = shadowOf(web.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(BYTES, read(web, send.getParcelableExtra(Intent.EXTRA_STREAM)));

		// With neither base64 nor url there is nothing to share, so it reports false.
		assertFalse(web.resolve(UI, "presentFile", "{filename:'empty.txt'}").getBoolean("presented"));
	}

	@Test
	public void presentFileSaveModeCopiesToThePickedDocument() throws Exception {
		final WebLayer web = new WebLayer();
		final FilesProvider documents = FilesProvider.register("documents");
		assertTrue(save(web, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/saved.txt"))));
		assertArrayEquals(BYTES, Files.readAllBytes(documents.file("saved.txt").toPath()));
		// A cancelled picker gives presented false.
		assertFalse(save(web, Activity.RESULT_CANCELED, null));
	}

	private static boolean save(WebLayer web, int resultCode, Intent result) throws Exception {
		final String callbackId = web.post(UI, "presentFile", new JSONObject("{base64:'aGVsbG8=', filename:'note.txt', mode:'save'}"));
		// The picker is started after the call is posted, so the main looper is pumped until it
		// appears.
		final ShadowActivity.IntentForResult picker = pumpUntil(shadowOf(web.activity)::getNextStartedActivityForResult);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
		assertEquals("note.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		// Feeds the picker's result back to the activity as the picked document.
		shadowOf(web.activity).receiveResult(picker.intent, resultCode, result);
		return web.await(callbackId, 5000).getJSONObject("data").getBoolean("presented");
	}

	@Test
	public void saveImageToPhotosPublishesToTheMediaStore() throws Exception {
		final WebLayer web = new WebLayer();
		// Registering under the media store authority routes the app's inserts, updates and file
		// writes to this provider.
		final FilesProvider media = FilesProvider.register(MediaStore.AUTHORITY);
		assertEquals("saved", web.resolve(UI, "saveImageToPhotos", "{base64:'aGVsbG8=', filename:'pic.png'}").getString("status"));
		assertEquals(1, media.rows.size());
		// Row "1" is the first insert; its type comes from the .png filename.
		assertEquals("image/png", media.rows.get("1").getAsString(MediaStore.Images.Media.MIME_TYPE));
		// The pending flag is cleared by an update once the bytes are written.
		assertEquals(0, (int) media.rows.get("1").getAsInteger(MediaStore.Images.Media.IS_PENDING));
		// The bytes were written through the URI ending in the row id.
		assertArrayEquals(BYTES, Files.readAllBytes(media.file("1").toPath()));
		// A non-image type fails before any row is inserted.
		assertEquals("failed", web.resolve(UI, "saveImageToPhotos", "{base64:'aGVsbG8=', mimeType:'text/plain'}").getString("status"));
		assertEquals(1, media.rows.size());
	}

	@Test
	public void loadClearsPreviewsAndExportsOfAnEarlierRun() throws Exception {
		final File cache = RuntimeEnvironment.getApplication().getCacheDir();
		final File preview = new File(cache, "native-previews/a/old.pdf");
		final File export = new File(cache, "native-exports/b/old.txt");
		for (File file : new File[] { preview, export }) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), BYTES);
		}
		// Launching alone clears earlier subfolders of native-previews and native-exports.
		new WebLayer();
		assertFalse(preview.getParentFile().exists());
		assertFalse(export.getParentFile().exists());
	}

	/** A loopback server: /files/* answers the bytes, /large declares a body over the cap, /streamed sends one. */
	private String serve() throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Records the header of every request for the preview assertion.
			receivedToken.set(exchange.getRequestHeaders().getFirst("X-Token"));
			try (OutputStream body = exchange.getResponseBody()) {
				if (path.startsWith("/files/")) {
					exchange.sendResponseHeaders(200, BYTES.length);
					body.write(BYTES);
				} else if (path.equals("/large")) {
					// Declares 100 MiB + 1 bytes and sends nothing, so the cap is hit from the
					// header alone.
					exchange.sendResponseHeaders(200, 100L * 1024 * 1024 + 1);
				} else if (path.equals("/streamed")) {
					// Length 0 means a chunked body of unknown size; 101 chunks of 1 MiB pass the
					// cap.
					exchange.sendResponseHeaders(200, 0);
					final byte[] chunk = new byte[1024 * 1024];
					for (int count = 0; count <= 100; count++) body.write(chunk);
				} else {
					// -1 means no body at all.
					exchange.sendResponseHeaders(404, -1);
				}
			} catch (Exception closedByClient) {
				// The app stops reading at the cap.
			}
		});
		server.start();
		// The base URL the tests append paths to.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static byte[] read(WebLayer web, Uri uri) throws Exception {
		// Reads through the content resolver, as a receiving app would.
		try (InputStream input = web.activity.getContentResolver().openInputStream(uri)) {
			return input.readAllBytes();
		}
	}
}

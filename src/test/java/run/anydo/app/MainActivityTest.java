/*
 * Launches MainActivity through WebLayer in Robolectric and checks its startup and intent
 * handling. The checks cover which plugins the bridge registers, and how the stored display theme
 * and the system night mode choose one background color for every surface plus the bar icon
 * contrast. They also cover how share intents are queued and swapped for a main intent, and how
 * apple-login deep links and activity-result codes in a range reach the SocialLogin plugin
 * instance. Theme checks write CapacitorStorage preferences and set qualifiers before each launch,
 * so each launch sees the values set just before it.
 */
package run.anydo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void launchRegistersPluginsAndAnswersCalls() throws Exception {
		final WebLayer web = new WebLayer();
		for (String name : new String[] { "AnydoDistribution", "AnydoNativeUI", "AnydoIncomingShare",
				"AnydoMessageWindowStore", "AnydoPushProbe", "NativeNavigation", "SocialLogin" }) {
			// The plugin name is the failure message, so a missing one is named.
			assertNotNull(name, web.activity.getBridge().getPlugin(name));
		}
		// A fresh launch has an empty key-value table.
		assertEquals(0, web.resolve("AnydoMessageWindowStore", "listKeys", "{}").getJSONArray("keys").length());
	}

	@Test
	public void launchSurfaceTakesTheStoredTheme() {
		// Each row: stored theme, system night mode, expected surface color, and whether bar icons
		// are dark.
		assertLaunchSurface("dark", true, Color.rgb(2, 6, 24), false);
		assertLaunchSurface("dark-neutral", false, Color.rgb(6, 6, 6), false);
		assertLaunchSurface("light", true, Color.WHITE, true);
		assertLaunchSurface("light-warm", true, Color.rgb(254, 250, 241), true);
		// With no stored theme, night mode picks rgb(6, 6, 6) and day mode picks white.
		assertLaunchSurface(null, true, Color.rgb(6, 6, 6), false);
		assertLaunchSurface(null, false, Color.WHITE, true);
		// An unrecognised theme such as "sepia" behaves like having no theme.
		assertLaunchSurface("sepia", true, Color.rgb(6, 6, 6), false);
		assertLaunchSurface("sepia", false, Color.WHITE, true);
	}

	private void assertLaunchSurface(String theme, boolean systemDark, int color, boolean darkIcons) {
		final SharedPreferences.Editor storage = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit();
		(theme == null ? storage.remove("anydo.display.theme") : storage.putString("anydo.display.theme", theme)).commit();
		// The "+" form changes only the night qualifier.
		RuntimeEnvironment.setQualifiers(systemDark ? "+night" : "+notnight");
		final WebLayer web = new WebLayer();
		assertSurfaceColor(web, color);
		final Window window = web.activity.getWindow();
		final WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
		// A light appearance means dark icons; the theme is the failure message, so the failing
		// row is named.
		assertEquals(theme, darkIcons, bars.isAppearanceLightStatusBars());
		assertEquals(theme, darkIcons, bars.isAppearanceLightNavigationBars());
		// Each row's activity is destroyed before the next row launches another.
		web.controller.destroy();
	}

	/**
	 * Five surfaces must all show the same color: decor view, content view, status bar, navigation
	 * bar and WebView; NativeNavigationTest reuses this check.
	 */
	static void assertSurfaceColor(WebLayer web, int color) {
		final Window window = web.activity.getWindow();
		// The background is cast to ColorDrawable, so a surface painted any other way fails here.
		assertEquals(color, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
		assertEquals(color, ((ColorDrawable) web.activity.findViewById(android.R.id.content).getBackground()).getColor());
		assertEquals(color, window.getStatusBarColor());
		assertEquals(color, window.getNavigationBarColor());
		assertEquals(color, shadowOf(web.webView).getBackgroundColor());
	}

	@Test
	public void sharesAreQueuedInOrderAndTheIntentBecomesMain() throws Exception {
		// A file in shared storage, as another app would send it; the app's own folders are refused.
		final File file = new File(Environment.getExternalStorageDirectory(), "note.txt");
		Files.write(file.toPath(), "note".getBytes());
		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "first").putExtra(Intent.EXTRA_SUBJECT, "subject")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		final WebLayer web = new WebLayer(send);
		// After a share launch the activity's intent is swapped for ACTION_MAIN.
		assertEquals(Intent.ACTION_MAIN, web.activity.getIntent().getAction());

		final ArrayList<Uri> streams = new ArrayList<>();
		streams.add(Uri.fromFile(file));
		streams.add(Uri.fromFile(file));
		// A multiple share that also carries the apple-login URI as data is still handled as a
		// share.
		web.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
				.setData(Uri.parse("run.anydo.app://apple-login")).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
		assertEquals(Intent.ACTION_MAIN, web.activity.getIntent().getAction());
		// That data is not forwarded to SocialLogin.
		assertNull(socialLogin(web).getAppleLoginIntent());

		// Both shares land in the queue in arrival order.
		final JSONArray queue = IncomingShareTest.awaitQueue(context, 2);
		assertEquals("first", queue.getJSONObject(0).getString("text"));
		assertEquals("subject", queue.getJSONObject(0).getString("subject"));
		assertEquals(1, queue.getJSONObject(0).getJSONArray("files").length());
		// The same file sent twice counts as two files; duplicates are not merged.
		assertEquals(2, queue.getJSONObject(1).getJSONArray("files").length());
	}

	@Test
	public void appleLoginLinkReachesSocialLogin() {
		final WebLayer web = new WebLayer();
		// A deep link to any other host is not forwarded.
		web.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("run.anydo.app://other?code=1")));
		assertNull(socialLogin(web).getAppleLoginIntent());
		final Intent apple = new Intent(Intent.ACTION_VIEW, Uri.parse("run.anydo.app://apple-login?code=1"));
		web.controller.newIntent(apple);
		assertEquals(apple.getData(), socialLogin(web).getAppleLoginIntent().getData());
		// The apple-login link also becomes the activity's intent, unlike a share.
		assertEquals(apple.getData(), web.activity.getIntent().getData());
	}

	@Test
	public void googleResultsInTheHalfOpenRangeReachSocialLogin() {
		final WebLayer web = new WebLayer();
		final Intent data = new Intent();
		// The range is half-open, [MIN, MAX): MIN - 1 and MAX are not forwarded and the code stays
		// at -1.
		for (int code : new int[] { GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN - 1, GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX }) {
			web.activity.onActivityResult(code, 0, data);
			assertEquals(-1, socialLogin(web).getGoogleRequestCode());
		}
		// Both ends inside the range are forwarded, with the very same data intent.
		for (int code : new int[] { GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX - 1 }) {
			web.activity.onActivityResult(code, 0, data);
			assertEquals(code, socialLogin(web).getGoogleRequestCode());
			assertSame(data, socialLogin(web).getGoogleLoginIntent());
		}
	}

	private static SocialLoginPlugin socialLogin(WebLayer web) {
		// getInstance gives the plugin object, whose stored login intents and code are read.
		return (SocialLoginPlugin) web.activity.getBridge().getPlugin("SocialLogin").getInstance();
	}
}

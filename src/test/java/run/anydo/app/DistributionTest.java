/*
 * Checks how the AnydoDistribution plugin's getInfo call reports the distribution channel and the
 * storeManaged flag from install-source data that Robolectric's package manager shadow is made to
 * return. Each step rewrites the shadowed install source with install, then reads the plugin's
 * answer through WebLayer. In the traced cases a known installer package decides the channel, a
 * local or downloaded file source gives "sideload", and a channel declared in the application
 * metadata is used otherwise.
 */
package run.anydo.app;

import static android.content.pm.PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE;
import static android.content.pm.PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE;
import static android.content.pm.PackageInstaller.PACKAGE_SOURCE_STORE;
import static android.content.pm.PackageInstaller.PACKAGE_SOURCE_UNSPECIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DistributionTest {
	private final WebLayer web = new WebLayer();
	/**
	 * The shadow of the same activity's package manager, so install and the metadata edit change
	 * what the plugin reads; JUnit builds a new instance for each test, so each test starts with
	 * no install source.
	 */
	private final ShadowPackageManager packages = shadowOf(web.activity.getPackageManager());

	@Test
	public void playInstallIsReportedAsGooglePlay() throws Exception {
		// A known installer with an unspecified package source is enough to name the channel.
		install("com.android.vending", PACKAGE_SOURCE_UNSPECIFIED);
		final JSONObject info = web.resolve("AnydoDistribution", "getInfo", "{}");
		assertEquals("google-play", info.getString("channel"));
		assertEquals("com.android.vending", info.getString("installerPackage"));
		assertTrue(info.getBoolean("storeManaged"));
	}

	@Test
	public void channelFollowsInstallerThenPackageSourceThenDeclaredChannel() throws Exception {
		// With no install source at all the channel is "unknown", yet still counted as store
		// managed; only the sideload cases turn storeManaged false.
		assertChannel("unknown", true);
		install("com.amazon.venezia", PACKAGE_SOURCE_UNSPECIFIED);
		assertChannel("amazon-appstore", true);
		install("com.sec.android.app.samsungapps", PACKAGE_SOURCE_UNSPECIFIED);
		assertChannel("samsung-galaxy-store", true);
		install(null, PACKAGE_SOURCE_LOCAL_FILE);
		assertChannel("sideload", false);
		install(null, PACKAGE_SOURCE_DOWNLOADED_FILE);
		assertChannel("sideload", false);
		// A store package source with no installer package gives no channel of its own and falls
		// back to "unknown".
		install(null, PACKAGE_SOURCE_STORE);
		assertChannel("unknown", true);

		final Bundle metaData = new Bundle();
		// The declared value is padded and mixed case; declaredChannel comes back as "sideload",
		// so it is trimmed and lower-cased.
		metaData.putString("run.anydo.app.DISTRIBUTION_CHANNEL", " SideLoad ");
		packages.getInternalMutablePackageInfo(web.activity.getPackageName()).applicationInfo.metaData = metaData;
		assertEquals("sideload", assertChannel("sideload", false).getString("declaredChannel"));
		// A known installer wins over both the declared channel and a downloaded-file package
		// source.
		install("com.android.vending", PACKAGE_SOURCE_DOWNLOADED_FILE);
		assertChannel("google-play", true);
	}

	private void install(String installer, int packageSource) {
		// The installer goes in as the installing package, and the other source fields are null.
		packages.setInstallSourceInfo(web.activity.getPackageName(), null, null, null, installer, null, packageSource);
	}

	/**
	 * Returns the answer so a caller can check further fields, as the declaredChannel check does.
	 */
	private JSONObject assertChannel(String channel, boolean storeManaged) throws Exception {
		final JSONObject info = web.resolve("AnydoDistribution", "getInfo", "{}");
		assertEquals(channel, info.getString("channel"));
		assertEquals(storeManaged, info.getBoolean("storeManaged"));
		return info;
	}
}

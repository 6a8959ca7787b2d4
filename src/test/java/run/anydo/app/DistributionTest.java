package run.anydo.app;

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
	private final ShadowPackageManager packages = shadowOf(web.activity.getPackageManager());

	@Test
	public void playInstallIsReportedAsGooglePlay() throws Exception {
		install("com.android.vending", 0);
		final JSONObject info = web.resolve("AnydoDistribution", "getInfo", "{}");
		assertEquals("google-play", info.getString("channel"));
		assertEquals("com.android.vending", info.getString("installerPackage"));
		assertTrue(info.getBoolean("storeManaged"));
	}

	@Test
	public void channelFollowsInstallerThenPackageSourceThenDeclaredChannel() throws Exception {
		assertChannel("unknown", true);
		install("com.amazon.venezia", 0);
		assertChannel("amazon-appstore", true);
		install("com.sec.android.app.samsungapps", 0);
		assertChannel("samsung-galaxy-store", true);
		install(null, 3);
		assertChannel("sideload", false);
		install(null, 4);
		assertChannel("sideload", false);
		install(null, 2);
		assertChannel("unknown", true);

		final Bundle metaData = new Bundle();
		metaData.putString("run.anydo.app.DISTRIBUTION_CHANNEL", " SideLoad ");
		packages.getInternalMutablePackageInfo(web.activity.getPackageName()).applicationInfo.metaData = metaData;
		assertEquals("sideload", assertChannel("sideload", false).getString("declaredChannel"));
		install("com.android.vending", 4);
		assertChannel("google-play", true);
	}

	private void install(String installer, int packageSource) {
		packages.setInstallSourceInfo(web.activity.getPackageName(), null, null, null, installer, null, packageSource);
	}

	private JSONObject assertChannel(String channel, boolean storeManaged) throws Exception {
		final JSONObject info = web.resolve("AnydoDistribution", "getInfo", "{}");
		assertEquals(channel, info.getString("channel"));
		assertEquals(storeManaged, info.getBoolean("storeManaged"));
		return info;
	}
}

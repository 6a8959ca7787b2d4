/*
 * Hosts the Capacitor bridge, registers the app's own plugins, and routes intents and activity
 * results to them. onCreate registers the plugins, builds the bridge, paints the window in the
 * stored or system theme, and then offers the launch intent to share capture. A new intent goes to
 * share capture first. If it isn't a share, an ACTION_VIEW link with host "apple-login" is
 * forwarded to the social login plugin. Google sign-in results within the provider's request-code
 * range are forwarded to the same plugin.
 */
package run.anydo.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Registration must come before super.onCreate, which builds the bridge from the
		// registered plugins.
		registerPlugin(AnydoDistributionPlugin.class);
		registerPlugin(AnydoNativeUIPlugin.class);
		registerPlugin(AnydoIncomingSharePlugin.class);
		registerPlugin(AnydoMessageWindowStorePlugin.class);
		registerPlugin(AnydoPushProbePlugin.class);
		registerPlugin(NativeNavigationPlugin.class);
		super.onCreate(savedInstanceState);
		// getBridge() is only usable after super.onCreate has run.
		NativeNavigationPlugin.applyLaunchSurface(this,
				getBridge().getWebView(), resolveStoredTheme(), isSystemDarkTheme());
		captureIncomingShare(getIntent());
	}

	/**
	 * Reads the theme the web layer saved in Capacitor's storage preferences file; null when
	 * unset, which makes the launch colors follow system night mode.
	 */
	private String resolveStoredTheme() {
		return getSharedPreferences("CapacitorStorage", MODE_PRIVATE)
				.getString("anydo.display.theme", null);
	}

	private boolean isSystemDarkTheme() {
		// Masks uiMode down to its night bits and compares them with the night-yes value.
		return (getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// A captured share returns early, so the share intent is never kept by setIntent;
		// captureIncomingShare has already replaced it.
		if (captureIncomingShare(intent)) return;
		// Keeps the newest intent so later getIntent calls see it.
		setIntent(intent);
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			final Uri data = intent.getData();
			if (data != null && "apple-login".equals(data.getHost())) {
				final PluginHandle handle = getBridge().getPlugin("SocialLogin");
				// The lookup is by plugin name and does nothing if the plugin is absent or of
				// another type.
				if (handle != null && handle.getInstance() instanceof SocialLoginPlugin) {
					((SocialLoginPlugin) handle.getInstance()).handleAppleLoginIntent(intent);
				}
			}
		}
	}

	/**
	 * Returns true only when the share plugin accepted the intent.
	 */
	private boolean captureIncomingShare(final Intent intent) {
		if (!AnydoIncomingSharePlugin.captureIntent(this, intent)) return false;
		// Swap the retained intent for a plain launch intent once the share is captured.
		setIntent(new Intent(Intent.ACTION_MAIN).setPackage(getPackageName()));
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The lower bound is inclusive and the upper bound exclusive.
		if (requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN
				&& requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX) {
			final PluginHandle handle = getBridge().getPlugin("SocialLogin");
			if (handle != null && handle.getInstance() instanceof SocialLoginPlugin) {
				((SocialLoginPlugin) handle.getInstance()).handleGoogleLoginIntent(requestCode, data);
			}
		}
	}

	/**
	 * Empty body; only the interface requires this method.
	 */
	@Override
	public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {
	}
}

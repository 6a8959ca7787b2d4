// Stand-in for the social login Capacitor plugin (SocialLogin): the Apple and Google sign-in
// services can't be had here, so it only keeps the login returns that MainActivity hands it.
package ee.forgr.capacitor.social.login;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {
	private Intent appleLoginIntent;
	private int googleRequestCode = -1;
	private Intent googleLoginIntent;

	public void handleAppleLoginIntent(Intent intent) {
		appleLoginIntent = intent;
	}

	public void handleGoogleLoginIntent(int requestCode, Intent intent) {
		googleRequestCode = requestCode;
		googleLoginIntent = intent;
	}

	public Intent getAppleLoginIntent() {
		return appleLoginIntent;
	}

	public int getGoogleRequestCode() {
		return googleRequestCode;
	}

	public Intent getGoogleLoginIntent() {
		return googleLoginIntent;
	}
}

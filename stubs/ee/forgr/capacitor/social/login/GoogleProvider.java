// Stand-in for the social login plugin's Google provider: only the request-code range that
// MainActivity forwards to SocialLoginPlugin. The sign-in service can't be had here.
package ee.forgr.capacitor.social.login;

public class GoogleProvider {
	public static final int REQUEST_AUTHORIZE_GOOGLE_MIN = 20000;
	public static final int REQUEST_AUTHORIZE_GOOGLE_MAX = 20100;
}

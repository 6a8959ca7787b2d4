/*
 * Reports push readiness to the web layer. It checks Play Services availability synchronously,
 * then requests the Firebase Messaging token and resolves the call from the task's completion
 * listener. The result always carries the availability code; it adds either the token or the
 * failure message, each stamped with the completion time.
 */
package run.anydo.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "AnydoPushProbe")
public class AnydoPushProbePlugin extends Plugin {

	@PluginMethod
	public void getState(final PluginCall call) {
		final int playServices = GoogleApiAvailabilityLight.getInstance()
				.isGooglePlayServicesAvailable(getContext());
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			final JSObject result = new JSObject();
			result.put("playServicesAvailable", playServices == ConnectionResult.SUCCESS);
			result.put("playServicesStatus", playServices);
			if (task.isSuccessful()) {
				result.put("token", task.getResult());
				result.put("tokenAt", System.currentTimeMillis());
			} else {
				final Exception error = task.getException();
				// A failure with no exception reports "unknown"; an exception with a null message
				// becomes the text "null".
				result.put("lastError", error != null ? String.valueOf(error.getMessage()) : "unknown");
				result.put("errorAt", System.currentTimeMillis());
			}
			call.resolve(result);
		});
	}
}

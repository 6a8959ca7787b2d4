/*
 * Gives Robolectric a do-nothing ServiceWorkerController.
 */
package run.anydo.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: Robolectric has no WebView provider, so getInstance would throw. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
	@Implementation
	protected static ServiceWorkerController getInstance() {
		// A new instance on each call, so nothing set on one call survives to the next.
		return new ServiceWorkerController() {
			@Override
			public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
				// No settings exist here, so callers receive null.
				return null;
			}

			@Override
			public void setServiceWorkerClient(ServiceWorkerClient client) {
			}
		};
	}
}

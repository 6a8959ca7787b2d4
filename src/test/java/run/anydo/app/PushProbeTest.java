/*
 * Launches MainActivity through WebLayer and asks the push probe for its state. Under Robolectric,
 * Play services report unavailable, so the stubbed token request fails with SERVICE_NOT_AVAILABLE,
 * and the state must carry that error and no token.
 */
package run.anydo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushProbeTest {
	@Test
	public void withoutPlayServicesTheStateCarriesTheTokenError() throws Exception {
		final WebLayer web = new WebLayer();
		// Taken before the launch, so the error's time, recorded later, must be no earlier.
		final long before = System.currentTimeMillis();
		final JSONObject state = web.resolve("AnydoPushProbe", "getState", "{}");
		assertFalse(state.getBoolean("playServicesAvailable"));
		// Compares against the same availability check the token stub consults, so no status code
		// is hardcoded.
		assertEquals(GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(web.activity),
				state.getInt("playServicesStatus"));
		assertEquals("SERVICE_NOT_AVAILABLE", state.getString("lastError"));
		assertTrue(state.getLong("errorAt") >= before);
		assertFalse(state.has("token"));
	}
}

package run.anydo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchRegistersPluginsAndAnswersCalls() throws Exception {
		final WebLayer web = new WebLayer();
		for (String name : new String[] { "AnydoDistribution", "AnydoNativeUI", "AnydoIncomingShare",
				"AnydoMessageWindowStore", "AnydoPushProbe", "NativeNavigation", "SocialLogin" }) {
			assertNotNull(name, web.activity.getBridge().getPlugin(name));
		}
		final JSONObject answer = web.call("AnydoMessageWindowStore", "listKeys");
		assertTrue(answer.getBoolean("success"));
		assertEquals(0, answer.getJSONObject("data").getJSONArray("keys").length());
	}
}

package run.anydo.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric launches MainActivity, and this plays the web layer. It posts each call of
 * the file named by -Dcalls (one JSON object a line: pluginId, methodName, options) through the
 * bridge's message handler and prints every message that the bridge sends back, one a line.
 * Not part of the default test run: its name doesn't end in Test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		final WebLayer web = new WebLayer();
		web.printTo(System.out::println);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty()) continue;
			final JSONObject call = new JSONObject(line);
			final String callbackId = web.post(call.getString("pluginId"), call.getString("methodName"),
					call.optJSONObject("options") == null ? new JSONObject() : call.getJSONObject("options"));
			if (web.await(callbackId, 5000) == null) System.out.println("no answer to " + line);
		}
	}
}

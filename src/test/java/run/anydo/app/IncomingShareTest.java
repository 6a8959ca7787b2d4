package run.anydo.app;

import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONArray;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingShareTest {
	/** Waits for the copy thread to queue the given number of shares. */
	static JSONArray awaitQueue(Context context, int length) throws Exception {
		for (int tries = 0; tries < 500; tries++) {
			final JSONArray queue = new JSONArray(context.getSharedPreferences("anydo-incoming-shares", Context.MODE_PRIVATE)
					.getString("queue", "[]"));
			if (queue.length() == length) return queue;
			Thread.sleep(10);
		}
		fail("the share queue never held " + length);
		return null;
	}
}

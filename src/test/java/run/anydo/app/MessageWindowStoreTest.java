/*
 * Drives the AnydoMessageWindowStore plugin with WebLayer calls whose options are lenient JSON
 * strings. Message windows stored with put carry columns (savedAt, lastOpenedAt, active, byteSize)
 * beside a JSON value, and a separate key-value table serves setValue, getValue, listKeys and
 * removeValues. markActive turns windows inactive and stamps inactiveAt. The window helper parses
 * the value string get returns, and metadata lists listMetadata entries, each itself a JSON
 * string.
 */
package run.anydo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageWindowStoreTest {
	private static final String STORE = "AnydoMessageWindowStore";
	private final WebLayer web = new WebLayer();

	@Test
	public void messageWindowsArePutReadListedMarkedAndRemoved() throws Exception {
		// Options use unquoted keys and single quotes, which org.json accepts; the value is itself
		// a JSON string.
		web.resolve(STORE, "put", "{key:'hub:a', value:'{\"title\":\"t\"}', savedAt:1700000000005, lastOpenedAt:1700000000006, active:true, byteSize:10}");
		final JSONObject value = window("hub:a");
		assertEquals("t", value.getString("title"));
		// savedAt and active come from the columns and are merged into the returned value.
		assertEquals(1700000000005L, value.getLong("savedAt"));
		assertTrue(value.getBoolean("active"));

		// Each listMetadata entry is a JSON string, parsed here to read its fields.
		final JSONObject item = new JSONObject(metadata().getString(0));
		assertEquals("hub:a", item.getString("key"));
		assertEquals(1700000000006L, item.getLong("lastOpenedAt"));
		assertEquals(10, item.getLong("byteSize"));

		// With no active keys and no hubUrls, every window goes inactive and inactiveAt becomes
		// the given now.
		web.resolve(STORE, "markActive", "{activeKeys:[], now:1700000000100}");
		assertFalse(window("hub:a").getBoolean("active"));
		assertEquals(1700000000100L, window("hub:a").getLong("inactiveAt"));

		web.resolve(STORE, "remove", "{keys:['hub:a']}");
		// A removed key answers with no value rather than a rejection.
		assertFalse(web.resolve(STORE, "get", "{key:'hub:a'}").has("value"));

		web.resolve(STORE, "put", "{key:'hub:b', value:'{}'}");
		// clearMessages empties the window table alone; the key-value table is cleared by
		// clearAll.
		web.resolve(STORE, "clearMessages", "{}");
		assertEquals(0, metadata().length());
	}

	@Test
	public void keyValuesAreSetReadListedAndRemoved() throws Exception {
		web.resolve(STORE, "setValue", "{key:'a', value:'1'}");
		web.resolve(STORE, "setValue", "{key:'b', value:'2'}");
		assertEquals("1", web.resolve(STORE, "getValue", "{key:'a'}").getString("value"));
		assertEquals(2, web.resolve(STORE, "listKeys", "{}").getJSONArray("keys").length());
		web.resolve(STORE, "removeValues", "{keys:['a']}");
		assertFalse(web.resolve(STORE, "getValue", "{key:'a'}").has("value"));
		// Quotes are swapped to compare the key list as text; only "b" remains.
		assertEquals("['b']", web.resolve(STORE, "listKeys", "{}").getJSONArray("keys").toString().replace('"', '\''));
	}

	@Test
	public void getTakesSavedAtActiveAndInactiveAtFromTheColumns() throws Exception {
		// The value's own savedAt, active and inactiveAt are ignored: savedAt comes from the
		// option, active is false because none was given, and inactiveAt is absent because the
		// window was never marked.
		web.resolve(STORE, "put", "{key:'k', value:'{\"savedAt\":1,\"active\":true,\"inactiveAt\":7}', savedAt:1700000000009}");
		final JSONObject value = window("k");
		assertEquals(1700000000009L, value.getLong("savedAt"));
		assertFalse(value.getBoolean("active"));
		assertFalse(value.has("inactiveAt"));
		// A missing key resolves with no value.
		assertFalse(web.resolve(STORE, "get", "{key:'missing'}").has("value"));
	}

	@Test
	public void markActiveFiltersByHubAndStampsInactiveRowsOnce() throws Exception {
		// Keys under hub h1, hub h2, one with no colon, and "a:b:c", whose hub "a:b" itself holds
		// a colon.
		for (String key : new String[] { "h1:a", "h1:b", "h2:c", "plain", "a:b:c" }) {
			web.resolve(STORE, "put", "{key:'" + key + "', value:'{}', active:true}");
		}
		// A window already stored inactive, with no inactiveAt stamp yet.
		web.resolve(STORE, "put", "{key:'h3:d', value:'{}', active:false}");

		// With hubUrls, only windows of the listed hubs can go inactive: h1:b and a:b:c do, while
		// h2:c and plain stay active. a:b:c matching "a:b" shows the hub is not just the text
		// before the first colon.
		web.resolve(STORE, "markActive", "{activeKeys:['h1:a'], hubUrls:['h1', 'a:b'], now:1700000000100}");
		assertTrue(window("h1:a").getBoolean("active"));
		assertEquals(1700000000100L, window("h1:b").getLong("inactiveAt"));
		assertEquals(1700000000100L, window("a:b:c").getLong("inactiveAt"));
		assertTrue(window("h2:c").getBoolean("active"));
		assertTrue(window("plain").getBoolean("active"));

		// An empty hubUrls list touches nothing, unlike leaving hubUrls out, so h1:a stays active.
		web.resolve(STORE, "markActive", "{activeKeys:[], hubUrls:[], now:1700000000200}");
		assertTrue(window("h1:a").getBoolean("active"));

		// Without hubUrls every window is considered, and a repeated key is harmless. h1:b keeps
		// its first stamp of ...100, while h2:c, plain and h3:d, which had no stamp, get ...300.
		web.resolve(STORE, "markActive", "{activeKeys:['h1:a', 'h1:a'], now:1700000000300}");
		assertTrue(window("h1:a").getBoolean("active"));
		assertEquals(1700000000100L, window("h1:b").getLong("inactiveAt"));
		assertEquals(1700000000300L, window("h2:c").getLong("inactiveAt"));
		assertEquals(1700000000300L, window("plain").getLong("inactiveAt"));
		assertEquals(1700000000300L, window("h3:d").getLong("inactiveAt"));
	}

	@Test
	public void clearAllEmptiesBothTables() throws Exception {
		web.resolve(STORE, "put", "{key:'k', value:'{}'}");
		web.resolve(STORE, "setValue", "{key:'a', value:'1'}");
		// clearAll empties both the window table and the key-value table.
		web.resolve(STORE, "clearAll", "{}");
		assertEquals(0, metadata().length());
		assertEquals(0, web.resolve(STORE, "listKeys", "{}").getJSONArray("keys").length());
	}

	@Test
	public void callsWithoutKeyOrValueAreRejected() throws Exception {
		// get and getValue reject a missing key, and put and setValue reject a call that lacks
		// either the key or the value.
		assertEquals("key is required", web.reject(STORE, "get", "{}"));
		assertEquals("key is required", web.reject(STORE, "getValue", "{}"));
		assertEquals("key and value are required", web.reject(STORE, "put", "{key:'k'}"));
		assertEquals("key and value are required", web.reject(STORE, "setValue", "{value:'v'}"));
	}

	private JSONObject window(String key) throws Exception {
		return new JSONObject(web.resolve(STORE, "get", "{key:'" + key + "'}").getString("value"));
	}

	private JSONArray metadata() throws Exception {
		return web.resolve(STORE, "listMetadata", "{}").getJSONArray("values");
	}
}

/*
 * Stores cached message windows and plain string values in a local SQLite database, exposed to the
 * web layer as Capacitor plugin methods. load opens the database file in the no-backup directory
 * and creates both tables. Each plugin method then queues its SQL on one background thread, so
 * requests run one at a time in the order they were submitted. Message rows keep their JSON value
 * alongside timing, activity and size columns; get merges those columns back into the JSON.
 * markActive changes the active flag across rows, optionally only for keys whose prefix before the
 * last colon is in a given hub list.
 */
package run.anydo.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "AnydoMessageWindowStore")
public class AnydoMessageWindowStorePlugin extends Plugin {
	/**
	 * Opened in load and afterwards used only inside executor tasks.
	 */
	private SQLiteDatabase database;
	/**
	 * A single worker thread means a put queued before a get is applied first, and two
	 * transactions never overlap.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public void load() {
		// The no-backup files directory keeps this cache out of Android's automatic backups.
		final File databaseFile = new File(getContext().getNoBackupFilesDir(), "anydo-message-windows.db");
		final File parent = databaseFile.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// With IF NOT EXISTS on both tables, later loads reuse the existing file and keep its
		// rows.
		database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
		// inactive_at is the only nullable column; active holds 0 or 1.
		database.execSQL("CREATE TABLE IF NOT EXISTS message_windows ("
				+ "cache_key TEXT PRIMARY KEY, value TEXT NOT NULL, saved_at INTEGER NOT NULL, "
				+ "last_opened_at INTEGER NOT NULL, inactive_at INTEGER, active INTEGER NOT NULL, "
				+ "byte_size INTEGER NOT NULL)");
		database.execSQL("CREATE TABLE IF NOT EXISTS key_values ("
				+ "cache_key TEXT PRIMARY KEY, value TEXT NOT NULL)");
	}

	/**
	 * Resolves {value} when the key exists and an empty object when it doesn't, so callers must
	 * treat a missing value as a miss.
	 */
	@PluginMethod
	public void get(final PluginCall call) {
		final String key = call.getString("key");
		if (key == null) {
			call.reject("key is required");
			return;
		}
		executor.execute(() -> {
			final JSObject result = new JSObject();
			try (Cursor cursor = database.rawQuery(
					"SELECT value,saved_at,inactive_at,active FROM message_windows WHERE cache_key = ?",
					new String[] { key })) {
				if (cursor.moveToFirst()) {
					// The stored text must parse as a JSON object; otherwise the exception rejects
					// the call.
					final JSONObject value = new JSONObject(cursor.getString(0));
					// Column values overwrite same-named JSON fields because markActive updates
					// only the columns. For example, stored {"a":1,"inactiveAt":5} with
					// inactive_at NULL and active 1 comes back as
					// {"a":1,"savedAt":…,"active":true}.
					value.put("savedAt", cursor.getLong(1));
					if (cursor.isNull(2)) value.remove("inactiveAt");
					else value.put("inactiveAt", cursor.getLong(2));
					value.put("active", cursor.getInt(3) != 0);
					result.put("value", value.toString());
				}
				call.resolve(result);
			} catch (Exception error) {
				call.reject("Unable to read message cache", error);
			}
		});
	}

	/**
	 * INSERT OR REPLACE rewrites the whole row, so a put also resets any active and inactive_at
	 * values that markActive set. Missing timing fields store 0, active stores 0, and an absent
	 * inactiveAt binds NULL.
	 */
	@PluginMethod
	public void put(final PluginCall call) {
		final String key = call.getString("key");
		final String value = call.getString("value");
		if (key == null || value == null) {
			call.reject("key and value are required");
			return;
		}
		executor.execute(() -> {
			try {
				database.execSQL(
						"INSERT OR REPLACE INTO message_windows (cache_key,value,saved_at,"
							+ "last_opened_at,inactive_at,active,byte_size) VALUES (?,?,?,?,?,?,?)",
						new Object[] {
							key, value, call.getLong("savedAt", 0L),
							call.getLong("lastOpenedAt", 0L), call.getLong("inactiveAt"),
							call.getBoolean("active", false) ? 1 : 0,
							call.getData().optLong("byteSize", 0L)
						});
				call.resolve();
			} catch (Exception error) {
				call.reject("Unable to write message cache", error);
			}
		});
	}

	/**
	 * A missing keys array resolves without deleting anything. All deletes share one transaction,
	 * so an exception skips setTransactionSuccessful and none of them take effect.
	 */
	@PluginMethod
	public void remove(final PluginCall call) {
		final JSArray keys = call.getArray("keys");
		executor.execute(() -> {
			database.beginTransaction();
			try {
				if (keys != null) {
					for (int index = 0; index < keys.length(); index++) {
						database.delete("message_windows", "cache_key = ?", new String[] { keys.getString(index) });
					}
				}
				database.setTransactionSuccessful();
				call.resolve();
			} catch (Exception error) {
				call.reject("Unable to remove message cache", error);
			} finally {
				database.endTransaction();
			}
		});
	}

	/**
	 * Each entry is pushed as a JSON-encoded string rather than a nested object, so the caller
	 * must parse every element. inactiveAt is left out when the column is NULL, and there is no
	 * ORDER BY, so row order is unspecified.
	 */
	@PluginMethod
	public void listMetadata(final PluginCall call) {
		executor.execute(() -> {
			final JSArray values = new JSArray();
			try (Cursor cursor = database.rawQuery(
					"SELECT cache_key,saved_at,last_opened_at,inactive_at,active,byte_size FROM message_windows",
					null)) {
				while (cursor.moveToNext()) {
					final JSObject item = new JSObject();
					item.put("key", cursor.getString(0));
					item.put("savedAt", cursor.getLong(1));
					item.put("lastOpenedAt", cursor.getLong(2));
					if (!cursor.isNull(3)) item.put("inactiveAt", cursor.getLong(3));
					item.put("active", cursor.getInt(4) != 0);
					item.put("byteSize", cursor.getLong(5));
					values.put(item.toString());
				}
				final JSObject result = new JSObject();
				result.put("values", values);
				call.resolve(result);
			} catch (Exception error) {
				call.reject("Unable to list message cache", error);
			}
		});
	}

	/**
	 * now is read on the calling thread and defaults to the current time. A missing activeKeys
	 * gives an empty set, so every row in scope becomes inactive. A null hubUrls puts all rows in
	 * scope; a present but empty list matches no row.
	 */
	@PluginMethod
	public void markActive(final PluginCall call) {
		final JSArray activeKeys = call.getArray("activeKeys");
		final JSArray hubUrls = call.getArray("hubUrls");
		final long now = call.getLong("now", System.currentTimeMillis());
		executor.execute(() -> {
			final Set<String> active = jsonStringSet(activeKeys);
			final Set<String> hubs = hubUrls == null ? null : jsonStringSet(hubUrls);
			database.beginTransaction();
			try (Cursor cursor = database.rawQuery(
					"SELECT cache_key,active,inactive_at FROM message_windows", null)) {
				while (cursor.moveToNext()) {
					final String key = cursor.getString(0);
					// The hub prefix is everything before the last colon: "hub:a:room" gives
					// "hub:a". A key with no colon, or with its only colon at index 0, has no
					// prefix and is skipped whenever a hub list is given.
					final int separator = key.lastIndexOf(':');
					final String hubUrl = separator > 0 ? key.substring(0, separator) : null;
					if (hubs != null && (hubUrl == null || !hubs.contains(hubUrl))) continue;
					final int nextActive = active.contains(key) ? 1 : 0;
					final boolean currentlyActive = cursor.getInt(1) != 0;
					// Skips rows already in the target state: active rows staying active, and
					// inactive rows staying inactive that already carry an inactive_at. An
					// inactive row with NULL inactive_at still gets updated so it receives a
					// timestamp.
					if (currentlyActive == (nextActive == 1) && (nextActive == 1 || !cursor.isNull(2))) continue;
					final ContentValues values = new ContentValues();
					values.put("active", nextActive);
					// Every real change moves saved_at to now.
					values.put("saved_at", now);
					// Activating clears inactive_at. Deactivating stamps it only when it is NULL,
					// so an existing time is kept.
					if (nextActive == 1) values.putNull("inactive_at");
					else if (cursor.isNull(2)) values.put("inactive_at", now);
					database.update("message_windows", values, "cache_key = ?", new String[] { key });
				}
				database.setTransactionSuccessful();
				call.resolve();
			} catch (Exception error) {
				call.reject("Unable to update message cache activity", error);
			} finally {
				database.endTransaction();
			}
		});
	}

	/**
	 * Returns an empty set for null input. Elements that yield no string are dropped, and
	 * duplicates collapse.
	 */
	private static Set<String> jsonStringSet(final JSArray values) {
		final Set<String> result = new HashSet<>();
		if (values == null) return result;
		for (int index = 0; index < values.length(); index++) {
			final String value = values.optString(index, null);
			if (value != null) result.add(value);
		}
		return result;
	}

	/**
	 * Resolves an empty object when no row matches.
	 */
	@PluginMethod
	public void getValue(final PluginCall call) {
		final String key = call.getString("key");
		if (key == null) {
			call.reject("key is required");
			return;
		}
		executor.execute(() -> {
			final JSObject result = new JSObject();
			try (Cursor cursor = database.rawQuery(
					"SELECT value FROM key_values WHERE cache_key = ?", new String[] { key })) {
				if (cursor.moveToFirst()) result.put("value", cursor.getString(0));
				call.resolve(result);
			} catch (Exception error) {
				call.reject("Unable to read cache value", error);
			}
		});
	}

	@PluginMethod
	public void setValue(final PluginCall call) {
		final String key = call.getString("key");
		final String value = call.getString("value");
		if (key == null || value == null) {
			call.reject("key and value are required");
			return;
		}
		executor.execute(() -> {
			try {
				database.execSQL(
						"INSERT OR REPLACE INTO key_values (cache_key,value) VALUES (?,?)",
						new Object[] { key, value });
				call.resolve();
			} catch (Exception error) {
				call.reject("Unable to write cache value", error);
			}
		});
	}

	/**
	 * Same transaction and empty-input behaviour as remove, applied to key_values.
	 */
	@PluginMethod
	public void removeValues(final PluginCall call) {
		final JSArray keys = call.getArray("keys");
		executor.execute(() -> {
			database.beginTransaction();
			try {
				if (keys != null) {
					for (int index = 0; index < keys.length(); index++) {
						database.delete("key_values", "cache_key = ?", new String[] { keys.getString(index) });
					}
				}
				database.setTransactionSuccessful();
				call.resolve();
			} catch (Exception error) {
				call.reject("Unable to remove cache values", error);
			} finally {
				database.endTransaction();
			}
		});
	}

	/**
	 * Returns bare key strings, unlike the JSON-encoded entries from listMetadata.
	 */
	@PluginMethod
	public void listKeys(final PluginCall call) {
		executor.execute(() -> {
			final JSArray keys = new JSArray();
			try (Cursor cursor = database.rawQuery("SELECT cache_key FROM key_values", null)) {
				while (cursor.moveToNext()) keys.put(cursor.getString(0));
				final JSObject result = new JSObject();
				result.put("keys", keys);
				call.resolve(result);
			} catch (Exception error) {
				call.reject("Unable to list cache keys", error);
			}
		});
	}

	/**
	 * Both deletes run in one transaction, so either both tables empty or neither does.
	 */
	@PluginMethod
	public void clearAll(final PluginCall call) {
		executor.execute(() -> {
			database.beginTransaction();
			try {
				database.delete("message_windows", null, null);
				database.delete("key_values", null, null);
				database.setTransactionSuccessful();
				call.resolve();
			} catch (Exception error) {
				call.reject("Unable to clear native cache", error);
			} finally {
				database.endTransaction();
			}
		});
	}

	/**
	 * Empties only message_windows; key_values entries survive.
	 */
	@PluginMethod
	public void clearMessages(final PluginCall call) {
		executor.execute(() -> {
			try {
				database.delete("message_windows", null, null);
				call.resolve();
			} catch (Exception error) {
				call.reject("Unable to clear message cache", error);
			}
		});
	}

}

/*
 * Sends share intents into the app through WebLayer and checks the AnydoIncomingShare plugin.
 * Shared text and stream URIs are copied on a background thread into a queue kept in the
 * "anydo-incoming-shares" preferences. The first queued share is announced to incomingShare
 * listeners and returned by getPendingShare, and acknowledging it deletes its copies and moves on
 * to the next. Because the copying is asynchronous, tests poll the stored queue with awaitQueue
 * before asking the plugin anything. Launching a fresh WebLayer also prunes stored entries and
 * files 25 hours old while keeping ones an hour old.
 */
package run.anydo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingShareTest {
	private static final String SHARE = "AnydoIncomingShare";
	/**
	 * The same application the launched activity uses, so its files dir, cache dir and preferences
	 * are the ones the plugin works on.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void sharedTextAndFilesReachTheWebLayerUntilAcknowledged() throws Exception {
		final FilesProvider sender = FilesProvider.register("sender");
		Files.write(sender.file("a.txt").toPath(), "alpha".getBytes());
		Files.write(sender.file("b.png").toPath(), new byte[] { 1, 2, 3 });
		final ArrayList<Uri> streams = new ArrayList<>();
		// missing.bin has no backing file, so opening it fails.
		for (String name : new String[] { "a.txt", "b.png", "missing.bin" }) streams.add(Uri.parse("content://sender/" + name));
		// A file: URI into this app's own data folder is not shared content.
		final File own = new File(context.getFilesDir(), "own.txt");
		Files.write(own.toPath(), "private".getBytes());
		streams.add(Uri.fromFile(own));
		final WebLayer web = new WebLayer(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putExtra(Intent.EXTRA_TEXT, "hello").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
		// Waits until the copy thread has stored exactly one share before a listener is added.
		awaitQueue(context, 1);

		// The listener attaches after the share came: the kept event reaches it.
		final String listener = web.post(SHARE, "addListener", new JSONObject("{eventName:'incomingShare'}"));
		final JSONObject event = web.await(listener, 5000).getJSONObject("data");
		assertEquals("hello", event.getString("text"));
		// Two failures: missing.bin cannot be opened and own.txt lies in the app's own data.
		assertEquals(2, event.getInt("failedFileCount"));

		final JSONObject share = web.resolve(SHARE, "getPendingShare", "{}").getJSONObject("share");
		assertEquals(event.getString("id"), share.getString("id"));
		// Only the two readable files are kept, in the order they were sent.
		assertEquals(2, share.getJSONArray("files").length());
		final JSONObject first = share.getJSONArray("files").getJSONObject(0);
		final JSONObject second = share.getJSONArray("files").getJSONObject(1);
		assertEquals("a.txt", first.getString("name"));
		assertEquals("text/plain", first.getString("mimeType"));
		// Five bytes, the length of "alpha".
		assertEquals(5, first.getLong("size"));
		assertEquals("image/png", second.getString("mimeType"));
		// The path is a file: URI of the app's own copy, read back to check the content.
		final File copy = new File(Uri.parse(first.getString("path")).getPath());
		assertEquals("alpha", new String(Files.readAllBytes(copy.toPath())));

		// A second share waits behind the first and is announced once the first is acknowledged.
		web.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "next"));
		awaitQueue(context, 2);
		// Acknowledges by the first share's id; by the time this resolves its copy is gone and the
		// next share has been announced on the same listener.
		web.resolve(SHARE, "acknowledgeShare", "{id:'" + share.getString("id") + "'}");
		assertFalse(copy.exists());
		assertEquals("next", web.await(listener, 5000).getJSONObject("data").getString("text"));
		assertEquals("next", web.resolve(SHARE, "getPendingShare", "{}").getJSONObject("share").getString("text"));
	}

	@Test
	public void blankSharesAreDroppedAndAcknowledgeNeedsAnId() throws Exception {
		// Text that is only spaces, with no files, counts as blank and is not queued.
		final WebLayer web = new WebLayer(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  "));
		web.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "kept"));
		// Only the subject-only share is left, so a subject alone is enough to keep a share.
		assertEquals("kept", awaitQueue(context, 1).getJSONObject(0).getString("subject"));
		// A blank id is rejected the same way as a missing one.
		assertEquals("Share id is required", web.reject(SHARE, "acknowledgeShare", "{id:' '}"));
	}

	@Test
	public void staleEntriesAndFilesAreRemovedOnLoad() throws Exception {
		// The folder the plugin copies shared files into, seeded here with three files.
		final File folder = new File(context.getCacheDir(), "incoming-shares");
		folder.mkdirs();
		final long now = System.currentTimeMillis();
		final File stale = new File(folder, "stale.txt");
		final File orphan = new File(folder, "orphan.txt");
		final File fresh = new File(folder, "fresh.txt");
		for (File file : new File[] { stale, orphan, fresh }) Files.write(file.toPath(), "x".getBytes());
		// The orphan has no queue entry and is 25 hours old, so its age alone removes it.
		orphan.setLastModified(now - 25 * 3600_000L);
		// One entry received 25 hours ago that points at stale.txt, and one an hour ago that
		// points at fresh.txt.
		final JSONArray queue = new JSONArray()
				.put(entry("old", now - 25 * 3600_000L, stale))
				.put(entry("new", now - 3600_000L, fresh));
		// commit writes the queue before the launch below reads it.
		context.getSharedPreferences("anydo-incoming-shares", Context.MODE_PRIVATE).edit().putString("queue", queue.toString()).commit();

		// Launching is all that triggers the pruning.
		new WebLayer();
		assertEquals("new", awaitQueue(context, 1).getJSONObject(0).getString("id"));
		// Deleting the orphan can finish after the queue is rewritten, so this polls for up to
		// about five seconds.
		for (int tries = 0; tries < 500 && orphan.exists(); tries++) Thread.sleep(10);
		assertFalse(stale.exists());
		assertFalse(orphan.exists());
		assertTrue(fresh.exists());
	}

	/**
	 * Mirrors the stored shape: an id, receivedAt in epoch milliseconds, and files whose path is a
	 * file: URI.
	 */
	private static JSONObject entry(String id, long receivedAt, File file) throws Exception {
		return new JSONObject().put("id", id).put("receivedAt", receivedAt)
				.put("files", new JSONArray().put(new JSONObject().put("path", Uri.fromFile(file).toString())));
	}

	/** Waits for the copy thread to leave the given number of shares in the queue. */
	static JSONArray awaitQueue(Context context, int length) throws Exception {
		// 500 tries 10 ms apart give the copy thread about five seconds.
		for (int tries = 0; tries < 500; tries++) {
			final JSONArray queue = new JSONArray(context.getSharedPreferences("anydo-incoming-shares", Context.MODE_PRIVATE)
					.getString("queue", "[]"));
			if (queue.length() == length) return queue;
			Thread.sleep(10);
		}
		// fail throws, so null is never returned.
		fail("the share queue never held " + length);
		return null;
	}
}

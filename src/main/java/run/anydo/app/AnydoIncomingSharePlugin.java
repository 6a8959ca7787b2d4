/*
 * Receives content shared to the app through send intents and copies any shared files into a
 * private cache folder on one background thread. Each share is kept as a JSON entry in a queue
 * stored in shared preferences. JS reads the head of the queue with getPendingShare and removes an
 * entry with acknowledgeShare, which also deletes that entry's copied files; the new head is then
 * pushed as an "incomingShare" event. A static lock guards every read-modify-write of the queue,
 * and the static instance lets background work reach the loaded plugin. Entries and cached files
 * older than a day are dropped on load and before each capture.
 */
package run.anydo.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "AnydoIncomingShare")
public class AnydoIncomingSharePlugin extends Plugin {
    private static final String PREFERENCES = "anydo-incoming-shares";
    private static final String QUEUE_KEY = "queue";
    /**
     * Static because captureIntent can run before any plugin instance exists; it serializes queue
     * access across the executor, UI and plugin-call threads.
     */
    private static final Object LOCK = new Object();
    /**
     * A single thread means copies and cleanups run one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService COPY_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * 24 hours in milliseconds, i.e. 86,400,000.
     */
    private static final long STALE_FILE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Volatile because it is written on load and destroy but read from the executor thread.
     */
    private static volatile AnydoIncomingSharePlugin instance;

    @Override public void load() {
        // Set before notifyPending so that shares queued before the plugin loaded are delivered
        // now.
        instance = this;
        Context appContext = getContext().getApplicationContext();
        COPY_EXECUTOR.execute(() -> cleanupStaleFiles(appContext));
        notifyPending();
    }

    /**
     * Clears the reference only if this is still the current instance, so a newer plugin's load is
     * not undone.
     */
    @Override protected void handleOnDestroy() { if (instance == this) instance = null; super.handleOnDestroy(); }

    /**
     * Returns true for any send action as soon as the work is queued, before copying finishes. The
     * intent is copied and the application context is used so that the background task holds
     * neither the caller's intent nor its activity.
     */
    public static boolean captureIntent(Context context, Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action))
            return false;
        Context appContext = context.getApplicationContext();
        Intent copy = new Intent(intent);
        COPY_EXECUTOR.execute(() -> captureInBackground(appContext, copy));
        return true;
    }

    private static void captureInBackground(Context context, Intent intent) {
        cleanupStaleFiles(context);
        JSObject payload = new JSObject();
        payload.put("id", UUID.randomUUID().toString());
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        CharSequence subject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        if (text != null) payload.put("text", text.toString());
        if (subject != null) payload.put("subject", subject.toString());

        JSArray files = new JSArray();
        int failedFiles = 0;
        for (Uri uri : sharedUris(intent)) {
            JSObject file = copySharedFile(context, uri, intent.getType());
            if (file == null) { failedFiles++; continue; }
            files.put(file);
        }
        // Blank text or subject alone does not count. A share whose files all failed is still
        // queued so JS can report failedFileCount. For example, text "  " with no streams queues
        // nothing.
        boolean hasContent = text != null && !text.toString().trim().isEmpty()
            || subject != null && !subject.toString().trim().isEmpty()
            || files.length() > 0 || failedFiles > 0;
        if (!hasContent) return;
        payload.put("files", files);
        payload.put("failedFileCount", failedFiles);
        payload.put("receivedAt", System.currentTimeMillis());

        boolean firstItem;
        synchronized (LOCK) {
            JSONArray queue = readQueue(context);
            firstItem = queue.length() == 0;
            queue.put(payload);
            writeQueue(context, queue);
        }
        // Notifies only when the queue went from empty to one entry; later entries are announced
        // after the current head is acknowledged.
        if (firstItem) notifyPending();
    }

    /**
     * Returns the head without removing it; when the queue is empty the result has no "share" key.
     */
    @PluginMethod public void getPendingShare(PluginCall call) {
        JSObject result = new JSObject();
        synchronized (LOCK) {
            JSONObject share = readQueue(getContext()).optJSONObject(0);
            if (share != null) result.put("share", share);
        }
        call.resolve(result);
    }

    /**
     * Removes only the first entry with a matching id and deletes its files, and also drops
     * entries that are not objects. An unknown id still resolves and rewrites the queue.
     */
    @PluginMethod public void acknowledgeShare(PluginCall call) {
        String id = call.getString("id");
        if (id == null || id.trim().isEmpty()) { call.reject("Share id is required"); return; }
        synchronized (LOCK) {
            JSONArray queue = readQueue(getContext()), next = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (!removed && item != null && id.equals(item.optString("id"))) {
                    deletePayloadFiles(item); removed = true;
                } else if (item != null) next.put(item);
            }
            writeQueue(getContext(), next);
        }
        call.resolve();
        // Runs after resolve so the next head, if any, is sent as an event.
        notifyPending();
    }

    private static void notifyPending() {
        AnydoIncomingSharePlugin plugin = instance;
        // Without a loaded plugin and activity nothing is sent; the entry stays queued for
        // getPendingShare or a later load.
        if (plugin == null || plugin.getActivity() == null) return;
        plugin.getActivity().runOnUiThread(() -> {
            synchronized (LOCK) {
                // The queue is read inside the runnable, so the head at run time is sent rather
                // than the head when the task was scheduled.
                JSONObject share = readQueue(plugin.getContext()).optJSONObject(0);
                if (share == null) return;
                // The third argument asks Capacitor to retain the event for listeners that attach
                // later.
                try { plugin.notifyListeners("incomingShare", JSObject.fromJSONObject(share), true); }
                catch (Exception ignored) {}
            }
        });
    }

    private static JSONArray readQueue(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Corrupt stored JSON is removed and an empty queue is returned, so those entries are
        // lost.
        try { return new JSONArray(preferences.getString(QUEUE_KEY, "[]")); }
        catch (Exception ignored) { preferences.edit().remove(QUEUE_KEY).apply(); return new JSONArray(); }
    }

    private static void writeQueue(Context context, JSONArray queue) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString(QUEUE_KEY, queue.toString()).apply();
    }

    private static void deletePayloadFiles(JSONObject share) {
        JSONArray files = share.optJSONArray("files");
        if (files == null) return;
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.optJSONObject(i);
            if (item == null) continue;
            String path = item.optString("path");
            // Only file: paths point at copies made here; other paths are skipped.
            if (!path.startsWith("file:")) continue;
            try { new File(Uri.parse(path).getPath()).delete(); }
            catch (Exception ignored) {}
        }
    }

    private static void cleanupStaleFiles(Context context) {
        long cutoff = System.currentTimeMillis() - STALE_FILE_MS;
        synchronized (LOCK) {
            JSONArray queue = readQueue(context), next = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item == null) continue;
                // Entries without receivedAt read as 0, so they are always treated as stale and
                // removed.
                if (item.optLong("receivedAt", 0L) < cutoff) deletePayloadFiles(item);
                else next.put(item);
            }
            writeQueue(context, next);
        }
        // This sweep also deletes cached copies that no queue entry references, judged only by
        // last-modified time.
        File[] files = new File(context.getCacheDir(), "incoming-shares").listFiles();
        if (files == null) return;
        for (File file : files) if (file.lastModified() < cutoff) file.delete();
    }

    /**
     * Reads EXTRA_STREAM as a list or as a single value depending on the action, then adds
     * ClipData URIs that are not already present, so a URI found in both places appears once.
     */
    private static List<Uri> sharedUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (values != null) uris.addAll(values);
        } else {
            Uri value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (value != null) uris.add(value);
        }
        ClipData clip = intent.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri != null && !uris.contains(uri)) uris.add(uri);
        }
        return uris;
    }

    /**
     * Returns a JSON description of the copy, or null on any failure; a partially written target
     * is deleted in the catch.
     */
    private static JSObject copySharedFile(Context context, Uri sourceUri, String fallbackMimeType) {
        File target = null;
        try {
            // A file: URI into this app's own data folder is not the sender's content, so it
            // counts as failed.
            if ("file".equals(sourceUri.getScheme()) && new File(sourceUri.getPath()).getCanonicalPath()
                .startsWith(new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) return null;
            String mimeType = context.getContentResolver().getType(sourceUri);
            if (mimeType == null) mimeType = fallbackMimeType;
            String name = displayName(context, sourceUri);
            // With no usable name, one is made from the MIME type: for example, image/png gives
            // "shared-<uuid>.png".
            if (name == null || name.trim().isEmpty()) {
                String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                name = "shared-" + UUID.randomUUID() + (extension == null ? "" : "." + extension);
            }
            File directory = new File(context.getCacheDir(), "incoming-shares");
            if (!directory.exists() && !directory.mkdirs()) return null;
            // The random prefix keeps two shared files with the same name from overwriting each
            // other.
            target = new File(directory, UUID.randomUUID() + "-" + safeName(name));
            try (InputStream input = context.getContentResolver().openInputStream(sourceUri)) {
                if (input == null) return null;
                try (FileOutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
            }
            JSObject result = new JSObject();
            result.put("name", name);
            result.put("mimeType", mimeType == null ? "application/octet-stream" : mimeType);
            result.put("path", Uri.fromFile(target).toString());
            result.put("size", target.length());
            return result;
        } catch (Exception ignored) {
            if (target != null) target.delete();
            return null;
        }
    }

    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {}
        // May return null, which copySharedFile replaces with a generated name.
        return uri.getLastPathSegment();
    }

    private static String safeName(String name) {
        // getName drops directory parts before disallowed characters are replaced: "../a/b c?.txt"
        // becomes "b c_.txt", and "/" gives "" and so "shared-file".
        String cleaned = new File(name).getName().replaceAll("[^a-zA-Z0-9._() -]", "_");
        return cleaned.isEmpty() ? "shared-file" : cleaned;
    }
}

/*
 * Exposes native features to a Capacitor web layer: biometric status and unlock, opening the app's
 * system settings, previewing, sharing or saving downloaded and base64 files, and adding images to
 * the shared Pictures collection. File work runs on one background executor. Each request's bytes
 * are written into a fresh random subdirectory of the app cache and then handed to another app
 * through a FileProvider URI, copied to a document the user picks, or copied into a MediaStore
 * row. Files shared with other apps are deleted by a main-thread timer after an hour, and
 * leftovers in both cache folders are wiped when the plugin loads. Saving as a document spans two
 * steps: presentFile stores the temp path in the call data and keeps the call alive until the
 * fileSaved activity callback copies the file, cleans up and resolves the call.
 */
package run.anydo.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The annotation name is the plugin name the JavaScript side registers and calls; every public
 * PluginMethod resolves its call with a single boolean or status field.
 */
@CapacitorPlugin(name = "AnydoNativeUI")
public class AnydoNativeUIPlugin extends Plugin {
    /**
     * Accepts weak biometrics or the device PIN, pattern or password, so a device with only a
     * screen lock still counts as able to authenticate.
     */
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK |
        BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes, the preview download limit, checked against both the
     * declared length and the bytes actually read.
     */
    private static final long MAXIMUM_PREVIEW_BYTES = 100L * 1024L * 1024L;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, so a file handed to another app is deleted one hour after the
     * handoff.
     */
    private static final long EXTERNAL_FILE_LIFETIME_MS = 60L * 60L * 1000L;
    /**
     * A single thread runs all downloads, decodes and copies one at a time in submission order, so
     * a slow download delays every later file request.
     */
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();

    /**
     * Delayed deletions are posted to a main-thread Handler and do not survive the process ending,
     * so both cache folders are emptied here to remove files left from earlier runs.
     */
    @Override
    public void load() {
        clearDirectory(previewDirectory());
        clearDirectory(exportDirectory());
    }

    @PluginMethod
    public void biometricStatus(PluginCall call) {
        // The same check as authenticate, so a true "available" means authenticate will actually
        // show a prompt.
        boolean available = BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS)
            == BiometricManager.BIOMETRIC_SUCCESS;
        JSObject result = new JSObject();
        result.put("available", available);
        // The hardware kind is looked up only when authentication is possible; otherwise the kind
        // is "none".
        result.put("kind", available ? biometricKind() : "none");
        call.resolve(result);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        // The library prompt needs a FragmentActivity host, so any other activity, or none,
        // resolves false without prompting.
        if (!(getActivity() instanceof FragmentActivity)) {
            resolveBoolean(call, "authenticated", false);
            return;
        }
        if (BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS)
            != BiometricManager.BIOMETRIC_SUCCESS) {
            resolveBoolean(call, "authenticated", false);
            return;
        }
        FragmentActivity activity = (FragmentActivity) getActivity();
        // A missing or blank reason falls back to the fixed title.
        String title = normalized(call.getString("reason"), "Unlock Anydo");
        // The prompt is created and shown on the main thread, whatever thread the plugin method
        // was invoked on.
        activity.runOnUiThread(() -> {
            BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    // Only success and error resolve the call; a single unrecognized attempt
                    // leaves the prompt open and the call pending until the user succeeds or
                    // cancels.
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        resolveBoolean(call, "authenticated", true);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errorMessage) {
                        resolveBoolean(call, "authenticated", false);
                    }
                });
            // No negative button text is set, because the library rejects that together with
            // device-credential fallback.
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build());
        });
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // Opens this app's own details page in system settings, addressed by a package: URI.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null));
        // The context may not be an activity, so a new task is requested for the start to succeed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            resolveBoolean(call, "opened", true);
        } catch (Exception exception) {
            resolveBoolean(call, "opened", false);
        }
    }

    @PluginMethod
    public void previewFile(PluginCall call) {
        String rawURL = call.getString("url");
        // Only http and https URLs are fetched; anything else, including null, resolves false
        // before any work is queued.
        if (!isHttpUrl(rawURL)) {
            resolveBoolean(call, "presented", false);
            return;
        }
        fileExecutor.execute(() -> {
            File file = null;
            File directory = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(rawURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setInstanceFollowRedirects(true);
                // Only string header values are copied onto the request; numbers, objects and
                // nulls are skipped silently.
                JSObject headers = call.getObject("headers");
                if (headers != null) {
                    Iterator<String> names = headers.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        Object value = headers.opt(name);
                        if (value instanceof String) {
                            connection.setRequestProperty(name, (String) value);
                        }
                    }
                }
                connection.connect();
                int statusCode = connection.getResponseCode();
                long contentLength = connection.getContentLengthLong();
                // A length of -1 means the server sent none and passes this check; the streaming
                // counter below then enforces the limit. A declared 200 MB body is rejected here,
                // before any file is created.
                if (statusCode < 200 || statusCode >= 300 || contentLength > MAXIMUM_PREVIEW_BYTES) {
                    resolveBoolean(call, "presented", false);
                    return;
                }
                File directoryRoot = previewDirectory();
                if (!directoryRoot.exists() && !directoryRoot.mkdirs()) {
                    throw new IOException("Unable to create preview cache");
                }
                // A random subdirectory per request keeps two previews with the same filename from
                // overwriting each other and lets deleteExportFile remove the whole request
                // folder.
                directory = new File(directoryRoot, UUID.randomUUID().toString());
                if (!directory.mkdirs()) {
                    throw new IOException("Unable to create preview request cache");
                }
                // The name comes from the caller or else the last URL path segment, and is
                // sanitized, e.g. ".../docs/report.pdf?x=1" gives "report.pdf".
                file = new File(directory, safeFilename(call.getString("filename"), url));
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    long downloadedBytes = 0;
                    while ((count = inputStream.read(buffer)) != -1) {
                        downloadedBytes += count;
                        // Aborting mid-stream sends control to the catch, which deletes the
                        // partial file and its folder.
                        if (downloadedBytes > MAXIMUM_PREVIEW_BYTES) {
                            throw new IOException("Preview exceeds size limit");
                        }
                        outputStream.write(buffer, 0, count);
                    }
                }
                // Calls the private overload, which opens the file with a view intent rather than
                // a share chooser.
                presentFile(call, file);
            } catch (Exception exception) {
                // file or directory may still be null depending on where the failure happened;
                // both cleanups tolerate that, and deleting the folder only succeeds once it is
                // empty.
                deleteExportFile(file);
                if (directory != null) {
                    directory.delete();
                }
                resolveBoolean(call, "presented", false);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    @PluginMethod
    public void presentFile(PluginCall call) {
        fileExecutor.execute(() -> {
            // Returns null after cleaning up its own folder when the request has neither usable
            // base64 nor an http URL, or when writing fails.
            File file = prepareExportFile(call);
            Activity activity = getActivity();
            if (file == null || activity == null) {
                deleteExportFile(file);
                resolveBoolean(call, "presented", false);
                return;
            }
            // An explicit mimeType wins; otherwise it is guessed from the file extension, falling
            // back to application/octet-stream.
            String mimeType = normalized(call.getString("mimeType"), mimeTypeFor(file.getName()));
            // Mode "save" asks the user to pick a destination document; any other mode, or none,
            // opens a share chooser.
            if ("save".equals(call.getString("mode"))) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mimeType)
                    .putExtra(Intent.EXTRA_TITLE, file.getName());
                // Read back in fileSaved once the document picker returns.
                call.getData().put("_nativeExportPath", file.getAbsolutePath());
                // Keep-alive stops the plugin bridge from discarding the call while the picker is
                // open; every failure branch clears it before resolving.
                call.setKeepAlive(true);
                activity.runOnUiThread(() -> {
                    // The activity may have been destroyed between queuing this runnable and
                    // running it, so it is checked again on the main thread.
                    if (getActivity() == null) {
                        deleteExportFile(file);
                        call.setKeepAlive(false);
                        resolveBoolean(call, "presented", false);
                        return;
                    }
                    try {
                        // "fileSaved" names the ActivityCallback method that receives the picker
                        // result and the same call.
                        startActivityForResult(call, intent, "fileSaved");
                    } catch (Exception exception) {
                        deleteExportFile(file);
                        call.setKeepAlive(false);
                        resolveBoolean(call, "presented", false);
                    }
                });
                return;
            }
            // The authority is the package name plus ".fileprovider", which must match the
            // provider the app declares so the receiving app can read the URI.
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", file);
            Intent intent = Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null);
            activity.runOnUiThread(() -> {
                try {
                    Activity currentActivity = getActivity();
                    if (currentActivity == null) {
                        throw new IllegalStateException("Activity unavailable");
                    }
                    currentActivity.startActivity(intent);
                    resolveBoolean(call, "presented", true);
                    // The temp file must outlive the handoff so the receiver can still read it; it
                    // is removed after an hour, not when startActivity returns.
                    new Handler(Looper.getMainLooper()).postDelayed(
                        () -> deleteExportFile(file), EXTERNAL_FILE_LIFETIME_MS);
                } catch (Exception exception) {
                    deleteExportFile(file);
                    resolveBoolean(call, "presented", false);
                }
            });
        });
    }

    @PluginMethod
    public void saveImageToPhotos(PluginCall call) {
        // RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices get "unsupported".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            resolveStatus(call, "unsupported");
            return;
        }
        // Without a mimeType it is guessed from the filename, e.g. "photo.jpg" gives image/jpeg; a
        // missing filename defaults to a .png name, giving image/png. The temp file itself still
        // uses prepareExportFile's own fallback name.
        String mimeType = normalized(call.getString("mimeType"),
            mimeTypeFor(normalized(call.getString("filename"), "Anydo-image.png")));
        // Non-image types such as text/plain from "notes.txt" resolve "failed" before anything is
        // downloaded.
        if (!mimeType.toLowerCase(Locale.ROOT).startsWith("image/")) {
            resolveStatus(call, "failed");
            return;
        }
        saveImageToPhotosWithMediaStore(call, mimeType);
    }

    private void saveImageToPhotosWithMediaStore(PluginCall call, String mimeType) {
        fileExecutor.execute(() -> {
            File file = prepareExportFile(call);
            if (file == null) {
                resolveStatus(call, "failed");
                return;
            }
            Uri image = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                // Stored under Pictures in an app-named subfolder of shared storage.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Anydo");
                // A pending item stays hidden from other apps until its bytes are fully written
                // and the flag is cleared below.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                image = getContext().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (image == null) {
                    throw new IOException("Unable to create photo");
                }
                try (InputStream inputStream = new FileInputStream(file);
                     OutputStream outputStream = getContext().getContentResolver().openOutputStream(image)) {
                    if (outputStream == null) {
                        throw new IOException("Unable to write photo");
                    }
                    byte[] buffer = new byte[32_768];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                }
                values = new ContentValues();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Publishing must change exactly one row; any other count is treated as failure,
                // and the inserted row is removed by the catch.
                if (getContext().getContentResolver().update(image, values, null, null) != 1) {
                    throw new IOException("Unable to publish photo");
                }
                resolveStatus(call, "saved");
            } catch (Exception exception) {
                // Removes the half-written MediaStore entry so no empty or partial image is left
                // in the gallery.
                if (image != null) {
                    getContext().getContentResolver().delete(image, null, null);
                }
                resolveStatus(call, "failed");
            } finally {
                // The cache copy is deleted in every outcome, since MediaStore now holds its own
                // copy.
                deleteExportFile(file);
            }
        });
    }

    @ActivityCallback
    private void fileSaved(PluginCall call, ActivityResult result) {
        fileExecutor.execute(() -> {
            boolean saved = false;
            String nativePath = call.getString("_nativeExportPath");
            // A missing path leaves file null; the copy is skipped and deleteExportFile ignores
            // null.
            File file = nativePath == null || nativePath.isEmpty() ? null : new File(nativePath);
            // A cancelled picker returns a result other than RESULT_OK or no URI, so saved stays
            // false and the call resolves "presented": false.
            if (file != null && result.getResultCode() == Activity.RESULT_OK
                && result.getData() != null && result.getData().getData() != null) {
                try (InputStream source = new FileInputStream(file);
                     OutputStream destination = getContext().getContentResolver()
                         .openOutputStream(result.getData().getData())) {
                    if (destination != null) {
                        byte[] buffer = new byte[32_768];
                        int count;
                        while ((count = source.read(buffer)) != -1) {
                            destination.write(buffer, 0, count);
                        }
                        saved = true;
                    }
                } catch (Exception ignored) {
                    // The result reflects whether the copy finished.
                }
            }
            // The temp file is deleted whether or not the copy succeeded, then keep-alive is
            // cleared so this resolve is the call's last use.
            deleteExportFile(file);
            call.setKeepAlive(false);
            resolveBoolean(call, "presented", saved);
        });
    }

    /**
     * Writes the request's bytes to a new file in a random folder under the export cache and
     * returns it, or null on any failure after its own cleanup.
     */
    private File prepareExportFile(PluginCall call) {
        File root = exportDirectory();
        if (!root.exists() && !root.mkdirs()) {
            return null;
        }
        String filename = safeFilename(call.getString("filename"), "Anydo-file");
        File directory = new File(root, UUID.randomUUID().toString());
        if (!directory.mkdirs()) {
            return null;
        }
        File file = new File(directory, filename);
        try {
            String base64 = call.getString("base64");
            // base64 takes precedence; when it is present, url is ignored. Malformed base64 makes
            // decode throw, which the catch turns into cleanup and null.
            if (base64 != null) {
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(Base64.decode(base64, Base64.DEFAULT));
                    return file;
                }
            }
            String rawURL = call.getString("url");
            if (!isHttpUrl(rawURL)) {
                directory.delete();
                return null;
            }
            // Unlike previewFile there is no status or size check here; HttpURLConnection throws
            // from getInputStream on 4xx and 5xx responses, which lands in the catch.
            HttpURLConnection connection = (HttpURLConnection) new URL(rawURL).openConnection();
            try {
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(60_000);
                connection.setInstanceFollowRedirects(true);
                JSObject headers = call.getObject("headers");
                if (headers != null) {
                    Iterator<String> names = headers.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        Object value = headers.opt(name);
                        if (value instanceof String) {
                            connection.setRequestProperty(name, (String) value);
                        }
                    }
                }
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(file)) {
                    byte[] buffer = new byte[32_768];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return file;
        } catch (Exception ignored) {
            // Deletes the partial file first so the now-empty request folder can also be removed.
            file.delete();
            directory.delete();
            return null;
        }
    }

    /**
     * Deletes the file and then its per-request parent folder; the folder delete succeeds only
     * when nothing else is left in it.
     */
    private static void deleteExportFile(File file) {
        if (file == null) {
            return;
        }
        File directory = file.getParentFile();
        file.delete();
        if (directory != null) {
            directory.delete();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts running file work and drops queued tasks, whose calls then never resolve.
        fileExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Opens a downloaded preview with a view intent; it is called from the executor thread and
     * hops to the main thread to start the activity.
     */
    private void presentFile(PluginCall call, File file) {
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
        String mimeType = normalized(call.getString("mimeType"), mimeTypeFor(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Activity activity = getActivity();
        if (activity == null) {
            deleteExportFile(file);
            resolveBoolean(call, "presented", false);
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                Activity currentActivity = getActivity();
                if (currentActivity == null) {
                    throw new IllegalStateException("Activity unavailable");
                }
                currentActivity.startActivity(intent);
                resolveBoolean(call, "presented", true);
                new Handler(Looper.getMainLooper()).postDelayed(
                    () -> deleteExportFile(file), EXTERNAL_FILE_LIFETIME_MS);
            } catch (Exception exception) {
                deleteExportFile(file);
                resolveBoolean(call, "presented", false);
            }
        });
    }

    private String biometricKind() {
        PackageManager packageManager = getContext().getPackageManager();
        // FEATURE_FACE is only queried from API 29; earlier devices report only fingerprint.
        boolean face = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
        boolean fingerprint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        // Exactly one sensor type gives its name; both or neither give "biometric".
        if (face && !fingerprint) {
            return "face";
        }
        if (fingerprint && !face) {
            return "fingerprint";
        }
        return "biometric";
    }

    private File previewDirectory() {
        return new File(getContext().getCacheDir(), "native-previews");
    }

    private File exportDirectory() {
        return new File(getContext().getCacheDir(), "native-exports");
    }

    private static void resolveBoolean(PluginCall call, String field, boolean value) {
        JSObject result = new JSObject();
        result.put(field, value);
        call.resolve(result);
    }

    private static void resolveStatus(PluginCall call, String value) {
        JSObject result = new JSObject();
        result.put("status", value);
        call.resolve(result);
    }

    /**
     * Trims surrounding whitespace; null, empty or blank input returns the fallback, e.g. "  a.pdf
     * " gives "a.pdf".
     */
    private static String normalized(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return value.trim();
    }

    private static boolean isHttpUrl(String value) {
        if (value == null) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    private static String safeFilename(String requested, URL url) {
        // A URL whose path is empty or ends in "/" yields an empty fallback; if no name was
        // requested either, the result ends up as "preview".
        return safeFilename(requested, new File(url.getPath()).getName());
    }

    private static String safeFilename(String requested, String fallback) {
        String value = normalized(requested, fallback);
        // getName drops any directory part, so "../../x.txt" becomes "x.txt"; control characters
        // and \ / : * ? " < > | then become underscores, e.g. "a:b?.pdf" gives "a_b_.pdf".
        String filename = new File(value).getName().replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_");
        return filename.isEmpty() ? "preview" : filename;
    }

    private static String mimeTypeFor(String filename) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            extension.toLowerCase(Locale.ROOT));
        // A name with no extension, or one unknown to the platform table, maps to
        // application/octet-stream.
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    private static void clearDirectory(File directory) {
        // listFiles returns null when the folder does not exist yet, as on first launch, so there
        // is nothing to clear.
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Children are emptied before their own delete, since File.delete removes only
                // empty directories.
                clearDirectory(child);
            }
            if (!child.delete()) {
                // Anything that cannot be deleted now is retried when the virtual machine exits.
                child.deleteOnExit();
            }
        }
    }
}

package run.anydo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Plays another app's or the device's storage in tests: content://AUTHORITY/.../NAME is the file
 * NAME in the files folder "provider"; insert adds a row, update and delete change it.
 */
public class FilesProvider extends ContentProvider {
	/**
	 * Public so tests can assert on the values the app inserted and later updated.
	 */
	public final Map<String, ContentValues> rows = new HashMap<>();

	static FilesProvider register(String authority) {
		return Robolectric.setupContentProvider(FilesProvider.class, authority);
	}

	public File file(String name) {
		final File root = new File(getContext().getFilesDir(), "provider");
		// Created on every call, so tests can write files before the provider has served anything;
		// the result is ignored because the folder may already exist.
		root.mkdirs();
		return new File(root, name);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
		// Only the display name column is offered, taken from the last segment; there is no size
		// column.
		final MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
		cursor.addRow(new Object[] { uri.getLastPathSegment() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// The type is guessed from the extension, e.g. "a.txt" gives text/plain, and null for an
		// extension it does not know.
		return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Opening a file that does not exist for reading throws FileNotFoundException, which is
		// how a missing shared file fails.
		return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Ids count up from the current row count, so the first insert gets "1", the id the media
		// tests look up.
		final String id = String.valueOf(rows.size() + 1);
		// Stores a copy, so later changes the caller makes to its values do not reach the stored
		// row.
		rows.put(id, new ContentValues(values));
		return Uri.withAppendedPath(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
		final ContentValues row = rows.get(uri.getLastPathSegment());
		// An unknown id changes nothing and reports zero rows.
		if (row == null) return 0;
		row.putAll(values);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] arguments) {
		return rows.remove(uri.getLastPathSegment()) == null ? 0 : 1;
	}
}

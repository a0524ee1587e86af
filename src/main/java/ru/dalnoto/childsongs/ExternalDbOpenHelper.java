/*
 * Opens a SQLite file in the app's database folder, first copying the asset of the same name there
 * if the file is absent, and keeps the handle so close() can release it. Both copies go through
 * copy, which streams 1 KB at a time and then closes both streams. Copy errors are only logged.
 */
package ru.dalnoto.childsongs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the database bundled in assets, copying it to the app's database folder the first time.
 */
public class ExternalDbOpenHelper {
	private final Context context;
	private final String dbName;
	private SQLiteDatabase database;

	public ExternalDbOpenHelper(Context context, String dbName) {
		this.context = context;
		this.dbName = dbName;
	}

	public SQLiteDatabase openDataBase() {
		File path = context.getDatabasePath(dbName);
		try {
			if (!path.exists()) {
				// The databases folder may not exist on a fresh install, and FileOutputStream
				// cannot create a file in a missing folder.
				path.getParentFile().mkdirs();
				copy(context.getAssets().open(dbName), path);
			}
		} catch (IOException e) {
			Log.e("DB_COPY", e.getMessage());
		}
		// Runs even when the copy failed, so opening a missing or partial file is left to SQLite.
		database = SQLiteDatabase.openDatabase(path.getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		return database;
	}

	public synchronized void close() {
		if (database != null) {
			database.close();
		}
	}

	/** Copies the database file to the root of external storage. */
	public void copyDatabaseToSdCard() {
		try {
			copy(new FileInputStream(context.getDatabasePath(dbName)),
					new File(Environment.getExternalStorageDirectory(), dbName));
		} catch (IOException e) {
			Log.e("DB_COPY", e.getMessage());
		}
	}

	private static void copy(InputStream in, File to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		out.close();
		in.close();
	}
}

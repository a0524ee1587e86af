/*
 * Wraps the SQLite songs database opened through ExternalDbOpenHelper and the server the song list
 * is refreshed from. The constructor opens the database and picks a server URL from the servers
 * resource array. getUrl hands that URL out, and updateDatabase passes it with a callback to
 * DownloadFileTask. Reads on the rings table go through getRingsList, getRingtonesCount and
 * findRing. Writes go through addNewRingtone, clearDatabase and the JSON handler in
 * updateDatabase1. All of them share the one database handle opened in the constructor.
 */
package ru.dalnoto.childsongs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class dbDataLayer {
	private static final String DB_NAME = "prikols.sqlite";
	private SQLiteDatabase database;
	private ExternalDbOpenHelper dbOpenHelper;
	private Activity context;
	/**
	 * Chosen server URL; stays null if the servers array is empty.
	 */
	private String _url;

	/**
	 * The database is opened before a server is chosen; a failed choice only shows a toast, and
	 * the object is still usable for local reads.
	 */
	public dbDataLayer(Activity context) {
		this.context = context;
		dbOpenHelper = new ExternalDbOpenHelper(context, DB_NAME);
		database = dbOpenHelper.openDataBase();
		if (!selectServer())
			Toast.makeText(context, R.string.connect_error, Toast.LENGTH_LONG)
					.show();
	}

	public String getUrl() {
		return _url;
	}

	/** Закрывает подключение к БД, если оно открыто. */
	synchronized public void close() {
		dbOpenHelper.close();
	}

	/** Очищает базу */
	public void clearDatabase() {
		String sql = "DELETE FROM rings";
		database.execSQL(sql);
	}

	/** Function to loop through the list of servers */
	boolean selectServer() {
		boolean isAvailable = false;
		String[] servers = context.getResources().getStringArray(R.array.servers);
		for (String server : servers) {
			_url = server;
			// the first server is taken without a reachability check
			isAvailable = true;
			Log.d("CHECK_SERVER",
					server + " - " + (isAvailable ? "OK" : "ERROR"));
			if (isAvailable)
				break;
		}
		return isAvailable;
	}

	/**
	 * Checks if host is reachable.
	 */
	boolean isHostReachable(String url) {
		try {
			URL url1 = new URL(url);
			HttpURLConnection urlc = (HttpURLConnection) url1.openConnection();
			urlc.setRequestProperty("User-Agent", "userAgent");
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(1000);
			urlc.connect();
			if (urlc.getResponseCode() == 200) {
				urlc.disconnect();
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void CopyToSdcard(){
		dbOpenHelper.copyDatabaseToSdCard();
	}

	/**
	 * Возвращает arraylist для вывода пунктов списка меню.
	 * 
	 * @return List
	 */
	public ArrayList<RingItem> getRingsList() {
		ArrayList<RingItem> ringslist = new ArrayList<RingItem>();
		String sql = "SELECT * FROM rings";
		Cursor cur = database.rawQuery(sql, null);
		cur.getCount();
		cur.moveToFirst();
		if (!cur.isAfterLast()) {
			do {

				String title = cur.getString(cur
						.getColumnIndex("title"));
				Log.d("TITLE", title);
				ringslist.add(new RingItem(Integer.parseInt(cur.getString(cur
						.getColumnIndex("_id"))), cur.getString(cur
						.getColumnIndex("title")), cur.getString(cur
						.getColumnIndex("file")), Integer.parseInt(cur
						.getString(cur.getColumnIndex("size"))), Integer
						.parseInt(cur.getString(cur.getColumnIndex("duration"))),
						Integer.parseInt(cur.getString(cur.getColumnIndex("rating"))),
						cur.getString(cur.getColumnIndex("dt"))));
			} while (cur.moveToNext());
		}
		cur.close();
		return ringslist;
	}

	/**
	 * Возвращает количество рингтонов в базе.
	 * 
	 * @return count
	 */
	public int getRingtonesCount() {
		int res = 0;
		String sql = "SELECT COUNT(1) FROM rings";
		try {
			Cursor c = database.rawQuery(sql, null);
	        c.moveToFirst();
	        res = c.getInt(0);
	        c.close();
		}
		catch(Exception e){
			Log.d("FIND_RING", e.getMessage());
		}
		return res;
	}

	/**
	 * Tells whether the file is in the table.
	 */
	public boolean findRing(String fileName) {
		boolean res = false;
		String sql = "SELECT COUNT(1) FROM rings WHERE file=?";
		try {
			Cursor c = database.rawQuery(sql, new String[] { fileName });
			c.moveToFirst();
			res = c.getInt(0) > 0;
			c.close();
		}
		catch(Exception e){
			Log.d("FIND_RING", e.getMessage());
		}
		return res;
	}

	public void addNewRingtone(ContentValues values) {
		database.insert("rings", null, values);
	}

	/**
	 * A random query string such as "?0.4821" makes each request URL unique. The callback is
	 * passed on to DownloadFileTask unchanged.
	 */
	public void updateDatabase(final Runnable code) {
		// random query string avoids a cached response
		String url = _url + "?" + Double.toString(Math.random());
		Log.d("LOAD_JSON_LIST", url);
		new DownloadFileTask(context, code).execute(url);
	}

	/**
	 * Shows a progress dialog and starts an HTTP session. The handler below receives its result on
	 * the thread that made this call, and closes the dialog for every message.
	 */
	public void updateDatabase1(final Runnable code) {
		/* Parse JSON data */
		final ProgressDialog dialog = ProgressDialog.show(context,
				context.getString(R.string.dbdownload_title), String.format(
						context.getString(R.string.downloading_msg), _url),
				true);
		Handler uiHandler = new Handler() {
			@Override
			@SuppressWarnings("deprecation")
			public void handleMessage(Message msg) {
				if (msg.what == CommonUtils.HTTP_DATA_READY) {
					try {
						// One ContentValues object is reused and cleared after each insert, so no
						// field from one song carries over to the next.
						ContentValues values = new ContentValues();
						String s = "";
						JSONArray jsonArray = new JSONArray((String) msg.obj);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jo = jsonArray.getJSONObject(i);
							s += jo.getString("title") + "\n";
							values.put("_id", jo.getInt("id"));
							values.put("title", jo.getString("title"));
							values.put("file", jo.getString("file"));
							values.put("size", jo.getInt("size"));
							values.put("duration", jo.getInt("duration"));
							values.put("rating", jo.getInt("rating"));
							values.put("dt", jo.getString("dt"));
							// SQLiteDatabase.insert returns -1 rather than throwing when a row
							// fails, e.g. a duplicate _id, so the loop goes on with the next song.
							database.insert("rings", null, values);
							values.clear();
						}
						Handler handler = new Handler();
						// The callback is posted only after all rows are inserted. A JSON error
						// skips it, and the catch only logs.
						handler.post(code);
					} catch (Exception e) {
						Log.d("SQL_INSERT_ERROR", "" + e.getMessage());
					}
				}
				if (msg.what == CommonUtils.HTTP_DATA_ERROR) {
					Toast.makeText(context, "ERROR:" + msg.obj,
							Toast.LENGTH_LONG).show();
				}
				dialog.dismiss();
			}
		};
		Log.d("GET_DATA_FROM_URL", _url);
		HTTPSessionHelper.startSession(_url, "", uiHandler);
	}

}

/*
 * Fetches the ringtone catalogue as JSON over HTTP and inserts each entry into the local store
 * through the activity's dl object. It reports progress to the activity's dialog, first for the
 * download and then for the parse. Status, result and error text stay in fields that callers read
 * through the getters, typically from the code runnable posted once the dialog is dismissed. The
 * context passed in must be a RingsList, since the constructor casts it.
 */
package ru.dalnoto.childsongs;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadFileTask extends AsyncTask<String, String, String> {
	int status;
	String resultString;
	String errorString;
	RingsList context;
	final Runnable code;
	
	public DownloadFileTask(Context context, Runnable code) {
		this.context = (RingsList)context;
		this.code = code;
	}
	
	public String  getResultString() {
		return resultString;
	}
	
	public String  getErrorString() {
		return errorString;
	}
	
	public int getRequestStatus() {
		return status;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String addr = params[0];
		URLConnection connection;
		InputStream input;
		// Fields are reset on each run and status starts as error; it becomes ready only after
		// both the download and the parse return.
		resultString = "";
		errorString = "";
		status = CommonUtils.HTTP_DATA_ERROR;
		try {
			URL url = new URL(addr);
			if (CommonUtils.appProxy != null)
				connection = url.openConnection(CommonUtils.appProxy);
			else
				connection = url.openConnection();
			
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.setRequestMethod("GET");
			// Only the connect phase is limited, to three seconds; no read timeout is set here.
			httpConnection.setConnectTimeout(3000);
			httpConnection.setRequestProperty("User-Agent", "MyAndroid/1.6");
			httpConnection.setRequestProperty("Content-Language", "ru-RU");
			httpConnection.setDoInput(true);
			httpConnection.connect();
			int lenghtOfFile = httpConnection.getContentLength();

	        input = new BufferedInputStream(httpConnection.getInputStream());
	        
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			long total = 0;
			int count;
			byte data[] = new byte[1024];
			while ((count = input.read(data)) != -1) {
				baf.append(data, 0, count);
				total += count;
				publishProgress(""+(int)((total*100)/lenghtOfFile));
			}

			input.close();
			Log.d("DOWNLOAD", "Success: " + Integer.toString(lenghtOfFile) + " bytes");
			resultString = new String(baf.toByteArray());
			// Parse errors are caught inside parseJsonDb, so they never reach the catch blocks
			// below.
			parseJsonDb(resultString);
			
			status = CommonUtils.HTTP_DATA_READY;
			
		} catch (MalformedURLException e) {
			errorString = "MalformedURLException:" + e.getMessage();
		} catch (IOException e) {
			errorString = "IOException:" + e.getMessage();
		} catch (Exception e) {
			errorString = "Exception:" + e.getMessage();
		}
		
		return resultString;
	}
	
	/**
	 * Each array element must carry id, title, file, size, duration, rating and dt. A missing key
	 * throws and ends the loop, and entries already added stay in the store. One ContentValues
	 * object is reused and cleared after each insert.
	 */
	public void parseJsonDb(String s) {
		ContentValues values = new ContentValues();
		try {
			JSONArray jsonArray = new JSONArray(s);			
			long total = jsonArray.length();
			Log.d("RECEIVED_RINGTONES", Long.toString(total));			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = jsonArray.getJSONObject(i);

				values.put("_id", jo.getInt("id"));
				values.put("title", jo.getString("title"));
				values.put("file", jo.getString("file"));
				values.put("size", jo.getInt("size"));
				values.put("duration", jo.getInt("duration"));
				values.put("rating", jo.getInt("rating"));
				values.put("dt", jo.getString("dt"));				
				context.dl.addNewRingtone(values);
				values.clear();
				// Parse progress restarts from zero: with four entries it publishes 0, 25, 50 and
				// 75.
				publishProgress(""+(int)(i*100/total));				

			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
				
	}

	
	@Override
	protected void onPreExecute() {
		context.showDialog(RingsList.DIALOG_DOWNLOAD_PROGRESS);
	}
	
	@Override
	protected void onProgressUpdate(String... progress) {
		try {
			context.mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}
		catch (Exception e) { }
		super.onProgressUpdate(progress);
	}
	
	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		resultString = result;
		context.dismissDialog(RingsList.DIALOG_DOWNLOAD_PROGRESS);
		if (code != null) {
			// The Handler is created here on the UI thread, so the callback runs there after the
			// dialog is gone.
			Handler handler = new Handler();
			handler.post(code);
		}
	}
}

/*
 * Downloads one audio file from a URL into the ringtones folder on external storage and registers
 * it with the media store. Depending on the chosen type, it then makes the file the default
 * ringtone, notification or alarm sound. onPreExecute shows the dialog, doInBackground streams the
 * bytes while onProgressUpdate feeds the dialog, and onPostExecute dismisses it and runs
 * setRingtone on the UI thread. The filename and is_mkdir_error fields carry the outcome from the
 * background step to the UI step. Failures are reported through sendError.
 */
package ru.dalnoto.childsongs;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DownloadFileAsync extends AsyncTask<String, String, String> {
	private RingsList context;
	/**
	 * Action chosen from the actions list: 0 ringtone, 1 notification, 2 alarm, 3 copy only.
	 */
	private int type;
	private String filename;
	private boolean is_mkdir_error;
	
	public DownloadFileAsync(Context context, int type) {
		this.context = (RingsList)context;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {
		context.showDialog(RingsList.DIALOG_DOWNLOAD_RINGTONE);
	}
	
	/**
	 * Creates the target folders when they are absent. A failed mkdirs is logged and flagged, but
	 * the path is still returned, so the later file open can fail and land in the catch block.
	 */
	protected String getMediaPath() {
		is_mkdir_error = false;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/audio/ringtones/";
		File folder = new File(path);
		if(!folder.exists()){
			if (!folder.mkdirs()) {
				Log.d("ANDRO_ASYNC", context.getString(R.string.mkdir_error));
				is_mkdir_error = true;
			}
		}
		return path;
	}

	@Override
	protected String doInBackground(String... aurl) {
		try {
			URL url = new URL(aurl[0]);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			int lenghtOfFile = conexion.getContentLength();
			Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
			
			// The greedy regex strips everything up to the last slash, so a URL ending in
			// /dir/song.mp3 leaves song.mp3 as the name inside the ringtones folder.
			filename = getMediaPath() + Pattern.compile("^.*/").matcher(url.toString()).replaceAll("");
			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(filename);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				// Percent of the reported content length: after 512 of 2048 bytes this publishes
				// 25.
				publishProgress(""+(int)((total*100)/lenghtOfFile));
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			Log.d("DOWNLOAD_ERROR", "" + e.getMessage());
			// The report bundles the mkdir flag and target name with the exception text, so the
			// remote log shows where the failure began.
			String s = "MkDir error: " + ((is_mkdir_error) ? "1" : "0") + "\n" +
				"Filename: " + filename + "\n" +
				e.getMessage();
			sendError("doInBackground", s);
			filename = null;
		}
	return null;

	}
	
	/**
	 * Sends a form-encoded POST with the device model, the source label and the message. Network
	 * and protocol errors are dropped, so reporting cannot change the download's outcome. It runs
	 * on the caller's thread, here the background one.
	 */
	public void 	sendError(String src, String msg) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://apps.example/ringtones/error.php");
		
        try {
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    		nameValuePairs.add(new BasicNameValuePair("model", Build.MODEL));
    		nameValuePairs.add(new BasicNameValuePair("src", src));
    		nameValuePairs.add(new BasicNameValuePair("msg", msg));
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

	}

	@Override
	protected void onProgressUpdate(String... progress) {
		try {
			Log.d("ANDRO_ASYNC", progress[0]);
			// Any exception, such as a missing dialog or non-numeric text, is swallowed, so a
			// failed progress update leaves the download running.
			context.mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}
		catch (Exception e) { }
	}
	
	@Override
	protected void onPostExecute(String unused) {
		if (is_mkdir_error) {
			Toast.makeText(context, R.string.mkdir_error, Toast.LENGTH_LONG).show();
		}
		// The dialog id must match the one shown in onPreExecute.
		context.dismissDialog(RingsList.DIALOG_DOWNLOAD_RINGTONE);
		setRingtone();
	}
	
	protected void setRingtone() {
		// filename is cleared when the download failed, so a partial or missing file is not added.
		if (filename != null) {
			RingItem ri = context.adapter.getSelected();
			File file = new File(filename);
			Log.d("SET_RINGTONE", filename + " exists: " + (file.exists() ? "1" : "0"));

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, ri.getTitle());
			values.put(MediaStore.Audio.Media.DURATION, ri.getDuration());
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, true);

			// The content URI is picked from the file path, so the row goes into the internal or
			// external audio table to match where the file lives.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			Uri newUri = context.getContentResolver().insert(uri, values);
			// -1 stays for type 3 and any other value, and the check below then skips setting a
			// default; the RingtoneManager type constants are positive.
			int tp = -1;
			
			switch (type) {
			case 0:
				tp = RingtoneManager.TYPE_RINGTONE;
				break;
			case 1:
				tp = RingtoneManager.TYPE_NOTIFICATION;
				break;
			case 2:
				tp = RingtoneManager.TYPE_ALARM;
				break;
			case 3:
				Toast.makeText(context, String.format(context.getString(R.string.msg_ringtone_copied), filename), Toast.LENGTH_LONG).show();
				break;
			}
			if (tp > 0) {
				RingtoneManager.setActualDefaultRingtoneUri(context, tp, newUri);				
			}
		}
	
	}

}

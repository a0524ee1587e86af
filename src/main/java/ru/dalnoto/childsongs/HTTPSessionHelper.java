/*
 * Runs a GET request on a new thread and hands the outcome to a Handler as a Message. On success,
 * what is HTTP_DATA_READY and obj holds the response text; on failure, what is HTTP_DATA_ERROR and
 * obj holds an exception summary. The shared proxy is used when set, and startSession returns at
 * once without waiting.
 */
package ru.dalnoto.childsongs;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HTTPSessionHelper {
	public static void startSession(String urlAddr, String requestData, Handler h) {
		final String sessionAddress = urlAddr;
		final Handler resultHandler = h;
		
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				String resultString = "";
				String errorString = "";
				URLConnection conn;
				
				try {
					URL url = new URL(sessionAddress);
					if (CommonUtils.appProxy != null)
						conn = url.openConnection(CommonUtils.appProxy);
					else
						conn = url.openConnection();
					
					HttpURLConnection httpConnection = (HttpURLConnection) conn;
					httpConnection.setRequestMethod("GET");
					httpConnection.setConnectTimeout(3000);
					httpConnection.setRequestProperty("User-Agent", "MyAndroid/1.6");
					httpConnection.setRequestProperty("Content-Language", "ru-RU");
					httpConnection.setDoInput(true);
					httpConnection.connect();

			        InputStream in = httpConnection.getInputStream();
			        // The body is decoded as UTF-8 and read one character at a time until the end
			        // of the stream.
			        InputStreamReader isr = new InputStreamReader(in, "UTF-8");

					StringBuffer data = new StringBuffer("");
					int count = 0;					
					while (true) {
						count = isr.read();
						if (count == -1) break;
						data.append((char) count);
					}
					isr.close();
					resultString = data.toString();
					Message retMsg = Message.obtain();
					retMsg.what = CommonUtils.HTTP_DATA_READY;
					retMsg.obj = resultString;
					resultHandler.sendMessage(retMsg);
					
					// Returning here stops the error message below from also being sent after a
					// success.
					return;
					
				} catch (MalformedURLException e) {
					errorString = "MalformedURLException:" + e.getMessage();
				} catch (IOException e) {
					errorString = "IOException:" + e.getMessage();
				} catch (Exception e) {
					errorString = "Exception:" + e.getMessage();
				}

				Message retMsg = Message.obtain();
				retMsg.what = CommonUtils.HTTP_DATA_ERROR;
				retMsg.obj = errorString;
				resultHandler.sendMessage(retMsg);
			}
		};
		
		// A new plain thread is started on every call; the handler decides which thread receives
		// the result.
		new Thread(r).start();
		
	}

}

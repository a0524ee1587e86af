package ru.dalnoto.childsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's parts that Android gives an app and Robolectric leaves to the test: media that plays
 * for a second, free space on external storage, and a media provider. Launches the app as a
 * launcher would, with the stub ring server up.
 */
public class Host {
	/**
	 * Every media file reports this length. Playback tests wait past it to see the next song
	 * start.
	 */
	public static final int SONG_MS = 1000;

	/** Stand-in for Android's media provider: keeps the rows and answers an audio type. */
	public static class MediaProvider extends ContentProvider {
		public final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids count from 1, so the first row gets id 1, which SaveSongTest expects at the end
			// of the default ringtone uri.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public String getType(Uri uri) {
			return "audio/x-wav";
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}
	}

	public static MediaProvider media;
	public static ActivityController<? extends Activity> controller;

	@SuppressWarnings("unchecked")
	public static RingsList launch() throws Exception {
		// Every data source gets a 1000 ms length and a 10 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource ds) -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 10));
		// 1000 blocks total, free and available. SaveSongTest sets the free and available counts
		// to 0 for its no-space case.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		// RingtoneManager asks for the type under the authority with the user id in it.
		ShadowContentResolver.registerProviderInternal("0@media", media);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class
				.forName(intent.getComponent().getClassName());
		// setup runs create, start and resume, as a launcher would.
		controller = Robolectric.buildActivity(cls, intent).setup();
		final RingsList rl = (RingsList) controller.get();
		// Tests read rl.adapter and rl.adView2 right after launch, so it returns only once both
		// are set.
		waitFor(() -> rl.adapter != null && rl.adView2 != null);
		return rl;
	}

	/** Runs the main looper, its clock and real time, until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			// Idling moves the looper clock on for delayed posts; the sleep gives background
			// threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}

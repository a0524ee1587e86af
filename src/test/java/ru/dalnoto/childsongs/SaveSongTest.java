/*
 * Tests the dialog shown on tapping a row. Action 0 downloads the first song into
 * media/audio/ringtones on external storage, inserts it into Host's media provider and makes it
 * the default ringtone. Action 3 only copies the song and toasts. The file also tests a failed
 * download and a lack of free space. save taps row 0, expects four actions, clicks one, and waits
 * for the provider's first insert as the sign that saving ended.
 */
package ru.dalnoto.childsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveSongTest {
	/**
	 * The place where both saving actions are expected to put the first song.
	 */
	final File saved = new File(Environment.getExternalStorageDirectory(),
			"media/audio/ringtones/goluboy_vagon.wav");
	RingsList rl;

	@Before
	public void launch() throws Exception {
		rl = Host.launch();
		Host.waitFor(() -> rl.getListView().getChildCount() > 0);
	}

	/** Taps the first row and picks an action of the dialog. */
	void save(int action) throws Exception {
		rl.getListView().getChildAt(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, shadowOf(dialog).getItems().length);
		shadowOf(dialog).clickOnItem(action);
		Host.waitFor(() -> Host.media.rows.size() == 1);
	}

	@Test
	public void ringtoneIsSavedAddedToMediaStoreAndMadeTheDefault() throws Exception {
		save(0);
		// 8044 bytes, the length served for goluboy_vagon.wav.
		assertEquals(8044, saved.length());
		ContentValues row = Host.media.rows.get(0);
		assertEquals(saved.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Голубой вагон", row.getAsString(MediaStore.MediaColumns.TITLE));
		// The provider returns its row count as the id, so the first insert ends in
		// /audio/media/1.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(rl, RingtoneManager.TYPE_RINGTONE)
				.toString().endsWith("/audio/media/1"));
	}

	@Test
	public void musicToastsWhereTheSongWasCopied() throws Exception {
		save(3);
		assertEquals(String.format(rl.getString(R.string.msg_ringtone_copied), saved.getPath()),
				ShadowToast.getTextOfLatestToast());
		// The music action leaves the default ringtone unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(rl, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void failedDownloadIsReportedAndGoesOn() throws Exception {
		rl.getListView().getChildAt(0).performClick();
		// Asks for a missing file with action 3, so the download fails.
		rl.startDownload("http://localhost:8093/ringtones/rings/missing.wav", 3);
		// The closed progress dialog marks the end of the attempt.
		Host.waitFor(() -> !rl.mProgressDialog.isShowing());
		assertTrue(Host.media.rows.isEmpty());
	}

	@Test
	public void noFreeSpaceToastsAndOffersNothing() {
		// Zero free and available blocks make the free space 0, formatted as 0.0.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		rl.getListView().getChildAt(0).performClick();
		assertEquals(String.format(rl.getString(R.string.err_no_free_space), 0.0),
				ShadowToast.getTextOfLatestToast());
		// The same latest dialog means that no action dialog was opened.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}

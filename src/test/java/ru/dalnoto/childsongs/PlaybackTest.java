/*
 * Drives playback in the launched list through the row buttons, the footer imgPlay button, media
 * errors and activity pause and resume. assertPlays records the current player, runs an action and
 * waits until a different player is playing. A new song is therefore seen as a new MediaPlayer
 * object, not as a state change. Songs end by themselves because Host gives each one a length of
 * one second, and waitFor moves the looper clock forward.
 */
package ru.dalnoto.childsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The 800dp height keeps all six rows laid out, which launch waits for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackTest {
	/**
	 * Each expected data source is this base plus the song's file name.
	 */
	static final String RINGS = "http://localhost:8093/ringtones/rings/";
	RingsList rl;

	@Before
	public void launch() throws Exception {
		rl = Host.launch();
		Host.waitFor(() -> rl.getListView().getChildCount() == 6);
	}

	View playButton(int row) {
		return rl.getListView().getChildAt(row).findViewById(R.id.btnMedia);
	}

	/** Runs the action, waits for the next player to play, and checks its file and title. */
	void assertPlays(Runnable action, String file, String title) throws Exception {
		final MediaPlayer before = rl.mediaPlayer;
		action.run();
		// Checking against the previous player keeps a resumed old player from passing as the next
		// song.
		Host.waitFor(() -> rl.mediaPlayer != before && rl.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(RINGS + file), shadowOf(rl.mediaPlayer).getDataSource());
		assertEquals(title, ((TextView) rl.findViewById(R.id.txtPlayedTitle)).getText());
	}

	/** The picture of imgPlay, or the background of a row's button, which has no other. */
	int picture(View v) {
		Drawable d = ((ImageView) v).getDrawable();
		// A row button has no image drawable, so its background is read. The result is the
		// drawable's resource id.
		return shadowOf(d != null ? d : v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void rowButtonPlaysPausesResumesAndGoesOnToTheNextRow() throws Exception {
		// A playing row shows stop1 on its button and stop on the footer.
		assertPlays(playButton(0)::performClick, "goluboy_vagon.wav", "Голубой вагон");
		assertEquals(R.drawable.stop1, picture(playButton(0)));
		assertEquals(R.drawable.stop, picture(rl.findViewById(R.id.imgPlay)));
		playButton(0).performClick();
		assertFalse(rl.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play1, picture(playButton(0)));
		playButton(0).performClick();
		assertTrue(rl.mediaPlayer.isPlaying());
		// The empty action just waits for the one-second song to end; playback then goes on to row
		// 1.
		assertPlays(() -> {}, "kuznechik.wav", "В траве сидел кузнечик");
		// Jumping to row 5 turns row 0's button back to play1.
		assertPlays(playButton(5)::performClick, "vmeste_veselo.wav", "Вместе весело шагать");
		assertEquals(R.drawable.play1, picture(playButton(0)));
		// After the last row, playback wraps around to row 0.
		assertPlays(() -> {}, "goluboy_vagon.wav", "Голубой вагон");
	}

	@Test
	public void mediaErrorToastsAndGoesOn() throws Exception {
		assertPlays(playButton(2)::performClick, "antoshka.wav", "Антошка");
		// An error on row 2 makes playback skip on to row 3.
		assertPlays(() -> shadowOf(rl.mediaPlayer).invokeErrorListener(
				MediaPlayer.MEDIA_ERROR_UNKNOWN, 0), "ulybka.wav", "Улыбка");
		assertEquals(rl.getString(R.string.mediaplayer_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void footerButtonStartsTheFirstSongPausesAndPlaysOn() throws Exception {
		View footer = rl.findViewById(R.id.imgPlay);
		assertPlays(footer::performClick, "goluboy_vagon.wav", "Голубой вагон");
		footer.performClick();
		assertFalse(rl.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play, picture(footer));
		footer.performClick();
		assertTrue(rl.mediaPlayer.isPlaying());
		// The same data source shows that the footer resumed the song and did not move to another
		// one.
		assertEquals(DataSource.toDataSource(RINGS + "goluboy_vagon.wav"),
				shadowOf(rl.mediaPlayer).getDataSource());
	}

	@Test
	public void leavingPausesAndComingBackPlaysOn() throws Exception {
		assertPlays(playButton(1)::performClick, "kuznechik.wav", "В траве сидел кузнечик");
		// Pausing the activity must pause the player, and resuming it must play on.
		Host.controller.pause();
		assertFalse(rl.mediaPlayer.isPlaying());
		Host.controller.resume();
		assertTrue(rl.mediaPlayer.isPlaying());
	}
}

/*
 * Tests the main list after Host.launch: the splash request, the first download and its toast, the
 * update, the tool bar sort and about buttons, the search filter, the ad config, the section index
 * and the data layer. NEWEST_FIRST is the server's six songs in date order, and most tests compare
 * against it. Before each launch, a default ProxySelector is installed that records the threads
 * fetching config.json. It is restored after each test.
 */
package ru.dalnoto.childsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingsListTest {
	static final List<String> NEWEST_FIRST = Arrays.asList("Голубой вагон",
			"В траве сидел кузнечик", "Антошка", "Улыбка", "Чунга-Чанга",
			"Вместе весело шагать");
	static final ProxySelector DEFAULT_PROXIES = ProxySelector.getDefault();
	RingsList rl;
	final List<Thread> configReaders = new ArrayList<Thread>();

	@Before
	public void launch() throws Exception {
		// Notes the threads that open the ad config: each connection asks for its proxy.
		ProxySelector.setDefault(new ProxySelector() {
			// Each URL connection asks for its proxy here, so the calling thread is the one doing
			// the reading.
			public List<Proxy> select(URI uri) {
				if (uri.getPath().endsWith("config.json"))
					configReaders.add(Thread.currentThread());
				// NO_PROXY sends every request straight to the local ring server.
				return Arrays.asList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		rl = Host.launch();
	}

	@After
	public void restoreProxies() {
		ProxySelector.setDefault(DEFAULT_PROXIES);
	}

	static List<String> titles(List<RingItem> list) {
		List<String> titles = new ArrayList<String>();
		for (RingItem ri : list)
			titles.add(ri.getTitle());
		return titles;
	}

	/** The buttons of the tool bar, in layout order. */
	View button(int i) {
		// The tool bar is the first child of the search box's parent, so this depends on the
		// layout's order.
		ViewGroup root = (ViewGroup) rl.findViewById(R.id.search_box).getParent();
		return ((ViewGroup) root.getChildAt(0)).getChildAt(i);
	}

	@Test
	public void startAsksForTheSplashWhichClosesItselfWithOk() throws Exception {
		// The launched activity starts the splash for a result.
		Intent intent = shadowOf(rl).getNextStartedActivityForResult().intent;
		assertEquals(PrikolRingActivity.class.getName(), intent.getComponent().getClassName());
		final Activity splash = Robolectric.buildActivity(PrikolRingActivity.class, intent)
				.setup().get();
		long started = System.currentTimeMillis();
		Host.waitFor(() -> splash.isFinishing());
		// The splash must stay open for more than 1.5 s before finishing.
		assertTrue(System.currentTimeMillis() - started > 1500);
		assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
	}

	@Test
	public void firstListIsDownloadedAndShownNewestFirst() throws Exception {
		assertEquals(NEWEST_FIRST, titles(rl.adapter.getList()));
		// update_msg is formatted with the count as the string "6".
		assertEquals(String.format(rl.getString(R.string.update_msg), "6"),
				ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> rl.getListView().getChildCount() > 0);
		View row = rl.getListView().getChildAt(0);
		assertEquals("Голубой вагон", ((TextView) row.findViewById(R.id.txtTitle)).getText());
		assertEquals("1", ((TextView) row.findViewById(R.id.txtDuration)).getText());
		assertEquals("8", ((TextView) row.findViewById(R.id.txtSize)).getText());
		assertEquals(R.drawable.rate4, shadowOf(((ImageView) row.findViewById(R.id.imgRating))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void updateAddsOnlyTheSongsTheTableLacks() throws Exception {
		SQLiteDatabase db = rl.openOrCreateDatabase("prikols.sqlite", 0, null);
		// Removing one row makes the update add just that song. An equal list afterwards shows
		// that no song was added twice.
		db.execSQL("DELETE FROM rings WHERE file = ?", new Object[] { "antoshka.wav" });
		db.close();
		final RingArrayAdapter before = rl.adapter;
		button(0).performClick();
		// A new adapter object marks the end of the refresh.
		Host.waitFor(() -> rl.adapter != before);
		assertEquals(NEWEST_FIRST, titles(rl.adapter.getList()));
	}

	@Test
	public void sortButtonsOrderTheList() {
		// Buttons 1 to 4 sort by title, rating, date and rating again.
		button(1).performClick();
		assertEquals(Arrays.asList("Антошка", "В траве сидел кузнечик", "Вместе весело шагать",
				"Голубой вагон", "Улыбка", "Чунга-Чанга"), titles(rl.adapter.getList()));
		List<String> byRating = Arrays.asList("Антошка", "Голубой вагон", "Чунга-Чанга",
				"В траве сидел кузнечик", "Улыбка", "Вместе весело шагать");
		button(2).performClick();
		assertEquals(byRating, titles(rl.adapter.getList()));
		button(3).performClick();
		assertEquals(NEWEST_FIRST, titles(rl.adapter.getList()));
		// Button 4 gives the same order as button 2.
		button(4).performClick();
		assertEquals(byRating, titles(rl.adapter.getList()));
	}

	@Test
	public void searchBoxFiltersByTitleInAnyCase() throws Exception {
		EditText box = (EditText) rl.findViewById(R.id.search_box);
		// An upper-case query matches the lower-case "вагон".
		box.setText("ВАГОН");
		Host.waitFor(() -> rl.adapter.getCount() == 1);
		assertEquals("Голубой вагон", rl.adapter.getItem(0).getTitle());
		box.setText("");
		Host.waitFor(() -> rl.adapter.getCount() == 6);
		assertEquals(NEWEST_FIRST, titles(rl.adapter.getList()));
		box.setText("ВАГОН");
		Host.waitFor(() -> rl.adapter.getCount() == 1);
		// A null constraint must also bring back all six songs.
		rl.adapter.getFilter().filter(null);
		Host.waitFor(() -> rl.adapter.getCount() == 6);
	}

	@Test
	public void aboutShowsVersionNameAndSongCount() {
		button(5).performClick();
		// The message joins the version name and the list size.
		assertEquals("Детские песни, версия 1.0\nПесен в списке: 6",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void configPutsTheBannerIntoTheFooterAndAsksForAnInterstitial() {
		// Exactly one config read, made off the main thread.
		assertEquals(1, configReaders.size());
		assertNotSame(Looper.getMainLooper().getThread(), configReaders.get(0));
		// The banner sits two levels below llFooter2.
		assertEquals(rl.findViewById(R.id.llFooter2), rl.adView2.getParent().getParent());
		// The unit ids are read through reflection because the ad classes expose no getters for
		// them.
		assertEquals("stub-banner-1", ReflectionHelpers.getField(rl.adView2, "adUnitId"));
		InterstitialAd interstitial = ReflectionHelpers.getField(rl, "interstitial");
		assertTrue(interstitial.isLoaded());
		assertEquals("stub-interstitial-1", ReflectionHelpers.getField(interstitial, "adUnitId"));
	}

	@Test
	public void sectionsLeadToTheFirstRowOfTheirLetter() {
		Object[] sections = rl.adapter.getSections();
		// One section for each distinct first letter, in alphabetical order.
		assertEquals(Arrays.asList("А", "В", "Г", "У", "Ч"), Arrays.asList(sections));
		for (int i = 0; i < sections.length; i++) {
			int first = 0;
			// Finds the first title with that letter in date order. For example, "В" maps to index
			// 1 ("В траве сидел кузнечик"), not 5.
			while (!NEWEST_FIRST.get(first).startsWith((String) sections[i]))
				first++;
			assertEquals(first, rl.adapter.getPositionForSection(i));
		}
	}

	@Test
	public void dataLayerCopiesClearsFindsAndRefills() throws Exception {
		final dbDataLayer dl = rl.dl;
		assertTrue(dl.findRing("antoshka.wav"));
		assertFalse(dl.findRing("missing.wav"));
		// An existing path counts as reachable; a missing one on the same host does not.
		assertTrue(dl.isHostReachable("http://localhost:8093/ringtones/list.json"));
		assertFalse(dl.isHostReachable("http://localhost:8093/ringtones/missing.json"));
		// Writes the database to the root of external storage under its own name.
		dl.CopyToSdcard();
		File copy = new File(Environment.getExternalStorageDirectory(), "prikols.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		assertEquals(6, DatabaseUtils.queryNumEntries(db, "rings"));
		db.close();
		dl.clearDatabase();
		assertEquals(0, dl.getRingtonesCount());
		final boolean[] done = { false };
		// updateDatabase1 finishes asynchronously and reports through the callback. The
		// one-element array lets the lambda set the flag.
		dl.updateDatabase1(() -> done[0] = true);
		Host.waitFor(() -> done[0]);
		assertEquals(6, dl.getRingtonesCount());
		dl.close();
		// After close, the count reads 0.
		assertEquals(0, dl.getRingtonesCount());
	}
}

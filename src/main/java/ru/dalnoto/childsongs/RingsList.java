/*
 * Shows the song list from the local database, streams the chosen song from the server and moves
 * on to the next song when one finishes. onCreate sets up the single MediaPlayer and the data
 * layer, then builds the adapter through setUpList, at once or after the first download fills the
 * table. A background thread reads a remote JSON config and switches the banner and interstitial
 * ads on or off. The fields playing_id, lastrow and pause are shared by the playback callbacks and
 * the buttons. The adapter must exist before filtering, sorting or auto-advance can work.
 */
package ru.dalnoto.childsongs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RingsList extends ListActivity implements OnErrorListener,
		OnCompletionListener, OnBufferingUpdateListener, OnPreparedListener {
	private static final String WAKE_LOCK_TAG = "ChildrenSongsLockTag";
	static final String APPNAME = "CHILDSONGS";
	/**
	 * Rows read from the table by dbDataLayer.getRingsList; replaced after each update, and each
	 * setUpList builds a new adapter from it.
	 */
	public ArrayList<RingItem> ringslist;
	private ListView listView;
	public dbDataLayer dl;
	private EditText filterText = null;
	public RingArrayAdapter adapter = null;
	/**
	 * Index into adapter.getList(), the current and possibly filtered list, or -1 when nothing has
	 * been picked yet; onCompletion advances it.
	 */
	public int playing_id = -1;
	/**
	 * Set only when onPause interrupts active playback, so onResume restarts just that case and
	 * not a song the user stopped.
	 */
	private boolean pause = false;
	public MediaPlayer mediaPlayer;
	public View lastrow;
	public ProgressDialog mProgressDialog;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final int DIALOG_DOWNLOAD_RINGTONE = 1;
	private PowerManager.WakeLock screenWakeLock;
	private PowerManager.WakeLock dimWakeLock;
	/**
	 * Base folder for song files: the server URL without its last path segment, plus "rings/" (see
	 * onCreate).
	 */
	private String _url;
	/**
	 * Number of rows before the first download, compared with the new row count to report how many
	 * songs arrived.
	 */
	public int s_cnt = 0;

	// ad mob
	public String adMobId;
	public String adMobId2;
	public RelativeLayout adView;
	public AdView adView2;

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pause) {
			mediaPlayer.start();
			pause = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mediaPlayer.isPlaying()) {
			pause = true;
			mediaPlayer.pause();
		}
	}

	public boolean adEnabled = true;
	public boolean adEnabled2 = true;

	/**
	 * Reads the whole config synchronously and joins the lines without newlines. Any failure is
	 * only printed, so the result is an empty string, or partial text if the stream breaks midway.
	 * The JSON parse in onCreate then throws and is caught there.
	 */
	public String getExtraConfig() {
		Log.d(APPNAME, "call getExtraConfig");
		StringBuffer result = new StringBuffer();
		try {
			URL jsonUrl = new URL(getString(R.string.extra_config));
			InputStreamReader isr = new InputStreamReader(jsonUrl.openStream());
			BufferedReader in = new BufferedReader(isr);

			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				result.append(inputLine);
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result.toString();
	}

	private InterstitialAd interstitial;

	/**
	 * Creates a new interstitial on each call; the listener shows it as soon as it has loaded, so
	 * it appears without any further user action.
	 */
	public void showInterstitialAd() {
		Log.d(APPNAME, "call showInterstitialAd");
		interstitial = new InterstitialAd(RingsList.this);
		interstitial.setAdUnitId(adMobId2);
		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				Log.d(APPNAME, "call interstitial.onAdLoaded");
				displayInterstitial();
			}
		});
		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();
		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);
	}

	public void displayInterstitial() {
		Log.d(APPNAME, "call displayInterstitial");
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@SuppressLint("NewApi")
	public CPoint getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		CPoint p = new CPoint();
		// Determine which size API to use
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			try {
				display.getSize(size);
				p.x = size.x;
				p.y = size.y;
			} catch (Exception e) {
				// Fall back to the deprecated getters
				p.x = display.getWidth();
				p.y = display.getHeight();
			}
		} else {
			p.x = display.getWidth();
			p.y = display.getHeight();
		}
		Log.d("SCREEN_SIZE", "" + p.x + "x" + p.y);
		return p;
	}

	/**
	 * Runs only when adMobId is set. It may also start the interstitial, then builds a
	 * SMART_BANNER AdView wrapped in a RelativeLayout pinned to the bottom centre, and appends it
	 * to llFooter2. The banner is made visible and the layout redone once the ad loads. Each call
	 * appends another banner.
	 */
	public void showAdMob() {
		Log.d(APPNAME, "call showAdMob");
		if (adMobId != null) {
			if (adEnabled2) {
				showInterstitialAd();
			}
			getScreenSize();
			AdSize sz = AdSize.SMART_BANNER;
			adView2 = new AdView(this);
			adView2.setAdSize(sz);
			adView2.setAdUnitId(adMobId);

			adView2.setAdListener(new AdListener() {
				public void onAdLoaded() {
					Log.d(APPNAME, "adView2.onAdLoaded");
					super.onAdLoaded();
					adView2.setVisibility(View.VISIBLE);
					runOnUiThread(new Runnable() {
						public void run() {
							adView.requestLayout();
						}
					});
				}
			});

			LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			adView = new RelativeLayout(this);
			adView.setGravity(Gravity.CENTER);
			adView.addView(adView2);
			adView.setLayoutParams(adParams);
			adView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

			AdRequest.Builder adRequest = new AdRequest.Builder();
			AdRequest request = adRequest.build();
			adView2.loadAd(request);
			// The footer container must exist in the ringslist layout, or the cast result is null
			// and addView fails.
			LinearLayout layout = (LinearLayout) findViewById(R.id.llFooter2);
			layout.addView(adView, adParams);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order of steps matters: the content view must exist before findViewById, and
		// mediaPlayer must exist before onResume or onPause run.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringslist);
		// Allows network access on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Intent myIntent = new Intent(this, PrikolRingActivity.class);
		startActivityForResult(myIntent, 0);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// This resource value acts as the default for the null check in showAdMob; the config
		// replaces it when ads are enabled.
		adMobId = getString(R.string.admob_publisher_id);
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The config is read here, off the UI thread.
				final String ecfg = getExtraConfig();
				JSONObject jo;
				try {
					jo = new JSONObject(ecfg);
					// A missing key counts as true. If enableAdMob holds but adMobID or
					// interstitialID is missing, getString throws, the catch below takes over and
					// no ads are shown.
					adEnabled2 = jo.optBoolean("enableAdInterstitial", true);
					if (jo.optBoolean("enableAdMob", true)) {
						adMobId = jo.getString("adMobID");
						adMobId2 = jo.getString("interstitialID");
						// Views may be touched only on the UI thread, so the ad setup is posted
						// back from this worker thread.
						runOnUiThread(new Runnable() {
							public void run() {
								showAdMob();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								adEnabled = false;
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		myThread.start();
		getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		dl = new dbDataLayer(this);
		Pattern p = Pattern.compile("[^/]*$");
		_url = p.matcher(dl.getUrl()).replaceAll("") + "rings/";
		ringslist = dl.getRingsList();
		s_cnt = dl.getRingtonesCount();
		Log.d("RINGS_COUNT", Integer.toString(s_cnt));
		// An empty table needs a download first. The callback counts rows beyond s_cnt, e.g. 0
		// before and 120 after gives a toast with "120", and only then builds the list.
		if (ringslist.size() == 0) {
			dl.updateDatabase(new Runnable() {
				public void run() {
					ringslist = dl.getRingsList();
					if (ringslist.size() - s_cnt > 0) {
						int i = ringslist.size() - s_cnt;
						Toast.makeText(
								getApplicationContext(),
								String.format(getString(R.string.update_msg),
										Integer.toString(i)),
								Toast.LENGTH_SHORT).show();
					}
					setUpList();
				}
			});
		} else
			setUpList();
		filterText = (EditText) findViewById(R.id.search_box);
		// Each keystroke in the search box goes to the adapter's filter through filterTextWatcher.
		filterText.addTextChangedListener(filterTextWatcher);
		filterText.setHeight(0);
	}

	/**
	 * Downloads again without clearing the table first, then rebuilds the adapter from the rows
	 * read back.
	 */
	public void onUpdateDb(View v) {
		dl.updateDatabase(new Runnable() {
			public void run() {
				ringslist = dl.getRingsList();
				setUpList();
			}
		});
	}

	/**
	 * Uses the same rating order as onClickRateSort but keeps the scroll position.
	 */
	public void onClickSearch(View v) {
		adapter.sort(new RingsRateComparator());
	}

	public void onClickTitleSort(View v) {
		listView.smoothScrollToPosition(0);
		adapter.sort(new RingsTitleComparator());
	}

	public void onClickRateSort(View v) {
		listView.smoothScrollToPosition(0);
		adapter.sort(new RingsRateComparator());
	}

	public void onClickDateSort(View v) {
		listView.smoothScrollToPosition(0);
		adapter.sort(new RingsDateComparator());
	}

	public void onClickInfo(View v) {
		// If the package lookup failed, pinfo stays null and the next statement would throw.
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// "{ver}" is replaced first; then the size of adapter.original fills the remaining format
		// placeholder.
		String msg = getString(R.string.about_message).replace("{ver}",
				pinfo.versionName);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.about_title)
				.setMessage(String.format(msg, adapter.original.size()))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Needs the adapter from setUpList; the filtered result is what adapter.getList()
			// later returns for auto-advance.
			adapter.getFilter().filter(s);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Builds a new adapter each time, so any earlier sort order or filter on the list is dropped.
	 */
	public void setUpList() {
		adapter = new RingArrayAdapter(this, ringslist);
		setListAdapter(adapter);

		listView = getListView();

		listView.requestFocus();
		listView.setFastScrollEnabled(true);
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);
		listView.setItemsCanFocus(true);
	}

	/**
	 * When a song is playing, the call only stops and releases the player. Otherwise it builds a
	 * fresh player with the same listeners and starts an asynchronous prepare; playback begins in
	 * onPrepared.
	 */
	public void playRing(String url) {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			} else {
				Log.d("PLAY_URL", url);
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(url);
				// prepareAsync returns at once; an IOException from setDataSource skips this and
				// the stop icon below.
				mediaPlayer.prepareAsync();
				ImageView iv = (ImageView) findViewById(R.id.imgPlay);
				iv.setImageResource(R.drawable.stop);
			}
		} catch (IOException e) {
			Log.v("AUDIOHTTPPLAYER", e.getMessage());
		}
	}

	/**
	 * Returns -1 while paused or stopped, even when playing_id still holds a position.
	 */
	public int getPlayingId() {
		if (mediaPlayer.isPlaying()) {
			return playing_id;
		} else
			return -1;
	}

	/**
	 * Called once the asynchronous prepare from playRing finishes, so start is valid here.
	 */
	public void onPrepared(MediaPlayer mp) {
		try {
			mediaPlayer.start();
			pause = false;
		} catch (Exception e) {
			Log.e("PLAY_ERROR", e.getMessage());
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	public void onCompletion(MediaPlayer mp) {
		// Resets the play icon of the last touched row, then picks, shows and plays the next
		// entry. From onStopPlayClick with playing_id -1, the first test gives 0, the first entry.
		if (lastrow != null) {
			(lastrow.findViewById(R.id.btnMedia))
					.setBackgroundResource(R.drawable.play1);
		}
		pause = false;
		// Moves to the next entry of the current, possibly filtered, list and wraps to 0 after the
		// last one. For example, with 5 entries, position 4 becomes 0.
		if (playing_id < adapter.getList().size() - 1)
			playing_id++;
		else
			playing_id = 0;
		TextView tv = (TextView) findViewById(R.id.txtPlayedTitle);
		tv.setText(adapter.getList().get(playing_id).getTitle());

		playRing(_url + adapter.getList().get(playing_id).getFile());
	}

	/**
	 * Returning false means the error is not consumed, so MediaPlayer then calls onCompletion,
	 * which moves on to the next song.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.v("ERROR", "MEDIA ERROR SERVER DIED " + extra);
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Toast.makeText(this, R.string.mediaplayer_error,
					Toast.LENGTH_LONG).show();
			Log.v("ERROR", "MEDIA ERROR UNKNOWN " + extra);
			break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Log.v("ERROR", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK "
					+ extra);
			break;
		}
		return false;
	}

	/**
	 * Hands the URL and the dialog id to DownloadFileAsync, which runs outside this class.
	 */
	public void startDownload(String url, int dialogType) {
		new DownloadFileAsync(this, dialogType).execute(url);
	}

	/**
	 * Both known ids build the same non-cancelable horizontal progress dialog and keep it in
	 * mProgressDialog; they differ only in the message. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.downloading_msg));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		case DIALOG_DOWNLOAD_RINGTONE:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.downloading_ringtone));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}

	/**
	 * Toggles between pause and play, and keeps the footer icon and the last row's button in step
	 * with the new state.
	 */
	public void onStopPlayClick(View v) {
		ImageView iv = (ImageView) findViewById(R.id.imgPlay);
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			iv.setImageResource(R.drawable.play);
			if (lastrow != null)
				(lastrow.findViewById(R.id.btnMedia))
						.setBackgroundResource(R.drawable.play1);
		} else {
			// Nothing played yet (-1): onCompletion starts the first entry; otherwise resumes.
			if (playing_id >= 0) {
				mediaPlayer.start();
			} else {
				onCompletion(mediaPlayer);
			}
			iv.setImageResource(R.drawable.stop);
			if (lastrow != null)
				(lastrow.findViewById(R.id.btnMedia))
						.setBackgroundResource(R.drawable.stop1);
		}
	}
}

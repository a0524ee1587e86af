/*
 * List adapter for ringtone rows: it sorts entries newest first, builds an alphabetical section
 * index for fast scrolling and filters by title. Each row shows title, size, duration and a rating
 * image. A row click checks free space before offering the actions dialog, and a play button
 * drives the hosting RingsList's media player. That activity supplies the base URL, the player,
 * the playing position and the last played row.
 */
package ru.dalnoto.childsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class RingArrayAdapter extends ArrayAdapter<RingItem> implements SectionIndexer {
	private final Activity context;
	private final List<RingItem> list;
	/**
	 * Unfiltered copy of the full list; the filter only reads it, while the displayed list shrinks
	 * and grows.
	 */
	public List<RingItem> original;
	private RingItem selected;
	private LayoutInflater inflator;
	String[] sections;
	HashMap<String, Integer> alphaIndexer;
	private Filter filter;

	public List<RingItem> getList() {
		return list;
	}
	
	public RingItem getSelected() {
		return selected;
	}

	private String _url;
	
	public static class ViewHolder {
		TextView title;
		TextView duration;
		TextView size;
		ImageView rating;
	}
	
	
	public RingArrayAdapter(Activity context, List<RingItem> list) {
		super(context, R.layout.ringrow, list);
		// Sorts in place the caller's list, which is also the list the adapter displays.
		Collections.sort(list, new RingsDateComparator());
		this._url = ((RingsList) context).getUrl();
		this.context = context;
		this.list = list;
		this.original = new ArrayList<RingItem>(list);
		inflator = context.getLayoutInflater();
		
		// first position of each upper-cased initial letter
		alphaIndexer = new HashMap<String, Integer>();
		int size = list.size();
		// Walking backwards makes the last put for each letter its lowest index. With titles Ax,
		// Bx, Ay at 0, 1, 2, A maps to 2, then B to 1, then A to 0. An empty title makes substring
		// throw.
		for (int x = size - 1; x >= 0; x--) {
			RingItem s = list.get(x);
			String ch = s.getTitle().substring(0, 1);
			ch = ch.toUpperCase();
			alphaIndexer.put(ch, x);
		}
		Set<String> sectionLetters = alphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			view = inflator.inflate(R.layout.ringrow, null);
		}
		
		// A fresh holder is built on every call and never stored on the view, so each row repeats
		// the findViewById lookups.
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView)view.findViewById(R.id.txtTitle);
		holder.duration = (TextView)view.findViewById(R.id.txtDuration);
		holder.size = (TextView)view.findViewById(R.id.txtSize);
		holder.rating = (ImageView)view.findViewById(R.id.imgRating);
		
		RingItem ri = list.get(position);
		holder.title.setTag(ri);
		holder.title.setText(ri.getTitle());
		holder.size.setText(Integer.toString(ri.getSize()));
		holder.duration.setText(Integer.toString(ri.getDuration()));
		
		int rating = ri.getRating();
		// Ratings 1 to 5 map to their star images; any other value, including 0, shows the empty
		// image.
		switch (rating) {
			case 1:
				rating = R.drawable.rate1;
				break;
			case 2:
				rating = R.drawable.rate2;
				break;
			case 3:
				rating = R.drawable.rate3;
				break;
			case 4:
				rating = R.drawable.rate4;
				break;
			case 5:
				rating = R.drawable.rate5;
				break;
			default:
				rating = R.drawable.empty;
		}
		holder.rating.setImageResource(rating);
		RingsList rl = (RingsList) context;
		
		if (position == rl.getPlayingId()) {
			view.findViewById(R.id.btnMedia).setBackgroundResource(R.drawable.stop1);
		} else {
			view.findViewById(R.id.btnMedia).setBackgroundResource(R.drawable.play1);
		}
		
		Log.d("GET_VIEW", "ID: " + ri.getId() + " " +  rl.getPlayingId());
		View.OnClickListener rowListener = new View.OnClickListener() {

			public void onClick(View v) {
				RingItem ri = (RingItem)((TextView)v.findViewById(R.id.txtTitle)).getTag();
				Log.d("CLICK", ((TextView)v.findViewById(R.id.txtTitle)).getText().toString());
				selected = ri;
				// Free space in kilobytes is compared with the item's size. When it is smaller,
				// only a toast is shown and the actions dialog stays closed.
				double fs = getSdcardFreeSpace();
				if (fs < ri.getSize()) {
					Toast.makeText(
							context, 
							String.format(
								context.getString(R.string.err_no_free_space), fs
							), 
							Toast.LENGTH_LONG).show();					
				}
				else {
					ShowActionsDialog();
				}
			}
		};
		view.setOnClickListener(rowListener);
		
		
		View.OnClickListener playListener = new View.OnClickListener() {

			public void onClick(View v) {
				
				RingsList rl = (RingsList) context;
				if (rl.lastrow != null) {
					rl.lastrow.findViewById(R.id.btnMedia).setBackgroundResource(R.drawable.play1);
				}
				
				View row = (View)v.getParent();
				RingItem ri = (RingItem)row.findViewById(R.id.txtTitle).getTag();
				Log.d("PLAY", ((TextView)row.findViewById(R.id.txtTitle)).getText().toString());
				Toast.makeText(context, ri.getTitle() + "\n" + ri.getFile(), Toast.LENGTH_SHORT).show();
				try {
				    // Three cases: a playing track is paused, and a paused track on the same row
				    // resumes. A different row starts a new track from the base URL plus file name
				    // and becomes lastrow. A track playing on another row is paused first, then
				    // replaced.
				    if (rl.mediaPlayer.isPlaying()) {
						rl.mediaPlayer.pause();
						row.findViewById(R.id.btnMedia).setBackgroundResource(R.drawable.play1);
						((ImageView)context.findViewById(R.id.imgPlay)).setImageResource(R.drawable.play);
					} 
				    else
						if (rl.lastrow == row) {
							((ImageView)context.findViewById(R.id.imgPlay)).setImageResource(R.drawable.stop);
							row.findViewById(R.id.btnMedia).setBackgroundResource(R.drawable.stop1);
							rl.mediaPlayer.start();
						}
				    	
				    if (rl.lastrow != row) {
				    	rl.playing_id = position;	
				    	rl.playRing(_url + ri.getFile());
						row.findViewById(R.id.btnMedia).setBackgroundResource(R.drawable.stop1);
						((TextView)context.findViewById(R.id.txtPlayedTitle)).setText(ri.getTitle());
						rl.lastrow = row;
				    }
			    } 
				catch (Exception e) {
					Log.d("ONPLAYCLICK", "" + e.getMessage());
				}

			}
		};
		view.findViewById(R.id.btnMedia).setOnClickListener(playListener);
		
		return view;
	}
	
	public void ShowActionsDialog() {
		new AlertDialog.Builder(context)
		.setTitle(R.string.actions_title)
        .setItems(R.array.ring_actions, new DialogInterface.OnClickListener() {
		// Indices below 4 start a download of the selected item's full URL with that index; any
		// later list entry does nothing.
		public void onClick(DialogInterface dialog, int which) {
			// 0 - ringtone
			// 1 - notification
			// 2 - alarm
			// 3 - download to music
			if (which < 4) {
				((RingsList)context).startDownload(_url + selected.getFile(), which);
				Log.d("ACTIONS", Integer.toString(which) + " " + _url + selected.getFile());
			}
		}
		}).show();
	}

	public int getPositionForSection(int section) {
		// Returns the first list position whose title starts with that section's letter, as built
		// in the constructor.
		return alphaIndexer.get(sections[section]);
	}

	public int getSectionForPosition(int position) {
		return 0;
	}

	public Object[] getSections() {
		return sections;
	}

	@Override
	public Filter getFilter(){
		if (filter == null) {
			filter = new RingNameFilter();
		}
		return filter;
	}  
	
	private class RingNameFilter extends Filter{
		
		/**
		 * Case-insensitive substring search over original, so each new constraint filters the full
		 * set rather than the previous result. A null or empty constraint restores every entry.
		 */
		protected FilterResults performFiltering(CharSequence constraint) {
			// Called with null when the filter is cleared.
			if (constraint != null)
				constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if(constraint != null && constraint.toString().length() > 0){
				List<RingItem> founded = new ArrayList<RingItem>();
				for(RingItem t : original)
				{
					if (t.getTitle().toLowerCase().contains(constraint))
					{
						founded.add(t);
					}
				}
				result.values = founded;
				result.count = founded.size();
			}
			else {
				result.values = original;
				result.count = original.size();
			}
			return result;
		}
		
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// clear and add rewrite the adapter's displayed list, which is why original is kept as
			// a separate copy.
			clear();
			List<RingItem> resultList = (List<RingItem>)results.values;
			for(RingItem o : resultList){
                add(o);
            }
            notifyDataSetChanged();
		}
		
	}
	
    public double getSdcardFreeSpace(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Available blocks times block size gives bytes, and dividing by 1024 gives kilobytes:
        // 1000 blocks of 4096 bytes give 4000.0.
        double kbAvailable = (((double)stat.getAvailableBlocks() * stat.getBlockSize())/1024);
        return kbAvailable;
    }    

}

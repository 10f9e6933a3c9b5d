/*
 * Shows the playlist, colors the playing song, and lets a tap on each row's icon flip that song's
 * add flag. The list is the caller's own ArrayList, held by reference and refilled in place by
 * changeList. The playing song is marked by a flag on the Song: getPlayIndex prefers that flag and
 * falls back to the "Index" value saved in SharedPreferences, and setPlayIndex writes both.
 * changeList uses the play index to carry the playing mark across a list replacement by matching
 * song names.
 */
package com.telvitor.zhendaen.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.zhendaen.R;
import com.telvitor.zhendaen.entity.Song;
import com.telvitor.zhendaen.util.MusicUtil;
import com.telvitor.zhendaen.util.SharedPreferencesUtil;

import java.util.ArrayList;

public class MusicListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Song> list;
	private OnSongSelectedListener listener = null;
	
	public MusicListAdapter(Activity context, ArrayList<Song> list) {
		this.context = context;
		this.list = list;
	}

	public ArrayList<Song> getList() {
		return list;
	}
	
	/**
	 * Remembers the name at the current play index, refills the list, and marks any incoming song
	 * with an equal name as playing. An out-of-range index falls back to 0, so a saved index of 5
	 * with three songs uses the first song's name. An empty current list just takes the new songs
	 * as they are.
	 */
	public void changeList(ArrayList<Song> list) {
		int index = getPlayIndex();
		if (index < 0 || index >= this.list.size()) {
			index = 0;
		}
		if(this.list.size() != 0) {
			String song = this.list.get(index).getSong();
			this.list.clear();
			for (Song s : list) {
				if(s.getSong().equals(song)) {
					s.setPlaying(true);
				}
				this.list.add(s);
			}
		} else {
			this.list.addAll(list);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the first song whose playing flag is set; if no song is flagged it returns the saved
	 * "Index", or -1 when nothing was saved.
	 */
	public int getPlayIndex() {
		
		for(int i= 0; i < list.size(); i++) {
			if(list.get(i).isPlaying()) {
				return i;
			}
		}
		return SharedPreferencesUtil.getValue(context, "Index", -1);
	}
	
	/**
	 * Every playing flag is cleared first so only one song ends up marked; index must be a valid
	 * position in the list.
	 */
	public void setPlayIndex(int index) {
		for(Song s : list) {
			s.setPlaying(false);
		}
		SharedPreferencesUtil.putValue(context, "Index", index);
		list.get(index).setPlaying(true);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Song getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_add_music_list, null);
			holder.song = convertView.findViewById(R.id.tv_song_name);
			holder.ivAdd = convertView.findViewById(R.id.iv_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Song song = list.get(position);
		
		holder.song.setText(song.getSong().toString());
		// The text color is set on every bind because recycled rows keep the previous row's color.
		if(song.isPlaying()) {
			holder.song.setTextColor(Color.parseColor("#F1713A"));
		} else {
			holder.song.setTextColor(Color.WHITE);
		}
		MusicUtil.formatTime(song.getDuration());
		Drawable drawable = null;
		// Added songs show ic_wrong; the others show ic_unselect tinted white.
		if(song.isAdd()){
			 drawable = context.getResources().getDrawable(R.drawable.ic_wrong);
			
		}else{
			 drawable = context.getResources().getDrawable(R.drawable.ic_unselect);
			 drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}
		holder.ivAdd.setImageDrawable(drawable);
		
		// Only the icon takes the tap here, and the listener is replaced on each bind to capture
		// this row's position and song.
		holder.ivAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the flag, reports the new state to the listener if one is set, then
				// redraws so the icon follows.
				if(song.isAdd()){
					list.get(position).setAdd(false);
					if (listener != null) {
						listener.selected(false);
					}
				}else{
					list.get(position).setAdd(true);
					if (listener != null) {
						listener.selected(true);
					}
				}
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
		
	class ViewHolder {
		TextView song;
		ImageView ivAdd;
	}
	
	public interface OnSongSelectedListener {
		public void selected(boolean selected);
	}
	
	public void setOnSongSelectedListener(OnSongSelectedListener listener) {
		this.listener = listener;
	}
}

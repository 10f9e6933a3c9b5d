/*
 * Shows a list of songs, each with an icon that shows whether the song is marked as added, and
 * lets a tap on a row flip that mark. updateList copies the caller's songs into a list the adapter
 * owns, so later edits to the passed list do not reach the rows, while getList hands out that
 * internal list itself. A row tap flips the song's add flag, reports the new state to the
 * registered listener if there is one, and redraws. selectionAll sets every flag to true without
 * calling the listener.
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

import java.util.ArrayList;
import java.util.List;

public class AllMusicListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Final and only refilled in place, so a reference obtained from getList stays attached to the
	 * adapter across updateList calls.
	 */
	private final List<Song> list = new ArrayList<Song>();
	private OnSongSelectedListener listener = null;
	
	public AllMusicListAdapter(Activity context) {
		this.context = context;
	}

	public void updateList(List<Song> list) {
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}
	
	public List<Song> getList() {
		return list;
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
		// The id is just the position, so ids move when the list is refilled.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// With no recycled row the layout is inflated once and its child views are cached in a
		// holder stored as the tag; recycled rows reuse that holder.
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
		MusicUtil.formatTime(song.getDuration());
		// The icon is chosen on every bind because a recycled row still shows the previous song's
		// icon.
		Drawable ic = null;
		if(song.isAdd()){
			 ic = context.getResources().getDrawable(R.drawable.ic_ok);
			
		}else{
			 ic = context.getResources().getDrawable(R.drawable.ic_unselect);
			 // SRC_ATOP keeps the drawable's alpha shape and paints white over its opaque pixels.
			 ic.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}
		holder.ivAdd.setImageDrawable(ic);
		
		// A new listener is set on each bind so it captures this row's position and song; the
		// whole row is the tap target.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For an unmarked song a tap runs setAdd(true) and then selected(true);
				// notifyDataSetChanged then redraws the row with the other icon.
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
		
	/**
	 * Redraws once after marking every song; the selection listener is not told about this change.
	 */
	public void selectionAll() {
		for (Song s : list) {
			s.setAdd(true);
		}
		notifyDataSetChanged();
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

/*
 * Binds RecyclerView rows to a Playlist. Each row shows the track title, shows its description
 * only when it has text, and shows a play or pause icon only on the playlist's current index,
 * according to playlist.playbackState. Clicks and context-menu requests go to the listeners as
 * adapter positions. setPlaylist swaps the list and rebinds every row.
 */
package com.bellarix.lagurara;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, on the current track, its playback state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int index);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// No diff is computed, so every visible row rebinds after a swap.
		notifyDataSetChanged();
	}

	/** The AudioItem at the position, or null. */
	public Object getItem(int position) {
		// Typed as Object although the value is an AudioItem; null while no playlist is set.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Zero rows without a playlist, so onBindViewHolder never runs then and can read playlist
		// without a null check.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are attached once per holder, not per bind. They read the position at event
		// time through getAdapterPosition, so a recycled row reports the row it currently shows.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				// NO_POSITION comes while the row is being removed or a layout is pending; such a
				// click is dropped.
				if (clickListener != null && position != RecyclerView.NO_POSITION) {
					clickListener.onTrackSelected(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				if (menuListener != null && position != RecyclerView.NO_POSITION) {
					menuListener.onCreateTrackContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// Both null and "" hide the description with GONE, so it takes no space in the row.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		int icon = 0;
		// Only the current row gets an icon. Preparing shows the play icon like Playing, and
		// Stopped shows none.
		if (position == playlist.currentIndex()) {
			switch (playlist.playbackState) {
			case Preparing:
			case Playing:
				icon = R.drawable.ic_play;
				break;
			case Paused:
				icon = R.drawable.ic_pause;
				break;
			default:
				break;
			}
		}
		// A holder may be recycled from the current row, so the icon is always set or hidden here;
		// otherwise it would keep a stale icon.
		if (icon != 0) {
			holder.state.setImageResource(icon);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space in the row.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			// These ids must exist in rowLayout; otherwise findViewById returns null and binding
			// fails.
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			state = row.findViewById(R.id.row_state);
		}
	}
}

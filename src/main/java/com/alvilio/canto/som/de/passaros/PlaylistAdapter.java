/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist directly, and
 * onCreateViewHolder inflates the row layout given at construction. onBindViewHolder fills the
 * title and description and marks the row selected when the playlist reports that position
 * selectable. Each row holder passes taps and context-menu requests, with its adapter position, to
 * whichever listeners were given, so the screen decides what they do. setPlaylist swaps the data
 * and redraws every row.
 */
package com.alvilio.canto.som.de.passaros;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in list order, one row per track from the screen's row layout
 * (ids row_title, row_description, row_icon). The current track's row and icon are selected,
 * which the icon's tint shows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Gets the row's position at tap time, which can differ from the position it was bound at if
     * the list changed since.
     */
    public interface TrackClickListener {
        void onTrackSelected(int index);
    }

    public interface TrackContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Passing null empties the list, since getItemCount then gives 0; notifyDataSetChanged rebinds
     * every row because no finer change is known.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With a null playlist no row is ever bound, which is why onBindViewHolder can call
        // playlist.isSelectable without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself; the parent is still
        // passed so the row's layout params resolve against it.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        // A row layout may leave out the description view, in which case findViewById gave null
        // here.
        if (holder.description != null) {
            holder.description.setText(description);
            // A null or empty description hides the view with GONE so it takes no space; a track
            // with description "" shows only its title.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Selection is set both ways on every bind, so a recycled row that last showed the current
        // track is cleared when it shows another one.
        boolean current = playlist.isSelectable(position);
        holder.itemView.setSelected(current);
        if (holder.icon != null) {
            holder.icon.setSelected(current);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TintableImageView icon;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            icon = (TintableImageView) row.findViewById(R.id.row_icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (menuListener != null) {
                menuListener.onCreateRowContextMenu(menu, getAdapterPosition());
            }
        }
    }
}

/*
 * Binds a Playlist, which may be null, to a RecyclerView: the row count and each row's text come
 * from it, and a null playlist gives an empty list. Rows are inflated from the layout resource
 * passed to the constructor. Each TrackHolder registers itself as its row's click and context-menu
 * listener, and turns each event into the row's current adapter position before it calls the
 * matching listener. The play-state icon reflects the playlist as of the row's last bind.
 * setPlaylist swaps the data and rebinds every row.
 */
package com.garmevan.cakmade;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows. A click on a row and a long-press (the row's context menu)
 * go to the listeners with the row's position. The current track's row shows whether the
 * playlist is playing or paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Receives the row's position at the time of the click; it is never called with NO_POSITION.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Receives the menu being built, to add items to, and the position of the long-pressed row.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * The layout must contain views with the ids track_title_text, track_description_text and
     * play_state, since TrackHolder looks them up and uses them without null checks.
     */
    private final int rowLayout;
    /**
     * Null is allowed: getItemCount then returns 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in size, contents and current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so that the row's layout params are resolved.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // Empty strings overwrite a recycled row's old text when there is no item.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");

        // Only the current track shows a state: playing (or about to) or paused.
        int icon = 0;
        if (playlist != null && position == playlist.getCurrentIndex()) {
            if (playlist.state == AudioService.PlaybackState.Playing
                    || playlist.state == AudioService.PlaybackState.Preparing) {
                icon = R.drawable.ic_play_arrow_black_24dp;
            } else if (playlist.state == AudioService.PlaybackState.Paused) {
                icon = R.drawable.ic_pause_black_24dp;
            }
        }
        // Zero means no icon, for example for the current track in any state other than Playing,
        // Preparing or Paused. INVISIBLE keeps the icon's space, so the text does not shift, and
        // it also hides an icon left on a recycled row.
        if (icon != 0) {
            holder.playState.setImageResource(icon);
            holder.playState.setVisibility(View.VISIBLE);
        } else {
            holder.playState.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One row. A long-press opens the activity's context menu for this row, so the items the
     * listener adds come back to the activity's onContextItemSelected.
     */
    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_title_text);
            description = (TextView) row.findViewById(R.id.track_description_text);
            playState = (ImageView) row.findViewById(R.id.play_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Is NO_POSITION while the row is being removed or a data change is still waiting for
            // layout, so such clicks are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Like clicks, a long-press on a row with no valid position adds nothing to the menu.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}

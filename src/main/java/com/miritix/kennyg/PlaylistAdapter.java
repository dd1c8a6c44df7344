/*
 * Binds a Playlist's items to RecyclerView rows inflated from a layout given by the caller, and
 * hands taps and context-menu creation to the screen's listeners with the row's adapter position.
 * setPlaylist() swaps the list and rebinds every row; with no list, there are no rows. Only the
 * row whose position equals the playlist's current index shows the state icon, drawn from the
 * playlist's playbackState.
 */
package com.miritix.kennyg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, on the current track's row, the list's playback
 * state. A tap and a long-press (context menu) are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Null means no rows: getItemCount() then returns 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since both the items and the current row may differ.
        notifyDataSetChanged();
    }

    /** The item at position, null when there is no playlist or no such item. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        return new Holder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Binding only runs for positions below getItemCount(), which is 0 without a playlist, so
        // playlist is set here and the current-index check below can use it.
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? null : item.title);
        String description = item == null ? null : item.description;
        holder.description.setText(description);
        // GONE collapses an empty description, so the row doesn't keep a blank line.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // The current track's row shows the list's state: pause while paused, play otherwise,
        // dimmed while stopped (the track Play would start).
        if (position == playlist.getCurrentIndex()) {
            AudioService.PlaybackState state = playlist.playbackState;
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            // Alpha 0.4 dims the icon while Stopped; any other state draws it fully opaque.
            holder.state.setAlpha(state == AudioService.PlaybackState.Stopped ? 0.4f : 1f);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the icon's space so titles line up. A recycled holder
            // needs this reset or it would keep another row's icon.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Non-static, so it can reach the adapter's listeners. Each holder registers itself for clicks
     * and context menus on its own row.
     */
    public class Holder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;

        Holder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() may be RecyclerView.NO_POSITION (-1) while an update is
            // pending, and getItem() returns null for that position.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

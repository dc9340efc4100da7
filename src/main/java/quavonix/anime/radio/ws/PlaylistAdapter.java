/*
 * Shows a Playlist in a RecyclerView, one row per AudioItem. Each row's RowHolder reports taps and
 * context-menu requests back by the row's current adapter position. setPlaylist swaps the data and
 * redraws every row. Binding reads the playlist's current index and its state, so only the current
 * row gets state text and the activated look.
 */
package quavonix.anime.radio.ws;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The screens' track list. A row (the screen's row layout) shows its track's title (R.id.row_title)
 * and description (R.id.row_description); the row at the playlist's current index shows the
 * player's state (R.id.row_state). A tap goes to the ItemClickListener, a long press opens the
 * screen's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * An inner, non-static class, so it can reach the adapter's two listeners. It registers itself
     * on its row for both clicks and context menus.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            state = (TextView)row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Returns NO_POSITION while the row is being removed or the data changed before the
            // next layout, so stale taps are dropped. A null listener also drops them.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null)
                itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // When skipped, the menu opens with no items from the listener.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, and setPlaylist can replace it at any time.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because no finer change is known.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null for a null playlist or an index outside it, rather than throwing.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which does not check for null, is
        // not reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent applies the row layout's layout params, and attachToRoot false leaves
        // adding the row to RecyclerView.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description is GONE, not just blank, so the row closes up to the title.
        holder.description.setVisibility((item.description != null && item.description.length() > 0) ? View.VISIBLE : View.GONE);
        // Rows are recycled, so a non-current row must clear the text, or the state of a row that
        // was current earlier would linger.
        if (playlist.isCurrentIndex(position))
            holder.state.setText(stateText(playlist.state));
        else
            holder.state.setText("");
        // Reset on every bind for the same reason as the state text.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Returns a string resource id, which setText(int) loads. Any state other than Preparing,
     * Playing or Paused shows as stopped.
     */
    private int stateText(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return R.string.playlist_state_preparing;
            case Playing:
                return R.string.playlist_state_playing;
            case Paused:
                return R.string.playlist_state_paused;
            default:
                return R.string.playlist_state_stopped;
        }
    }
}

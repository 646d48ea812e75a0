/*
 * A RecyclerView adapter over a Playlist it does not own: the row count and each row come from the
 * list at bind time, and setPlaylist swaps the list and rebinds everything. Listeners are wired
 * once per view holder in onCreateViewHolder and look up the holder's position only when they
 * fire, so recycled rows report the track they show now. onBindViewHolder picks a title fallback
 * and sets the state marker from the list's current index and playerState.
 */
package com.mivorio.dev614087.app992430;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the shared Playlist: title, description, and on the current track's row
 * a marker showing the state the audio service wrote into the list. A tap and a long press go to
 * the screen's listeners with the row position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface TrackClickListener {
        /**
         * @param position the row, or RecyclerView.NO_POSITION when it has just gone
         */
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        /**
         * Adds the row's items to its long-press menu.
         */
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the row's three views so binding does not search the layout again; the row layout
     * must contain row_title, row_description and row_state.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final so setPlaylist can replace it; while it is null the adapter shows no rows and
     * getItem returns null.
     */
    private Playlist playlist;

    /**
     * @param playlist the list to show; null shows no rows
     */
    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row because the new list may differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * @return the track at position, or null when there is none
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time instead of capturing the bind position,
                // which goes stale after inserts or moves; it is NO_POSITION for a row being
                // removed.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu is built on each long press, so the listener gets the row's position at
                // that moment.
                menuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item.title;
        // The title falls back to the uri, then to the no-title string: an item with title "" and
        // uri "tone_a.wav" shows "tone_a.wav".
        if (title == null || title.length() == 0) {
            title = item.uri;
        }
        if (title == null || title.length() == 0) {
            title = context.getString(R.string.track_has_no_title);
        }
        holder.title.setText(title);
        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            // GONE lets a row without a description shrink to the title alone.
            holder.description.setVisibility(View.GONE);
        }
        if (playlist.isCurrentIndex(position)) {
            holder.state.setImageResource(getStateDrawable(playlist.playerState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space so titles line up on every row, whether or not
            // the row is the current track.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    private static int getStateDrawable(AudioService.PlaybackState state) {
        switch (state) {
            case Playing:
                return R.drawable.ic_row_playing;
            case Paused:
                return R.drawable.ic_row_paused;
            case Preparing:
                return R.drawable.ic_row_preparing;
            // Any other state still marks the current row, with the plain marker.
            default:
                return R.drawable.ic_row_current;
        }
    }
}

/*
 * Adapts a Playlist to a RecyclerView, building one row per track and highlighting the current one
 * with a bold title and a tinted background. Rows hold no position of their own: taps and long
 * presses ask the holder for its adapter position when they happen and pass it to the two
 * listeners given to the constructor. The playlist can be swapped at any time, and setPlaylist
 * rebinds every row.
 */
package com.selberia.radiokediri;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    /**
     * Fills the context menu that a long press on a row opens.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public AudioTrackAdapter(Context context, TrackSelectListener selectListener,
                             ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Rebinds every row, since the adapter does not know which rows changed; passing null empties
     * the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return The track at the position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as zero rows, so no row is bound while no playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.get(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        // Both styles are set on every bind because holders are recycled, so a row that once
        // showed the current track would otherwise keep its bold title.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Colour 0 is fully transparent, which clears a tint left on a recycled row.
        holder.itemView.setBackgroundColor(current ? 0x331565C0 : 0);
    }

    /**
     * One row: the title and description of a track.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * The row's own view is the click and context-menu source, so both events reach the
         * adapter's listeners with the position the row holds at that moment, not the one it was
         * bound at.
         */
        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Turns the Playlist into rows: onCreateViewHolder builds each row's view and its click and
 * long-press handlers once, and onBindViewHolder fills it from the playlist item each time the row
 * is shown at a position. Both handlers read the position last bound into the holder, so they
 * follow whichever station the reused row now shows. A null playlist shows no rows, and
 * setPlaylist swaps the data and redraws every row.
 */
package os.useful.radio.manele.romania;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's stations, a row each with title and description. The current station's row is
 * selected and the playing one's activated (see drawable/track_row_background).
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnMenuBuildListener {
        void buildTrackMenu(ContextMenu menu, int trackIndex);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Written by each bind and read by the click and menu handlers, because one holder is
         * reused for many positions.
         */
        int position;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_item_title);
            description = (TextView) itemView.findViewById(R.id.track_item_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener selectedListener;
    private final OnMenuBuildListener menuListener;
    /**
     * May be null; getItem then gives null and getItemCount 0.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnItemSelectedListener selectedListener,
                            OnMenuBuildListener menuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so the new playlist's current index and player state show too.
        notifyDataSetChanged();
    }

    /** The station at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With zero rows the RecyclerView asks for no bind, which is why onBindViewHolder reads
        // the playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.track_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedListener.onItemSelected(holder.position);
            }
        });
        // A long press opens the context menu; its choice reaches the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.buildTrackMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is GONE, so the row holds the title alone.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        AudioService.State state = playlist.playerState;
        holder.itemView.setSelected(current);
        // Example: the current station with state Paused is selected but not activated; with
        // Preparing or Playing it is both.
        holder.itemView.setActivated(current
                && (state == AudioService.State.Playing || state == AudioService.State.Preparing));
    }
}

package cloud.torviria.ahmedneinaa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item with its name and its cache or playback state. A tap reports the row's
 * position to the click listener; a long press opens the row's context menu, which the context
 * menu listener fills and whose choice reaches the activity's onContextItemSelected.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder>
{
    public interface EpisodeClickListener
    {
        void onEpisodeClick(int position);
    }

    public interface EpisodeContextMenuListener
    {
        void onEpisodeContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView titleView;
        final TextView statusView;

        RowHolder(View row)
        {
            super(row);
            titleView = row.findViewById(R.id.episode_row_title);
            statusView = row.findViewById(R.id.episode_row_status);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeContextMenuListener contextMenuListener;
    private Playlist playlist;
    private EpisodeList episodeList;
    private AudioCacheService cacheService;

    /** cacheService may be null until the cache service is bound. */
    public EpisodeAdapter(Context context,
                          EpisodeClickListener clickListener,
                          EpisodeContextMenuListener contextMenuListener,
                          Playlist playlist,
                          AudioCacheService cacheService)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.cacheService = cacheService;
        setPlaylist(playlist);
    }

    /** The item of a row, or null when no such row is shown. */
    public Object getItem(int position)
    {
        return episodeList != null ? episodeList.get(position) : null;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A null playlist leaves no rows, so through this method onBindViewHolder, which reads
        // playlist, only runs with one set.
        setEpisodeList(playlist != null ? new EpisodeList(playlist) : null);
    }

    /** The rows are built again from the playlist, so rows dropped while unbound come back. */
    public void setCacheService(AudioCacheService cacheService)
    {
        this.cacheService = cacheService;
        setPlaylist(playlist);
    }

    /** null drops the rows. */
    public void setEpisodeList(EpisodeList episodeList)
    {
        this.episodeList = episodeList;
        // Every row is redrawn because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return episodeList != null ? episodeList.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context)
                .inflate(R.layout.podcast_episode_row, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at the time of the tap, not when the holder was created,
                // since a holder is reused for other rows.
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        // The row's own menu listener makes it long-clickable; the menu goes through the window,
        // so a chosen entry reaches the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo)
            {
                // Like the tap, this reads the holder's position when the menu opens.
                contextMenuListener.onEpisodeContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * The state is the cache service's record of the item; the row the playlist is playing or
     * paused on shows that instead.
     */
    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = episodeList.get(position);
        // Until the service is bound, every row shows NONE.
        CacheItem.CacheItemState state = cacheService != null ?
                cacheService.getItemState(item.url) : CacheItem.CacheItemState.NONE;

        // Only the playlist's current row can show PLAYING or PAUSED. While playing, STREAMING is
        // kept so a streamed item still reads as streaming. Paused overrides any cache state, and
        // other playback states leave the cache state shown.
        if (playlist.isCurrentIndex(position))
        {
            if (playlist.playbackState == AudioService.State.Playing
                    && state != CacheItem.CacheItemState.STREAMING)
                state = CacheItem.CacheItemState.PLAYING;
            else if (playlist.playbackState == AudioService.State.Paused)
                state = CacheItem.CacheItemState.PAUSED;
        }

        holder.titleView.setText(item.name);
        holder.statusView.setText(state.getLabel(context));
    }
}

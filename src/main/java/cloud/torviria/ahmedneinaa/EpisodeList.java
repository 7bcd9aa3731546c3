package cloud.torviria.ahmedneinaa;

/**
 * The rows an EpisodeAdapter shows: the items of one playlist, in playlist order. It reads the
 * playlist each time, so a change of the playlist's items shows on the next bind.
 */
public class EpisodeList
{
    private final Playlist playlist;

    public EpisodeList(Playlist playlist)
    {
        // This holds the playlist itself and no copy of its items, so size and get reflect its
        // current contents.
        this.playlist = playlist;
    }

    public int size()
    {
        return playlist.size();
    }

    public AudioItem get(int position)
    {
        return playlist.getItem(position);
    }
}

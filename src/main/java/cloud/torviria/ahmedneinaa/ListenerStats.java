package cloud.torviria.ahmedneinaa;

/**
 * Listener statistics of a live stream, as its server's statistics page (7.html) gives them:
 * "current,status,peak,max,unique,bitrate,title".
 */
public class ListenerStats {
    /**
     * This instance is compared by identity, so a new all-zero ListenerStats does not count as
     * empty.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    public final int status;
    public final int currentListeners;
    /** The server's listener limit (the page's max). */
    public final int listenerCapacity;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String name;

    /**
     * The arguments follow the page's order: current, status, peak, max, with unique not kept.
     * listenerCapacity and maxListeners both take max.
     */
    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
                  int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.listenerCapacity = maxListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * The one "no stats" instance; the list compares with it by identity.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * The title the server reports, "" when it reports none.
     */
    public String getName() {
        return name;
    }
}

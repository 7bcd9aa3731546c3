package cloud.torviria.ahmedneinaa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. It travels in intents and saved instance state, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
    /** Where the item's audio comes from. The names are the values of R.array.Podcast26384_track_types. */
    public enum AudioType
    {
        REMOTE_FILE,
        LIVE_STREAM,
        ASSET_FILE,
        LOCAL_FILE;

        /** A live stream has no end and cannot be seeked, cached or downloaded. */
        public boolean isLive()
        {
            return this == LIVE_STREAM;
        }
    }

    /** Collects the parts of an item; build() makes the item. */
    public static class Builder
    {
        public String    name;
        public String    url;
        public String    description;
        public AudioType type;

        public AudioItem build()
        {
            // Builder items have no date, album, artist or duration.
            return new AudioItem(name, url, null, description, null, null, 0, type);
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Must read in the order writeToParcel writes: name, url, date, description, album,
            // artist, duration, type.
            String name = in.readString();
            String url = in.readString();
            String date = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            int durationSeconds = in.readInt();
            String type = in.readString();
            // A type name not in AudioType makes valueOf throw IllegalArgumentException.
            return new AudioItem(name, url, date, description, album, artist, durationSeconds,
                    type != null ? AudioType.valueOf(type) : null);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    /**
     * Shared instance. Its url is null, so isSameAs is false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, 0, null);

    public final String    name;
    public final String    url;
    public final String    date;
    public final String    description;
    public final String    album;
    public final String    artist;
    public final int       durationSeconds;
    public final AudioType type;

    AudioItem(String name, String url, String date, String description, String album, String artist,
              int durationSeconds, AudioType type)
    {
        this.name = name;
        this.url = url;
        this.date = date;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.durationSeconds = durationSeconds;
        this.type = type;
    }

    /** An item with nothing in it; it is the same as no real item. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** Played from the network (a file or a live stream). */
    public boolean isRemote()
    {
        return type == AudioType.REMOTE_FILE || type == AudioType.LIVE_STREAM;
    }

    /** A file on the device, played as it is. */
    public boolean isLocalFile()
    {
        return type == AudioType.LOCAL_FILE;
    }

    /** A file bundled in the app's assets, played as it is. */
    public boolean isLocalAsset()
    {
        return type == AudioType.ASSET_FILE;
    }

    /** Whether other is the same track: the same location. An item without a url is no track. */
    public boolean isSameAs(AudioItem other)
    {
        // Compares urls only, while equals compares every field. The same url with new metadata is
        // the same track but not an equal item.
        return other != null && url != null && url.equals(other.url);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return durationSeconds == other.durationSeconds
                && same(name, other.name)
                && same(url, other.url)
                && same(date, other.date)
                && same(description, other.description)
                && same(album, other.album)
                && same(artist, other.artist)
                && type == other.type;
    }

    @Override
    public int hashCode()
    {
        int h = durationSeconds;
        // The same fields as equals, so equal items hash alike.
        for (Object part : new Object[] {name, url, date, description, album, artist, type})
        {
            h = 31 * h + (part != null ? part.hashCode() : 0);
        }
        return h;
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(name);
        out.writeString(url);
        out.writeString(date);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeInt(durationSeconds);
        // Written as a name rather than an ordinal, so reordering AudioType keeps parcels readable
        // but renaming does not.
        out.writeString(type != null ? type.name() : null);
    }
}

package cloud.torviria.ahmedneinaa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics page, "<stream url>/7.html", whose body is
 * "current,status,peak,max,unique,bitrate,title" inside html tags, and hands the parsed
 * ListenerStats to the listener; null when the page can't be read or parsed.
 */
public class MetadataTask extends TrackInfoTask<String, ListenerStats> {
    private final LiveTrackMetadataListener listener;

    public MetadataTask(LiveTrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        String url = urls[0];

        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        try {
            // Any IOException, including a non-200 answer, becomes a null result, as does a page
            // that parse rejects.
            return parse(read(url + "/7.html"));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // The listener gets null when the page could not be read or parsed, so it must handle
        // that.
        listener.onListenerStats(stats);
    }

    private static String read(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();

        // Shoutcast servers answer the statistics page only to browsers; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        try {
            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + pageUrl);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();

            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The title is the last field and may itself contain commas.
     */
    private static ListenerStats parse(String page) {
        // Tags are stripped first. The limit of 7 keeps commas of the title in fields[6], so
        // "3,1,9,32,5,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        // Fewer than seven fields means the body is not the statistics line.
        if (fields.length < 7) {
            return null;
        }

        try {
            return new ListenerStats(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            // Any field that is not an integer, among the first four and the sixth, rejects the
            // whole page.
            return null;
        }
    }
}

/*
 * Carries a URL and a size and converts them to and from a map under the keys "url" and "size".
 * The static versions pass null through.
 */
package bd.net;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked"})
public class DownloadableItem {
    private static final String URL = "url";
    private static final String SIZE = "size";

    private String url;
    private long size;

    public DownloadableItem(String url, long size) {
        this.url = url;
        this.size = size;
    }

    public String url() {
        return url;
    }

    public long size() {
        return size;
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put(URL, url);
        // The long is boxed as a Long, the type that fromMap casts back to, so a round trip keeps
        // the size.
        map.put(SIZE, size);
        return map;
    }

    public static Map toMap(DownloadableItem item) {
        return item == null ? null : item.toMap();
    }


    public static DownloadableItem fromMap(Map map) {
        // The size entry must be a Long: an Integer throws ClassCastException, and a missing entry
        // throws NullPointerException on unboxing.
        return map == null ? null : new DownloadableItem((String) map.get(URL), (Long) map.get(SIZE));
    }
}

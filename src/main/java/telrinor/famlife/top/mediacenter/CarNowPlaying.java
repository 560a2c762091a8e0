/*
 * Holds the current media playback state in static volatile fields that any thread can read or
 * overwrite, and derives a short key for the current track. Title, artist and album start as empty
 * strings.
 */
package telrinor.famlife.top.mediacenter;

import android.app.PendingIntent;

public final class CarNowPlaying {
    public static final CarNowPlaying INSTANCE = new CarNowPlaying();
    public static volatile String sourcePackage;
    public static volatile String sourceName;
    public static volatile boolean playing;
    public static volatile String title = "";
    public static volatile String artist = "";
    public static volatile String album = "";
    public static volatile String coverUrl;
    public static volatile String appName;
    public static volatile PendingIntent contentIntent;
    public static volatile long lastUpdated;
    public static volatile long durationMs;
    public static volatile String lyric;
    public static volatile String lyricLine;
    private CarNowPlaying() {
    }

    // Short hex key identifying the current title/artist/album combination
    public static String trackKey() {
        String currentTitle = title;
        if (currentTitle.length() == (0)) return "telrinor-empty";
        int hash = (currentTitle + "|" + artist + "|" + album).hashCode();
        return Integer.toHexString(hash);
    }
}

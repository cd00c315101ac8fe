/*
 * Holds one playlist track's address, display texts and Source. Tracks compare equal by uri and
 * title only, and a track crosses a Parcel field by field in a fixed order.
 */
package com.bellarix.lagurara;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is its address (asset name under the playlist folder, device
 * path or http(s) URL) and its cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; named by the track-type words "asset", "file", "remote" and
     * "live" (a "feed" entry is expanded into remote items and never becomes an item).
     */
    public enum Source {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The Source a track-type word names, e.g. "live" -> LIVE. */
        public static Source of(String typeWord) {
            // With Locale.US, " Live " becomes "LIVE" whatever the device locale. A word that
            // names no constant throws IllegalArgumentException from valueOf.
            return valueOf(typeWord.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Shared placeholder with empty uri and title and a null source. none() returns this same
     * instance every time, so anything written to its public fields is seen by every caller.
     */
    private static final AudioItem NONE = new AudioItem("", "", null, null);

    public String uri, title, description, artist, album, year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem none() {
        return NONE;
    }

    public boolean isStream() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isRemote() {
        // Depends on the uri alone, not on source: a REMOTE item whose uri is not http(s) is not
        // remote.
        return isStream();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameItem(AudioItem other) {
        // Description, artist, album, year and source are ignored. TextUtils.equals treats two
        // nulls as equal.
        return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; one null and one non-null do not.
        return (a == b) || ((a != null) && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel: uri, title, description,
        // artist, album, year, source.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum goes by name, so a track without a source round-trips as null.
        out.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String source = in.readString();
            // valueOf needs the written name to still be a Source constant.
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

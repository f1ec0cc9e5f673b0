/*
 * Describes one playlist track and classifies it by its uri and type: whether it is an asset,
 * whether it may be cached or shared, and whether two items are the same track. It is Parcelable,
 * so it can travel in intents and bundles. Its fields are written in a fixed order that CREATOR
 * reads back in the same order.
 */
package com.pelvitix.henriqueejulianooffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. For an asset the uri is a file name relative to Playlist.folder;
 * otherwise it is a URL.
 */
public class AudioItem implements Parcelable {
    /** The kind of a track, as named by the values of the *_track_types arrays. */
    public enum TrackType {
        /** "audio": a file, an asset or a remote URL. */
        AUDIO,
        /** "stream": a live stream. */
        STREAM,
        /** "podcast": an RSS feed, replaced by its episodes when the list is built. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by a *_track_types value; an unknown or missing value is AUDIO. */
        public static TrackType fromString(String value) {
            if ("stream".equals(value))
                return STREAM;
            if ("podcast".equals(value))
                return PODCAST;
            return AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.AUDIO;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no other. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.AUDIO);
    }

    /** True when the uri has no scheme: a file in the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && Uri.parse(uri).getScheme() == null;
    }

    /** A remote file that is not a live stream, so it may be downloaded. */
    public boolean isCacheable() {
        // Type excludes streams and podcast feeds, and the uri test excludes assets.
        return type == TrackType.AUDIO && uri != null && !isAsset();
    }

    /** True for an http or https uri, which share text may carry. */
    public boolean hasShareableUrl() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        // equalsIgnoreCase with a null scheme is false, so a null uri gives false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Same track: same uri and title. */
    public boolean matches(AudioItem other) {
        // A null uri never matches, not even itself, so empty() matches nothing; titles are
        // compared null-safely.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument gives false; a null second one is handled by matches.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written by name so CREATOR can restore it with valueOf; the write order here must equal
        // the read order in CREATOR.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three reads run left to right as the constructor's arguments, in write order;
            // the type passed here is replaced below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.AUDIO);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

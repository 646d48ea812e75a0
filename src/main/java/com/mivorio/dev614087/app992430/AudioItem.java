/*
 * Describes one track by address, texts and type, and travels between components as a Parcelable.
 * matches and areSame compare only address, title and type, so two items that differ in
 * description or tags count as the same track. artist, album and year are set after construction
 * and travel in the parcel with the rest.
 */
package com.mivorio.dev614087.app992430;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.util.Objects;

/**
 * One track of a playlist: its address (an asset name or a URI), texts and type.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the resource arrays, written there in lower case ("asset", "remote",
     * "live", "playlist"). A playlist entry is expanded into its tracks and never becomes an item.
     */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * An empty or unknown name falls back to the address: a web address is a remote file,
         * anything else an asset.
         */
        static Type parse(String name, String uri) {
            // The comparison ignores case, so "Live" and "LIVE" both give LIVE; a null name
            // matches nothing and falls through to the address.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return URLUtil.isNetworkUrl(uri) ? REMOTE : ASSET;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that matches no track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean hasWebUri() {
        return URLUtil.isNetworkUrl(uri);
    }

    /**
     * Only a file on the web can be downloaded; assets are on the device already.
     */
    public boolean isDownloadable() {
        // Any non-asset type with a web address counts, a LIVE entry included; a REMOTE entry
        // without a web address does not.
        return !isAsset() && hasWebUri();
    }

    /**
     * The same track: same address, title and type. False for null.
     */
    public boolean matches(AudioItem other) {
        return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && type == other.type;
    }

    /**
     * Null-safe matches: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /**
     * The asset's path: under the playlist's folder when one is set.
     */
    String getAssetPath(String folder) {
        // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty folder
        // gives "a.mp3" unchanged.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR exactly; the type is written as its
        // constant name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.fenlatix.btslyricswallpaper;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist: its URI (an asset file name, a file path or a web URL), title,
 * description and track type. Parcelable, so screens keep it in a Bundle and hand it on in an
 * Intent.
 */
public class AudioItem implements Parcelable {

	/** How a track is reached. The R.array.*_track_types arrays hold these names. */
	public enum TrackType {
		ASSET, FILE, STREAM, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public TrackType type;
	// Tags the screens put into the share text; not filled from the track arrays.
	public String composer, performer, conductor, album, year, genre, artist;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item no real track matches: the screens compare rows against it when another list plays. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, TrackType.FILE);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Reached over the network; with a live stream excluded, such a track may be cached. */
	public boolean isRemote() {
		return (type == TrackType.STREAM) || (type == TrackType.LIVE_STREAM);
	}

	public boolean hasWebUri() {
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem other) {
		return (other != null) && (type == other.type) && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return (a != null) && a.isSameAs(b);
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
		out.writeString(type.name());
		out.writeStringArray(new String[] { composer, performer, conductor, album, year, genre, artist });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			String[] tags = in.createStringArray();
			item.composer = tags[0];
			item.performer = tags[1];
			item.conductor = tags[2];
			item.album = tags[3];
			item.year = tags[4];
			item.genre = tags[5];
			item.artist = tags[6];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

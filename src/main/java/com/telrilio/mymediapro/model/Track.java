/*
 * Carries one media item's metadata between screens and into playlists. The Parcel constructor
 * reads the nine string fields in the same fixed order that writeToParcel writes them. Adding,
 * removing or reordering a field must change both, or every later field is read into the wrong
 * slot. Setters fill the fields after the empty constructor.
 */
package com.telrilio.mymediapro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One playable or viewable item. Parcelable for intent extras, Serializable because MyPlaylist
 * keeps a list of them.
 */
public class Track implements Parcelable, Serializable {

	/**
	 * Fixed version id, so Java serialization does not derive one from the fields.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String artistName;
	private String albumId;
	private String duration;
	private String type;
	private String mime;
	private String streamUrl;
	private String artworkUrl;

	/**
	 * Used by callers that fill the fields through setters; every field starts as null.
	 */
	public Track() {
	}

	/**
	 * Must read in exactly the order writeToParcel writes. A null written by writeString comes
	 * back as null.
	 */
	protected Track(Parcel in) {
		id = in.readString();
		name = in.readString();
		artistName = in.readString();
		albumId = in.readString();
		duration = in.readString();
		type = in.readString();
		mime = in.readString();
		streamUrl = in.readString();
		artworkUrl = in.readString();
	}

	/**
	 * The Parcelable machinery finds this static field to rebuild Tracks from a Parcel, and to
	 * make arrays of them through newArray.
	 */
	public static final Creator<Track> CREATOR = new Creator<Track>() {
		@Override
		public Track createFromParcel(Parcel in) {
			return new Track(in);
		}

		@Override
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order of the Parcel constructor.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(artistName);
		dest.writeString(albumId);
		dest.writeString(duration);
		dest.writeString(type);
		dest.writeString(mime);
		dest.writeString(streamUrl);
		dest.writeString(artworkUrl);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	/**
	 * Duration in seconds, as a string for MyUtils.secondsToString.
	 */
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * MediaType name.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	/**
	 * File path.
	 */
	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	/**
	 * Image path.
	 */
	public String getArtworkUrl() {
		return artworkUrl;
	}

	public void setArtworkUrl(String artworkUrl) {
		this.artworkUrl = artworkUrl;
	}

}

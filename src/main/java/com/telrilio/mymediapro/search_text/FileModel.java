/*
 * Parcelable holder for a document's id, title, path and mime. The four strings go into the parcel
 * and come back out in the same order. Equality and the hash code depend only on the path, so sets
 * and list lookups treat two models with the same path as one file.
 */
package com.telrilio.mymediapro.search_text;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A document file to scan or search. Two models are equal when they have the same path (data).
 */
public class FileModel implements Parcelable {

	private String id;
	private String title;
	private String data;
	private String mime;

	public FileModel() {
	}

	/**
	 * The read order has to match writeToParcel exactly; reordering either side shifts every
	 * field.
	 */
	protected FileModel(Parcel in) {
		id = in.readString();
		title = in.readString();
		data = in.readString();
		mime = in.readString();
	}

	public static final Creator<FileModel> CREATOR = new Creator<FileModel>() {
		@Override
		public FileModel createFromParcel(Parcel in) {
			return new FileModel(in);
		}

		@Override
		public FileModel[] newArray(int size) {
			return new FileModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(data);
		dest.writeString(mime);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * File path.
	 */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	@Override
	public int hashCode() {
		// A null path hashes to 0, which agrees with equals treating two null paths as equal.
		return data == null ? 0 : data.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof lets a subclass instance with the same path compare equal too.
		if (!(obj instanceof FileModel))
			return false;
		FileModel other = (FileModel) obj;
		return data == null ? other.data == null : data.equals(other.data);
	}

}

/*
 * Holds one record tying a file id to a timestamp and a duration, with chained setters and
 * Parcelable support so it can be passed between Android components. The Parcel write and read
 * steps must keep the same field order.
 */
package com.soldavan.player.sql;

import android.os.Parcel;
import android.os.Parcelable;

public class Affidavit implements Parcelable {
	
	private int id;
	private int fileId;
	private long timestamp;
	private int duration;
	
	public Affidavit() {
	}
	
	/**
	 * The int timestamp is widened into the long field, so a value beyond the int range can only
	 * be set through setTimestamp.
	 */
	public Affidavit(int id, int fileId, int timestamp, int duration) {
		this.id = id;
		this.fileId = fileId;
		this.timestamp = timestamp;
		this.duration = duration;
	}

	public int getId() {
		return id;
	}

	public Affidavit setId(int id) {
		this.id = id;
		return this;
	}

	public int getFileId() {
		return fileId;
	}

	public Affidavit setFileId(int fileId) {
		this.fileId = fileId;
		return this;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Affidavit setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public int getDuration() {
		return duration;
	}

	public Affidavit setDuration(int duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(fileId);
		dest.writeLong(timestamp);
		dest.writeInt(duration);
	}
	
	public static final Parcelable.Creator<Affidavit> CREATOR 
		= new Parcelable.Creator<Affidavit>() {
	    @Override
		public Affidavit createFromParcel(Parcel in) {
	        return new Affidavit(in);
	    }
	
	    @Override
		public Affidavit[] newArray(int size) {
	        return new Affidavit[size];
	    }
	};
	
	protected Affidavit(Parcel in) {
		id = in.readInt();
		fileId = in.readInt();
		timestamp = in.readLong();
		duration = in.readInt();
	}

}

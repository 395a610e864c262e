/*
 * Carries one audience event built either from a detected face or from a beacon ping, with chained
 * setters and Parcelable support. Each source fills only its own fields and leaves the rest at
 * Java defaults. A face entry therefore has no dwell, name or RSSI, and a beacon entry has no age,
 * gender or smile. The Parcel write and read steps share one field order.
 */
package com.soldavan.player.sql;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldavan.player.FaceInfo;
import com.soldavan.player.api.Beacon;

public class Audience implements Parcelable {
	
	private String id;
	private int age;
	private int gender;
	private long timestamp;
	private long dwell;
	private int eventType;
	private long smile;
	private String name;
	private int rssi;
	
	/**
	 * The tracking id becomes a decimal string and gender is stored as its enum ordinal, so
	 * reordering that enum changes stored values; the event type is fixed at 80.
	 */
	public Audience(FaceInfo faceInfo) {
		this.id = Integer.toString(faceInfo.getTrackingId());
		this.age = faceInfo.getAge();
		this.gender = faceInfo.getGender().ordinal();
		this.timestamp = faceInfo.getTimestamp();
		this.eventType = 80;
		this.smile = faceInfo.getSmile();
	}
	
	/**
	 * The event type is the beacon's ping type as given; for example, a ping type of 0x21 keeps
	 * the dwell while 0x01 stores 0.
	 */
	public Audience(Beacon b) {
		this.id = Integer.toString(b.getId());
		this.timestamp = b.getTimestamp().getTime();
		this.eventType = b.getPingType();
		// Dwell is kept only when bit 0x20 is set in the ping type
		this.dwell = (b.getPingType() & 0x20) == 0x20 ?
				b.getDwell() : 0;
		// A beacon with no user falls back to its MAC address as the name.
		if (b.getUser() != null) {
			this.name = b.getUser().getName();
		} else {
			this.name = b.getMacAddress();
		}
		this.rssi = b.getRssi();
	}

	public String getId() {
		return id;
	}

	public Audience setId(String id) {
		this.id = id;
		return this;
	}

	public int getAge() {
		return age;
	}

	public Audience setAge(int age) {
		this.age = age;
		return this;
	}

	public int getGender() {
		return gender;
	}

	public Audience setGender(int gender) {
		this.gender = gender;
		return this;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Audience setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public long getDwell() {
		return dwell;
	}

	public Audience setDwell(long dwell) {
		this.dwell = dwell;
		return this;
	}

	public int getEventType() {
		return eventType;
	}

	public Audience setEventType(int eventType) {
		this.eventType = eventType;
		return this;
	}

	public long getSmile() {
		return smile;
	}

	public Audience setSmile(long smile) {
		this.smile = smile;
		return this;
	}

	public String getName() {
		return name;
	}

	public Audience setName(String name) {
		this.name = name;
		return this;
	}

	public int getRssi() {
		return rssi;
	}

	public Audience setRssi(int rssi) {
		this.rssi = rssi;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(age);
		dest.writeInt(gender);
		dest.writeLong(timestamp);
		dest.writeLong(dwell);
		dest.writeInt(eventType);
		dest.writeLong(smile);
		dest.writeString(name);
		dest.writeInt(rssi);
	}
	
	public static final Parcelable.Creator<Audience> CREATOR 
		= new Parcelable.Creator<Audience>() {
	    @Override
		public Audience createFromParcel(Parcel in) {
	        return new Audience(in);
	    }
	
	    @Override
		public Audience[] newArray(int size) {
	        return new Audience[size];
	    }
	};
	
	protected Audience(Parcel in) {
		id = in.readString();
		age = in.readInt();
		gender = in.readInt();
		timestamp = in.readLong();
		dwell = in.readLong();
		eventType = in.readInt();
		smile = in.readLong();
		name = in.readString();
		rssi = in.readInt();
	}

}

/*
 * Holds a group channel's id, title, member count, messages, update time and joined flag. fromData
 * fills it from a server JSON object, and Parcelable lets Android components pass it between them.
 */
package net.pelvador.msg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.pelvador.obj.TomsObject;

import org.json.JSONException;
import org.json.JSONObject;

public class GChannel extends TomsObject implements Parcelable {
	public long id;
	public String title;
	public int memberCount;
	public ArrayList<Msg> messages = new ArrayList<Msg>();
	public long updateTime;
	public boolean joined = false;

	public GChannel(long channelId) {
		this.id = channelId;
	}

	/**
	 * Reads fields in the order writeToParcel writes them, so the two must change together; joined
	 * travels as 1 or 0.
	 */
	public GChannel(Parcel in) {
		this.id = in.readLong();
		this.title = in.readString();
		this.memberCount = in.readInt();
		in.readList(this.messages, Msg.class.getClassLoader());
		this.updateTime = in.readLong();
		this.joined = in.readInt() == 1;
	}

	public void fromData(JSONObject jobject) {
		try {
			// Only keys that are present are applied, so a partial object leaves other fields as
			// they were; a JSONException stops at that key and is logged.
			if (jobject.has("CN"))
				id = jobject.getInt("CN");

			if (jobject.has("EC"))
				memberCount = jobject.getInt("EC");

			if (jobject.has("EF"))
				joined = jobject.getInt("EF") == 1;

			if (jobject.has("CT"))
				title = jobject.getString("CT");
		} catch (JSONException e) {
			log(".fromData : ", e);
		}
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		out.writeLong(this.id);
		out.writeString(this.title);
		out.writeInt(this.memberCount);
		out.writeList(this.messages);
		out.writeLong(this.updateTime);
		out.writeInt(joined ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<GChannel> CREATOR = new Parcelable.Creator<GChannel>() {
		public GChannel createFromParcel(Parcel in) {
			return new GChannel(in);
		}

		public GChannel[] newArray(int size) {
			return new GChannel[size];
		}
	};
}

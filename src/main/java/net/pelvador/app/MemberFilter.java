/*
 * Parcelable search filter whose weight and height ranges are stored as "min~max" strings, written
 * by setWeight/setHeight and parsed back to doubles by the getters. Any missing or unparsable
 * bound reads as 0.0, which the setters also treat as an open end. Field order must match between
 * writeToParcel and the Parcel constructor.
 */
package net.pelvador.app;

import android.os.Parcel;
import android.os.Parcelable;

public class MemberFilter implements Parcelable {
	public String age;
	public String weight;
	public String height;
	public String bodyType;
	public String position;
	public String purpose;

	public boolean persist = false;

	public MemberFilter() {
	}

	public MemberFilter(Parcel in) {
		age = in.readString();
		weight = in.readString();
		height = in.readString();
		bodyType = in.readString();
		position = in.readString();
		purpose = in.readString();

		persist = in.readInt() == 1;
    }

	public double getWeightMin() {
		try {
			// Whitespace is stripped before splitting; a max-only value "~80.0" splits into an
			// empty first part, whose parse fails and returns 0.0.
			return Double.parseDouble(weight.replaceAll("\\s+", "").split("~")[0]);
		} catch (Exception e) {
			return 0.0;
		}
	}

	public double getWeightMax() {
		try {
			// A min-only value like "60.0~" splits into one part, so index 1 throws and 0.0 is
			// returned.
			return Double.parseDouble(weight.replaceAll("\\s+", "").split("~")[1]);
		} catch (Exception e) {
			return 0.0;
		}
	}

	public double getHeightMin() {
		try {
			return Double.parseDouble(height.replaceAll("\\s+", "").split("~")[0]);
		} catch (Exception e) {
			return 0.0;
		}
	}

	public double getHeightMax() {
		try {
			return Double.parseDouble(height.replaceAll("\\s+", "").split("~")[1]);
		} catch (Exception e) {
			return 0.0;
		}
	}

	public void setWeight(double min, double max) {
		weight = "";

		if (min > 0) {
			weight = min + "~";
		}

		if (max > 0) {
			weight = weight + "~" + max;
		}

		// For (60, 80) the steps build "60.0~~80.0", and collapsing the double tilde gives
		// "60.0~80.0"; both bounds zero leave an empty string.
		weight = weight.replaceAll("~~","~");
	}

	public void setHeight(double min, double max) {
		height = "";

		if (min > 0) {
			height = min + "~";
		}

		if (max > 0) {
			height = height + "~" + max;
		}

		height = height.replaceAll("~~","~");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(age);
		dest.writeString(weight);
		dest.writeString(height);
		dest.writeString(bodyType);
		dest.writeString(position);
		dest.writeString(purpose);

		dest.writeInt(persist ? 1 : 0);
    }

	public static final Parcelable.Creator<MemberFilter> CREATOR =
		new Parcelable.Creator<MemberFilter>() {

		public MemberFilter createFromParcel(Parcel in) {
			return new MemberFilter(in);
        }

		public MemberFilter[] newArray(int size) {
			return new MemberFilter[size];
        }
	};			
}

package net.pelvador.gps;

import android.graphics.Bitmap;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.pelvador.app.TomsMember;
import net.pelvador.bill.google.Purchase;
import net.pelvador.obj.TomsObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A meeting (geofence). fromData reads a meeting object: the items of FL[] in 1412, 1432 and 1692,
 * and the body of 1442. Its keys are those of the save request 1481/1531 and of a member, and
 * EC, CC, EF, RF, NF, NC for what no request carries:
 * <pre>
 * FI  id                    FT  type: "P" premium, "T" light, "N" other
 * TT  title                 CT  description
 * ST  date, epoch seconds   PL  userCountMax
 * EA  notify, 1/0           LA, LO  location (degrees)
 * AR  placeName             ET  contactInfo (premium)
 * BL  photos [] (premium)
 * EM, NN, PF, CF            the host: email, nickname, photo, online 1/0
 * EC  userCount             CC  commentCount
 * EF  joined, 1/0           RF  rejected, 1/0 (a light meeting's host declined me)
 * NF  newFlag, 1/0          NC  newComment, 1/0
 * </pre>
 * A light meeting's ST in these replies is its end, so duration() counts down to it.
 * A comment (GFenceComment, the items of CL[] in 1472) has CI id, CM content, ST time written
 * (epoch seconds) and the writer's EM, NN, PF, CF.
 */
public class GFence extends TomsObject {
	public long id;
	/** Milliseconds */
	public long date;
	/** "P" premium, "T" light, "N" the others (the first gfence_type choice). */
	public String type = "N";
	public TomsMember member;
	public String title;
	public String description;
	public String placeName;
	public String contactInfo;
	public int userCount;
	public int userCountMax;
	public int commentCount;
	public Location location;
	public boolean notify;
	public boolean premium;
	public boolean joined;
	public boolean rejected;
	public boolean newFlag;
	public boolean newComment;
	public ArrayList<String> photos = new ArrayList<String>();
	public ArrayList<TomsMember> members = new ArrayList<TomsMember>();
	public ArrayList<GFenceComment> comments = new ArrayList<GFenceComment>();
	/** The purchase of a premium meeting, sent with the save. */
	public Purchase bill;
	/** The host's marker thumbnail on the map */
	public Bitmap photo;

	public GFence(long id) {
		this.id = id;
	}

	/**
	 * Only keys that are present overwrite fields. A JSONException stops the remaining keys from
	 * being applied.
	 */
	public void fromData(JSONObject data) {
		try {
			if (data.has("FI")) id = data.getLong("FI");
			if (data.has("FT")) {
				type = data.getString("FT");
				premium = type.equals("P");
			}
			if (data.has("TT")) title = data.getString("TT");
			if (data.has("CT")) description = data.getString("CT");
			if (data.has("ST")) date = data.getLong("ST") * 1000L;
			if (data.has("PL")) userCountMax = data.getInt("PL");
			if (data.has("EA")) notify = data.getInt("EA") == 1;
			if (data.has("LA") && data.has("LO")) {
				location = new Location("PELVADOR");
				location.setLatitude(data.getDouble("LA"));
				location.setLongitude(data.getDouble("LO"));
			}
			if (data.has("AR")) placeName = data.getString("AR");
			if (data.has("ET")) contactInfo = data.getString("ET");
			if (data.has("BL")) {
				JSONArray array = data.getJSONArray("BL");
				photos.clear();
				for (int i = 0; i < array.length(); i++)
					photos.add(array.getString(i));
			}
			if (data.has("EM")) {
				member = new TomsMember(data.getString("EM"));
				if (data.has("NN")) member.nickname = data.getString("NN");
				if (data.has("PF")) member.photo = data.getString("PF");
				if (data.has("CF")) member.online = data.getInt("CF") == 1;
			}
			if (data.has("EC")) userCount = data.getInt("EC");
			if (data.has("CC")) commentCount = data.getInt("CC");
			if (data.has("EF")) joined = data.getInt("EF") == 1;
			if (data.has("RF")) rejected = data.getInt("RF") == 1;
			if (data.has("NF")) newFlag = data.getInt("NF") == 1;
			if (data.has("NC")) newComment = data.getInt("NC") == 1;
		} catch (JSONException e) {
			log(".fromData : ", e);
		}
	}

	/**
	 * The time left until date (0 once it has passed), formatted with the date pattern format as a
	 * time of day in GMT, e.g. "H 'h' mm 'min'".
	 */
	public String duration(String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(new Date(Math.max(0L, date - System.currentTimeMillis())));
	}
}

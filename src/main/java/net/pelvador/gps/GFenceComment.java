package net.pelvador.gps;

import net.pelvador.app.TomsMember;
import net.pelvador.obj.TomsObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a meeting. fromData reads an item of CL[] in 1472:
 * CI id, CM content, ST time written (epoch seconds), and EM, NN, PF, CF the writer (email,
 * nickname, photo, online 1/0).
 */
public class GFenceComment extends TomsObject {
	public long id;
	public TomsMember member;
	public String content;
	/** Milliseconds */
	public long regTime;

	public GFenceComment() {
	}

	public void fromData(JSONObject data) {
		try {
			if (data.has("CI")) id = data.getLong("CI");
			if (data.has("CM")) content = data.getString("CM");
			if (data.has("ST")) regTime = data.getLong("ST") * 1000L;
			if (data.has("EM")) {
				member = new TomsMember(data.getString("EM"));
				if (data.has("NN")) member.nickname = data.getString("NN");
				if (data.has("PF")) member.photo = data.getString("PF");
				if (data.has("CF")) member.online = data.getInt("CF") == 1;
			}
		} catch (JSONException e) {
			log(".fromData : ", e);
		}
	}
}

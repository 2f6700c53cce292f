/*
 * Part of the replacement backend (see StubServer): a member as the Store keeps it.
 */
package stub.server;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON record. Its two-capital keys are the profile as TomsMember.fromData reads it (EM NN AM PL
 * AG ... PT "level|expiry secs", VT, LV, LL), the same for every reader; lowercase keys are the
 * server's alone (password, state, device, pushId, token, ghostMode, new, ...).
 */
public class Member {

	/** Signed up, no profile yet (1011 to come): sign-in answers 1008. */
	public static final String PROFILE = "profile";
	/** Profile waiting for review: 1013. */
	public static final String PENDING = "pending";
	/** Profile refused by review: 1014. */
	public static final String REJECTED = "rejected";
	public static final String ACTIVE = "active";
	/** Sign-in refused with the record's "reason" (6000-6006), else 1005. */
	public static final String SUSPENDED = "suspended";

	public final JSONObject data;

	public Member(JSONObject data) {
		this.data = data;
	}

	public String email() {
		return data.optString("EM");
	}

	public String password() {
		return data.optString("password");
	}

	public String state() {
		return data.optString("state", ACTIVE);
	}

	/** The profile keys alone, for replies. */
	public JSONObject profile() throws JSONException {
		JSONObject profile = new JSONObject();
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			if (key.matches("[A-Z]{2}"))
				profile.put(key, data.get(key));
		}
		return profile;
	}

	/** Counts of what happened to the member and was not yet told at a sign-in (NV N1 N3 NM NG NI). */
	public JSONObject news() throws JSONException {
		if (!data.has("new"))
			data.put("new", new JSONObject());
		return data.getJSONObject("new");
	}
}

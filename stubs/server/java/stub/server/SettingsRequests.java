/*
 * Part of the replacement backend (see StubServer): Main's gift box (1821) and the settings' requests.
 * Push notification flags (3011), blocked members (1151) and blocking (1091), stealth and ghost mode
 * (1881, 1351, 1871; VIP only) and closing the account (1141).
 */
package stub.server;

import static stub.server.StubServer.result;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRequests {

	public static final int RT_OK = 0;
	/** Nothing to claim: no gift box waits for the member. */
	public static final int RT_UNAUTHORISED = 1007;
	/** A VIP's request from a member without VIP. */
	public static final int RT_FREE_ACCOUNT = 1006;
	public static final int RT_UNKNOWN_USER = 2000;
	public static final int RT_PARAMETER_REQUIRED = 8002;

	private static final long DAY = 86400;

	static void register(StubServer server) {
		server.register(1821, SettingsRequests::giftbox);
		server.register(3011, SettingsRequests::notiFlag);
		server.register(1151, SettingsRequests::blockedList);
		server.register(1091, SettingsRequests::block);
		server.register(1881, SettingsRequests::modes);
		server.register(1351, SettingsRequests::stealthMode);
		server.register(1871, SettingsRequests::ghostMode);
		server.register(1141, SettingsRequests::close);
	}

	/**
	 * 1821 {}: opens one of the member's gift boxes ("giftboxes", told as EV at sign-in), which extends
	 * premium by config.giftboxDays; PT is the new expiry in seconds.
	 */
	static JSONObject giftbox(Session session, JSONObject request) throws JSONException {
		Member member = session.member;
		int boxes = member.data.optInt("giftboxes");
		if (boxes < 1)
			return result(RT_UNAUTHORISED);
		String[] premium = member.data.optString("PT", "1|0").split("\\|");
		long expiry = Math.max(Store.now(), Long.parseLong(premium[1])) + session.store().config.optLong("giftboxDays", 7) * DAY;
		member.data.put("PT", premium[0] + "|" + expiry).put("giftboxes", boxes - 1);
		return result(RT_OK).put("PT", expiry);
	}

	/** 3011 {PK PV}: one push notification flag of the member, kept in "notiFlags" (sent as NF at sign-in). */
	static JSONObject notiFlag(Session session, JSONObject request) throws JSONException {
		if (!request.has("PK") || !request.has("PV"))
			return result(RT_PARAMETER_REQUIRED);
		int key = request.getInt("PK");
		JSONArray flags = session.member.data.optJSONArray("notiFlags");
		if (flags == null)
			session.member.data.put("notiFlags", flags = new JSONArray());
		JSONObject flag = null;
		for (int i = 0; i < flags.length() && flag == null; i++) {
			if (flags.getJSONObject(i).getInt("PK") == key)
				flag = flags.getJSONObject(i);
		}
		if (flag == null)
			flags.put(flag = new JSONObject().put("PK", key));
		flag.put("PV", request.getInt("PV") == 1 ? 1 : 0);
		return result(RT_OK).put("PK", key);
	}

	/** 1151 {}: the members this one blocked ("blocked": {email: reason}), as DL [{EM NN PF}]. */
	static JSONObject blockedList(Session session, JSONObject request) throws JSONException {
		JSONArray list = new JSONArray();
		JSONObject blocked = session.member.data.optJSONObject("blocked");
		for (Iterator<String> emails = blocked == null ? null : blocked.keys(); emails != null && emails.hasNext();) {
			Member other = session.store().member(emails.next());
			if (other != null)
				list.put(new JSONObject().put("EM", other.email()).put("NN", other.data.optString("NN")).put("PF", other.data.optString("PF")));
		}
		return result(RT_OK).put("DL", list);
	}

	/** 1091 {EM BT}: blocks that member for reason BT (1..n), or unblocks it with BT 0. */
	static JSONObject block(Session session, JSONObject request) throws JSONException {
		Member other = session.store().member(request.optString("EM"));
		if (other == null)
			return result(RT_UNKNOWN_USER);
		JSONObject blocked = session.member.data.optJSONObject("blocked");
		if (blocked == null)
			session.member.data.put("blocked", blocked = new JSONObject());
		if (request.optInt("BT") > 0)
			blocked.put(other.email(), request.getInt("BT"));
		else
			blocked.remove(other.email());
		return result(RT_OK);
	}

	/** 1881 {}: the VIP's stealth (FL) and ghost (GM) modes. */
	static JSONObject modes(Session session, JSONObject request) throws JSONException {
		if (!vip(session.member))
			return result(RT_FREE_ACCOUNT);
		return result(RT_OK).put("FL", session.member.data.optBoolean("stealthMode") ? 1 : 0)
				.put("GM", session.member.data.optBoolean("ghostMode") ? 1 : 0);
	}

	/** 1351 {FL}: stealth mode on (1) or off. */
	static JSONObject stealthMode(Session session, JSONObject request) throws JSONException {
		if (!vip(session.member))
			return result(RT_FREE_ACCOUNT);
		session.member.data.put("stealthMode", request.optInt("FL") == 1);
		return result(RT_OK);
	}

	/** 1871 {GM}: ghost mode on (1) or off; told as GM at sign-in. */
	static JSONObject ghostMode(Session session, JSONObject request) throws JSONException {
		if (!vip(session.member))
			return result(RT_FREE_ACCOUNT);
		session.member.data.put("ghostMode", request.optInt("GM") == 1);
		return result(RT_OK);
	}

	/** 1141 {}: closes the member's account; the connection signs out. */
	static JSONObject close(Session session, JSONObject request) throws JSONException {
		session.store().members.remove(session.member.email().toLowerCase(Locale.ROOT));
		session.member = null;
		return result(RT_OK);
	}

	/** VT: the VIP's expiry in seconds. */
	private static boolean vip(Member member) {
		return member.data.optLong("VT") > Store.now();
	}
}

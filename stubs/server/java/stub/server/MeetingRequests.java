/*
 * Part of the replacement backend (see StubServer): the meetings' requests. Lists (1411 by sort, 1691
 * featured, 1431 near a point), one meeting (1441), joining and leaving (1461), comments (1471, 1501,
 * 1511), saving (1481 new, 1531 changed), deleting (1491), members (1521), the host of a light meeting
 * accepting or declining who asked to join (1851), and the premium meeting's photos (upload_banner.php).
 * Those concerned get the notices 2051 (one joined my meeting) and 2061 (a comment on it) when the
 * meeting's notify flag (EA) is on, 2071 (a new meeting near where I last looked for meetings) and 2081
 * (a meeting I joined changed); one who is offline is told at the next sign-in (NG).
 */
package stub.server;

import static stub.server.StubServer.result;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A meeting (Store.meetings) keeps the keys the app's GFence reads: FI, FT ("N", "P" premium, "T" light),
 * TT, CT, ST (date, epoch seconds; a light meeting's end), PL (most members), EA, LA, LO, AR, ET, BL[], EM
 * the host. Its lowercase keys are the server's own: "members" [{EM, PF 1 public/0, state}], "comments"
 * [{CI, EM, CM, ST}], "seen" and "read" {email: when the member last opened it and read its comments}.
 * A reply adds the host's NN PF CF and the viewer's EC members, CC comments, EF joined, RF declined, NF
 * never opened, NC comments not read.
 */
public class MeetingRequests {

	public static final int RT_OK = 0;
	/** Not the host or the writer; a second light meeting while one runs; premium with no accepted purchase. */
	public static final int RT_UNAUTHORISED = 1007;
	/** No such meeting, comment or asking member. */
	public static final int RT_UNKNOWN = 2000;
	/** The meeting is full or over. */
	public static final int RT_FULL = 3000;
	public static final int RT_PARAMETER_REQUIRED = 8002;

	/** The states of a member of a meeting: joined a meeting; asked to join a light one, and the host's answer. */
	public static final String JOINED = "joined", ASKED = "asked", ACCEPTED = "accepted", DECLINED = "declined";

	/** A light meeting lasts this long, in seconds. */
	public static final long LIGHT_DURATION = 3 * 3600;
	/** 1431 answers the meetings this close to its point, and 2071 goes to the members who last looked this close. */
	public static final double NEARBY_METERS = 10000;
	private static final int NEARBY_COUNT = 30;
	private static final int FEATURED_COUNT = 10;

	static void register(final StubServer server) {
		server.register(1411, MeetingRequests::list);
		server.register(1691, MeetingRequests::featured);
		server.register(1431, MeetingRequests::nearby);
		server.register(1441, MeetingRequests::meeting);
		server.register(1461, MeetingRequests::join);
		server.register(1471, MeetingRequests::comments);
		server.register(1481, (session, request) -> save(session, request, null));
		server.register(1531, MeetingRequests::update);
		server.register(1491, MeetingRequests::delete);
		server.register(1501, MeetingRequests::comment);
		server.register(1511, MeetingRequests::deleteComment);
		server.register(1521, MeetingRequests::members);
		server.register(1851, MeetingRequests::confirm);
		server.registerPath("/upload_banner.php", exchange -> photos(server.store, exchange));
	}

	/**
	 * 1411 {ST SV SC RC}: a page of the meetings not over, sorted by ST: N newest, H most members, J
	 * soonest, Z premium only, M mine (hosted or joined). LT is the end of my latest light meeting (0: none).
	 */
	static JSONObject list(Session session, JSONObject request) throws JSONException {
		String me = session.member.email(), sort = request.optString("ST");
		List<JSONObject> list = new ArrayList<JSONObject>();
		long light = 0;
		for (JSONObject meeting : session.store().meetings.values()) {
			if (host(meeting, me) && light(meeting))
				light = Math.max(light, meeting.getLong("ST"));
			if (!over(meeting) && (!sort.equals("Z") || meeting.optString("FT").equals("P"))
					&& (!sort.equals("M") || host(meeting, me) || entry(meeting, me) != null))
				list.add(meeting);
		}
		Comparator<JSONObject> newest = Comparator.comparingLong((JSONObject meeting) -> meeting.optLong("FI")).reversed();
		if (sort.equals("H"))
			list.sort(Comparator.comparingInt(MeetingRequests::count).reversed().thenComparing(newest));
		else if (sort.equals("J"))
			list.sort(Comparator.comparingLong(meeting -> meeting.optLong("ST")));
		else
			list.sort(newest);
		int from = Math.max(0, request.optInt("SC")), count = request.optInt("RC", 20);
		return result(RT_OK).put("LT", light).put("FL", replies(session, list, from, count));
	}

	/** 1691 {}: the premium meetings not over, newest first. */
	static JSONObject featured(Session session, JSONObject request) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject meeting : session.store().meetings.values()) {
			if (!over(meeting) && meeting.optString("FT").equals("P"))
				list.add(0, meeting);
		}
		return result(RT_OK).put("FL", replies(session, list, 0, FEATURED_COUNT));
	}

	/** 1431 {LA LO}: the meetings not over near the point, nearest first; the point is kept as where I look ("looked"). */
	static JSONObject nearby(Session session, JSONObject request) throws JSONException {
		if (!request.has("LA") || !request.has("LO"))
			return result(RT_PARAMETER_REQUIRED);
		double lat = request.getDouble("LA"), lng = request.getDouble("LO");
		session.member.data.put("looked", new JSONObject().put("LA", lat).put("LO", lng));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject meeting : session.store().meetings.values()) {
			if (!over(meeting) && distance(meeting, lat, lng) <= NEARBY_METERS)
				list.add(meeting);
		}
		list.sort(Comparator.comparingDouble(meeting -> distance(meeting, lat, lng)));
		return result(RT_OK).put("FL", replies(session, list, 0, NEARBY_COUNT));
	}

	/** 1441 {FI}: one meeting, now opened by the member. */
	static JSONObject meeting(Session session, JSONObject request) throws JSONException {
		JSONObject meeting = session.store().meetings.get(request.optLong("FI"));
		if (meeting == null)
			return result(RT_UNKNOWN);
		JSONObject reply = reply(session, meeting).put("RT", RT_OK);
		mark(meeting, "seen", session.member.email());
		return reply;
	}

	/**
	 * 1461 {FI EF PF}: joins (EF 1; PF 1 shows my profile to the other members) or leaves (EF 0). Joining a
	 * light meeting asks its host. 3000 when it is full (a light one: someone was accepted) or over.
	 */
	static JSONObject join(Session session, JSONObject request) throws JSONException {
		JSONObject meeting = session.store().meetings.get(request.optLong("FI"));
		String me = session.member.email();
		if (meeting == null)
			return result(RT_UNKNOWN);
		if (host(meeting, me))
			return result(RT_UNAUTHORISED);
		JSONObject entry = entry(meeting, me);
		if (request.optInt("EF") != 1) {
			if (entry != null)
				remove(members(meeting), entry);
		} else if (entry == null) {
			if (over(meeting) || (light(meeting) ? state(meeting, ACCEPTED) > 0 : state(meeting, JOINED) >= meeting.optInt("PL")))
				return result(RT_FULL);
			members(meeting).put(new JSONObject().put("EM", me).put("PF", request.optInt("PF") == 1 ? 1 : 0).put("state", light(meeting) ? ASKED : JOINED));
			if (meeting.optInt("EA") == 1)
				tell(session, meeting.getString("EM"), 2051, meeting);
		}
		return result(RT_OK);
	}

	/** 1471 {FI LI RC}: RC comments, newest first, older than comment LI (0: from the newest); CC all of them. */
	static JSONObject comments(Session session, JSONObject request) throws JSONException {
		JSONObject meeting = session.store().meetings.get(request.optLong("FI"));
		if (meeting == null)
			return result(RT_UNKNOWN);
		JSONArray comments = comments(meeting), page = new JSONArray();
		long last = request.optLong("LI");
		for (int i = comments.length() - 1; i >= 0 && page.length() < request.optInt("RC", 5); i--) {
			JSONObject comment = comments.getJSONObject(i);
			if (last > 0 && comment.getLong("CI") >= last)
				continue;
			JSONObject item = new JSONObject().put("CI", comment.getLong("CI")).put("CM", comment.getString("CM")).put("ST", comment.getLong("ST"));
			page.put(writer(session, comment.getString("EM"), item));
		}
		mark(meeting, "read", session.member.email());
		return result(RT_OK).put("CL", page).put("CC", comments.length());
	}

	/** 1501 {FI CM}: my comment on the meeting. */
	static JSONObject comment(Session session, JSONObject request) throws JSONException {
		Store store = session.store();
		JSONObject meeting = store.meetings.get(request.optLong("FI"));
		String me = session.member.email();
		if (meeting == null)
			return result(RT_UNKNOWN);
		if (request.optString("CM").trim().isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		long id = 0;
		for (JSONObject other : store.meetings.values()) {
			for (int i = 0; i < comments(other).length(); i++)
				id = Math.max(id, comments(other).getJSONObject(i).getLong("CI"));
		}
		comments(meeting).put(new JSONObject().put("CI", id + 1).put("EM", me).put("CM", request.getString("CM")).put("ST", Store.now()));
		if (!host(meeting, me) && meeting.optInt("EA") == 1)
			tell(session, meeting.getString("EM"), 2061, meeting);
		return result(RT_OK);
	}

	/** 1511 {CI}: deletes a comment of mine. */
	static JSONObject deleteComment(Session session, JSONObject request) throws JSONException {
		for (JSONObject meeting : session.store().meetings.values()) {
			JSONArray comments = comments(meeting);
			for (int i = 0; i < comments.length(); i++) {
				if (comments.getJSONObject(i).getLong("CI") != request.optLong("CI"))
					continue;
				if (!comments.getJSONObject(i).getString("EM").equalsIgnoreCase(session.member.email()))
					return result(RT_UNAUTHORISED);
				comments.remove(i);
				return result(RT_OK);
			}
		}
		return result(RT_UNKNOWN);
	}

	/** 1531 {FI + the keys of 1481}: the host changes the meeting; its members are told (2081). */
	static JSONObject update(Session session, JSONObject request) throws JSONException {
		JSONObject meeting = session.store().meetings.get(request.optLong("FI"));
		if (meeting == null)
			return result(RT_UNKNOWN);
		if (!host(meeting, session.member.email()))
			return result(RT_UNAUTHORISED);
		return save(session, request, meeting);
	}

	/**
	 * 1481 {TT CT ST PL EA LA LO AR FT [ET BL RD ED]}: a new meeting, answered with its FI; those who last looked
	 * near it are told (2071). A light one (FT "T": ST LA LO AR) lasts LIGHT_DURATION, one at a time. A
	 * meeting becomes premium ("P") only with a purchase of the premium meeting (RD, ED) that BillingRequests accepts.
	 */
	static JSONObject save(Session session, JSONObject request, JSONObject meeting) throws JSONException {
		Store store = session.store();
		String me = session.member.email(), type = request.optString("FT", "N");
		if (!request.has("LA") || !request.has("LO") || request.optString("AR").trim().isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		boolean created = meeting == null;
		if (created) {
			long id = 0;
			for (JSONObject other : store.meetings.values()) {
				id = Math.max(id, other.getLong("FI"));
				if (type.equals("T") && host(other, me) && light(other) && !over(other))
					return result(RT_UNAUTHORISED);
			}
			meeting = new JSONObject().put("FI", id + 1).put("EM", me);
		}
		if (type.equals("T")) {
			meeting.put("FT", type).put("ST", Store.now() + LIGHT_DURATION).put("PL", 1);
		} else {
			int most = request.optInt("PL");
			if (request.optString("TT").trim().isEmpty() || most < 1 || most > 999 || !request.has("ST"))
				return result(RT_PARAMETER_REQUIRED);
			if (type.equals("P") && !meeting.optString("FT").equals("P") && !BillingRequests.verify(session, BillingRequests.MEETING, request.optString("RD")))
				return result(RT_UNAUTHORISED);
			meeting.put("FT", type).put("TT", request.getString("TT")).put("CT", request.optString("CT")).put("ST", request.getLong("ST"))
					.put("PL", most).put("EA", request.optInt("EA") == 1 ? 1 : 0);
			if (type.equals("P"))
				meeting.put("ET", request.optString("ET")).put("BL", request.optJSONArray("BL") != null ? request.getJSONArray("BL") : new JSONArray());
		}
		meeting.put("LA", request.getDouble("LA")).put("LO", request.getDouble("LO")).put("AR", request.getString("AR"));
		store.meetings.put(meeting.getLong("FI"), meeting);

		if (created) {
			for (Member member : store.members.values()) {
				JSONObject looked = member.data.optJSONObject("looked");
				if (looked != null && !member.email().equalsIgnoreCase(me)
						&& distance(meeting, looked.getDouble("LA"), looked.getDouble("LO")) <= NEARBY_METERS)
					tell(session, member.email(), 2071, meeting);
			}
		} else {
			JSONArray members = members(meeting);
			for (int i = 0; i < members.length(); i++) {
				if (!members.getJSONObject(i).getString("state").equals(DECLINED))
					tell(session, members.getJSONObject(i).getString("EM"), 2081, meeting);
			}
		}
		return result(RT_OK).put("FI", meeting.getLong("FI"));
	}

	/** 1491 {FI}: the host deletes the meeting. */
	static JSONObject delete(Session session, JSONObject request) throws JSONException {
		JSONObject meeting = session.store().meetings.get(request.optLong("FI"));
		if (meeting == null)
			return result(RT_UNKNOWN);
		if (!host(meeting, session.member.email()))
			return result(RT_UNAUTHORISED);
		session.store().meetings.remove(meeting.getLong("FI"));
		return result(RT_OK);
	}

	/**
	 * 1521 {FI}: PL the profiles of who joined (one who joined privately without photos); of a light
	 * meeting, for its host alone, who asked and waits for an answer, with ST its end.
	 */
	static JSONObject members(Session session, JSONObject request) throws JSONException {
		Store store = session.store();
		JSONObject meeting = store.meetings.get(request.optLong("FI"));
		if (meeting == null)
			return result(RT_UNKNOWN);
		if (light(meeting) && !host(meeting, session.member.email()))
			return result(RT_UNAUTHORISED);
		JSONArray members = members(meeting), list = new JSONArray();
		for (int i = 0; i < members.length(); i++) {
			JSONObject entry = members.getJSONObject(i);
			Member member = store.member(entry.getString("EM"));
			if (member == null || !entry.getString("state").equals(light(meeting) ? ASKED : JOINED))
				continue;
			JSONObject profile = member.profile().put("CF", session.server.online(member.email()) ? 1 : 0);
			if (entry.optInt("PF") != 1 && !light(meeting)) {
				profile.remove("PF");
				profile.remove("PL");
			}
			list.put(profile);
		}
		JSONObject reply = result(RT_OK).put("PL", list);
		return light(meeting) ? reply.put("ST", meeting.getLong("ST")) : reply;
	}

	/** 1851 {FI EM TF}: the host of a light meeting accepts (TF 1; one member at most, else 3000) or declines who asked. */
	static JSONObject confirm(Session session, JSONObject request) throws JSONException {
		JSONObject meeting = session.store().meetings.get(request.optLong("FI"));
		if (meeting == null)
			return result(RT_UNKNOWN);
		if (!host(meeting, session.member.email()))
			return result(RT_UNAUTHORISED);
		JSONObject entry = entry(meeting, request.optString("EM"));
		if (entry == null || !entry.getString("state").equals(ASKED))
			return result(RT_UNKNOWN);
		boolean accept = request.optInt("TF") == 1;
		if (accept && state(meeting, ACCEPTED) > 0)
			return result(RT_FULL);
		entry.put("state", accept ? ACCEPTED : DECLINED);
		return result(RT_OK).put("TF", accept ? 1 : 0);
	}

	/** upload_banner.php {ID PASSWD FILES[]}: a premium meeting's photos, kept with the member's photos; FILES their names. */
	static void photos(Store store, HttpExchange exchange) throws IOException {
		List<HttpFiles.Part> parts = HttpFiles.parts(exchange);
		synchronized (store) {
			Member member = HttpFiles.uploader(store, parts);
			if (member == null) {
				HttpFiles.reply(exchange, HttpFiles.RESULT_INVALID_PASSWORD);
				return;
			}
			JSONArray names = new JSONArray();
			for (HttpFiles.Part part : parts) {
				if (!"FILES[]".equals(part.name))
					continue;
				String name = HttpFiles.saveImage(store.folder("profile", member.email()), part);
				if (name == null) {
					HttpFiles.reply(exchange, HttpFiles.RESULT_INVALID_FORMAT);
					return;
				}
				names.put(name);
			}
			if (names.length() == 0)
				HttpFiles.reply(exchange, HttpFiles.RESULT_PARAMETER_REQUIRED);
			else
				HttpFiles.reply(exchange, HttpFiles.RESULT_OK, "FILES", names);
		}
	}

	/** The meeting as the member sees it. */
	private static JSONObject reply(Session session, JSONObject meeting) throws JSONException {
		String me = session.member.email();
		JSONObject reply = new JSONObject();
		for (Iterator<String> keys = meeting.keys(); keys.hasNext();) {
			String key = keys.next();
			if (key.matches("[A-Z]{2}"))
				reply.put(key, meeting.get(key));
		}
		writer(session, meeting.getString("EM"), reply);
		JSONObject entry = entry(meeting, me), seen = meeting.optJSONObject("seen"), read = meeting.optJSONObject("read");
		long readTime = read == null ? 0 : read.optLong(me);
		boolean unread = false;
		JSONArray comments = comments(meeting);
		for (int i = 0; i < comments.length(); i++)
			unread |= comments.getJSONObject(i).getLong("ST") > readTime && !comments.getJSONObject(i).getString("EM").equalsIgnoreCase(me);
		return reply.put("EC", count(meeting)).put("CC", comments.length()).put("EF", entry != null ? 1 : 0)
				.put("RF", entry != null && entry.getString("state").equals(DECLINED) ? 1 : 0)
				.put("NF", !host(meeting, me) && (seen == null || !seen.has(me)) ? 1 : 0).put("NC", unread ? 1 : 0);
	}

	private static JSONArray replies(Session session, List<JSONObject> list, int from, int count) throws JSONException {
		JSONArray replies = new JSONArray();
		for (int i = from; i < list.size() && i < from + count; i++)
			replies.put(reply(session, list.get(i)));
		return replies;
	}

	/** Puts the writer's (or host's) EM NN PF CF into the item. */
	private static JSONObject writer(Session session, String email, JSONObject item) throws JSONException {
		Member member = session.store().member(email);
		return item.put("EM", email).put("NN", member == null ? "" : member.data.optString("NN"))
				.put("PF", member == null ? "" : member.data.optString("PF")).put("CF", session.server.online(email) ? 1 : 0);
	}

	/** A notice {EM NN PF FI} of what the session's member did to the meeting; an offline member finds it counted at sign-in (NG). */
	private static void tell(Session session, String email, int type, JSONObject meeting) throws JSONException {
		Member member = session.store().member(email);
		if (member == null)
			return;
		JSONObject body = writer(session, session.member.email(), new JSONObject()).put("FI", meeting.getLong("FI"));
		body.remove("CF");
		if (session.server.push(email, type, body) == 0)
			member.news().put("NG", member.news().optInt("NG") + 1);
	}

	private static boolean host(JSONObject meeting, String email) {
		return meeting.optString("EM").equalsIgnoreCase(email);
	}

	private static boolean light(JSONObject meeting) {
		return meeting.optString("FT").equals("T");
	}

	private static boolean over(JSONObject meeting) {
		return meeting.optLong("ST") < Store.now();
	}

	/** EC: who joined; of a light meeting, who asked and was not declined. */
	private static int count(JSONObject meeting) {
		return light(meeting) ? state(meeting, ASKED) + state(meeting, ACCEPTED) : state(meeting, JOINED);
	}

	private static int state(JSONObject meeting, String state) {
		int count = 0;
		JSONArray members = members(meeting);
		for (int i = 0; i < members.length(); i++)
			count += members.optJSONObject(i).optString("state").equals(state) ? 1 : 0;
		return count;
	}

	private static JSONObject entry(JSONObject meeting, String email) throws JSONException {
		JSONArray members = members(meeting);
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getString("EM").equalsIgnoreCase(email))
				return members.getJSONObject(i);
		}
		return null;
	}

	private static JSONArray members(JSONObject meeting) {
		return array(meeting, "members");
	}

	private static JSONArray comments(JSONObject meeting) {
		return array(meeting, "comments");
	}

	private static JSONArray array(JSONObject meeting, String key) {
		if (meeting.optJSONArray(key) == null) {
			try {
				meeting.put(key, new JSONArray());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return meeting.optJSONArray(key);
	}

	private static void remove(JSONArray array, JSONObject item) {
		for (int i = 0; i < array.length(); i++) {
			if (array.opt(i) == item)
				array.remove(i);
		}
	}

	private static void mark(JSONObject meeting, String key, String email) throws JSONException {
		if (meeting.optJSONObject(key) == null)
			meeting.put(key, new JSONObject());
		meeting.getJSONObject(key).put(email, Store.now());
	}

	private static double distance(JSONObject meeting, double lat, double lng) {
		return PlacesRequests.meters(lat, lng, meeting.optDouble("LA"), meeting.optDouble("LO"));
	}
}

/*
 * Part of the replacement backend (see StubServer): the members' requests. Member list with its sorts
 * and filters (1721), search by nickname (1601), a member's profile (1071, which leaves a visit), the
 * member's position (1311), contacts (1081 and the lists 1181, 1191, 1211), visitors (1171, 1341) and
 * the weekly stars (1841). Visits and contacts are told to the member concerned (2011, 2021, 2031),
 * or kept as news for the next sign-in when that member is not connected.
 *
 * Kept on each member record: "latitude"/"longitude" (degrees), "cc" (country code of the sign-in),
 * "contacts" {email: secs} (the members it added, and when), "visitors" {email: secs} (who looked at
 * its profile, last time each) and SettingsRequests' "blocked".
 */
package stub.server;

import static stub.server.StubServer.result;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberRequests {

	public static final int RT_OK = 0;
	/** A paid list asked for by a member without premium. */
	public static final int RT_FREE_ACCOUNT = 1006;
	public static final int RT_UNKNOWN_USER = 2000;
	public static final int RT_PARAMETER_REQUIRED = 8002;

	/** Rows of one reply at most, whatever RC asks, so a frame stays well under 16 KB. */
	static final int PAGE_MAX = 50;
	/** Members a profile recommends (RL). */
	static final int RECOMMENDED = 4;
	static final long WEEK = 7 * 86400;

	static void register(StubServer server) {
		server.register(1071, MemberRequests::profile);
		server.register(1081, MemberRequests::contact);
		server.register(1171, MemberRequests::visitors);
		server.register(1181, MemberRequests::contacts1);
		server.register(1191, MemberRequests::contacts2);
		server.register(1211, MemberRequests::contacts3);
		server.register(1311, MemberRequests::position);
		server.register(1341, MemberRequests::deleteVisitor);
		server.register(1601, MemberRequests::search);
		server.register(1721, MemberRequests::nearby);
		server.register(1841, MemberRequests::weeklyStars);
	}

	/**
	 * 1721 {SC RC ST [CF VE SE AG WT HT BT PS LF CC LA LO]}: the member first, then the others who pass the filters
	 * (online, video, selfie, comma lists of AG BT PS LF, "min~max" WT HT, country), sorted by ST: N nearest to
	 * LA/LO or else to the member's position, S those with a selfie first, P (any other) the most added; ties
	 * go to the latest sign-in. ST is echoed.
	 */
	static JSONObject nearby(Session session, JSONObject request) throws JSONException {
		Member me = session.member;
		double[] from = request.has("LA") && request.has("LO") ? new double[] { request.getDouble("LA"), request.getDouble("LO") } : position(me);
		String sort = request.optString("ST", "P");
		List<Member> found = new ArrayList<Member>();
		for (Member other : session.store().members.values()) {
			if (visible(session, other) && matches(session, other, request))
				found.add(other);
		}
		Comparator<Member> order = Comparator.comparingLong(member -> -member.data.optLong("LL"));
		if (sort.equals("N"))
			order = Comparator.<Member>comparingDouble(member -> distance(from, position(member))).thenComparing(order);
		else if (sort.equals("S"))
			order = Comparator.<Member>comparingInt(member -> member.data.optString("SF").isEmpty() ? 1 : 0).thenComparing(order);
		else
			order = Comparator.<Member>comparingInt(member -> -added(session.store(), member, 0, Long.MAX_VALUE)).thenComparing(order);
		found.sort(order);
		found.add(0, me);
		return result(RT_OK).put("ST", sort).put("ML", rows(session, page(found, request), from));
	}

	/** 1601 {SN}: the members whose nickname holds SN, by nickname; none for a blank SN. */
	static JSONObject search(Session session, JSONObject request) throws JSONException {
		String words = request.optString("SN").trim().toLowerCase(Locale.ROOT);
		List<Member> found = new ArrayList<Member>();
		for (Member other : session.store().members.values()) {
			if (!words.isEmpty() && visible(session, other) && other.data.optString("NN").toLowerCase(Locale.ROOT).contains(words))
				found.add(other);
		}
		found.sort(Comparator.comparing(member -> member.data.optString("NN").toLowerCase(Locale.ROOT)));
		return result(RT_OK).put("ML", rows(session, found.subList(0, Math.min(found.size(), PAGE_MAX)), position(session.member)));
	}

	/**
	 * 1071 {EM [AF]}: that member's profile with CF, DT, ZZ (1: the asker added it) and RL, the members nearest to it.
	 * Unless AF is 0 (a chat room asking) the visit is kept and told to that member.
	 */
	static JSONObject profile(Session session, JSONObject request) throws JSONException {
		Member me = session.member, other = session.store().member(request.optString("EM"));
		if (other == null || !other.state().equals(Member.ACTIVE))
			return result(RT_UNKNOWN_USER);
		if (request.optInt("AF", 1) != 0 && other != me) {
			kept(other, "visitors").put(me.email(), Store.now());
			tell(session, other, 2011, "NV");
		}

		List<Member> near = new ArrayList<Member>();
		for (Member member : session.store().members.values()) {
			if (member != other && visible(session, member))
				near.add(member);
		}
		near.sort(Comparator.comparingDouble(member -> distance(position(other), position(member))));
		return about(session, other, other.profile(), position(me)).put("RT", RT_OK)
				.put("RL", rows(session, near.subList(0, Math.min(near.size(), RECOMMENDED)), position(me)));
	}

	/** 1081 {EM ZF}: adds that member to the contacts (ZF 1), told as 2021, and as 2031 too when it added this one; or removes it. */
	static JSONObject contact(Session session, JSONObject request) throws JSONException {
		Member me = session.member, other = session.store().member(request.optString("EM"));
		if (other == null || other == me || !other.state().equals(Member.ACTIVE))
			return result(RT_UNKNOWN_USER);
		if (request.optInt("ZF") == 1) {
			kept(me, "contacts").put(other.email(), Store.now());
			tell(session, other, 2021, "N1");
			if (map(other, "contacts").has(me.email()))
				tell(session, other, 2031, "N3");
		} else {
			kept(me, "contacts").remove(other.email());
		}
		return result(RT_OK);
	}

	/** 1181 {SC RC}: the members who added this one, latest first; premium only. */
	static JSONObject contacts1(Session session, JSONObject request) throws JSONException {
		if (!premium(session.member))
			return result(RT_FREE_ACCOUNT);
		List<Member> found = new ArrayList<Member>();
		for (Member other : session.store().members.values()) {
			if (visible(session, other) && map(other, "contacts").has(session.member.email()))
				found.add(other);
		}
		found.sort(Comparator.comparingLong(other -> -map(other, "contacts").optLong(session.member.email())));
		return result(RT_OK).put("ML", rows(session, page(found, request), position(session.member)));
	}

	/** 1191 {SC RC}: the members this one added, latest first. */
	static JSONObject contacts2(Session session, JSONObject request) throws JSONException {
		return result(RT_OK).put("ML", rows(session, page(added(session, false), request), position(session.member)));
	}

	/** 1211 {SC RC}: the members this one added who added it too. */
	static JSONObject contacts3(Session session, JSONObject request) throws JSONException {
		return result(RT_OK).put("ML", rows(session, page(added(session, true), request), position(session.member)));
	}

	/** 1171 {}: who looked at this member's profile, latest first, VT the time of the visit. */
	static JSONObject visitors(Session session, JSONObject request) throws JSONException {
		JSONObject visits = map(session.member, "visitors");
		List<Member> found = new ArrayList<Member>();
		for (Iterator<String> emails = visits.keys(); emails.hasNext();) {
			Member other = session.store().member(emails.next());
			if (visible(session, other))
				found.add(other);
		}
		found.sort(Comparator.comparingLong(other -> -visits.optLong(other.email())));
		JSONArray rows = rows(session, found.subList(0, Math.min(found.size(), PAGE_MAX)), position(session.member));
		for (int i = 0; i < rows.length(); i++)
			rows.getJSONObject(i).put("VT", visits.getLong(found.get(i).email()));
		return result(RT_OK).put("ML", rows);
	}

	/** 1341 {EM}: takes that visitor off the list. */
	static JSONObject deleteVisitor(Session session, JSONObject request) throws JSONException {
		Member other = session.store().member(request.optString("EM"));
		if (other == null)
			return result(RT_UNKNOWN_USER);
		kept(session.member, "visitors").remove(other.email());
		return result(RT_OK);
	}

	/** 1311 {LA LO}: where the member is; distances are measured from here. */
	static JSONObject position(Session session, JSONObject request) throws JSONException {
		if (!request.has("LA") || !request.has("LO"))
			return result(RT_PARAMETER_REQUIRED);
		session.member.data.put("latitude", request.getDouble("LA")).put("longitude", request.getDouble("LO"));
		return result(RT_OK);
	}

	/**
	 * 1841 {}: this week's stars (SD ED: Monday 00:00 UTC and the week's last second), the members added most in the week,
	 * RK their rank and LR the rank of the week before (0: none).
	 */
	static JSONObject weeklyStars(Session session, JSONObject request) throws JSONException {
		long start = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
		List<Member> stars = stars(session, start), before = stars(session, start - WEEK);
		JSONArray rows = rows(session, stars, position(session.member));
		for (int i = 0; i < rows.length(); i++)
			rows.getJSONObject(i).put("RK", i + 1).put("LR", before.indexOf(stars.get(i)) + 1);
		return result(RT_OK).put("SD", start).put("ED", start + WEEK - 1).put("ML", rows);
	}

	/** The members added in the week from start, the most added first. */
	private static List<Member> stars(Session session, long start) {
		List<Member> stars = new ArrayList<Member>();
		for (Member member : session.store().members.values()) {
			if ((member == session.member || visible(session, member)) && added(session.store(), member, start, start + WEEK) > 0)
				stars.add(member);
		}
		stars.sort(Comparator.<Member>comparingInt(member -> -added(session.store(), member, start, start + WEEK)).thenComparing(Member::email));
		return stars.subList(0, Math.min(stars.size(), PAGE_MAX));
	}

	/** How many members added this one between from and to (seconds). */
	private static int added(Store store, Member member, long from, long to) {
		int count = 0;
		for (Member other : store.members.values()) {
			long time = map(other, "contacts").optLong(member.email(), -1);
			if (time >= from && time < to)
				count++;
		}
		return count;
	}

	/** The members this one added (and only those who added it too, if mutual), latest first. */
	private static List<Member> added(Session session, boolean mutual) {
		JSONObject contacts = map(session.member, "contacts");
		List<Member> found = new ArrayList<Member>();
		for (Iterator<String> emails = contacts.keys(); emails.hasNext();) {
			Member other = session.store().member(emails.next());
			if (visible(session, other) && (!mutual || map(other, "contacts").has(session.member.email())))
				found.add(other);
		}
		found.sort(Comparator.comparingLong(other -> -contacts.optLong(other.email())));
		return found;
	}

	/** An active member other than the asker, with no block between them. */
	private static boolean visible(Session session, Member other) {
		Member me = session.member;
		return other != null && other != me && other.state().equals(Member.ACTIVE)
				&& !map(me, "blocked").has(other.email()) && !map(other, "blocked").has(me.email());
	}

	private static boolean matches(Session session, Member other, JSONObject request) {
		JSONObject data = other.data;
		return (request.optInt("CF") != 1 || session.server.online(other.email()))
				&& (request.optInt("VE") != 1 || !data.optString("MF").isEmpty())
				&& (request.optInt("SE") != 1 || !data.optString("SF").isEmpty())
				&& (request.optString("CC").isEmpty() || request.optString("CC").equalsIgnoreCase(data.optString("cc")))
				&& among(request.optString("AG"), data.optString("AG")) && among(request.optString("BT"), data.optString("BT"))
				&& among(request.optString("PS"), data.optString("PS")) && among(request.optString("LF"), data.optString("LF"))
				&& within(request.optString("WT"), data.optDouble("WT", 0)) && within(request.optString("HT"), data.optDouble("HT", 0));
	}

	/** The value is in the comma list, or the list is empty. */
	private static boolean among(String list, String value) {
		return list.trim().isEmpty() || Arrays.asList(list.replaceAll("\\s+", "").toLowerCase(Locale.ROOT).split(",")).contains(value.toLowerCase(Locale.ROOT));
	}

	/** The value is in "min~max" (either side may be missing), or the range is empty. */
	private static boolean within(String range, double value) {
		String[] bounds = range.replaceAll("\\s+", "").split("~", -1);
		if (range.trim().isEmpty())
			return true;
		double min = bounds[0].isEmpty() ? 0 : Double.parseDouble(bounds[0]);
		double max = bounds.length < 2 || bounds[1].isEmpty() ? Double.MAX_VALUE : Double.parseDouble(bounds[1]);
		return value > 0 && value >= min && value <= max;
	}

	/** The page SC, RC of the list, RC at most PAGE_MAX. */
	private static List<Member> page(List<Member> list, JSONObject request) {
		int from = Math.min(Math.max(request.optInt("SC"), 0), list.size());
		return list.subList(from, Math.min(list.size(), from + Math.max(0, Math.min(request.optInt("RC", PAGE_MAX), PAGE_MAX))));
	}

	private static JSONArray rows(Session session, List<Member> members, double[] from) throws JSONException {
		JSONArray rows = new JSONArray();
		for (Member member : members)
			rows.put(row(session, member, from));
		return rows;
	}

	/** A member as lists show it: the profile but its description, and PC for the photo list. */
	private static JSONObject row(Session session, Member member, double[] from) throws JSONException {
		JSONObject row = member.profile();
		row.remove("AM");
		JSONArray photos = (JSONArray) row.remove("PL");
		return about(session, member, row.put("PC", photos == null ? 0 : photos.length()), from);
	}

	/** What the asker is told of a member besides its profile: CF online, ZZ (1: the asker added it) and DT, the meters from the point given. */
	private static JSONObject about(Session session, Member member, JSONObject json, double[] from) throws JSONException {
		json.put("CF", session.server.online(member.email()) ? 1 : 0);
		json.put("ZZ", map(session.member, "contacts").has(member.email()) ? 1 : 0);
		double meters = distance(from, position(member));
		if (meters < Double.MAX_VALUE)
			json.put("DT", Math.max(1, Math.round(meters)));
		return json;
	}

	/** Tells the member concerned (type: 2011, 2021, 2031) who did it, or counts it in its news when it is not connected. */
	private static void tell(Session session, Member other, int type, String news) throws JSONException {
		Member me = session.member;
		JSONObject body = new JSONObject().put("EM", me.email()).put("NN", me.data.optString("NN")).put("PF", me.data.optString("PF"));
		if (session.server.push(other.email(), type, body) == 0)
			other.news().put(news, other.news().optInt(news) + 1);
	}

	/** PT "level|expiry secs" still running. */
	private static boolean premium(Member member) {
		String[] premium = member.data.optString("PT", "0|0").split("\\|");
		return premium.length > 1 && Long.parseLong(premium[1]) > Store.now();
	}

	private static double[] position(Member member) {
		return member.data.has("latitude") && member.data.has("longitude") ? new double[] { member.data.optDouble("latitude"), member.data.optDouble("longitude") } : null;
	}

	/** Meters on the earth between two positions (haversine); Double.MAX_VALUE when one is unknown. */
	static double distance(double[] from, double[] to) {
		if (from == null || to == null)
			return Double.MAX_VALUE;
		double lat = Math.toRadians(to[0] - from[0]), lng = Math.toRadians(to[1] - from[1]);
		double a = Math.pow(Math.sin(lat / 2), 2) + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(lng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The member's JSON object under that key, empty when missing. */
	private static JSONObject map(Member member, String key) {
		JSONObject map = member.data.optJSONObject(key);
		return map == null ? new JSONObject() : map;
	}

	/** The member's JSON object under that key, to change: made when missing. */
	private static JSONObject kept(Member member, String key) throws JSONException {
		if (!member.data.has(key))
			member.data.put(key, new JSONObject());
		return member.data.getJSONObject(key);
	}
}

/*
 * Part of the replacement backend (see StubServer): the menu's entertainments. The ideal match game:
 * hearts (1741), a matchup (1751), its winner (1761), a note to the winner (1771), the heart alert
 * (1781, answered by push 2121 when the next heart is there) and the ranking (1791); the free board
 * is BoardRequests.
 */
package stub.server;

import static stub.server.StubServer.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntertainmentRequests {

	public static final int RT_OK = 0;
	public static final int RT_UNKNOWN_USER = 2000;
	/** No heart left for a game (TomsUtil: err_ideal_match_heart). */
	public static final int RT_NO_HEARTS = 5000;

	public static final int HEARTS_MAX = 5;
	/** Seconds a heart takes to come back, unless config.heartRefill says otherwise. */
	public static final long HEART_REFILL = 1800;
	/** The most members in a matchup: rounds of 16, 8, 4 and the final. */
	public static final int MATCHUP_MAX = 16;
	/** Photos a member needs to play: the matchup shows three. */
	public static final int MATCHUP_PHOTOS = 3;
	/** The ranking's periods (1791 TP 0, 1, 2) in seconds; all time has none. */
	private static final long[] PERIODS = { 7 * 86400, 30 * 86400, Long.MAX_VALUE };
	private static final int RANKING_SIZE = 20;
	/** Under the served files: the picture tiled behind the game. */
	public static final String BACKGROUND = "ideal_match/background.png";

	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "stub-hearts");
		thread.setDaemon(true);
		return thread;
	});

	static void register(StubServer server) {
		server.register(1741, EntertainmentRequests::hearts);
		server.register(1751, EntertainmentRequests::matchup);
		server.register(1761, EntertainmentRequests::winner);
		server.register(1771, EntertainmentRequests::contact);
		server.register(1781, EntertainmentRequests::heartAlert);
		server.register(1791, EntertainmentRequests::ranking);
		BoardRequests.register(server);
	}

	/** 1741 {}: FS refill seconds, RS seconds to the next heart (0 when full), RH hearts, MI the background. */
	static JSONObject hearts(Session session, JSONObject request) throws JSONException {
		Store store = session.store();
		int hearts = hearts(store, session.member);
		return result(RT_OK).put("FS", refill(store)).put("RS", nextHeart(store, session.member)).put("RH", hearts)
				.put("MI", "http://" + StubServer.HOST + ":" + StubServer.HTTP_PORT + "/" + BACKGROUND);
	}

	/**
	 * 1751 {}: a game for one heart: RS seconds to the next heart, ML the players in a random order, as many as the
	 * largest power of two up to MATCHUP_MAX allows among the active members with their photos.
	 */
	static JSONObject matchup(Session session, JSONObject request) throws JSONException {
		Store store = session.store();
		Member me = session.member;
		int hearts = hearts(store, me);
		if (hearts < 1)
			return result(RT_NO_HEARTS);
		List<Member> players = new ArrayList<Member>();
		for (Member member : store.members.values()) {
			JSONArray photos = member.data.optJSONArray("PL");
			if (member != me && member.state().equals(Member.ACTIVE) && photos != null && photos.length() >= MATCHUP_PHOTOS)
				players.add(member);
		}
		if (players.size() < 2)
			return result(RT_UNKNOWN_USER);
		if (hearts == HEARTS_MAX)
			me.data.put("heartTime", Store.now());
		me.data.put("hearts", hearts - 1);

		Collections.shuffle(players);
		int count = Integer.highestOneBit(Math.min(players.size(), MATCHUP_MAX));
		JSONArray list = new JSONArray();
		for (Member player : players.subList(0, count))
			list.put(player.profile());
		return result(RT_OK).put("RS", nextHeart(store, me)).put("ML", list);
	}

	/** 1761 {EM}: the member won one of my games; the wins make the ranking. */
	static JSONObject winner(Session session, JSONObject request) throws JSONException {
		Member winner = session.store().member(request.optString("EM"));
		if (winner == null)
			return result(RT_UNKNOWN_USER);
		JSONArray wins = winner.data.optJSONArray("wins");
		if (wins == null)
			winner.data.put("wins", wins = new JSONArray());
		wins.put(new JSONObject().put("EM", session.member.email()).put("time", Store.now()));
		return result(RT_OK);
	}

	/** 1771 {EM}: a note to the winner that I picked them, kept in their "idealNotes". */
	static JSONObject contact(Session session, JSONObject request) throws JSONException {
		Member winner = session.store().member(request.optString("EM"));
		if (winner == null)
			return result(RT_UNKNOWN_USER);
		JSONArray notes = winner.data.optJSONArray("idealNotes");
		if (notes == null)
			winner.data.put("idealNotes", notes = new JSONArray());
		notes.put(new JSONObject().put("EM", session.member.email()).put("NN", session.member.data.optString("NN")).put("time", Store.now()));
		return result(RT_OK);
	}

	/** 1781 {}: tell me when my next heart is there: push 2121, or counted in NI when I am away. */
	static JSONObject heartAlert(Session session, JSONObject request) throws JSONException {
		final Store store = session.store();
		final StubServer server = session.server;
		final String email = session.member.email();
		session.member.data.put("heartAlert", true);
		timer.schedule(() -> {
			try {
				synchronized (store) {
					Member member = store.member(email);
					if (member == null || !member.data.optBoolean("heartAlert") || hearts(store, member) < 1)
						return;
					member.data.remove("heartAlert");
					if (server.push(email, 2121, new JSONObject().put("EM", email).put("NN", member.data.optString("NN"))) == 0)
						member.news().put("NI", member.news().optInt("NI") + 1);
				}
			} catch (JSONException e) {
				StubServer.log("2121: " + e);
			}
		}, Math.max(nextHeart(store, session.member), 0), TimeUnit.SECONDS);
		return result(RT_OK);
	}

	/** 1791 {TP 0 week, 1 month, 2 all time}: the members with the most wins in that time, most first. */
	static JSONObject ranking(Session session, JSONObject request) throws JSONException {
		long since = Store.now() - PERIODS[Math.max(0, Math.min(request.optInt("TP"), PERIODS.length - 1))];
		List<Member> ranked = new ArrayList<Member>();
		final Map<Member, Integer> counts = new HashMap<Member, Integer>();
		for (Member member : session.store().members.values()) {
			JSONArray wins = member.data.optJSONArray("wins");
			int count = 0;
			for (int i = 0; wins != null && i < wins.length(); i++) {
				if (wins.getJSONObject(i).getLong("time") >= since)
					count++;
			}
			if (count > 0 && member.state().equals(Member.ACTIVE)) {
				counts.put(member, count);
				ranked.add(member);
			}
		}
		ranked.sort((a, b) -> counts.get(b) - counts.get(a));
		JSONArray list = new JSONArray();
		for (Member member : ranked.subList(0, Math.min(ranked.size(), RANKING_SIZE)))
			list.put(member.profile());
		return result(RT_OK).put("ML", list);
	}

	private static long refill(Store store) {
		return store.config.optLong("heartRefill", HEART_REFILL);
	}

	/** The member's hearts now: "hearts" at "heartTime", one more for each refill since, HEARTS_MAX at most. */
	static int hearts(Store store, Member member) throws JSONException {
		int hearts = member.data.optInt("hearts", HEARTS_MAX);
		if (hearts >= HEARTS_MAX)
			return HEARTS_MAX;
		long time = member.data.optLong("heartTime", Store.now()), refill = refill(store);
		long gained = Math.min((Store.now() - time) / refill, HEARTS_MAX - hearts);
		hearts += gained;
		member.data.put("hearts", hearts).put("heartTime", time + gained * refill);
		return hearts;
	}

	/** Seconds until the member's next heart; 0 when the hearts are full. */
	private static long nextHeart(Store store, Member member) throws JSONException {
		if (hearts(store, member) >= HEARTS_MAX)
			return 0;
		return member.data.getLong("heartTime") + refill(store) - Store.now();
	}
}

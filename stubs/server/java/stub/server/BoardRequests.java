/*
 * Part of the replacement backend (see StubServer): the free board. Posts in pages with search (1911),
 * a post (1921) and its comments (1931), writing and editing a post (1941) with its pictures
 * (uploadBoardImages), deleting it (1951), writing, editing and deleting comments (1961, 1971), likes
 * (1981) and reports (1991).
 *
 * A post in Store.posts: {PI EM TT CT(HTML) PT(secs) PS(status, "" = shown) VC, likes [emails],
 * reports [{EM RF time}], comments [{CI PC(parent, 0 = top) GI(its top comment) GP EM CT PT SF("Y" =
 * secret) PS reports}]}. GP orders a top comment's thread: "" for it, two digits more for each reply
 * level ("01", "0101", "02" ...), so the thread reads in place with each reply after its parent.
 */
package stub.server;

import static stub.server.StubServer.result;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardRequests {

	public static final int RT_OK = 0;
	/** No such post or comment, or not the member's own. */
	public static final int RT_UNAUTHORISED = 1007;
	public static final int RT_PARAMETER_REQUIRED = 8002;

	/** Where FileUploader sends the board's pictures (settings.xml board_upload_server). */
	public static final String UPLOAD_PATH = "/uploadBoardImages";
	private static final int PAGE_MAX = 20;
	/** A list shows the start of a post's text. */
	private static final int PREVIEW = 300;

	static void register(final StubServer server) {
		server.register(1911, BoardRequests::posts);
		server.register(1921, BoardRequests::post);
		server.register(1931, BoardRequests::comments);
		server.register(1941, BoardRequests::write);
		server.register(1951, BoardRequests::delete);
		server.register(1961, BoardRequests::comment);
		server.register(1971, BoardRequests::deleteComment);
		server.register(1981, BoardRequests::like);
		server.register(1991, BoardRequests::report);
		server.registerPath(UPLOAD_PATH, exchange -> upload(server.store, exchange));
	}

	/** uploadBoardImages {ID PASSWD FILES...}: the member's pictures, answered with their addresses in FILEPATHS. */
	static void upload(Store store, HttpExchange exchange) throws IOException {
		List<HttpFiles.Part> parts = HttpFiles.parts(exchange);
		synchronized (store) {
			Member member = HttpFiles.uploader(store, parts);
			if (member == null) {
				HttpFiles.reply(exchange, HttpFiles.RESULT_INVALID_PASSWORD);
				return;
			}
			File folder = store.folder("board", member.email());
			String address = "http://" + StubServer.HOST + ":" + StubServer.HTTP_PORT + "/" + store.files.toPath().relativize(folder.toPath()).toString().replace(File.separatorChar, '/') + "/";
			JSONArray paths = new JSONArray();
			for (HttpFiles.Part part : parts) {
				if (!"FILES".equals(part.name))
					continue;
				String name = HttpFiles.saveImage(folder, part);
				if (name == null) {
					HttpFiles.reply(exchange, HttpFiles.RESULT_INVALID_FORMAT);
					return;
				}
				paths.put(address + name);
			}
			HttpFiles.reply(exchange, paths.length() == 0 ? HttpFiles.RESULT_PARAMETER_REQUIRED : HttpFiles.RESULT_OK, "FILEPATHS", paths);
		}
	}

	/** 1911 {LI last post id (0 = from the newest) RC SK keyword ST ("M" = mine)}: PL, newest first. */
	static JSONObject posts(Session session, JSONObject request) throws JSONException {
		long last = request.optLong("LI");
		int count = Math.max(1, Math.min(request.optInt("RC", 10), PAGE_MAX));
		String keyword = request.optString("SK").trim().toLowerCase(Locale.ROOT);
		boolean mine = "M".equals(request.optString("ST"));
		List<JSONObject> posts = new ArrayList<JSONObject>(session.store().posts);
		posts.sort((a, b) -> Long.compare(b.optLong("PI"), a.optLong("PI")));
		JSONArray list = new JSONArray();
		for (JSONObject post : posts) {
			if (list.length() == count)
				break;
			if (last > 0 && post.optLong("PI") >= last || mine && !post.optString("EM").equalsIgnoreCase(session.member.email()))
				continue;
			String text = post.optString("CT").replaceAll("(?i)<img[^>]*>(<br\\s*/?>)?", "");
			if (!keyword.isEmpty() && !(post.optString("TT") + "\n" + text).toLowerCase(Locale.ROOT).contains(keyword))
				continue;
			list.put(keys(session, post).put("CT", text.length() > PREVIEW ? text.substring(0, PREVIEW) : text));
		}
		return result(RT_OK).put("PL", list);
	}

	/** 1921 {PI}: the post, read once more. */
	static JSONObject post(Session session, JSONObject request) throws JSONException {
		JSONObject post = post(session.store(), request.optLong("PI"));
		if (post == null)
			return result(RT_UNAUTHORISED);
		post.put("VC", post.optInt("VC") + 1);
		return keys(session, post).put("RT", RT_OK);
	}

	/** 1931 {PI SC offset RC}: CL the comments from SC on, each thread in its order; CC how many are shown. */
	static JSONObject comments(Session session, JSONObject request) throws JSONException {
		JSONObject post = post(session.store(), request.optLong("PI"));
		if (post == null)
			return result(RT_UNAUTHORISED);
		List<JSONObject> comments = comments(post);
		comments.sort((a, b) -> a.optLong("GI") != b.optLong("GI") ? Long.compare(a.optLong("GI"), b.optLong("GI")) : a.optString("GP").compareTo(b.optString("GP")));
		int from = Math.max(0, request.optInt("SC")), count = Math.max(1, Math.min(request.optInt("RC", 5), PAGE_MAX));
		JSONArray list = new JSONArray();
		for (JSONObject comment : comments.subList(Math.min(from, comments.size()), Math.min(from + count, comments.size()))) {
			JSONObject keys = new JSONObject().put("PI", post.getLong("PI"));
			for (String key : new String[] { "CI", "PC", "GI", "GP", "EM", "CT", "PT", "SF", "PS" })
				keys.putOpt(key, comment.opt(key));
			list.put(author(session.store(), keys));
		}
		return result(RT_OK).put("CC", shown(post)).put("CL", list);
	}

	/** 1941 {PI (0 = new) TT CT}: writes a post, or edits one of mine; answered with its PI. */
	static JSONObject write(Session session, JSONObject request) throws JSONException {
		Store store = session.store();
		String title = request.optString("TT").trim(), content = request.optString("CT");
		if (title.isEmpty() || content.trim().isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		JSONObject post;
		if (request.optLong("PI") == 0) {
			long id = 1;
			for (JSONObject other : store.posts)
				id = Math.max(id, other.optLong("PI") + 1);
			post = new JSONObject().put("PI", id).put("EM", session.member.email()).put("PT", Store.now()).put("PS", "").put("VC", 0);
			store.posts.add(post);
		} else {
			post = mine(session, post(store, request.optLong("PI")));
			if (post == null)
				return result(RT_UNAUTHORISED);
		}
		post.put("TT", title).put("CT", content);
		return result(RT_OK).put("PI", post.getLong("PI"));
	}

	/** 1951 {PI}: deletes a post of mine. */
	static JSONObject delete(Session session, JSONObject request) throws JSONException {
		JSONObject post = mine(session, post(session.store(), request.optLong("PI")));
		if (post == null)
			return result(RT_UNAUTHORISED);
		session.store().posts.remove(post);
		return result(RT_OK);
	}

	/**
	 * 1961 {CI (0 = new) PI PC (parent comment, 0 = none) CT SF ("Y" = secret) GI GP}: writes a comment or a reply
	 * (its thread and place worked out from PC), or edits one of mine; answered with its CI.
	 */
	static JSONObject comment(Session session, JSONObject request) throws JSONException {
		JSONObject post = post(session.store(), request.optLong("PI"));
		String content = request.optString("CT");
		if (content.trim().isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		if (post == null)
			return result(RT_UNAUTHORISED);
		List<JSONObject> comments = comments(post);
		JSONObject comment;
		if (request.optLong("CI") == 0) {
			long id = 1, parentId = request.optLong("PC");
			for (JSONObject other : session.store().posts) {
				for (JSONObject otherComment : comments(other))
					id = Math.max(id, otherComment.optLong("CI") + 1);
			}
			comment = new JSONObject().put("CI", id).put("PC", parentId).put("GI", id).put("GP", "").put("EM", session.member.email()).put("PT", Store.now()).put("PS", "");
			if (parentId > 0) {
				JSONObject parent = find(comments, parentId);
				if (parent == null)
					return result(RT_UNAUTHORISED);
				int place = 0;
				for (JSONObject sibling : comments) {
					if (sibling.optLong("PC") == parentId)
						place = Math.max(place, Integer.parseInt(sibling.getString("GP").substring(parent.getString("GP").length())));
				}
				comment.put("GI", parent.getLong("GI")).put("GP", parent.getString("GP") + String.format("%02d", place + 1));
			}
			if (!post.has("comments"))
				post.put("comments", new JSONArray());
			post.getJSONArray("comments").put(comment);
		} else {
			comment = mine(session, find(comments, request.optLong("CI")));
			if (comment == null)
				return result(RT_UNAUTHORISED);
		}
		comment.put("CT", content).put("SF", "Y".equals(request.optString("SF")) ? "Y" : "");
		return result(RT_OK).put("CI", comment.getLong("CI"));
	}

	/** 1971 {CI PI}: deletes a comment of mine; one that has replies stays, marked deleted (PS "D"). */
	static JSONObject deleteComment(Session session, JSONObject request) throws JSONException {
		JSONObject post = post(session.store(), request.optLong("PI"));
		JSONObject comment = post == null ? null : mine(session, find(comments(post), request.optLong("CI")));
		if (comment == null)
			return result(RT_UNAUTHORISED);
		for (JSONObject reply : comments(post)) {
			if (reply.optLong("PC") == comment.getLong("CI")) {
				comment.put("PS", "D");
				return result(RT_OK);
			}
		}
		JSONArray all = post.getJSONArray("comments");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i) == comment)
				all.remove(i);
		}
		return result(RT_OK);
	}

	/** 1981 {PI LF 1|0}: I like the post, or no longer. */
	static JSONObject like(Session session, JSONObject request) throws JSONException {
		JSONObject post = post(session.store(), request.optLong("PI"));
		if (post == null)
			return result(RT_UNAUTHORISED);
		JSONArray likes = post.optJSONArray("likes");
		if (likes == null)
			post.put("likes", likes = new JSONArray());
		String email = session.member.email();
		int at = index(likes, email);
		if (request.optInt("LF") == 1 && at < 0)
			likes.put(email);
		else if (request.optInt("LF") != 1 && at >= 0)
			likes.remove(at);
		return result(RT_OK);
	}

	/** 1991 {PI or CI, RF reason}: a report on a post or a comment, kept with it. */
	static JSONObject report(Session session, JSONObject request) throws JSONException {
		if (request.optString("RF").isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		JSONObject target = null;
		for (JSONObject post : session.store().posts) {
			if (target == null)
				target = request.has("CI") ? find(comments(post), request.optLong("CI")) : post.optLong("PI") == request.optLong("PI") ? post : null;
		}
		if (target == null)
			return result(RT_UNAUTHORISED);
		if (!target.has("reports"))
			target.put("reports", new JSONArray());
		target.getJSONArray("reports").put(new JSONObject().put("EM", session.member.email()).put("RF", request.getString("RF")).put("time", Store.now()));
		return result(RT_OK);
	}

	/** A post's keys as Post.fromData reads them, for the member asking. */
	private static JSONObject keys(Session session, JSONObject post) throws JSONException {
		JSONObject keys = new JSONObject();
		for (String key : new String[] { "PI", "EM", "TT", "CT", "PT", "PS", "VC" })
			keys.putOpt(key, post.opt(key));
		JSONArray likes = post.optJSONArray("likes");
		String image = image(post.optString("CT"));
		keys.put("LC", likes == null ? 0 : likes.length()).put("LF", likes != null && index(likes, session.member.email()) >= 0 ? 1 : 0)
				.put("CC", shown(post)).put("AT", image == null ? 0 : 1).putOpt("AI", image);
		return author(session.store(), keys);
	}

	/** NN and PF of the author (EM), while the author is a member. */
	private static JSONObject author(Store store, JSONObject keys) throws JSONException {
		Member author = store.member(keys.optString("EM"));
		if (author != null)
			keys.put("NN", author.data.optString("NN")).put("PF", author.data.optString("PF"));
		return keys;
	}

	/** The first picture of a post's HTML, or null. */
	private static String image(String html) {
		Matcher matcher = Pattern.compile("(?i)<img src=[\"']([^\"']+)[\"']").matcher(html);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static JSONObject post(Store store, long id) {
		for (JSONObject post : store.posts) {
			if (post.optLong("PI") == id)
				return post;
		}
		return null;
	}

	private static List<JSONObject> comments(JSONObject post) throws JSONException {
		List<JSONObject> comments = new ArrayList<JSONObject>();
		JSONArray all = post.optJSONArray("comments");
		for (int i = 0; all != null && i < all.length(); i++)
			comments.add(all.getJSONObject(i));
		return comments;
	}

	/** Comments not deleted. */
	private static int shown(JSONObject post) throws JSONException {
		int count = 0;
		for (JSONObject comment : comments(post))
			count += comment.optString("PS").isEmpty() ? 1 : 0;
		return count;
	}

	private static JSONObject find(List<JSONObject> comments, long id) {
		for (JSONObject comment : comments) {
			if (comment.optLong("CI") == id)
				return comment;
		}
		return null;
	}

	/** The post or comment when it is the member's own, else null. */
	private static JSONObject mine(Session session, JSONObject record) {
		return record != null && record.optString("EM").equalsIgnoreCase(session.member.email()) ? record : null;
	}

	private static int index(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (value.equalsIgnoreCase(array.optString(i)))
				return i;
		}
		return -1;
	}
}

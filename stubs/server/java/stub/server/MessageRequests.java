/*
 * Part of the replacement backend (see StubServer): messages between two members and the group channels.
 * A message (1241) is kept for its recipient, who is told of it (2001) when connected and pulls it (1251,
 * one a reply, the id just stored naming the one it got; the app pulls at sign-in too); its read receipt (1261) goes on
 * to the sender. Channels: the list (1671), joining or leaving (1661), a channel by its title (1801) and
 * the channel's chat (1681), told to the channel's other connected members (2101). Stickers (1891) and
 * the attachments of messages (upload_msg.php a photo, upload_media.php a video).
 */
package stub.server;

import static stub.server.StubServer.result;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message (Store.messages) keeps the keys the app's Msg reads: MI, EM the sender, MT (T text, I photo, S
 * sticker, V video "video|picture"), MS, ST (seconds); and the server's own "to" (the recipient), "delivered"
 * and "read". A channel (Store.channels, data/channels.json) keeps CN and CT, and "members" and "banned"
 * (emails).
 */
public class MessageRequests {

	public static final int RT_OK = 0;
	public static final int RT_UNKNOWN = 2000;
	/** The member may not write in the channel. */
	public static final int RT_BANNED = 4001;
	public static final int RT_PARAMETER_REQUIRED = 8002;

	static final List<String> TYPES = Arrays.asList("T", "I", "S", "V");

	static void register(final StubServer server) {
		server.register(1241, MessageRequests::send);
		server.register(1251, MessageRequests::pull);
		server.register(1261, MessageRequests::read);
		server.register(1661, MessageRequests::join);
		server.register(1671, MessageRequests::channels);
		server.register(1681, MessageRequests::channelSend);
		server.register(1801, MessageRequests::channel);
		server.register(1891, MessageRequests::stickers);
		server.registerPath("/upload_msg.php", exchange -> upload(server.store, exchange, false));
		server.registerPath("/upload_media.php", exchange -> upload(server.store, exchange, true));
	}

	/**
	 * 1241 {EM MT MS}: a message to that member (none for a member blocked either way), told to it by 2001
	 * {EM NN MI}; MI and ST answered.
	 */
	static JSONObject send(Session session, JSONObject request) throws JSONException {
		Store store = session.store();
		Member me = session.member, other = store.member(request.optString("EM"));
		if (other == null || other == me || !other.state().equals(Member.ACTIVE) || blocked(me, other) || blocked(other, me))
			return result(RT_UNKNOWN);
		if (!TYPES.contains(request.optString("MT")) || request.optString("MS").isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		JSONObject message = new JSONObject().put("MI", String.valueOf(store.messages.size() + 1)).put("EM", me.email())
				.put("MT", request.getString("MT")).put("MS", request.getString("MS")).put("ST", Store.now()).put("to", other.email());
		store.messages.add(message);
		JSONObject notice = new JSONObject().put("EM", me.email()).put("NN", me.data.optString("NN")).put("MI", message.getString("MI"));
		session.server.push(other.email(), 2001, notice);
		return result(RT_OK).put("MI", message.getString("MI")).put("ST", message.getLong("ST"));
	}

	/**
	 * 1251 {MI}: the message MI (if given) came to the member; answered with the oldest one still to come, with
	 * its sender's NN and PF, or RT 0 alone when there is none.
	 */
	static JSONObject pull(Session session, JSONObject request) throws JSONException {
		String email = session.member.email();
		JSONObject next = null;
		for (JSONObject message : session.store().messages) {
			if (!message.getString("to").equalsIgnoreCase(email))
				continue;
			if (message.getString("MI").equals(request.optString("MI")))
				message.put("delivered", true);
			else if (next == null && !message.optBoolean("delivered"))
				next = message;
		}
		if (next == null)
			return result(RT_OK);
		Member sender = session.store().member(next.getString("EM"));
		JSONObject reply = result(RT_OK).put("NN", sender.data.optString("NN")).put("PF", sender.data.optString("PF"));
		for (String key : Arrays.asList("MI", "EM", "MT", "MS", "ST"))
			reply.put(key, next.get(key));
		return reply;
	}

	/** 1261 {EM MI}: the member read EM's message MI and those before it; EM is told (1261 {EM MI}). */
	static JSONObject read(Session session, JSONObject request) throws JSONException {
		String email = session.member.email(), sender = request.optString("EM"), id = request.optString("MI");
		boolean found = false;
		for (JSONObject message : session.store().messages) {
			if (!found && message.getString("to").equalsIgnoreCase(email) && message.getString("EM").equalsIgnoreCase(sender)) {
				message.put("read", true);
				found = message.getString("MI").equals(id);
			}
		}
		if (!found)
			return result(RT_UNKNOWN);
		session.server.push(sender, 1261, new JSONObject().put("EM", sender).put("MI", id));
		return result(RT_OK);
	}

	/** 1671 {}: the channels, CL [{CN CT EC EF}]. */
	static JSONObject channels(Session session, JSONObject request) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject channel : session.store().channels.values())
			list.put(channel(session.member, channel));
		return result(RT_OK).put("CL", list);
	}

	/** 1661 {CN}: the member joins that channel, leaving the one it was in; CN 0 only leaves. */
	static JSONObject join(Session session, JSONObject request) throws JSONException {
		JSONObject channel = session.store().channels.get(request.optLong("CN"));
		if (channel == null && request.optLong("CN") != 0)
			return result(RT_UNKNOWN);
		for (JSONObject other : session.store().channels.values())
			remove(other.getJSONArray("members"), session.member.email());
		if (channel == null)
			return result(RT_OK);
		channel.getJSONArray("members").put(session.member.email());
		return channel(session.member, channel).put("RT", RT_OK);
	}

	/** 1801 {CT}: the channel of that title (case aside). */
	static JSONObject channel(Session session, JSONObject request) throws JSONException {
		for (JSONObject channel : session.store().channels.values()) {
			if (channel.getString("CT").equalsIgnoreCase(request.optString("CT").trim()))
				return channel(session.member, channel).put("RT", RT_OK);
		}
		return result(RT_UNKNOWN);
	}

	/** 1681 {MT MS}: a message in the member's channel, sent as 2101 to its other connected members. */
	static JSONObject channelSend(Session session, JSONObject request) throws JSONException {
		Member me = session.member;
		JSONObject channel = null;
		for (JSONObject each : session.store().channels.values())
			channel = contains(each.getJSONArray("members"), me.email()) ? each : channel;
		if (channel == null)
			return result(RT_UNKNOWN);
		if (contains(channel.optJSONArray("banned"), me.email()))
			return result(RT_BANNED);
		if (request.optString("MS").isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		JSONObject message = new JSONObject().put("MI", "").put("EM", me.email()).put("NN", me.data.optString("NN")).put("PF", me.data.optString("PF"))
				.put("MT", request.optString("MT", "T")).put("MS", request.getString("MS")).put("ST", Store.now());
		JSONArray members = channel.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (!members.getString(i).equalsIgnoreCase(me.email()))
				session.server.push(members.getString(i), 2101, message);
		}
		return result(RT_OK);
	}

	/** 1891 {}: the sticker packages, stickers.json (ST when they last changed, PL [{PI PT SL}]). */
	static JSONObject stickers(Session session, JSONObject request) throws JSONException {
		return new JSONObject(session.store().stickers.toString()).put("RT", RT_OK);
	}

	/**
	 * upload_msg.php / upload_media.php {ID PASSWD FILE}: a message's photo, or its video kept with a picture of
	 * its first frame; answered with FILE (the video's "video|picture").
	 */
	static void upload(Store store, HttpExchange exchange, boolean video) throws IOException {
		List<HttpFiles.Part> parts = HttpFiles.parts(exchange);
		synchronized (store) {
			Member member = HttpFiles.uploader(store, parts);
			HttpFiles.Part file = HttpFiles.part(parts, "FILE");
			if (member == null) {
				HttpFiles.reply(exchange, HttpFiles.RESULT_INVALID_PASSWORD);
				return;
			}
			if (file == null) {
				HttpFiles.reply(exchange, HttpFiles.RESULT_PARAMETER_REQUIRED);
				return;
			}
			File folder = store.folder("msg", member.email());
			String name = null;
			if (!video) {
				name = HttpFiles.saveImage(folder, file);
			} else {
				File movie = Files.createTempFile(folder.toPath(), "video_", ".mp4").toFile();
				File picture = new File(folder, movie.getName().replace(".mp4", ".jpg"));
				Files.write(movie.toPath(), file.data);
				if (ProfileRequests.firstFrame(movie, picture)) {
					HttpFiles.thumbnail(picture);
					name = movie.getName() + "|" + picture.getName();
				} else {
					movie.delete();
				}
			}
			if (name == null)
				HttpFiles.reply(exchange, HttpFiles.RESULT_INVALID_FORMAT);
			else
				HttpFiles.reply(exchange, HttpFiles.RESULT_OK, "FILE", name);
		}
	}

	/** A channel as the app's GChannel reads it: CN CT, EC its members, EF 1 when the member is one of them. */
	private static JSONObject channel(Member member, JSONObject channel) throws JSONException {
		JSONArray members = channel.getJSONArray("members");
		return new JSONObject().put("CN", channel.getLong("CN")).put("CT", channel.getString("CT")).put("EC", members.length())
				.put("EF", contains(members, member.email()) ? 1 : 0);
	}

	private static boolean blocked(Member member, Member other) {
		JSONObject blocked = member.data.optJSONObject("blocked");
		return blocked != null && blocked.has(other.email());
	}

	private static boolean contains(JSONArray emails, String email) throws JSONException {
		for (int i = 0; emails != null && i < emails.length(); i++) {
			if (emails.getString(i).equalsIgnoreCase(email))
				return true;
		}
		return false;
	}

	private static void remove(JSONArray emails, String email) throws JSONException {
		for (int i = emails.length() - 1; i >= 0; i--) {
			if (emails.getString(i).equalsIgnoreCase(email))
				emails.remove(i);
		}
	}
}

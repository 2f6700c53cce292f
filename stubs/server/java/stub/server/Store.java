/*
 * Part of the replacement backend (see StubServer): all it knows, in memory, loaded from the seed data
 * folder (members.json, config.json, board.json, ads.json, channels.json, stickers.json, files/) at start
 * and on reset.
 */
package stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	public final File data;
	/** What the HTTP server serves: the seed files/ and the uploads, with their T_ thumbnails. */
	public final File files;

	/** By email, lower-cased. */
	public final Map<String, Member> members = new LinkedHashMap<String, Member>();
	/**
	 * config.json: billingItems [{PI, PR, days}] in BillingItem.IDX_ order (see BillingRequests), review (new profiles
	 * wait for it), notice, tooltipTitle, tooltipContent, giftboxDays (the premium days a gift box gives), pelvadorAds
	 * [{link, image}] the app's own ads and popupAd the index of the one shown at start ("" none).
	 */
	public JSONObject config;
	/** Mails the server sent: {to, subject, text}. */
	public final List<JSONObject> mails = new ArrayList<JSONObject>();
	/** Support questions (3031): {EM, MS, RE, time}. */
	public final List<JSONObject> questions = new ArrayList<JSONObject>();
	/** Device reports of failed video conversions (9971): {EM, VA, time}. */
	public final List<JSONObject> reports = new ArrayList<JSONObject>();
	/** board.json: the free board's posts with their comments (see BoardRequests). */
	public final List<JSONObject> posts = new ArrayList<JSONObject>();
	/** Purchases the server accepted (BillingRequests): {EM, PI, token, time}. */
	public final List<JSONObject> purchases = new ArrayList<JSONObject>();
	/** ads.json: the ad network's places and ads (AdRequests). */
	public JSONObject ads;
	/** Meetings (MeetingRequests) by FI: meetings.json, where "startsIn" (seconds from the load) gives ST. */
	public final Map<Long, JSONObject> meetings = new LinkedHashMap<Long, JSONObject>();
	/** Messages between members (MessageRequests). */
	public final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** Group channels (MessageRequests) by CN: channels.json. */
	public final Map<Long, JSONObject> channels = new LinkedHashMap<Long, JSONObject>();
	/** stickers.json: the sticker packages (MessageRequests), their images in files/profile/sticker. */
	public JSONObject stickers;

	Store(File data) throws IOException {
		this.data = data;
		this.files = Files.createTempDirectory("stub-server-files").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				delete(files.toPath());
				Files.delete(files.toPath());
			} catch (IOException e) {
			}
		}));
	}

	public synchronized void reset() throws IOException, JSONException {
		members.clear();
		JSONArray list = new JSONArray(read("members.json"));
		for (int i = 0; i < list.length(); i++)
			add(new Member(list.getJSONObject(i)));
		config = new JSONObject(read("config.json"));
		ads = new JSONObject(read("ads.json"));
		mails.clear();
		questions.clear();
		reports.clear();
		purchases.clear();
		posts.clear();
		JSONArray board = new JSONArray(read("board.json"));
		for (int i = 0; i < board.length(); i++)
			posts.add(board.getJSONObject(i));
		meetings.clear();
		list = new JSONArray(read("meetings.json"));
		for (int i = 0; i < list.length(); i++) {
			JSONObject meeting = list.getJSONObject(i);
			meetings.put(meeting.getLong("FI"), meeting.put("ST", now() + meeting.optLong("startsIn")));
		}

		messages.clear();
		channels.clear();
		list = new JSONArray(read("channels.json"));
		for (int i = 0; i < list.length(); i++)
			channels.put(list.getJSONObject(i).getLong("CN"), list.getJSONObject(i));
		stickers = new JSONObject(read("stickers.json"));

		delete(files.toPath());
		copy(new File(data, "files").toPath(), files.toPath());
	}

	public Member member(String email) {
		return email == null ? null : members.get(email.toLowerCase(Locale.ROOT));
	}

	public Member add(Member member) {
		members.put(member.email().toLowerCase(Locale.ROOT), member);
		return member;
	}

	/** Where a member's files of an area ("profile", "msg") are served: area/a/b/c/md5(email)/. */
	public File folder(String area, String email) {
		String hash = md5(email);
		File folder = new File(files, area + "/" + hash.charAt(0) + "/" + hash.charAt(1) + "/" + hash.charAt(2) + "/" + hash);
		folder.mkdirs();
		return folder;
	}

	/** Now, in the seconds the protocol counts in. */
	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String md5(String value) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	private static void delete(Path folder) throws IOException {
		try (Stream<Path> paths = Files.walk(folder)) {
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				if (!path.equals(folder))
					Files.delete(path);
			}
		}
	}

	/** Copies the seed files, making the thumbnail of each image that has none. */
	private static void copy(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from))
			return;
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
					String name = target.getFileName().toString();
					if (!name.startsWith(HttpFiles.THUMB) && !Files.exists(target.resolveSibling(HttpFiles.THUMB + name)))
						HttpFiles.thumbnail(target.toFile());
				}
			}
		}
	}
}

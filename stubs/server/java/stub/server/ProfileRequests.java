/*
 * Part of the replacement backend (see StubServer): the member's own profile. The profile with its
 * review states (1101), the photo list (1111), the details (1701), the selfie (1861), the profile
 * video (upload_movie_profile.php, then 1811) and the device reports of a failed conversion (9971).
 */
package stub.server;

import static stub.server.StubServer.result;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRequests {

	public static final int RT_OK = 0;
	public static final int RT_PARAMETER_REQUIRED = 8002;

	/** The photo slots of a profile (MyProfile). */
	public static final int PHOTOS = 8;
	/** A photo's review state (PA): awaiting review, confirmed (rejected is "B"). A photo with no state kept is confirmed. */
	public static final String PHOTO_AWAITING = "A";
	public static final String PHOTO_CONFIRMED = "C";
	/** The review state of the selfie (SS) and the video (MS): none, rejected, pending, completed. */
	public static final int NONE = -1;
	public static final int REJECTED = 0;
	public static final int PENDING = 1;
	public static final int COMPLETED = 2;

	static void register(StubServer server) {
		server.register(1101, ProfileRequests::profile);
		server.register(1111, ProfileRequests::photos);
		server.register(1701, ProfileRequests::details);
		server.register(1861, ProfileRequests::selfie);
		server.register(1811, ProfileRequests::video);
		server.register(9971, ProfileRequests::report);
		server.registerPath("/upload_movie_profile.php", exchange -> uploadVideo(server.store, exchange));
	}

	/**
	 * 1101 {}: the member's profile, with the review states of its photos (PA, slot by slot; member
	 * "photoStates" {file: state}), selfie (SS; "selfieState") and video (MS; "videoState").
	 */
	static JSONObject profile(Session session, JSONObject request) throws JSONException {
		Member member = session.member;
		JSONObject reply = member.profile().put("RT", RT_OK);
		JSONArray photos = member.data.optJSONArray("PL"), states = new JSONArray();
		for (int i = 0; photos != null && i < photos.length(); i++)
			states.put(photoStates(member).optString(photos.getString(i), PHOTO_CONFIRMED));
		reply.put("PA", states);
		reply.put("SS", member.data.has("SF") ? member.data.optInt("selfieState", PENDING) : NONE);
		reply.put("MS", member.data.has("MF") ? member.data.optInt("videoState", PENDING) : NONE);
		return reply;
	}

	/**
	 * 1111 {PL}: the photo list, slot by slot (null = empty slot), each an uploaded file of the member;
	 * kept without the empty slots, the first one the main photo (PF). New photos await review.
	 */
	static JSONObject photos(Session session, JSONObject request) throws JSONException {
		Member member = session.member;
		File folder = session.store().folder("profile", member.email());
		JSONArray given = request.optJSONArray("PL"), photos = new JSONArray();
		for (int i = 0; given != null && i < given.length(); i++) {
			if (given.isNull(i) || given.getString(i).isEmpty())
				continue;
			if (!uploaded(folder, given.getString(i)))
				return result(RT_PARAMETER_REQUIRED);
			photos.put(given.getString(i));
		}
		if (photos.length() == 0 || photos.length() > PHOTOS)
			return result(RT_PARAMETER_REQUIRED);

		JSONArray old = member.data.optJSONArray("PL");
		JSONObject states = new JSONObject();
		for (int i = 0; i < photos.length(); i++) {
			String photo = photos.getString(i);
			states.putOpt(photo, contains(old, photo) ? photoStates(member).opt(photo) : PHOTO_AWAITING);
		}
		member.data.put("PL", photos).put("PF", photos.getString(0)).put("photoStates", states);
		return result(RT_OK);
	}

	/** 1701 {NN AG WT HT BT PS LF AM}: the member's details; a nickname is required, an empty value or 0 clears the detail. */
	static JSONObject details(Session session, JSONObject request) throws JSONException {
		String nickname = request.optString("NN").trim();
		if (nickname.isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		JSONObject data = session.member.data.put("NN", nickname);
		for (String key : new String[] { "AG", "WT", "HT", "BT", "PS", "LF", "AM" }) {
			Object value = request.opt(key);
			if (value == null || value.toString().isEmpty() || value instanceof Number && ((Number) value).doubleValue() <= 0)
				data.remove(key);
			else
				data.put(key, value);
		}
		return result(RT_OK);
	}

	/** 1861 {SF}: the selfie, an uploaded file of the member, to be reviewed; "" deletes it. */
	static JSONObject selfie(Session session, JSONObject request) throws JSONException {
		Member member = session.member;
		String selfie = request.optString("SF");
		if (selfie.isEmpty()) {
			member.data.remove("SF");
			member.data.remove("selfieState");
			return result(RT_OK);
		}
		if (!uploaded(session.store().folder("profile", member.email()), selfie))
			return result(RT_PARAMETER_REQUIRED);
		member.data.put("SF", selfie).put("selfieState", PENDING);
		return result(RT_OK);
	}

	/** 1811 {MF}: the profile video "video|thumb", both uploaded by upload_movie_profile.php, to be reviewed; "" deletes it. */
	static JSONObject video(Session session, JSONObject request) throws JSONException {
		Member member = session.member;
		String video = request.optString("MF");
		if (video.isEmpty()) {
			member.data.remove("MF");
			member.data.remove("videoState");
			return result(RT_OK);
		}
		File folder = session.store().folder("profile", member.email());
		String[] files = video.split("\\|");
		if (files.length != 2 || !uploaded(folder, files[0]) || !uploaded(folder, files[1]))
			return result(RT_PARAMETER_REQUIRED);
		member.data.put("MF", video).put("videoState", PENDING);
		return result(RT_OK);
	}

	/** 9971 {VA}: what the app tells of a device whose video conversion failed. */
	static JSONObject report(Session session, JSONObject request) throws JSONException {
		session.store().reports.add(new JSONObject().put("EM", session.member.email()).put("VA", request.optString("VA")).put("time", Store.now()));
		return result(RT_OK);
	}

	/**
	 * upload_movie_profile.php {ID PASSWD FILE}: a profile video, kept with a picture of its first
	 * frame (made by Debian's ffmpeg) and that picture's thumbnail; answered with FILE "video|picture".
	 */
	static void uploadVideo(Store store, HttpExchange exchange) throws IOException {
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
			File video = Files.createTempFile(store.folder("profile", member.email()).toPath(), "video_", ".mp4").toFile();
			File picture = new File(video.getParentFile(), video.getName().replace(".mp4", ".jpg"));
			Files.write(video.toPath(), file.data);
			if (!firstFrame(video, picture)) {
				video.delete();
				HttpFiles.reply(exchange, HttpFiles.RESULT_INVALID_FORMAT);
				return;
			}
			HttpFiles.thumbnail(picture);
			HttpFiles.reply(exchange, HttpFiles.RESULT_OK, "FILE", video.getName() + "|" + picture.getName());
		}
	}

	/** The first frame of a video as a picture; false when it is no video ffmpeg reads. */
	static boolean firstFrame(File video, File picture) throws IOException {
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", video.getPath(), "-frames:v", "1", "-f", "image2", picture.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			if (!ffmpeg.waitFor(60, TimeUnit.SECONDS))
				ffmpeg.destroyForcibly();
			return ffmpeg.exitValue() == 0 && picture.isFile();
		} catch (InterruptedException | IllegalThreadStateException e) {
			return false;
		}
	}

	private static JSONObject photoStates(Member member) throws JSONException {
		JSONObject states = member.data.optJSONObject("photoStates");
		return states != null ? states : new JSONObject();
	}

	/** A file the member uploaded: a plain name in the member's folder. */
	private static boolean uploaded(File folder, String name) {
		return !name.isEmpty() && !name.contains("/") && new File(folder, name).isFile();
	}

	private static boolean contains(JSONArray list, String value) throws JSONException {
		for (int i = 0; list != null && i < list.length(); i++) {
			if (value.equals(list.optString(i)))
				return true;
		}
		return false;
	}
}

/*
 * Part of the replacement backend (see StubServer): the account's requests. Sign-up (1001), its
 * profile photo (upload.php) and profile (1011), sign-in (1021), password mail (1031), support
 * question (3031) and the push token (1281).
 */
package stub.server;

import static stub.server.StubServer.result;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequests {

	/** RTs the app tells apart (TomsUtil.getErrorMsg, SignIn, SignUp2). */
	public static final int RT_OK = 0;
	public static final int RT_EMAIL_DUPLICATED = 1001;
	public static final int RT_INVITE_CODE = 1002;
	public static final int RT_EMAIL_UNKNOWN = 1003;
	public static final int RT_PASSWORD = 1004;
	public static final int RT_SUSPENDED = 1005;
	public static final int RT_PROFILE_NEEDED = 1008;
	public static final int RT_DEVICE_BLOCKED = 1010;
	public static final int RT_EMAIL_INVALID = 1012;
	public static final int RT_PENDING = 1013;
	public static final int RT_REJECTED = 1014;
	public static final int RT_PARAMETER_REQUIRED = 8002;

	static void register(final StubServer server) {
		server.registerOpen(1001, AccountRequests::signUp);
		server.registerOpen(1011, AccountRequests::signUpProfile);
		server.registerOpen(1021, AccountRequests::signIn);
		server.registerOpen(1031, AccountRequests::password);
		server.registerOpen(3031, AccountRequests::question);
		server.register(1281, AccountRequests::pushId);
		server.registerPath("/upload.php", exchange -> profilePhoto(server.store, exchange));
	}

	/** upload.php {ID PASSWD FILE}: a profile photo of the member, answered with its FILE name. */
	static void profilePhoto(Store store, HttpExchange exchange) throws IOException {
		List<HttpFiles.Part> parts = HttpFiles.parts(exchange);
		synchronized (store) {
			Member member = HttpFiles.uploader(store, parts);
			HttpFiles.Part file = HttpFiles.part(parts, "FILE");
			String name = member == null || file == null ? null : HttpFiles.saveImage(store.folder("profile", member.email()), file);
			if (member == null)
				HttpFiles.reply(exchange, HttpFiles.RESULT_INVALID_PASSWORD);
			else if (file == null)
				HttpFiles.reply(exchange, HttpFiles.RESULT_PARAMETER_REQUIRED);
			else if (name == null)
				HttpFiles.reply(exchange, HttpFiles.RESULT_INVALID_FORMAT);
			else
				HttpFiles.reply(exchange, HttpFiles.RESULT_OK, "FILE", name);
		}
	}

	/** 1001 {EM PW NN IC UI LC CC OS VS [DI]}: a new member, who then gives a profile (1011). */
	static JSONObject signUp(Session session, JSONObject request) throws JSONException {
		Store store = session.store();
		String email = request.optString("EM").trim(), inviteCode = request.optString("IC"), device = request.optString("UI");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return result(RT_EMAIL_INVALID);
		if (request.optString("PW").isEmpty() || request.optString("NN").trim().isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		if (store.member(email) != null)
			return result(RT_EMAIL_DUPLICATED);
		boolean invited = inviteCode.isEmpty();
		for (Member member : store.members.values()) {
			if (!device.isEmpty() && device.equals(member.data.optString("device")) && member.state().equals(Member.SUSPENDED))
				return result(RT_DEVICE_BLOCKED);
			invited |= inviteCode.equalsIgnoreCase(member.data.optString("IC"));
		}
		if (!invited)
			return result(RT_INVITE_CODE);

		JSONObject data = new JSONObject().put("EM", email).put("NN", request.getString("NN").trim()).put("LV", 1)
				.put("password", request.getString("PW")).put("state", Member.PROFILE).put("device", device)
				.put("invitedBy", inviteCode).put("joined", Store.now());
		for (String key : new String[] { "LC", "CC", "OS", "VS", "DI" })
			data.putOpt(key.toLowerCase(), request.opt(key));
		store.add(new Member(data));
		return result(RT_OK);
	}

	/** 1011 {EM PW PF AM NN}: the profile of a sign-up, PF an uploaded photo; it waits for review when config asks. */
	static JSONObject signUpProfile(Session session, JSONObject request) throws JSONException {
		Store store = session.store();
		Member member = store.member(request.optString("EM"));
		if (member == null)
			return result(RT_EMAIL_UNKNOWN);
		if (!member.password().equals(request.optString("PW")))
			return result(RT_PASSWORD);
		if (member.state().equals(Member.ACTIVE) || member.state().equals(Member.SUSPENDED))
			return result(RT_EMAIL_DUPLICATED);
		String photo = request.optString("PF");
		if (photo.isEmpty() || photo.contains("/") || !new File(store.folder("profile", member.email()), photo).isFile())
			return result(RT_PARAMETER_REQUIRED);

		if (!request.optString("NN").trim().isEmpty())
			member.data.put("NN", request.getString("NN").trim());
		member.data.put("AM", request.optString("AM")).put("PL", new JSONArray().put(photo)).put("PF", photo);
		member.data.put("state", store.config.optBoolean("review") ? Member.PENDING : Member.ACTIVE);
		return result(RT_OK);
	}

	/**
	 * 1021 {EM PW PI LC CC CN OS OV VS}: signs the connection in. Any known member's answer has NN
	 * and AM; RT 0 has what TomsManager reads (see its top).
	 */
	static JSONObject signIn(Session session, JSONObject request) throws JSONException {
		Store store = session.store();
		session.member = null;
		Member member = store.member(request.optString("EM"));
		if (member == null)
			return result(RT_EMAIL_UNKNOWN);
		if (!member.password().equals(request.optString("PW")))
			return result(RT_PASSWORD);

		String state = member.state();
		int rt = state.equals(Member.ACTIVE) ? RT_OK
				: state.equals(Member.PROFILE) ? RT_PROFILE_NEEDED
				: state.equals(Member.PENDING) ? RT_PENDING
				: state.equals(Member.REJECTED) ? RT_REJECTED
				: member.data.optInt("reason", RT_SUSPENDED);
		if (rt != RT_OK)
			return result(rt).put("NN", member.data.optString("NN")).put("AM", member.data.optString("AM"));

		session.member = member;
		member.data.put("LL", Store.now()).put("token", UUID.randomUUID().toString());
		member.data.putOpt("pushId", emptyToNull(request.optString("PI"))).putOpt("CN", request.opt("CN"));
		for (String key : new String[] { "LC", "CC", "OS", "OV", "VS" })
			member.data.putOpt(key.toLowerCase(), request.opt(key));

		JSONObject reply = member.profile().put("RT", RT_OK);
		reply.put("GM", member.data.optBoolean("ghostMode") ? 1 : 0);
		String[] premium = member.data.optString("PT", "0|0").split("\\|");
		reply.put("PM", premium.length > 1 && Long.parseLong(premium[1]) > Store.now() ? Integer.parseInt(premium[0]) : 0);

		// What the member was not told yet, told once.
		JSONObject news = member.news();
		for (Iterator<String> keys = news.keys(); keys.hasNext();) {
			String key = keys.next();
			if (news.optInt(key) > 0)
				reply.put(key, news.optInt(key));
		}
		member.data.put("new", new JSONObject());
		if (member.data.optInt("giftboxes") > 0)
			reply.put("EV", member.data.optInt("giftboxes"));

		// Always told, so a notice taken back ("") closes in the app too.
		reply.put("NU", store.config.optString("notice"));
		reply.putOpt("TI", emptyToNull(store.config.optString("tooltipTitle")));
		reply.putOpt("TC", emptyToNull(store.config.optString("tooltipContent")));
		reply.put("TK", member.data.getString("token"));
		reply.put("BI", store.config.getJSONArray("billingItems"));
		// The app's own ads and the one shown as the start-up popup, by its index ("" none)
		JSONArray ads = new JSONArray();
		for (int i = 0; i < store.config.getJSONArray("pelvadorAds").length(); i++) {
			JSONObject ad = store.config.getJSONArray("pelvadorAds").getJSONObject(i);
			ads.put(new JSONObject().put("LK", ad.getString("link")).put("IM", "http://" + StubServer.HOST + ":" + StubServer.HTTP_PORT + "/" + ad.getString("image")));
		}
		reply.put("AL", ads).putOpt("AP", emptyToNull(store.config.optString("popupAd")));
		reply.putOpt("NF", member.data.optJSONArray("notiFlags"));
		return reply;
	}

	/** 1031 {EM}: a new password, sent to the member by mail. */
	static JSONObject password(Session session, JSONObject request) throws JSONException {
		Store store = session.store();
		Member member = store.member(request.optString("EM"));
		if (member == null)
			return result(RT_EMAIL_UNKNOWN);
		String password = UUID.randomUUID().toString().substring(0, 8);
		member.data.put("password", password);
		store.mails.add(new JSONObject().put("to", member.email()).put("subject", "Your new password")
				.put("text", "Sign in with this password: " + password));
		return result(RT_OK);
	}

	/** 3031 {EM MS RE}: a question to support, answered later to RE. */
	static JSONObject question(Session session, JSONObject request) throws JSONException {
		if (request.optString("MS").trim().isEmpty() || request.optString("RE").trim().isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		session.store().questions.add(new JSONObject().put("EM", request.optString("EM")).put("MS", request.getString("MS"))
				.put("RE", request.getString("RE")).put("time", Store.now()));
		return result(RT_OK);
	}

	/** 1281 {PI}: the member's push token. */
	static JSONObject pushId(Session session, JSONObject request) throws JSONException {
		if (request.optString("PI").isEmpty())
			return result(RT_PARAMETER_REQUIRED);
		session.member.data.put("pushId", request.getString("PI"));
		return result(RT_OK);
	}

	private static String emptyToNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}
}

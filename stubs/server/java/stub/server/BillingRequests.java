/*
 * Part of the replacement backend (see StubServer): purchases. 1221 turns a purchase the app made into
 * premium or VIP time or a self-advertisement; a premium meeting's purchase comes with the meeting's
 * save (MeetingRequests, through verify).
 */
package stub.server;

import static stub.server.StubServer.result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items are config.billingItems in BillingItem.IDX_ order, each {PI PR} with "days" the time it buys.
 * The store's signature (ED) can't be checked here, as the store's key is not the server's: a purchase
 * (RD, the purchase JSON) is accepted when it is of the item, for the app's package, made by the member
 * (developerPayload = the member's email), purchased (purchaseState 0), and its purchaseToken was never
 * accepted before (Store.purchases).
 */
public class BillingRequests {

	public static final int RT_OK = 0;
	/** A purchase the server does not accept. */
	public static final int RT_UNAUTHORISED = 1007;

	/** The app's package, which its purchases name. */
	public static final String PACKAGE = "net.pelvador";
	/** Items 0-4 are premium, 5-9 VIP, then the self-advertisement and the premium meeting. */
	public static final int VIP = 5, SELF_AD = 10, MEETING = 11;

	private static final long DAY = 86400;

	static void register(StubServer server) {
		server.register(1221, BillingRequests::buy);
	}

	/**
	 * 1221 {PI RD ED}: the purchase extends premium (PT "level|expiry"), VIP (VT) or the self-advertisement
	 * ("selfAd", the member shown as an ad until then) from now or from its expiry, whichever is later. PT
	 * and VT the member's expiries in seconds.
	 */
	static JSONObject buy(Session session, JSONObject request) throws JSONException {
		JSONArray items = session.store().config.getJSONArray("billingItems");
		int item = -1;
		for (int i = 0; i < items.length(); i++)
			item = items.getJSONObject(i).optString("PI").equals(request.optString("PI")) ? i : item;
		// A premium meeting is bought with its save
		if (item < 0 || item == MEETING || !verify(session, item, request.optString("RD")))
			return result(RT_UNAUTHORISED);

		Member member = session.member;
		long days = items.getJSONObject(item).optLong("days");
		String[] premium = member.data.optString("PT", "1|0").split("\\|");
		if (item < VIP)
			member.data.put("PT", premium[0] + "|" + extend(Long.parseLong(premium[1]), days));
		else if (item < SELF_AD)
			member.data.put("VT", extend(member.data.optLong("VT"), days));
		else
			member.data.put("selfAd", extend(member.data.optLong("selfAd"), days));
		return result(RT_OK).put("PT", Long.parseLong(member.data.optString("PT", "1|0").split("\\|")[1])).put("VT", member.data.optLong("VT"));
	}

	/** Whether the purchase JSON is an accepted purchase of the item by the session's member; it is kept as used. */
	static boolean verify(Session session, int item, String receipt) throws JSONException {
		JSONObject purchase;
		try {
			purchase = new JSONObject(receipt);
		} catch (JSONException e) {
			return false;
		}
		Store store = session.store();
		String token = purchase.optString("purchaseToken");
		if (!purchase.optString("productId").equals(store.config.getJSONArray("billingItems").getJSONObject(item).optString("PI"))
				|| !purchase.optString("packageName").equals(PACKAGE) || purchase.optInt("purchaseState", -1) != 0
				|| !purchase.optString("developerPayload").equalsIgnoreCase(session.member.email()) || token.isEmpty())
			return false;
		for (JSONObject used : store.purchases) {
			if (used.getString("token").equals(token))
				return false;
		}
		store.purchases.add(new JSONObject().put("EM", session.member.email()).put("PI", purchase.getString("productId"))
				.put("token", token).put("time", Store.now()));
		return true;
	}

	private static long extend(long expiry, long days) {
		return Math.max(Store.now(), expiry) + days * DAY;
	}
}

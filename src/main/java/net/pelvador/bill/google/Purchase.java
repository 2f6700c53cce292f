package net.pelvador.bill.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON, kept as received for the server's
 * check (request 1221), and the signature of that JSON.
 */
public class Purchase {
	private String originalJson;
	private String signature;
	private String sku;
	private String packageName;
	private String developerPayload;
	private String token;

	public Purchase(String originalJson, String signature) throws JSONException {
		JSONObject json = new JSONObject(originalJson);
		this.originalJson = originalJson;
		this.signature = signature;
		this.sku = json.getString("productId");
		this.packageName = json.getString("packageName");
		this.developerPayload = json.optString("developerPayload");
		this.token = json.getString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getPackageName() {
		return packageName;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return originalJson;
	}
}

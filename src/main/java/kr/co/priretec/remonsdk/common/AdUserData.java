package kr.co.priretec.remonsdk.common;

/**
 * What AdURL.getParam puts into a request: client id, terms consent and the user's AdInfo.
 */
public class AdUserData {

	private String cId = null;
	private boolean terms = false;
	private AdInfo adInfo = null;

	public String getcId() {
		return cId;
	}

	public void setcId(String cId) {
		this.cId = cId;
	}

	public boolean isTerms() {
		return terms;
	}

	public void setTerms(boolean terms) {
		this.terms = terms;
	}

	public AdInfo getAdInfo() {
		return adInfo;
	}

	public void setAdInfo(AdInfo adInfo) {
		this.adInfo = adInfo;
	}
}

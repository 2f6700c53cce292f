/*
 * Holds one parsed ad item as plain fields: each setter stores its value as given, and each getter
 * returns its field, which is null until set. The only derived values are the phone-landing
 * checks, which read linkAdURL when called, so a later setLinkAdURL changes what isTelLink and
 * getLinkAdTel report.
 */
package kr.co.priretec.remonsdk.common;

import android.graphics.Point;

/**
 * One ad item of the server's reply, as SaxParserHandler reads it.
 */
public class AdContentData {

	/**
	 * Its length of 4 is what getLinkAdTel cuts from the front of a phone link.
	 */
	private static final String TEL_SCHEME = "tel:";

	private String resultCode = null;
	private String reason = null;
	private String imageAdURL = null;
	private Point imageAdSize = null;
	private String floatingAdUrl = null;
	private Point floatingAdSize = null;
	/**
	 * One field serves both kinds of landing: a web address, or a phone link told apart only by
	 * its scheme.
	 */
	private String linkAdURL = null;
	private String backgroundColor = null;
	private String html = null;
	private String installPkgName = null;
	private String installAppKey = null;
	private String adnum = null;
	private String sizeCode = null;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getImageAdURL() {
		return imageAdURL;
	}

	public void setImageAdURL(String imageAdURL) {
		this.imageAdURL = imageAdURL;
	}

	public Point getImageAdSize() {
		return imageAdSize;
	}

	public void setImageAdSize(Point imageAdSize) {
		this.imageAdSize = imageAdSize;
	}

	public void setFloatingAdUrl(String floatingAdUrl) {
		this.floatingAdUrl = floatingAdUrl;
	}

	public void setFloatingAdSize(Point floatingAdSize) {
		this.floatingAdSize = floatingAdSize;
	}

	public String getLinkAdURL() {
		return linkAdURL;
	}

	public void setLinkAdURL(String linkAdURL) {
		this.linkAdURL = linkAdURL;
	}

	/**
	 * The reply has no element of its own for a phone landing: a link in the "tel:" scheme is one.
	 */
	public boolean isTelLink() {
		// startsWith is case-sensitive, so "TEL:123" is not a phone link here, and a null link is
		// not one either.
		return linkAdURL != null && linkAdURL.startsWith(TEL_SCHEME);
	}

	/**
	 * The number of a "tel:" link without its scheme, which RemonUtil.Landing adds back; otherwise
	 * null.
	 */
	public String getLinkAdTel() {
		// For a link of "tel:123", substring(4) yields "123"; for "tel:" alone it yields an empty
		// string, not null.
		return isTelLink() ? linkAdURL.substring(TEL_SCHEME.length()) : null;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getInstallPkgName() {
		return installPkgName;
	}

	public void setInstallPkgName(String installPkgName) {
		this.installPkgName = installPkgName;
	}

	public String getInstallAppKey() {
		return installAppKey;
	}

	public void setInstallAppKey(String installAppKey) {
		this.installAppKey = installAppKey;
	}

	public String getAdnum() {
		return adnum;
	}

	public void setAdnum(String adnum) {
		this.adnum = adnum;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}
}

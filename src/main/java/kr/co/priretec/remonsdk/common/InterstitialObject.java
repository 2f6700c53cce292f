/*
 * Carries one interstitial's landing, HTML, colour, auto-close and install-tracking values as
 * plain fields, each set one by one and read back unchanged. Every field is a String, boolean or
 * int, so the whole object serializes by default; adding a field of a non-serializable type would
 * make serializing it fail.
 */
package kr.co.priretec.remonsdk.common;

import java.io.Serializable;

/**
 * The loaded interstitial, handed from AdInterstitial to AdActivity as the intent extra
 * "AdInterstitialObject".
 */
public class InterstitialObject implements Serializable {

	/**
	 * Fixed so a serialized copy keeps one class identity. Without it, the runtime derives one
	 * from the class shape, and a changed shape could make reading a copy back fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String link = null;
	private String tel = null;
	private boolean autoClose = false;
	/**
	 * Stays 10 until setAutoCloseTime runs, whatever autoClose holds; autoClose itself stays false
	 * until set.
	 */
	private int autoCloseTime = 10;
	private String sdkLog = null;
	private String adHtml = null;
	private String bgcolor = null;
	private String installAppPkgName = null;
	private String installAppKey = null;
	private String adNum = null;
	private String sizeCode = null;

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public boolean isAutoClose() {
		return autoClose;
	}

	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	public int getAutoCloseTime() {
		return autoCloseTime;
	}

	public void setAutoCloseTime(int autoCloseTime) {
		this.autoCloseTime = autoCloseTime;
	}

	public String getSdkLog() {
		return sdkLog;
	}

	public void setSdkLog(String sdkLog) {
		this.sdkLog = sdkLog;
	}

	public String getAdHtml() {
		return adHtml;
	}

	public void setAdHtml(String adHtml) {
		this.adHtml = adHtml;
	}

	public String getBgcolor() {
		return bgcolor;
	}

	public void setBgcolor(String bgcolor) {
		this.bgcolor = bgcolor;
	}

	public String getInstallAppPkgName() {
		return installAppPkgName;
	}

	public void setInstallAppPkgName(String installAppPkgName) {
		this.installAppPkgName = installAppPkgName;
	}

	public String getInstallAppKey() {
		return installAppKey;
	}

	public void setInstallAppKey(String installAppKey) {
		this.installAppKey = installAppKey;
	}

	public String getAdNum() {
		return adNum;
	}

	public void setAdNum(String adNum) {
		this.adNum = adNum;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}
}

/*
 * Handles SAX callbacks that turn an ad response into a list of AdContentData. An item start tag
 * creates the current record. characters collects the text that follows the latest start tag.
 * endElement stores that text in the field whose tag name matches, ignoring case, and the item end
 * tag appends the record to the list returned by getData. Field tags must sit inside an item,
 * since their setters are called on currentItem. Tags are matched by localName, which SAX fills
 * only when the parser is namespace-aware.
 */
package kr.co.priretec.remonsdk.network;

import android.graphics.Point;

import java.util.ArrayList;

import kr.co.priretec.remonsdk.common.AdContentData;
import kr.co.priretec.remonsdk.util.Log;
import kr.co.priretec.remonsdk.util.RemonUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParserHandler extends DefaultHandler {

	private final String logTag = SaxParserHandler.class.getSimpleName();
	/**
	 * Holds the current element's text. It is null until characters arrives and is reset at every
	 * start and end tag.
	 */
	private String elementValue = null;
	/**
	 * True only between a start tag and the next end tag.
	 */
	private Boolean isCollecting = false;
	/**
	 * Finished records in document order; getData returns this same list, not a copy.
	 */
	private ArrayList<AdContentData> adList = new ArrayList<AdContentData>();
	/**
	 * Non-null only between an item's start tag and its end tag.
	 */
	private AdContentData currentItem = null;

	public ArrayList<AdContentData> getData() {
		return adList;
	}

	/**
	 * Builds one block per ad with each field on its own line, and returns an empty string for an
	 * empty list. Every ad must have an image size set, since its x and y are read.
	 */
	public String Description() {
		String strDesc = new String();

		for (AdContentData adContent : adList) {
			strDesc += "\nresultCode : " + adContent.getResultCode();
			strDesc += "\nreason : " + adContent.getReason();
			strDesc += "\nImage URL : " + adContent.getImageAdURL();
			Point imgSize = adContent.getImageAdSize();
			strDesc += "\nImage Size : " + String.valueOf(imgSize.x) + " " + String.valueOf(imgSize.y);
			strDesc += "\nexpand Image Size : " + String.valueOf(imgSize.x) + " " + String.valueOf(imgSize.y);
			strDesc += "\nlink URL : " + adContent.getLinkAdURL();
			strDesc += "\nbackgroundColor : " + adContent.getBackgroundColor();
			strDesc += "\npkgname : " + adContent.getInstallPkgName();
			strDesc += "\nappkey : " + adContent.getInstallAppKey();
			strDesc += "\nadnum : " + adContent.getAdnum();
			strDesc += "\nadhtml : " + adContent.getHtml();
		}

		return strDesc;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Set for every element, so the text after any start tag is captured. Text after a
		// child's end tag is ignored because endElement clears the flag.
		isCollecting = true;
		elementValue = null;
		// Only the exact lower-case name "item" opens a new record here.
		if (localName.equals("item")) {
			currentItem = new AdContentData();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The flag is cleared first, so whitespace between a child's end tag and the next start
		// tag is never collected.
		isCollecting = false;
		Log.getInstance().d(logTag, "localName : " + localName);
		Log.getInstance().d(logTag, "elementValue : " + elementValue);
		Log.getInstance().d(logTag, "--------------------------------------");

		// An empty element such as <link/> leaves elementValue null, and that null is passed to
		// the setter. Only expandimg and expandsize skip a null value.
		if (localName.equalsIgnoreCase("bimg")) {
			Log.getInstance().i(logTag, "bimg : " + elementValue);
			currentItem.setImageAdURL(elementValue);
		} else if (localName.equalsIgnoreCase("bgcolor")) {
			Log.getInstance().i(logTag, "bgcolor : " + elementValue);
			currentItem.setBackgroundColor(elementValue);
		} else if (localName.equalsIgnoreCase("size")) {
			Log.getInstance().i(logTag, "size : " + elementValue);
			currentItem.setImageAdSize(RemonUtil.convertStringToSize(elementValue));
		} else if (localName.equalsIgnoreCase("expandimg")) {
			Log.getInstance().i(logTag, "expandimg : " + elementValue);
			if (elementValue != null) {
				currentItem.setFloatingAdUrl(elementValue);
			}
		} else if (localName.equalsIgnoreCase("expandsize")) {
			Log.getInstance().i(logTag, "expandsize : " + elementValue);
			if (elementValue != null) {
				currentItem.setFloatingAdSize(RemonUtil.convertStringToSize(elementValue));
			}
		} else if (localName.equalsIgnoreCase("link")) {
			Log.getInstance().i(logTag, "link : " + elementValue);
			currentItem.setLinkAdURL(elementValue);
		} else if (localName.equalsIgnoreCase("resultcode")) {
			Log.getInstance().i(logTag, "resultcode : " + elementValue);
			currentItem.setResultCode(elementValue);
		} else if (localName.equalsIgnoreCase("reason")) {
			Log.getInstance().i(logTag, "reason : " + elementValue);
			currentItem.setReason(elementValue);
		} else if (localName.equalsIgnoreCase("adhtml")) {
			Log.getInstance().d(logTag, "adhtml : " + elementValue);
			currentItem.setHtml(elementValue);
		} else if (localName.equalsIgnoreCase("pkgname")) {
			Log.getInstance().i(logTag, "pkgname : " + elementValue);
			currentItem.setInstallPkgName(elementValue);
		} else if (localName.equalsIgnoreCase("appkey")) {
			Log.getInstance().i(logTag, "appkey : " + elementValue);
			currentItem.setInstallAppKey(elementValue);
		} else if (localName.equalsIgnoreCase("adnum")) {
			Log.getInstance().i(logTag, "adnum : " + elementValue);
			currentItem.setAdnum(elementValue);
		} else if (localName.equalsIgnoreCase("sizecode")) {
			Log.getInstance().i(logTag, "sizecode : " + elementValue);
			currentItem.setSizeCode(elementValue);
		} else if (localName.equalsIgnoreCase("item")) {
			// The finished record is appended and currentItem cleared, so any later field tag
			// needs a new item first.
			adList.add(currentItem);
			currentItem = null;
		}
		// Reset here so this element's text cannot carry over into the next element.
		elementValue = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// For example, <link>a&amp;b</link> may arrive as "a", "&" and "b", and appending them
		// gives "a&b".
		if (isCollecting) {
			// Chunks of the same text, which SAX may deliver in separate calls, are appended.
			String chunk = new String(ch, start, length);
			elementValue = (elementValue == null) ? chunk : elementValue + chunk;
		}
	}
}

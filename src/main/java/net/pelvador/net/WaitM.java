/*
 * Holds requests waiting for replies, keyed by getKey(); a put with an existing key replaces the
 * older entry, and pull removes and returns the entry or null.
 */
package net.pelvador.net;

import java.util.HashMap;

public class WaitM {
	
	HashMap<String, ISesData> waitM = null;

    public WaitM() {
    	if (waitM==null) {
    		waitM = new HashMap<String, ISesData>();	
    	}
    }

	public void put(ISesData data) {
		if (null != data) {
			this.waitM.put(data.getKey(), data);
		}
	}
	
	public ISesData pull(String key) {
		return waitM.remove(key);
	}

	/**
	 * Releases every waiting request and nulls the map, so put, pull and toString must not be
	 * called afterwards.
	 */
	public void release() {
		for (ISesData data : waitM.values()) {
			data.release();
		}
		waitM.clear();
		waitM = null;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (String k : waitM.keySet()) {
			sb.append(k);
			sb.append(", ");
		}
		sb.append("}");
		return sb.toString();
	}
}

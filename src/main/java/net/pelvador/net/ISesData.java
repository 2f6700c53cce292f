/*
 * Common contract for session messages: key, request or response kind, short type code, and
 * optional reply targets.
 */
package net.pelvador.net;

import android.os.Handler;

public interface ISesData {
	
	public String getKey();
	
	public boolean isRequest();
	public boolean isResponse();
	
	public short getType();
	
	public Handler getHandler();
	public SesData.SesMonitor getMonitor();

	public void release();

}

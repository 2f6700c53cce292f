/*
 * A Socket with connect(), which connects to the address it already reports as remote, and
 * disconnect(), which closes it; both ignore IOException.
 */
package net.pelvador.net;

import java.io.IOException;
import java.net.Socket;

public class TomsSocket extends Socket {

	public void connect() {
		try {
			super.connect(getRemoteSocketAddress());
		} catch (IOException e) {
			// ignored
		}
		
	}
	
	public void disconnect() {
		try {
			super.close();
		} catch (IOException e) {
			// ignored
		}
	}

}

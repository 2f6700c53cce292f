/*
 * Callbacks SesConnector uses for connection events, auth state and disconnect requests.
 */
package net.pelvador.net;

import java.net.InetSocketAddress;

public interface SocketHandler {

	void onConnected(InetSocketAddress isa);

	boolean authed();

	void onDisconnected(InetSocketAddress isa);

	void disconnect(boolean b);

}

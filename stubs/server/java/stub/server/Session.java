/*
 * Part of the replacement backend (see StubServer): one connection of the app, and who signed in on it.
 */
package stub.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Session {

	public final StubServer server;
	/** The member signed in on this connection (by 1021), or null. */
	public volatile Member member;

	private final Socket socket;
	private final DataOutputStream out;

	Session(StubServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.out = new DataOutputStream(socket.getOutputStream());
	}

	public Store store() {
		return server.store;
	}

	/**
	 * Writes one frame; a null body is sent empty.
	 * @return false when the connection is gone
	 */
	public synchronized boolean send(int type, int flag, JSONObject body) {
		byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		try {
			out.writeShort(type);
			out.writeShort(flag);
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}

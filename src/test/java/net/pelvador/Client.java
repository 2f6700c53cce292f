/*
 * Signs in over a TLS socket to the stub server and then plays another member's app. The
 * constructor starts a daemon reader thread before sending request 1021, and throws unless the
 * reply's RT is 0. Each frame is a short type, a short 1, an int body length and a UTF-8 JSON
 * body. The reader files frames whose type ends in 2 as replies for request, and all others as
 * notices for notice.
 */
package net.pelvador;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

import stub.server.StubServer;

/**
 * Another member's app on the replacement backend, frame by frame as protocol.md gives them: signed in
 * with 1021, it asks and is answered, and keeps the notices it is sent.
 */
public final class Client implements AutoCloseable {

	/** The notices received: {type, body}. */
	public final List<JSONObject> notices = new CopyOnWriteArrayList<JSONObject>();

	private final SSLSocket socket;
	private final DataOutputStream out;
	private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();

	public Client(String email, String password) throws Exception {
		socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(StubServer.HOST, StubServer.SOCKET_PORT);
		out = new DataOutputStream(socket.getOutputStream());
		// The reader must run before the sign-in request, because request waits on the replies
		// only this thread fills. As a daemon it does not keep the JVM alive.
		Thread reader = new Thread(this::read, "client " + email);
		reader.setDaemon(true);
		reader.start();
		JSONObject signIn = request(1021, new JSONObject().put("EM", email).put("PW", password));
		if (signIn.getInt("RT") != 0)
			throw new IllegalStateException("sign-in of " + email + ": " + signIn);
	}

	/** The reply to the request. */
	public synchronized JSONObject request(int type, JSONObject body) throws Exception {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		out.writeShort(type);
		out.writeShort(1);
		// The length counts the UTF-8 bytes, not the characters, of the body.
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
		// Replies are matched to requests by arrival order alone, and the synchronized method
		// keeps one request in flight at a time. Waits at most 10 seconds.
		JSONObject reply = replies.poll(10, TimeUnit.SECONDS);
		if (reply == null)
			throw new IllegalStateException("no reply to " + type);
		return reply;
	}

	/** The body of the next notice of that type, waited for. */
	public JSONObject notice(int type) throws Exception {
		// Polls every 20 ms for up to 15 seconds. The matching notice is removed, so a later call
		// cannot return the same notice again.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (JSONObject notice : notices) {
				if (notice.getInt("type") == type) {
					notices.remove(notice);
					return notice.getJSONObject("body");
				}
			}
		}
		throw new IllegalStateException("no notice " + type);
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int type = in.readShort();
				in.readShort();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				// A frame with a zero-length body becomes an empty object.
				JSONObject json = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
				// For example, type 1022 ends in 2 and is filed as a reply, while 1031 becomes a
				// notice.
				if (type % 10 == 2)
					replies.add(json);
				else
					notices.add(new JSONObject().put("type", type).put("body", json));
			}
		} catch (Exception e) {
			// closed
		}
	}

	@Override
	public void close() throws Exception {
		// Closing the socket makes the reader's blocking read throw, which ends its thread.
		socket.close();
	}
}

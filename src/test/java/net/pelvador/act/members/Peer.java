package net.pelvador.act.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import stub.server.StubServer;

/**
 * Another member's app on its own connection to the replacement backend, as bare frames: it signs in and
 * keeps what the server sends it.
 */
final class Peer implements AutoCloseable {

	private final Socket socket;
	private final DataOutputStream out;
	private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

	Peer(String email, String password) throws Exception {
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, null, null);
		socket = tls.getSocketFactory().createSocket(StubServer.HOST, StubServer.SOCKET_PORT);
		out = new DataOutputStream(socket.getOutputStream());
		Thread reader = new Thread(this::read, "peer " + email);
		reader.setDaemon(true);
		reader.start();
		send(1021, new JSONObject().put("EM", email).put("PW", password));
		assertEquals(0, next(1022).getInt("RT"));
	}

	void send(int type, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			out.writeShort(type);
			out.writeShort(1);
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
		}
	}

	/** The body of the next frame of that type the server sent, waited for; frames of other types before it are passed over. */
	JSONObject next(int type) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		for (JSONObject frame = null; System.currentTimeMillis() < end;) {
			frame = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull("waited in vain for " + type, frame);
			if (frame.optInt("type") == type)
				return frame;
		}
		throw new AssertionError("waited in vain for " + type);
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int type = in.readShort();
				in.readShort();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				received.add((body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8))).put("type", type));
			}
		} catch (Exception e) {
			// closed
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}

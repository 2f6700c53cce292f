/*
 * Small working replacement for the app's backend, which can't be had. It speaks the app's session
 * frames over TLS (an 8-byte big-endian header: int16 type, int16 flag, int32 body length, then the
 * body as UTF-8 JSON; a reply is the request's type + 1 with its flag) and serves the HTTP upload and
 * file endpoints. Every answer is computed from the Store.
 *
 * Each area registers its requests and HTTP paths in its own class (AccountRequests, ...), called
 * from the constructor. Run alone with the README's start command; the tests start it in their JVM.
 */
package stub.server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	/** Where the app's settings (src/main/res/values/settings.xml) look for its servers. */
	public static final String HOST = "localhost";
	public static final int SOCKET_PORT = 9443;
	public static final int HTTP_PORT = 9080;

	/** The key store made at build time (pom.xml) and its password. */
	public static final String KEY_STORE = System.getProperty("stub.server.keystore", "target/stub-server.p12");
	public static final String KEY_STORE_PASSWORD = "pelvador-stub";
	/** The seed data, read at start and on every reset. */
	public static final String DATA = System.getProperty("stub.server.data", "stubs/server/data");

	/** RT of a request that needs a signed-in member, sent on a connection where nobody signed in. */
	public static final int RT_NOT_SIGNED_IN = 2000;

	/** A quiet connection gets a 9991 after this long, and is closed if it stays quiet as long again. */
	private static final int PING_AFTER = 60000;

	public interface Handler {
		/**
		 * Runs with the Store locked.
		 * @return the reply body with its RT, sent as type + 1 with the request's flag; null for no reply
		 */
		JSONObject handle(Session session, JSONObject request) throws Exception;
	}

	public final Store store;
	private final Map<Integer, Handler> handlers = new ConcurrentHashMap<Integer, Handler>();
	private final Set<Integer> open = ConcurrentHashMap.newKeySet();
	private final Map<String, HttpHandler> paths = new LinkedHashMap<String, HttpHandler>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final AtomicInteger flags = new AtomicInteger();
	private ServerSocket serverSocket;
	private HttpServer http;

	public StubServer() throws Exception {
		store = new Store(new File(DATA));
		AccountRequests.register(this);
		SettingsRequests.register(this);
		ProfileRequests.register(this);
		EntertainmentRequests.register(this);
		MeetingRequests.register(this);
		PlacesRequests.register(this);
		BillingRequests.register(this);
		AdRequests.register(this);
		MemberRequests.register(this);
		MessageRequests.register(this);
	}

	/** A request only a signed-in member may make. */
	public void register(int type, Handler handler) {
		handlers.put(type, handler);
	}

	/** A request that is answered before sign-in too. */
	public void registerOpen(int type, Handler handler) {
		handlers.put(type, handler);
		open.add(type);
	}

	/** An HTTP path (a prefix, as HttpServer takes it); anything else is a GET of the Store's files. */
	public void registerPath(String path, HttpHandler handler) {
		paths.put(path, handler);
	}

	public synchronized void start() throws Exception {
		store.reset();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, KEY_STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_STORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		serverSocket = tls.getServerSocketFactory().createServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(HOST, SOCKET_PORT));
		final ServerSocket accepting = serverSocket;
		thread("accept", () -> accept(accepting));

		http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		for (Map.Entry<String, HttpHandler> path : paths.entrySet())
			http.createContext(path.getKey(), path.getValue());
		http.createContext("/", exchange -> HttpFiles.get(store, exchange));
		http.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stub-http");
			thread.setDaemon(true);
			return thread;
		}));
		http.start();
		log("listening on " + HOST + ":" + SOCKET_PORT + " (TLS) and :" + HTTP_PORT + " (HTTP)");
	}

	public synchronized void stop() {
		try {
			serverSocket.close();
		} catch (Exception e) {
		}
		http.stop(0);
		closeSessions();
	}

	/** Drops every connection and reloads the seed data. */
	public void reset() throws Exception {
		closeSessions();
		store.reset();
	}

	/**
	 * Sends an unsolicited frame to each connection where that member is signed in.
	 * @return how many connections it reached
	 */
	public int push(String email, int type, JSONObject body) {
		int count = 0;
		for (Session session : sessions) {
			if (session.member != null && session.member.email().equalsIgnoreCase(email) && session.send(type, nextFlag(), body))
				count++;
		}
		return count;
	}

	public boolean online(String email) {
		for (Session session : sessions) {
			if (session.member != null && session.member.email().equalsIgnoreCase(email))
				return true;
		}
		return false;
	}

	/** A reply body with its RT. */
	public static JSONObject result(int rt) throws JSONException {
		return new JSONObject().put("RT", rt);
	}

	private int nextFlag() {
		return flags.updateAndGet(flag -> flag >= Short.MAX_VALUE - 1 ? 1 : flag + 1);
	}

	private void closeSessions() {
		for (Session session : sessions)
			session.close();
		sessions.clear();
	}

	private void accept(ServerSocket serverSocket) {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				thread("session", () -> serve(socket));
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					log("accept: " + e);
			}
		}
	}

	private void serve(Socket socket) {
		Session session = null;
		try {
			session = new Session(this, socket);
			sessions.add(session);
			socket.setSoTimeout(PING_AFTER);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			boolean pinged = false;
			while (true) {
				short type;
				try {
					type = in.readShort();
				} catch (SocketTimeoutException e) {
					if (pinged)
						break;
					session.send(9991, nextFlag(), null);
					pinged = true;
					continue;
				}
				pinged = false;
				short flag = in.readShort();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				try {
					receive(session, type, flag, body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)));
				} catch (JSONException e) {
					log(type + ": no JSON body");
				}
			}
		} catch (Exception e) {
			// the app went away, or sent what is no frame
		} finally {
			if (session != null) {
				sessions.remove(session);
				session.close();
			}
		}
	}

	private void receive(Session session, int type, int flag, JSONObject body) {
		if (type == 9991) {
			session.send(9992, flag, null);
			return;
		}
		Handler handler = handlers.get(type);
		if (handler == null) {
			// Replies and acks of pushes (type + 1) end here; a request nobody registered is logged.
			if (type % 10 == 1)
				log("no handler for " + type + " " + body);
			return;
		}
		JSONObject reply;
		try {
			synchronized (store) {
				if (session.member == null && !open.contains(type))
					reply = result(RT_NOT_SIGNED_IN);
				else
					reply = handler.handle(session, body);
			}
		} catch (Exception e) {
			log(type + " " + body + ": " + e);
			return;
		}
		if (reply != null)
			session.send(type + 1, flag, reply);
	}

	private static void thread(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, "stub-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	static void log(String message) {
		System.out.println("[stub server] " + message);
	}

	public static void main(String[] args) throws Exception {
		new StubServer().start();
		Thread.currentThread().join();
	}
}

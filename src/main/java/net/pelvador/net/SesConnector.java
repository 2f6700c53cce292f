/*
 * Runs one connection per thread. run opens a TLS socket and loops: each pass reads with a 100 ms
 * timeout and passes any chunk to RecvQ, then sends at most one item, which is the auth request
 * while registered but not authed, and otherwise the next queued item. send prepares requests with
 * a flag, a timeout and a started timer before queuing; sendSync also blocks for the paired
 * response. The loop ends on EOF, an error or disconnect, after which streams and socket are
 * closed and the handler is told.
 */
package net.pelvador.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;

public class SesConnector extends Thread {

	/**
	 * Request timeout used when none is set: 10,000 ms.
	 */
	private static final long DEFAULT_TIMEOUT = 10 * 1000;

	/**
	 * Status log period: 60,000 ms.
	 */
	private static final int DEBUG_PERIOD = 60000;

	/**
	 * Size shared by the stream buffers, the read and send arrays, and RecvQ's carry-over buffer.
	 */
	public static final int BYTES_BUFFER_SIZE = 32768;
	/**
	 * Pause in ms after a pass that neither read nor wrote.
	 */
	private static final int SELECT_DELAY = 100;
	/**
	 * Read timeout in ms so a blocked read cannot hold up sending.
	 */
	private static final int READ_TIMEOUT = 100;

	public static final int STATUS_DISCONNECTED = 0;
	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_CONNECTED = 2;

	public static final int NET_TYPE_MOBILE = 0;
	public static final int NET_TYPE_WIFI = 1;
	public static final int NET_TYPE_NONE = -1;

	private SendQ sendQ = null;
	private RecvQ recvQ = null;
	private IRecvDataHelper helper = null;

	private int netType = NET_TYPE_NONE; // -1:NONE, 0:MOBILE, 1:WIFI
	private int status = STATUS_DISCONNECTED; // 0:DISCONNECTED, 1:CONNECTING,
												// 2: CONNECTED

	private String svrHost = null;
	private int svrPort = 0;

	private Socket sock = null;
	private BufferedInputStream bis = null;
	private BufferedOutputStream bos = null;
	private ByteBuffer bytbuf = null;
	private byte[] bytarybuf = null;

	/**
	 * Per-pass activity flags that decide whether to pause.
	 */
	private boolean isRead, isWrote;
	/**
	 * Cleared by disconnect; the loop checks it once per pass.
	 */
	private boolean goon = true;
	/**
	 * Suffixes appended to the periodic status log.
	 */
	private String authmsg1 = null, authmsg2 = null;

	private int hashcode;
	private Timer logTimer;

	private SocketHandler handler;

	SesConnector(String host, int port, SendQ sendQ, RecvQ recvQ,
			IRecvDataHelper helper, SocketHandler handler) {
		this.svrHost = host;
		this.svrPort = port;

		this.sendQ = sendQ;
		this.recvQ = recvQ;
		this.helper = helper;

		this.handler = handler;
	}

	@Override
	public void run() {
		// Cached for the tags in log lines.
		hashcode = hashCode();
		InetSocketAddress isa = new InetSocketAddress(svrHost, svrPort);
		
		try {
			sock = connect();
			bis = new BufferedInputStream(sock.getInputStream(),
					BYTES_BUFFER_SIZE);
			bos = new BufferedOutputStream(sock.getOutputStream(),
					BYTES_BUFFER_SIZE);
			// With this timeout a silent read throws SocketTimeoutException, which the inner catch
			// swallows.
			sock.setSoTimeout(READ_TIMEOUT);
			status = STATUS_CONNECTED;

			handler.onConnected(isa);

			// Passed to toByteBuffer and replaced by whatever it returns.
			bytbuf = ByteBuffer.allocate(BYTES_BUFFER_SIZE);
			bytarybuf = new byte[BYTES_BUFFER_SIZE];

			while (goon) {
				isRead = isWrote = false;

				int redLen;
				try {
					if ((redLen = bis.read(bytarybuf)) > 0) {
						// Copied because bytarybuf is reused on the next read while RecvQ keeps
						// the array.
						byte[] ba = new byte[redLen];
						System.arraycopy(bytarybuf, 0, ba, 0, ba.length);
						recvQ.offerBytes(ba);
						isRead = true;

					}
					else if (redLen < 0) { // EOF
						// EOF goes to the outer catch, and finally closes everything.
						throw new IOException("SesConnector: got EOF!("
								+ redLen + ") [" + hashcode + "]");
					}
					else {
						log(" : redLen=0 [" + hashcode + "]");
					}
				}
				catch (SocketTimeoutException e) {
					// nothing to read within READ_TIMEOUT; go on with sending
				}

				ISendData sd = null;

				if (sendQ != null) {
					// until authenticated, only the auth request is sent
					if (SocketManager.registered && !handler.authed()) {
						// getAuthObj gives a fresh flag; clearing it afterwards means the auth
						// request is sent once. Without it nothing is sent, and authmsg1 notes why
						// in the log.
						sd = sendQ.getAuthObj();
						
						if (sd != null) {
							sendQ.setAuthObj(null);
							if (authmsg1 != null) {
								authmsg1 = null;
							}
						}
						else {
							authmsg1 = ", authObj is null.";
						}
					}
					else {
						sd = sendQ.dataQ.poll();
						if (authmsg1 != null) {
							authmsg1 = null;
						}
					}
				}

				if (sd != null) {
					helper.beforeSend(sd, netType);

					// The returned buffer must sit at position 0 with limit equal to the frame
					// length, at most 32768 bytes, since limit is used as the length.
					bytbuf = sd.toByteBuffer(bytbuf);

					int len = bytbuf.limit();
					bytbuf.get(bytarybuf, 0, len);

					bos.write(bytarybuf, 0, len);
					bos.flush();

					// Called only after flush, so a request is registered for pairing once it is
					// written.
					helper.afterSend(sd);
					isWrote = true;
				}

				if (!isRead && !isWrote) {
					// Sleeps only on idle passes, so busy traffic is not slowed.
					TomsUtil.delay(SELECT_DELAY);
				}
			}
		}
		catch (SocketTimeoutException e) {
			log(".run1 : ", e);

			// This path asks the handler to disconnect, passing false, before the shared cleanup.
			handler.disconnect(false);
		}
		catch (Exception e) {
			log(".run : " + e.getMessage());
		}
		finally {
			// Runs on every exit path, so status and onDisconnected always follow the loop's end.
			disconnect();

			status = STATUS_DISCONNECTED;

			handler.onDisconnected(isa);
		}
	}

	/**
	 * Uses the default trust managers, and the HTTPS algorithm checks the certificate against
	 * svrHost.
	 */
	private Socket connect() throws Exception {

		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new SecureRandom());
		SSLSocketFactory factory = sc.getSocketFactory();

		SSLSocket s = (SSLSocket) factory.createSocket(svrHost, svrPort);
		SSLParameters params = s.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		s.setSSLParameters(params);

		return s;
	}

	/**
	 * Callable from other threads: closing the streams and socket makes a pending read fail,
	 * ending the loop.
	 */
	public void disconnect() {
		log(".disconnect :" + " [" + hashcode + "]");

		goon = false;

		closeIO(bos);
		closeIO(bis);
		closeNet(sock);
	}

	/**
	 * Daemon timer that logs status at once and then every 60 seconds; an existing timer is
	 * reused.
	 */
	void runLogTimer() {
		if (logTimer == null) {
			logTimer = new Timer("SC_LT", true);
		}
		logTimer.schedule(new TimerTask() {
			public void run() {
				String netTypeStr = netTypeToText(netType);

				TomsLog.log("netType=" + netTypeStr + ", status="
						+ connectorStatusToText(status) + ", authed=" + handler.authed()
						+ (authmsg1 != null ? authmsg1 : "")
						+ (authmsg2 != null ? authmsg2 : "") + " ["
						+ hashcode + "]");
			}
		}, 0, DEBUG_PERIOD);
	}

	/**
	 * Exceptions are swallowed, including when no timer was started.
	 */
	void releaseLogTimer() {
		try {
			logTimer.cancel();
			logTimer.purge();
			logTimer = null;
		}
		catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		return "hashcode=" + hashcode + ", status="
				+ connectorStatusToText(status);
	}

	/**
	 * Returns false for null or no queue. A request without a flag gets a random one, and a zero
	 * timeout becomes 10,000 ms; other data is queued unchanged.
	 */
	public boolean send(SesData sd) {

		if (sd == null || sendQ == null) {
			return false;
		}

		if (sd.isRequest()) {
			if (!sd.hasFlag()) {
				sd.setFlag(SesData.getRandomFlag());
			}
			if (sd.getTimeoutMsec() == 0) {
				sd.setTimeoutMsec(DEFAULT_TIMEOUT);
			}
			sd.startTimer();
		}
		if (sendQ != null) {
			sendQ.offer(sd);
		}
		return true;
	}

	/**
	 * Blocks until afterRecv or the timeout fills the response, at most the request's timeout;
	 * returns null if send refused the request, no response came in that time, or it was released.
	 */
	public SesData sendSync(SesData sd) {

		SesData.SesMonitor mon = new SesData.SesMonitor();
		// The monitor is set before sending, so afterRecv finds it on the request it pulls from
		// waitM.
		sd.setMonitor(mon);

		if (send(sd)) {
			synchronized (mon) {
				try {
					// A response that came before this thread took the monitor is not waited for;
					// the wait is bounded in case no notify comes. release() still wakes it at once.
					if (mon.response == null) {
						mon.wait(sd.getTimeoutMsec() > 0 ? sd.getTimeoutMsec() : DEFAULT_TIMEOUT);
					}
				}
				catch (InterruptedException e) {
					log(".sendWithWait : " + e.getMessage());
				}

				return mon.response;
			}
		}
		return null;
	}

	/**
	 * Closes only the listed stream types and ignores errors; returns null so callers can assign
	 * the result.
	 */
	public static Object closeIO(Object obj) {
		try {
			if (obj != null) {
				if (obj instanceof InputStream)
					((InputStream) obj).close();
				else if (obj instanceof OutputStream)
					((OutputStream) obj).close();
				else if (obj instanceof Reader)
					((Reader) obj).close();
				else if (obj instanceof Writer)
					((Writer) obj).close();
				else if (obj instanceof ZipOutputStream)
					((ZipOutputStream) obj).close();
			}
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * Each socket direction is shut down separately, ignoring failures, before close.
	 */
	public static Object closeNet(Object obj) {
		try {
			if (obj != null) {
				if (obj instanceof Socket) {

					Socket s = (Socket) obj;

					try {
						s.shutdownInput();
					}
					catch (Exception e2) {
					}
					try {
						s.shutdownOutput();
					}
					catch (Exception e2) {
					}
					s.close();

				}
				else if (obj instanceof ServerSocket)
					((ServerSocket) obj).close();
				else if (obj instanceof Channel)
					((Channel) obj).close();
				else if (obj instanceof SocketChannel)
					((SocketChannel) obj).close();
				else if (obj instanceof Selector)
					((Selector) obj).close();
			}
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * Unknown values give text that includes the value.
	 */
	public static String connectorStatusToText(int status) {

		String str = null;

		if (status == STATUS_DISCONNECTED) {
			str = "DISCONNECTED";
		}
		else if (status == STATUS_CONNECTING) {
			str = "CONNECTING";
		}
		else if (status == STATUS_CONNECTED) {
			str = "CONNECTED";
		}
		else {
			str = "unknown connector status: [" + status + "]";
		}

		return str;
	}

	private static void log(String msg) {
		// Logs only when showLogs is on; the two-argument log always logs.
		if (TomsManager.showLogs) {
			TomsLog.log(SesConnector.class, msg);
		}
	}

	private void log(String msg, Throwable t) {
		TomsLog.log(this, msg, t);
	}

	/**
	 * Returns null for any value other than the three constants.
	 */
	public static String netTypeToText(int netType) {

		if (netType == NET_TYPE_WIFI) {
			return "W";
		}
		if (netType == NET_TYPE_MOBILE) {
			return "M";
		}
		if (netType == NET_TYPE_NONE) {
			return "N/A";
		}
		return null;
	}
}

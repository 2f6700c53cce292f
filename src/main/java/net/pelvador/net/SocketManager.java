/*
 * Keeps one session to the server at TomsManager.SERVER_IP and signs in on it. On first use it
 * builds the shared helper, wait map, send and receive queues and a worker HandlerThread, then
 * starts a daemon SesConnector. The connector reports back through socketHandler: onConnect signs
 * in, and onDisconnect clears state and, while the reconnect flag is set, waits a second and
 * connects again. WorkerHandler retries sign-in timeouts and passes the final result, or a give-up
 * notice, to the apiHandler given to connect(Handler). release() tears all of this down, so the
 * next connect rebuilds it.
 */
package net.pelvador.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.msg.GChannelManager;
import net.pelvador.obj.TomsObject;

public class SocketManager extends TomsObject {
	
	/**
	 * Milliseconds a sign-in request may wait, handed to SesData.setTimeoutMsec in login.
	 */
	private static final long LOGIN_TIMEOUT = 30000;
	/**
	 * Static, so it is shared by every instance; set true whenever a sign-in request is queued and
	 * false when the server rejects one.
	 */
	public static boolean registered = true;
	/**
	 * Static and shared; the only change in this class is the reset to zero in onConnect.
	 */
	public static int timeoutCount = 0;
	
	static class Threading {
		private static int currentApi = 0;
		/**
		 * Calls quit through reflection on API 5 and above. When reflection fails or the API is
		 * older, it joins the thread for up to 500 ms if waitForExit is set. When quit succeeds it
		 * returns without joining.
		 */
		public static final void stopHandlerThread(HandlerThread t, boolean waitForExit){
			if(t==null) return;
			boolean exitUnsafe = false;
			if(isCompatible(5)){
				try {
					t.getClass().getDeclaredMethod("quit").invoke(t);
				} catch (Exception e) {
					TomsLog.log("Threading.stopHandlerThread : Something is wrong with api level declared use fallback method");
					exitUnsafe = true;
				}
			} else exitUnsafe = true;
			if (exitUnsafe && t.isAlive() && waitForExit) {
				try {
					t.join(500);
				} catch (Exception e) {
					TomsLog.log("Threading.stopHandlerThread : Can t finish handler thread....", e);
				}
				
			}
		}
		/**
		 * Reads SDK_INT once and caches it; zero in currentApi means it has not been read yet.
		 */
		private static int getApiLevel() {
			if (currentApi>0) return currentApi;
			currentApi  = Build.VERSION.SDK_INT;
			return currentApi;
		}
		private static boolean isCompatible(int apiLevel) {
			return getApiLevel() >= apiLevel;
		}
	}

	/**
	 * A mutable wrapper whose instance stays the same while its value changes. That lets it serve
	 * as a monitor, which reassigning a Boolean field could not.
	 */
	static class BooleanLock {
		public BooleanLock(boolean bool) { this.bool = bool; }
		public boolean bool;
		public String toString() {
			return String.valueOf(bool);
		}
	}

	private SesConnector connector;
	private Context context;
	private WaitM waitM;
	private RecvSesDataHelper helper;
	private SendQ sendQ;
	private RecvQ recvQ;
	private HandlerThread handlerThread;
	private WorkerHandler sesHandler;

	private Handler apiHandler;

	/**
	 * Serialises creating and dropping connector between connect and disconnect1.
	 */
	private Object connectorLock = new Object();
	/**
	 * Both the monitor and the flag for init and release; removeFromSes reads the flag without
	 * holding the lock.
	 */
	private BooleanLock inited = new BooleanLock(false);
	
	public boolean connected = false;
	private boolean reconnect = false;
	private boolean authed = false;
	public boolean loggedIn = false;
	
	private int connectCount = 0;
	private int loginCount = 0;
	
	private Timer idleTimer;

	public SocketManager(Context ctx) {
		context = ctx;
	}

	/**
	 * Does nothing once inited is true. It resets the counters and state flags and creates only
	 * the parts that are still null. recvQ is started at once, and sesHandler is bound to the
	 * worker thread's looper, so WorkerHandler runs on that thread.
	 */
	private void init() {
		synchronized (inited) {
			if (!inited.bool) {
				log(".init : inited="+inited);
				loginCount = 0;
				connectCount = 0;
				connected = false;
				authed = false;
				reconnect = false;
				if (helper==null) helper = new RecvSesDataHelper();
				if (waitM==null) { waitM = new WaitM(); helper.setWaitM(waitM); }
				if (sendQ==null) sendQ = new SendQ();
				if (recvQ==null) { recvQ = new RecvQ(helper); recvQ.initAndStart(); }
				if (handlerThread ==null) { handlerThread = new HandlerThread("UAStateAsyncWorker"); handlerThread.start(); }
				if (sesHandler==null) sesHandler = new WorkerHandler(handlerThread.getLooper());
				inited.bool = true;
			}
		}
	}

	public void release() {
		stopIdleTimer("release");
		synchronized (inited) {
			// The connector is stopped first, with reconnect off, so no retry starts while the
			// queues below are being released. helper is not nulled and is reused by the next
			// init.
			disconnect1(false);
			authed = false;
			loggedIn = false;
			if (sendQ!=null) {
				 sendQ.release(); sendQ = null;
			}
			if (recvQ!=null) {
				recvQ.stopAndRelease(); recvQ = null;
			}
			if (waitM!=null) {
				waitM.release(); waitM = null;
			}
			Threading.stopHandlerThread(handlerThread, true);
			handlerThread = null;
			sesHandler = null;
			inited.bool = false;
		}
	}
	
	public boolean isReconnecting() {
		return reconnect;
	}

	/**
	 * Stores the handler that receives sign-in results and the RESULT_TIMEOUT notice. It resets
	 * connectCount so each public call gets the full retry budget.
	 */
	public boolean connect(Handler apiHandler) {
		this.apiHandler = apiHandler;
		loggedIn = false;
		connectCount = 0;
		return connect();
	}
	
	private static final int RECONNECT_DELAY = 1000;
	private static final int RETRY_COUNT = 20;
	private static final int LOGIN_RETRY_COUNT = 10;

	/**
	 * Gives up once connectCount passes RETRY_COUNT, which allows 21 starts (counts 0 to 20), and
	 * posts RESULT_TIMEOUT so WorkerHandler tells apiHandler. If a connector already exists, it is
	 * dropped with reconnect set instead, leaving onDisconnect to start the next one once that
	 * drop is reported.
	 */
	private boolean connect() {
		log(".connect : "+Integer.toString(connectCount));
		if (connectCount>RETRY_COUNT) {
			if (sesHandler!=null)
				sesHandler.sendEmptyMessage(SesData.RESULT_TIMEOUT);
			return false;
		}
		if (context == null || TomsManager.SERVER_IP == null) {
			return false;
		}
		synchronized (connectorLock) {
			init();
			if (connector == null) {
				// reconnect is set before the thread starts, so a drop that comes before sign-in
				// still leads to another attempt.
				reconnect = true; connected = false;
				connector = new SesConnector(TomsManager.SERVER_IP, TomsManager.SERVER_PORT, sendQ, recvQ, helper, socketHandler);
				connector.setDaemon(true);
				connector.start();
				connectCount++;
				return true;
			} else {
				disconnect1(true);
				return false;
			}
		}
	}
	
	/**
	 * Records whether a drop should be followed by reconnecting. With no connector there is
	 * nothing to report a disconnect back to onDisconnect, so a requested reconnect calls connect
	 * directly.
	 */
	public void disconnect1(boolean reconnect) {
		log(".disconnect1");
		synchronized (connectorLock) {
			this.reconnect = reconnect;
			if (connector != null) {
				connector.disconnect();
				connector = null;
			} else {
				if (reconnect)
					connect();
			}
		}
	}


	/**
	 * Runs on the connector's callback through socketHandler. It clears both retry counters and
	 * signs in only when an account exists and this session is not yet authed.
	 */
	void onConnect() {		
		connected = true;
		connectCount = 0;
		timeoutCount = 0;
		log(".onConnect : "+Boolean.toString(TomsManager.hasAccount())+", authed="+Boolean.toString(authed));
		if (TomsManager.hasAccount() && (authed == false)) {
			login(TomsManager.me.email, TomsManager.me.password);
		}
	}

	/**
	 * Blocks the calling thread for RECONNECT_DELAY (1000 ms), then checks the flag again. A
	 * disconnect1(false) made during that wait clears the flag and cancels the retry.
	 */
	void onDisconnect() {
		connected = false;
		authed = false;
		connector = null;
		if (reconnect) {
			log(".onDisconnect : reconnecting...");
			TomsUtil.delay(RECONNECT_DELAY);
			if(this.reconnect) {
				reconnect = false;
				connect();
			}
		} else {
			// A deliberate stop also clears the retry count, so the next connect starts fresh.
			connectCount = 0;
		}
	}

	/**
	 * Connects on demand, then copies the field to a local variable so onDisconnect nulling it
	 * cannot strike between the check and the call; returns false when there is still no
	 * connector.
	 */
	public boolean send(SesData data) {
		if (this.connector == null)
			connect();
		SesConnector connector = this.connector;
		if (connector != null)
			return connector.send(data);
		return false;
	}
	
	/**
	 * Same as send, but returns null when there is no connector.
	 */
	public SesData sendSync(SesData data) {
		if (this.connector == null)
			connect();
		SesConnector connector = this.connector;
		if (connector != null)
			return connector.sendSync(data);
		return null;
	}

	private void login(String email, String password) {
		log(".login : count="+Integer.toString(loginCount));
		if (context == null 
				|| TomsUtil.isNullOrEmpty(email) 
				|| TomsUtil.isNullOrEmpty(password)) {
			// Missing context or credentials post message -1 to sesHandler instead of a request.
			sesHandler.sendEmptyMessage(-1);
			log(".login : parameter is null.");
			return;
		}
		SendQ sendQ = this.sendQ;
		if (sendQ == null)
			return;
		// Holds the send queue's monitor while the auth request is built and installed.
		synchronized (sendQ) {
			String pushId = "";
			try {
				// Uses the temporary push id when the main one is empty; any settings error leaves
				// an empty string.
				pushId = TomsManager.getSettings().get(TomsSettings.SettingKey.PushId);
				if (TomsUtil.isNullOrEmpty(pushId))
					pushId = TomsManager.getSettings().get(TomsSettings.SettingKey.PushIdTemp);
			}catch (Exception e){}
			SesData data = new SesData(SesData.REQ_CODE_SIGNIN);
			data.putBodyVal("EM", email);
			data.putBodyVal("PW", password);
			data.putBodyVal("PI", pushId);
			data.putBodyVal("LC", Locale.getDefault().getLanguage());
			data.putBodyVal("CC",Locale.getDefault().getCountry());
			data.putBodyVal("CN", GChannelManager.getChannel());
			data.putBodyVal("OS", "Android");
			data.putBodyVal("OV", Integer.toString(Build.VERSION.SDK_INT));
			try {
				data.putBodyVal("VS", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			} catch (Exception e) {
				data.putBodyVal("VS", "");
			}
            log(".login : auth data prepared");
			// The request carries sesHandler and a 30-second timer, and goes to the queue as its
			// auth object rather than as ordinary data.
			data.setHandler(sesHandler);
			data.setTimeoutMsec(LOGIN_TIMEOUT);
			data.startTimer();
			this.sendQ.setAuthObj(data);			
			registered = true;
		}
	}

	/**
	 * rt 0 marks the session authed and sets reconnect so later drops reconnect. A timeout is
	 * retried while loginCount is below 10: counts 0 to 9 give ten resends, and the eleventh
	 * timeout falls into the failure branch. Retries return without notifying apiHandler. The
	 * forward uses Message.obtain(msg), a copy, because the Looper recycles msg after
	 * handleMessage returns.
	 */
	private class WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SesData.RES_CODE_SIGNIN) {
				SesData data = (SesData)msg.obj;
				if (data!=null) {
					int rt = data.getRT();
					if (rt == 0) {
						authed = true;
						reconnect = true;
						loggedIn = true;
						loginCount = 0;
					} else if (rt == SesData.RESULT_TIMEOUT
							&& loginCount < LOGIN_RETRY_COUNT) {
						loginCount++;
						login(TomsManager.me.email, TomsManager.me.password);
						return;
					} else {
						authed = false;
						loggedIn = false;
						registered  = false;
					}
					if (apiHandler!=null)
						apiHandler.sendMessage(Message.obtain(msg));
				}
			} else if (msg.what == SesData.RESULT_TIMEOUT) {
				// give up connection
				if (apiHandler!=null)
					apiHandler.sendEmptyMessage(SesData.RESULT_TIMEOUT);
			}
		}
	};

	/**
	 * The callbacks handed to each SesConnector; authed() lets the connector read the current
	 * sign-in state.
	 */
	private SocketHandler socketHandler = new SocketHandler() {
		@Override
		public boolean authed() {
			return authed;
		}
		@Override
		public void onConnected(InetSocketAddress remote) {
			onConnect();
		}
		@Override
		public void onDisconnected(InetSocketAddress remote) {
			onDisconnect();
		}
		@Override
		public void disconnect(boolean reconnect) {
			disconnect1(reconnect);
		}
	};

	/**
	 * Any exception is logged, including the null recvQ left after release.
	 */
	public void putToRecvDataQ(SesData data) {
		try {
			recvQ.dataQ.offer(data);
		} catch (Exception e) {
			log(".putToRecvDataQ", e);
		}
	}

	/**
	 * Drops a pending request from the send queue and from the wait map by its key, only while
	 * initialised, since release nulls both.
	 */
	public void removeFromSes(SesData data) {
		if (data == null)
			return;
		if (inited.bool) {
			sendQ.dataQ.remove(data);
			waitM.pull(data.getKey());
		}
	}

	/**
	 * Disconnects without reconnecting once the idle period elapses.
	 * @param where
	 */
	public void startIdleTimer(final String where) {
		// Cancels any running timer first. The task keeps its own timer reference, so it cancels
		// that timer even if idleTimer has since been replaced.
		stopIdleTimer(where + "(startIdleTimer)");
		final Timer timer = new Timer("SesManager.idleTimer");
		idleTimer = timer;
		idleTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				log(".idleTimerTask occured: where="+where);
				disconnect1(false);
				timer.cancel();
			}
		}, 600000); // 10 min
	}

	public void stopIdleTimer(String where) {
		if (idleTimer!=null) {
			try { idleTimer.cancel(); idleTimer.purge(); } catch(Exception ignored){}
			idleTimer = null;
		}
	}

}

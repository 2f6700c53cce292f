package net.pelvador.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import net.pelvador.R;
import net.pelvador.act.Intro;
import net.pelvador.act.Navigation;
import net.pelvador.act.account.SignIn;
import net.pelvador.act.account.SignUp2;
import net.pelvador.act.entertainments.IdealMatch;
import net.pelvador.act.meetings.GFenceList;
import net.pelvador.act.members.Contacts1;
import net.pelvador.act.members.Contacts3;
import net.pelvador.act.members.Visitors;
import net.pelvador.act.messages.ChatList;
import net.pelvador.act.settings.PushNotification;
import net.pelvador.ad.AdManager;
import net.pelvador.ad.EventManager;
import net.pelvador.app.TomsSettings.SettingKey;
import net.pelvador.bill.BillingItem;
import net.pelvador.io.FfmpegController;
import net.pelvador.io.ImageManager;
import net.pelvador.msg.ChatManager;
import net.pelvador.msg.PushInfo;
import net.pelvador.msg.PushManager;
import net.pelvador.net.SesData;
import net.pelvador.net.SocketManager;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsFragment;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ConfigurationBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application. Everything is static: the session with the server, the signed-in member, the
 * settings, the local database and the badge counters, reachable from screens, push handling and
 * the socket threads alike.
 *
 * Login reply 1022, keys read here besides RT:
 * - any RT: NN and AM, handed to the screen in front as the "name" and "desc" extras.
 * - RT 0: the member keys of TomsMember.fromData for the signed-in member (EM NN AM PF PL PT VT LV
 *   MF SF ...), and
 *   GM  ghost mode (0/1)
 *   PM  premium level (int; 1 with premium hides the ad banner)
 *   NV N1 N3 NM NG NI  new visitors, contacts 1, contacts 3, messages, meetings, ideal match (int)
 *   EV  gift boxes waiting (EventManager.mainEvent; MemberList opens MainLayer for them), absent = 0
 *   NU  notice page URL
 *   TI TC  tooltip title and content
 *   TK  token for the web pages (WEB_TOKEN)
 *   BI  billing items [{PI product id, PR price}] in BillingItem.IDX_ order, 12 of them
 *   AL  the app's own ads [{LK link, IM image URL}] (AdManager.PELVADOR_ADS), AP the index of the one shown at
 *       start (AdManager.POPUP_AD), absent = none
 *   NF  notification flags [{PK, PV}] as in 3011
 * Absent keys leave the values as they are.
 */
public class TomsManager extends Application {

	public static boolean showLogs = false;
	public static boolean isDev = false;

	// Servers, from res/values/settings.xml
	public static String SERVER_IP;
	public static int SERVER_PORT;
	public static String UPLOAD_SERVER;
	public static String FILE_SERVER;
	public static String BOARD_UPLOAD_SERVER;

	public static TomsMember me = new TomsMember();
	public static int premiumLevel = 0;
	public static boolean passcodeLock = false;
	public static String passcode;
	public static List<BillingItem> billingItems = new ArrayList<BillingItem>();

	public static int newVisitorCount = 0, newContact1Count = 0, newContact3Count = 0;
	public static int newMessageCount = 0, newGFenceCount = 0, newIdealMatch = 0;

	public static String noticeUrl;
	public static long noticeExpireTime = 0;
	public static String tooltipTitle, tooltipContent;
	public static String WEB_TOKEN;

	public static Location location;

	private static final String DATABASE_NAME = "pelvador.db";
	private static final int DATABASE_VERSION = 1;
	private static final String[] SCHEMA = {
			"create table toms_member (email text primary key, nickname text, description text, photo text, "
					+ "distance integer default 0, contact1 integer default 0, contact2 integer default 0, "
					+ "login_date integer default 0, update_date integer default 0, "
					+ "blocked integer default 0, premium integer default 0)",
			"create table toms_chat (room_id text primary key, create_date integer default 0, "
					+ "update_date integer default 0, member_count integer default 0)",
			"create table toms_chat_member (room_id text, email text)",
			"create table toms_msg (msg_id text primary key, type integer, sender text, room_id text, "
					+ "msg_type text, msg text, send_date integer default 0, update_date integer default 0, "
					+ "read integer default 0, result integer default 0)"
	};

	private static Context context;
	private static TomsSettings settings;
	private static SQLiteDatabase db;
	private static ImageManager imageManager;
	private static SocketManager socketManager;
	private static PowerManager powerManager;
	private static FfmpegController videoManager;
	private static Handler apiHandler;
	private static boolean inited = false;

	// The screen in front, and how many screens are started (0: the app is in the background).
	private static Activity current;
	private static int startedCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		// No mailTo and no formUri: reports stay on the device and are sent nowhere.
		ACRA.init(this, new ConfigurationBuilder(this).setReportingInteractionMode(ReportingInteractionMode.SILENT));

		// Whatever an earlier instance of this process left is let go first.
		if (socketManager != null)
			finish();

		context = this;
		SERVER_IP = getString(R.string.server_host);
		SERVER_PORT = getResources().getInteger(R.integer.server_port);
		UPLOAD_SERVER = getString(R.string.upload_server);
		FILE_SERVER = getString(R.string.file_server);
		BOARD_UPLOAD_SERVER = getString(R.string.board_upload_server);

		settings = new TomsSettings(this);
		socketManager = new SocketManager(this);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		db = null;
		imageManager = null;
		videoManager = null;
		current = null;
		startedCount = 0;
		me = new TomsMember();

		apiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == SesData.RES_CODE_SIGNIN) {
					SesData data = (SesData) msg.obj;
					int rt = data.getRT();
					log(".apiHandler : 1022, RT=" + rt);
					if (rt == 0) {
						signin(data);
					} else if (rt > 0 && rt != SesData.RESULT_TIMEOUT) {
						// Refused: the stored password goes, so the screens offer sign-in instead
						// of logging in with it again.
						settings.remove(SettingKey.Password);
						me.password = null;
					}
					deliver(rt, data.getBodyString("NN"), data.getBodyString("AM"));
				} else if (msg.what == SesData.RESULT_TIMEOUT) {
					log(".apiHandler : gave up connecting");
					deliver(SesData.RESULT_TIMEOUT, null, null);
				}
			}
		};

		registerActivityLifecycleCallbacks(lifecycle);

		// Read before any screen: TomsActivity takes passcodeLock when its class loads.
		loadAccount();
		loadPasscode();
	}

	public static Context getContext() {
		return context;
	}

	// Start and connection ========================================================

	/**
	 * Opens the database and (re)loads the account, passcode, badge counters and notice time.
	 * @return whether an account is stored
	 */
	public static boolean start() {
		log(".start : inited=" + inited);
		getDB();
		loadAccount();
		loadPasscode();

		newVisitorCount = settings.getInt(SettingKey.NewVisitorCount, 0);
		newContact1Count = settings.getInt(SettingKey.NewContact1Count, 0);
		newContact3Count = settings.getInt(SettingKey.NewContact3Count, 0);
		newMessageCount = settings.getInt(SettingKey.NewMessageCount, 0);
		newGFenceCount = settings.getInt(SettingKey.NewGfenceCount, 0);
		noticeExpireTime = settings.getLong(SettingKey.NoticeExpireTime);

		inited = true;
		return hasAccount();
	}

	/**
	 * Connects, or drops the connection and connects again; the socket logs in by itself when an
	 * account is stored. The result comes back to the screen in front (see deliver).
	 */
	public static void connect() {
		if (!inited)
			start();
		// Without an account, requests go out unauthenticated (sign-up, password, questions).
		if (!hasAccount())
			SocketManager.registered = false;
		socketManager.connect(apiHandler);
	}

	public static boolean inited() {
		return inited;
	}

	public static boolean signedIn() {
		return socketManager != null && socketManager.loggedIn;
	}

	public static boolean hasAccount() {
		return !TomsUtil.isNullOrEmpty(me.email) && !TomsUtil.isNullOrEmpty(me.password);
	}

	public static boolean disconnected() {
		return socketManager == null || (!socketManager.connected && !socketManager.isReconnecting());
	}

	/**
	 * Ends the session at app shutdown; calling it again does nothing more.
	 */
	public static void finish() {
		log(".finish");
		if (socketManager != null) {
			socketManager.stopIdleTimer("finish");
			socketManager.release();
		}
		inited = false;
	}

	/**
	 * Disconnects and forgets the password; the email stays for the sign-in screen.
	 */
	public static void signout() {
		log(".signout");
		if (socketManager != null) {
			socketManager.disconnect1(false);
			socketManager.loggedIn = false;
		}
		settings.remove(SettingKey.Password);
		me.password = null;
		SocketManager.registered = false;

		newVisitorCount = newContact1Count = newContact3Count = 0;
		newMessageCount = newGFenceCount = newIdealMatch = 0;
	}

	public static void intro(Activity activity) {
		intro(activity, null);
	}

	public static void intro(Activity activity, Bundle extras) {
		Intent intent = new Intent(activity, Intro.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras != null)
			intent.putExtras(extras);
		activity.startActivity(intent);
	}

	// Account ========================================================

	/**
	 * Reads the stored email and password into me; a different email starts a new member.
	 * @return whether both are there
	 */
	public static boolean loadAccount() {
		String email = settings.get(SettingKey.Email);
		String password = settings.get(SettingKey.Password);
		if (TomsUtil.isNullOrEmpty(email))
			email = null;
		if (email == null || !email.equals(me.email))
			me = new TomsMember(email);
		me.password = TomsUtil.isNullOrEmpty(password) ? null : password;
		return hasAccount();
	}

	/**
	 * Forgets the stored account, so nothing logs in until a new one is stored.
	 */
	public static void clearEmail() {
		log(".clearEmail");
		settings.remove(SettingKey.Email);
		settings.remove(SettingKey.Password);
		me = new TomsMember();
		SocketManager.registered = false;
	}

	public static void loadPasscode() {
		passcode = settings.get(SettingKey.Passcode);
		passcodeLock = settings.getBoolean(SettingKey.PasscodeLock);
	}

	public static boolean premium() {
		return me.premium();
	}

	public static boolean vip() {
		return me.vip();
	}

	/**
	 * Fills the session from a login reply with RT 0 (keys at the top of this class).
	 */
	private static void signin(SesData data) {
		JSONObject body = data.getBody();
		if (body == null)
			return;

		TomsMember member = new TomsMember(me.email);
		member.password = me.password;
		member.fromData(body);
		member.ghostMode = body.optInt("GM") == 1;
		me = member;

		premiumLevel = body.optInt("PM", premiumLevel);
		newVisitorCount = body.optInt("NV", newVisitorCount);
		newContact1Count = body.optInt("N1", newContact1Count);
		newContact3Count = body.optInt("N3", newContact3Count);
		newMessageCount = body.optInt("NM", newMessageCount);
		newGFenceCount = body.optInt("NG", newGFenceCount);
		newIdealMatch = body.optInt("NI", newIdealMatch);
		saveCounters();
		EventManager.mainEvent = body.optInt("EV");
		AdManager.POPUP_AD = body.optString("AP");
		JSONArray ads = body.optJSONArray("AL");
		if (ads != null) {
			AdManager.PELVADOR_ADS.clear();
			for (int i = 0; i < ads.length(); i++)
				AdManager.PELVADOR_ADS.put(ads.optJSONObject(i).optString("LK"), ads.optJSONObject(i).optString("IM"));
		}

		if (body.has("NU"))
			noticeUrl = body.optString("NU");
		if (body.has("TI"))
			tooltipTitle = body.optString("TI");
		if (body.has("TC"))
			tooltipContent = body.optString("TC");
		if (body.has("TK"))
			WEB_TOKEN = body.optString("TK");

		JSONArray items = body.optJSONArray("BI");
		if (items != null) {
			List<BillingItem> list = new ArrayList<BillingItem>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item != null)
					list.add(new BillingItem(item.optString("PI"), item.optDouble("PR", 0)));
			}
			billingItems = list;
		}

		JSONArray flags = body.optJSONArray("NF");
		if (flags != null) {
			try {
				PushNotification.setNotiFlags(flags);
			} catch (Exception e) {
				log(".signin : NF", e);
			}
		}

		// Messages that came while the member was away are pulled now, as a notice 2001 would have them pulled.
		ChatManager.request("");
	}

	/**
	 * Hands a login result to the sign-in screen in front (Intro, SignIn, SignUp2), which reads it
	 * in onNewIntent. Other screens are left alone: Main would rebuild its menu on every new login.
	 */
	private static void deliver(int result, String name, String description) {
		Activity activity = current;
		if (!(activity instanceof Intro || activity instanceof SignIn || activity instanceof SignUp2)) {
			log(".deliver : " + result + " not shown, in front: " + activity);
			return;
		}
		Intent intent = new Intent(activity, activity.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(TomsActivity.EXTRA_RESULT, result);
		if (name != null)
			intent.putExtra(TomsActivity.EXTRA_NAME, name);
		if (description != null)
			intent.putExtra(TomsActivity.EXTRA_DESCRIPTION, description);
		activity.startActivity(intent);
	}

	private static ActivityLifecycleCallbacks lifecycle = new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			startedCount++;
			socketManager.stopIdleTimer(activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityResumed(Activity activity) {
			current = activity;
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// No screen left on view: the connection is dropped after the idle time.
			if (--startedCount == 0)
				socketManager.startIdleTimer(activity.getClass().getSimpleName());
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (current == activity)
				current = null;
		}
	};

	// Services ========================================================

	public static TomsSettings getSettings() {
		return settings;
	}

	public static synchronized SQLiteDatabase getDB() {
		if (db == null)
			db = new DatabaseHelper(context).getWritableDatabase();
		return db;
	}

	/**
	 * Made on first use, since layouts ask for it while they inflate.
	 */
	public static synchronized ImageManager getImageManager() {
		if (imageManager == null) {
			imageManager = new ImageManager(context);
			context.registerComponentCallbacks(imageManager);
		}
		return imageManager;
	}

	public static SocketManager getSocketManager() {
		return socketManager;
	}

	public static PowerManager getPowerManager() {
		return powerManager;
	}

	/**
	 * The ffmpeg wrapper, made on first use; its executable flag tells whether videos can be made.
	 */
	public static synchronized FfmpegController getVideoManager() {
		if (videoManager == null) {
			try {
				videoManager = new FfmpegController(context, null);
			} catch (Exception e) {
				log(".getVideoManager", e);
			}
		}
		return videoManager;
	}

	public static boolean sendData(SesData data) {
		return socketManager != null && socketManager.send(data);
	}

	/**
	 * Blocks until the reply or its timeout (RT 9997); null when it could not be sent.
	 */
	public static SesData sendDataSync(SesData data) {
		return socketManager == null ? null : socketManager.sendSync(data);
	}

	// Notices and badges ========================================================

	/**
	 * 2011 visitor, 2021 contact 1, 2031 contact 3.
	 */
	public static synchronized void notiMember(SesData data) {
		acknowledge(data);
		short type = data.getType();
		if (type == SesData.REQ_CODE_NOTI_VISITOR)
			newVisitorCount++;
		else if (type == SesData.REQ_CODE_NOTI_CONTACT1)
			newContact1Count++;
		else if (type == SesData.REQ_CODE_NOTI_CONTACT3)
			newContact3Count++;
		notifyNew(type, data.getBody());
	}

	/**
	 * 2051 member, 2061 comment, 2071 nearby, 2081 update.
	 */
	public static synchronized void notiGFence(SesData data) {
		acknowledge(data);
		newGFenceCount++;
		notifyNew(data.getType(), data.getBody());
	}

	/**
	 * 2121 ideal match heart.
	 */
	public static synchronized void notiGame(SesData data) {
		acknowledge(data);
		newIdealMatch++;
		notifyNew(data.getType(), data.getBody());
	}

	/**
	 * A received message {EM, NN, MI} as 2001; ChatManager decides when it is worth telling.
	 */
	public static synchronized void notiMessage(SesData data) {
		newMessageCount++;
		notifyNew(data.getType(), data.getBody());
	}

	/**
	 * Status-bar notification that opens Intro with the push's extras.
	 */
	public static void notiBar(final PushInfo info) {
		// The notification may load an image, so it is posted off the UI thread.
		new Thread() {
			@Override
			public void run() {
				Intent intent = new Intent(context, Intro.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("type", info.type);
				if (info.extras != null)
					intent.putExtras(info.extras);
				PushManager.setNotiBar(context, intent, info.text);
			}
		}.start();
	}

	/**
	 * Clears the counter of the screen the member has now seen.
	 */
	public static synchronized void clearBadge(TomsFragment fragment) {
		if (fragment instanceof Visitors)
			newVisitorCount = 0;
		else if (fragment instanceof Contacts1)
			newContact1Count = 0;
		else if (fragment instanceof Contacts3)
			newContact3Count = 0;
		else if (fragment instanceof ChatList)
			newMessageCount = 0;
		else if (fragment instanceof GFenceList)
			newGFenceCount = 0;
		else if (fragment instanceof IdealMatch)
			newIdealMatch = 0;
		else
			return;
		saveCounters();
		menuChanged();
	}

	private static void notifyNew(short type, JSONObject body) {
		saveCounters();
		menuChanged();
		if (PushManager.checkPermission(type))
			notiBar(PushManager.getInfo(type, body != null ? body : new JSONObject()));
	}

	/**
	 * Answers a server notice with its pair type and the same flag.
	 */
	private static void acknowledge(SesData data) {
		SesData response = new SesData(data.getType() + 1);
		response.setFlag(data.getFlag());
		response.putBodyVal("RT", 0);
		sendData(response);
	}

	private static void saveCounters() {
		settings.set(SettingKey.NewVisitorCount, newVisitorCount);
		settings.set(SettingKey.NewContact1Count, newContact1Count);
		settings.set(SettingKey.NewContact3Count, newContact3Count);
		settings.set(SettingKey.NewMessageCount, newMessageCount);
		settings.set(SettingKey.NewGfenceCount, newGFenceCount);
	}

	private static void menuChanged() {
		apiHandler.post(new Runnable() {
			@Override
			public void run() {
				Navigation.notifyMenuChanged();
			}
		});
	}

	// Location ========================================================

	/**
	 * Also tells the server (1311 {LA, LO}), which measures the members' distances from here.
	 */
	public static void setLocation(Location location) {
		TomsManager.location = location;
		if (location != null && hasAccount()) {
			SesData data = new SesData(SesData.REQ_CODE_ACCOUNT_POSITION);
			data.putBodyVal("LA", location.getLatitude());
			data.putBodyVal("LO", location.getLongitude());
			sendData(data);
		}
	}

	/**
	 * Takes the newest last known fix, or asks for a single one; once set, 7003 goes to handler.
	 */
	public static void reqLocation(final Handler handler) {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location last = null;
			for (String provider : manager.getProviders(true)) {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (last == null || fix.getTime() > last.getTime()))
					last = fix;
			}

			if (last != null) {
				setLocation(last);
				handler.sendEmptyMessage(SesData.RES_CODE_PLACE_LOCATION);
				return;
			}

			String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
					: LocationManager.NETWORK_PROVIDER;
			manager.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(Location fix) {
					setLocation(fix);
					handler.sendEmptyMessage(SesData.RES_CODE_PLACE_LOCATION);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			}, Looper.getMainLooper());
		} catch (Exception e) {
			log(".reqLocation", e);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : SCHEMA)
				db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	protected static void log(String message) {
		if (showLogs)
			TomsLog.log(TomsManager.class, message);
	}

	protected static void log(String message, Throwable e) {
		TomsLog.log(TomsManager.class, message, e);
	}
}

/*
 * Routes Firebase Cloud Messaging traffic for the app: it registers the device token with the
 * server and turns incoming pushes into either a status-bar notification or a popup activity.
 * register sets up a Handler that uploads a token with a synchronous SesData request and, on
 * success, stores it as PushId and clears PushIdTemp. updatePushId posts to that handler, or keeps
 * the token as PushIdTemp when no handler exists yet, for register to send later. onMessage runs
 * handlePush on a new thread, which parses the payload with SesData.parsePush, filters it through
 * checkPermission, and picks the notification bar or a popup from foreground, lock and screen
 * state.
 */
package net.pelvador.msg;

import static net.pelvador.app.TomsUtil.getDimenPixel;
import static net.pelvador.app.TomsUtil.getString;
import static net.pelvador.app.TomsUtil.isNullOrEmpty;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import net.pelvador.R;
import net.pelvador.act.Intro;
import net.pelvador.act.Main;
import net.pelvador.act.messages.PushPopup;
import net.pelvador.act.messages.PushPopupBlack;
import net.pelvador.act.settings.PushNotification;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsSettings.SettingKey;
import net.pelvador.net.SesData;

import org.json.JSONObject;

public class PushManager {

	/**
	 * Every setNotiBar notification uses PUSH_ID, so each new one replaces the last; PUSH_ID_CALL
	 * is only cancelled here.
	 */
	private static final int PUSH_ID = 1;
	private static final int PUSH_ID_CALL = 2;
	/**
	 * Created by register on the calling thread's Looper; while it is null, updatePushId saves
	 * tokens as PushIdTemp instead of sending them.
	 */
	private static Handler handler;
	/**
	 * Created lazily by register or updatePushId and shared by both.
	 */
	private static TomsSettings settings;
	/**
	 * Kept so setNotiBar can recycle the previous bitmap before loading the next.
	 */
	private static Bitmap largeIcon;
	
	/**
	 * Must be called on a thread with a Looper, because new Handler() binds to the calling
	 * thread's Looper and every token upload then runs there.
	 */
	public static void register(Context context) {
		if (settings == null)
			settings = new TomsSettings(context);
		
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Only a return code of 0 stores PI as PushId and clears PushIdTemp; any other
				// result leaves both settings unchanged.
				if (msg.what == SesData.REQ_CODE_PUSH_ID) {
					SesData rdata, sdata = (SesData) msg.obj;
					rdata = TomsManager.sendDataSync(sdata);
					if (rdata != null && rdata.getRT() == 0) {
						settings.set(SettingKey.PushId, sdata.getBodyString("PI"));
						settings.remove(SettingKey.PushIdTemp);
					}
				}
			}
		};
		
		
		// The handler already exists here, so a token saved earlier as PushIdTemp is now posted
		// for upload; otherwise a new Firebase token is fetched only when no PushId is stored.
		String pushId = settings.get(SettingKey.PushIdTemp);
		if (!isNullOrEmpty(pushId)) {
			updatePushId(context, pushId);
			
		} else {
			pushId = settings.get(SettingKey.PushId);
			if (isNullOrEmpty(pushId)) {
				new Thread() {
					@Override
					public void run() {
						FirebaseInstanceId.getInstance().getInstanceId()
								.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
									@Override
									public void onComplete(@NonNull Task<InstanceIdResult> task) {
										// A failed token request is logged and nothing is stored,
										// so the next register asks again because PushId is still
										// empty.
										if (!task.isSuccessful()) {
											log(".getInstanceId : failed", task.getException());
											return;
										}

										// Get new Instance ID token
										String token = task.getResult().getToken();
										onRegistered(context, token);
									}
								});
					}
				}.start();
			}
		}
	}

	/**
	 * Skips tokens equal to the stored PushId. Otherwise it posts a REQ_CODE_PUSH_ID packet
	 * carrying the token under PI, which the handler uploads on its own thread.
	 */
	private static void updatePushId(Context context, String regId) {
		log(".updatePushId: regId=" + regId);
		if (settings == null)
			settings = new TomsSettings(context);
		String pushId = settings.get(SettingKey.PushId);
		if (regId.equals(pushId)) {
			log(".updatePushId: pushId is not changed. skip.");
			return;
		}
		
		if (handler != null) {
			SesData packet = new SesData(SesData.REQ_CODE_PUSH_ID);
			packet.putBodyVal("PI", regId);
			Message msg = handler.obtainMessage(SesData.REQ_CODE_PUSH_ID, packet);
			handler.sendMessage(msg);
		
		} else {
			if (settings == null)
				settings = new TomsSettings(context);
			
			settings.set(SettingKey.PushIdTemp, regId);
		}
	}
	
	/**
	 * Runs updatePushId off the calling thread; the upload itself still happens on the handler's
	 * Looper thread.
	 */
	public static void onRegistered(final Context context, final String registrationId) {
		new Thread() {
			@Override
			public void run() {
				updatePushId(context, registrationId);
			}
		}.start();
	}

	/**
	 * Clears PushId with a fresh TomsSettings, so the next register fetches a new token unless
	 * PushIdTemp holds one.
	 */
	public static void onUnregistered(final Context context, final String registrationId) {
		new Thread() {
			@Override
			public void run() {
				new TomsSettings(context).set(SettingKey.PushId, "");
			}
		}.start();
	}

	/**
	 * handlePush runs on a new thread only when TomsManager.signedIn() is false; any exception
	 * there is logged and dropped.
	 */
	public static void onMessage(final Context context, final RemoteMessage remoteMessage) {
		log(".onMessage");
		log(".onMessage : " + TomsManager.signedIn());
		new Thread() {
			@Override
			public void run() {
				try {
					if (!TomsManager.signedIn())
						handlePush(context, remoteMessage);

				} catch (Exception e) {log(".onMessage", e);}
			}
		}.start();
	}
	
	/**
	 * Needs TomsManager.loadAccount() to succeed. title and body come from the notification part,
	 * then from the data map's title and msg entries when it has any, before SesData.parsePush
	 * builds the packet. A null packet or a type refused by checkPermission ends the call.
	 */
	private static void handlePush(Context context, RemoteMessage remoteMessage) {
		if (!TomsManager.loadAccount()) {
			log(".handlePush: no account");
			return;
		}

		try {
			String title = "";
			String body = "";
			if(remoteMessage.getNotification() != null){
				title = remoteMessage.getNotification().getTitle();
				body = remoteMessage.getNotification().getBody();
			}
			// Data payload values replace notification values whenever the data map has entries. A
			// missing key gives null.
			if(remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()){
				title = remoteMessage.getData().get("title");
				body = remoteMessage.getData().get("msg");
			}

			SesData data = SesData.parsePush(title, body);
			log(".handlePush : " + data);
			if (data == null)
				return;

			// running is true when another app holds the foreground or the check fails. The
			// notification bar is used only then, and only while the keyguard is not restricting
			// input; every other case gets a popup.
			boolean running = isThisRunning(context);
			boolean isScreenOff = PushPopupBlack.active;
			short type = data.getType();
			if (checkPermission(type)) {
				KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				
				if (running && !mKeyguardManager.inKeyguardRestrictedInputMode()) {
					PushInfo info = getInfo(type, data.getBody());
					Intent intent = new Intent(context, Intro.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The later putExtra replaces any int type set by getInfo with the short push
					// type.
					intent.putExtras(info.extras);
					intent.putExtra("type", type);
					setNotiBar(context, intent, info.text);
					
				} else {
					PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					boolean isScreenOn = powerManager.isScreenOn();
					Intent pushIntent;
					// A lit screen gets PushPopup unless PushPopupBlack is already showing; a dark
					// screen, or an active PushPopupBlack, gets PushPopupBlack. The raw body goes
					// in as the intent's data URI.
					if (isScreenOn && !isScreenOff){
						pushIntent = new Intent(context, PushPopup.class);
					} else {
						pushIntent = new Intent(context, PushPopupBlack.class);
					}
					pushIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pushIntent.setData(Uri.parse(body));
					pushIntent.putExtra("type", type);
					// Sending the PendingIntent starts the chosen popup activity from this
					// background thread.
					PendingIntent.getActivity(context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
				}
				
			} else {
				log(".handlePush: unknown data");
			}

		} catch (Exception e) {
			log(".handlePush: extras: ", e);
		}
	}
	
	/**
	 * Posts or replaces the single PUSH_ID notification whose tap launches intent. The sound plays
	 * only when Main is not active; an image extra is fetched at the pixel_96 size as the large
	 * icon.
	 */
	@SuppressLint("NewApi")
	public static void setNotiBar(Context context, Intent intent, CharSequence msg) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(PUSH_ID);
		
		String title = getString(R.string.app_name);
		android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
		builder.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(msg);
		if (!Main.active)
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (intent.hasExtra("image")) {
			String url = intent.getStringExtra("image");
			log(".setNotiBar : " + url);
			// The previous icon is recycled first because the same static field holds it; errors
			// from recycling are ignored.
			try {
				if (largeIcon != null)
					largeIcon.recycle();
			} catch (Exception e) {}
			largeIcon = TomsManager.getImageManager().fromURL(url, getDimenPixel(context, R.dimen.pixel_96), getDimenPixel(context, R.dimen.pixel_96), 0);
			builder.setLargeIcon(largeIcon);
		}
		// Lollipop and later get the bg_featured colour and a different small icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setColor(context.getResources().getColor(R.color.bg_featured));
			builder.setSmallIcon(R.drawable.a000_01_push_03);
		} else {
			builder.setSmallIcon(R.drawable.a000_01_push);
		}
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 so the new
		// extras are used.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pendingIntent);

		Notification notification;
		// build() exists only from Jelly Bean on; older releases use getNotification().
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			notification = builder.getNotification();
		else
			notification = builder.build();
		
		nm.notify(PUSH_ID, notification);
	}
	
	public static void removeNotiBar(Context context) {
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(PUSH_ID);
		} catch (Exception e) {log(".removeNotiId : " + e);}
	}
	
	public static void removeCallNotiBar(Context context) {
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(PUSH_ID_CALL);
		} catch (Exception e) {log(".removeNotiId : " + e);}
	}
	
	/**
	 * Maps a push type to its notification text and launch extras. Most types set a position key;
	 * messages set room_id from EM, and today's match adds the PF photo as image, which setNotiBar
	 * turns into the large icon. A positive FI adds id and type for any type. Unlisted types leave
	 * text null.
	 */
	public static PushInfo getInfo(int type, JSONObject jobj) {
		PushInfo info = new PushInfo();
		
		try {
			info.type = type;
			if (jobj.has("EM"))
				info.email = jobj.getString("EM");
			if (jobj.has("NN"))
				info.nickname = jobj.getString("NN");
			if (jobj.has("FI"))
				info.gfenceId = jobj.getLong("FI");
			if (jobj.has("PF"))
				info.photo = jobj.getString("PF");
			
			info.extras = new Bundle(); 
			if (info.type == SesData.REQ_CODE_NOTI_MESSAGE) {
				info.text = getString(R.string.noti_message);
				info.extras.putString("room_id", info.email);
				
			} else if (info.type == SesData.REQ_CODE_NOTI_VISITOR) { 
				info.text = getString(R.string.noti_visitor);
				info.extras.putString("position", "Visitors");
				
			} else if (info.type == SesData.REQ_CODE_NOTI_CONTACT1) {
				info.text = getString(R.string.noti_contact1);
				info.extras.putString("position", "Contacts1");
				
			} else if (info.type == SesData.REQ_CODE_NOTI_CONTACT3) {
				info.text = getString(R.string.noti_contact3);
				
			}else if (info.type == SesData.REQ_CODE_NOTI_TODAYS_MATCH) {
				info.text = getString(R.string.noti_todays_match);
				info.extras.putString("image", info.photo);
				info.extras.putString("position", "MemberList");
				
			} else if (info.type == SesData.REQ_CODE_NOTI_GFENCE_MEMBER) {
				info.text = getString(R.string.noti_gfence_member);
				info.extras.putString("position", "GFenceList");
				
			} else if (info.type == SesData.REQ_CODE_NOTI_GFENCE_COMMENT) {
				info.text = getString(R.string.noti_gfence_comment);
				info.extras.putString("position", "GFenceList");
				
			} else if (info.type == SesData.REQ_CODE_NOTI_GFENCE_NEARBY) {
				info.text = getString(R.string.noti_gfence_nearby);
				info.extras.putString("position", "GFenceList");
				
			} else if (info.type == SesData.REQ_CODE_NOTI_GFENCE_UPDATE) {
				info.text = getString(R.string.noti_gfence_update);
				info.extras.putString("position", "GFenceList");
				
			} else if (info.type == SesData.REQ_CODE_NOTI_IDEAL_MATCH) {
				info.text = getString(R.string.noti_ideal_match_heart);
				info.extras.putString("position", "IdealMatch");
				
			} else if (info.type == SesData.REQ_CODE_NOTI_EVENT_GIFTBOX) {
				info.text = getString(R.string.noti_event_giftbox);
				
			}
			
			if (info.gfenceId > 0) {
				info.extras.putLong("id", info.gfenceId);
				info.extras.putInt("type", info.type);
			}
			
		} catch (Exception e) {log(".getInfo", e);}
		
		// Any exception from the JSON reads is logged and the partly filled info is returned.
		return info;
	}
	
	// Returns false only when this app or a launcher is in the foreground.
	private static boolean isThisRunning(Context context) {
		// On Lollipop and later the first process marked IMPORTANCE_FOREGROUND decides; earlier
		// releases check the package of the top task's top activity. Any name containing launcher
		// counts as a launcher.
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
					String pname = appProcess.processName;
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						log(".isThisRunning : " + appProcess.processName + ", " + appProcess.importanceReasonCode);
						return pname.indexOf("launcher") < 0 && !pname.equals(context.getPackageName());
					}
				}
			} else {
				List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
				if (tasks != null && tasks.size() > 0) {
					String pname = tasks.get(0).topActivity.getPackageName();
					log(".isThisRunning : " + pname);
					return pname.indexOf("launcher") < 0 && !pname.equals(context.getPackageName());
				}
			}
		} catch (Exception e) {log(".isThisRunning : ", e);}
		
		// No foreground process, no task, or an exception gives true.
		return true;
	}
	
	/**
	 * Each type passes only while its own notification setting is on. Today's match uses the
	 * NotiAd setting, ideal match always passes, and every other type is refused.
	 */
	public static boolean checkPermission(short type) {
		if (type == SesData.REQ_CODE_NOTI_MESSAGE && PushNotification.getNotiFlag(SettingKey.NotiPush) ||
				type == SesData.REQ_CODE_NOTI_CONTACT1 && PushNotification.getNotiFlag(SettingKey.NotiContact1) ||
				type == SesData.REQ_CODE_NOTI_CONTACT3 && PushNotification.getNotiFlag(SettingKey.NotiContact3) ||
				type == SesData.REQ_CODE_NOTI_VISITOR && PushNotification.getNotiFlag(SettingKey.NotiVisitor) ||
				type == SesData.REQ_CODE_NOTI_GFENCE_MEMBER && PushNotification.getNotiFlag(SettingKey.NotiGfenceMember) ||
				type == SesData.REQ_CODE_NOTI_GFENCE_COMMENT && PushNotification.getNotiFlag(SettingKey.NotiGfenceComment) ||
				type == SesData.REQ_CODE_NOTI_GFENCE_NEARBY && PushNotification.getNotiFlag(SettingKey.NotiGfenceNearby) ||
				type == SesData.REQ_CODE_NOTI_GFENCE_UPDATE && PushNotification.getNotiFlag(SettingKey.NotiGfenceUpdate) ||
				type == SesData.REQ_CODE_NOTI_PROFILE_UPDATED && PushNotification.getNotiFlag(SettingKey.NotiProfileUpdate) ||
				type == SesData.REQ_CODE_NOTI_TODAYS_MATCH && PushNotification.getNotiFlag(SettingKey.NotiAd) ||
				type == SesData.REQ_CODE_NOTI_IDEAL_MATCH) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Logs only when TomsManager.showLogs is set; the Throwable overload always logs.
	 */
	protected static void log(String s) {
		if (TomsManager.showLogs)
			TomsLog.log(PushManager.class, s);
	}
	
	protected static void log(String s, Throwable e) {
		TomsLog.log(PushManager.class, s, e);
	}
}

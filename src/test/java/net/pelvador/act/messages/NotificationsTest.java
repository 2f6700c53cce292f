/*
 * Checks how the app turns server notices and push messages into counters, menu badges,
 * notifications and popups. The first test signs Mina in and has Leo's Client trigger notices. The
 * push tests instead store Mina's credentials in settings and call TomsFCMService directly. They
 * set the running processes or the screen state through Robolectric shadows to decide whether a
 * notification, PushPopup or PushPopupBlack appears.
 */
package net.pelvador.act.messages;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.waitFor;
import static net.pelvador.act.messages.MessagesTest.badge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.TomsFCMService;
import net.pelvador.act.Intro;
import net.pelvador.act.Main;
import net.pelvador.Client;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings.SettingKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.server.StubServer;

/** Notices of the server to the signed-in member, and pushes and tokens given to the push service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
		// What the app's new process starts with
		Main.active = Main.visible = false;
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	/**
	 * Each notice raises its counter and menu badge. A notification appears only where Mina's
	 * notiFlags allow it, and each new one replaces the last, since notified requires exactly one
	 * on show.
	 */
	@Test
	public void noticesRaiseTheirCountersAndNotifyWhereTheSettingsAllow() throws Exception {
		// Mina wants no notification of visitors (3011 key 1)
		server.store.member("mina@example.com").data.put("notiFlags", new JSONArray().put(new JSONObject().put("PK", 1).put("PV", 0)));
		try (Client leo = new Client("leo@example.com", "leo-pass-1")) {
			Main main = main("mina@example.com", "mina-pass-1").get();
			ListView menu = (ListView) main.findViewById(R.id.menu);

			leo.request(1071, new JSONObject().put("EM", "mina@example.com"));
			// The visitor is counted but not notified; had a notification appeared, the next wait
			// could not pass, because notified needs exactly one.
			waitFor("the visitor counted (2011)", () -> TomsManager.newVisitorCount == 1);
			leo.request(1081, new JSONObject().put("EM", "mina@example.com").put("ZF", 1));
			waitFor("the like told (2021)", () -> TomsManager.newContact1Count == 1 && notified(R.string.noti_contact1));
			assertEquals(1, notifications().size());
			// The like's notification opens the app at the menu position "Contacts1".
			assertEquals("Contacts1", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("position"));

			leo.request(1241, new JSONObject().put("EM", "mina@example.com").put("MT", "T").put("MS", "Hello"));
			waitFor("the message told (2001)", () -> TomsManager.newMessageCount == 1 && notified(R.string.noti_message));
			// The message notification has replaced the like's and opens Leo's room.
			assertEquals("leo@example.com", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("room_id"));
			leo.request(1461, new JSONObject().put("FI", 3).put("EF", 1).put("PF", 1));
			waitFor("the meeting's member told (2051)", () -> TomsManager.newGFenceCount == 1 && notified(R.string.noti_gfence_member));
			// No client request produces 2121, so the server pushes it to Mina directly.
			server.push("mina@example.com", 2121, new JSONObject());
			waitFor("the heart told (2121)", () -> TomsManager.newIdealMatch == 1 && notified(R.string.noti_ideal_match_heart));

			// Waits on one badge, then checks the three counted badges for "1" and the other two
			// only for being visible.
			waitFor("the menu's counts", () -> "1".equals(badge(menu, "Visitors").getText().toString()));
			for (String counted : Arrays.asList("Visitors", "Contacts1", "ChatList"))
				assertEquals(counted, "1", badge(menu, counted).getText().toString());
			assertEquals(View.VISIBLE, badge(menu, "GFenceList").getVisibility());
			assertEquals(View.VISIBLE, badge(menu, "IdealMatch").getVisibility());
		}
	}

	/**
	 * With another app in front, the service posts a notification. With the app in front, it
	 * starts PushPopup, whose OK button starts Intro with the room's address.
	 */
	@Test
	public void pushToTheServiceShowsItsPopupOrNotificationWhileNotSignedIn() throws Exception {
		TomsManager.getSettings().set(SettingKey.Email, "mina@example.com");
		TomsManager.getSettings().set(SettingKey.Password, "mina-pass-1");
		TomsFCMService service = Robolectric.setupService(TomsFCMService.class);

		// With another app in front: a notification
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example.browser", 1, null);
		other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager activities = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The app's own process entry is saved before the list is replaced, so it can be put back
		// in front below.
		ActivityManager.RunningAppProcessInfo app = activities.getRunningAppProcesses().get(0);
		shadowOf(activities).setProcesses(List.of(other));
		// The title holds the notice type before the '|'; msg carries the JSON body.
		service.onMessageReceived(push("2021|13", new JSONObject().put("EM", "kai@example.com").put("NN", "Kai")));
		waitFor("the notification", () -> notified(R.string.noti_contact1));
		assertEquals("Contacts1", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("position"));

		// With the app in front: its popup, which opens the app at the room
		shadowOf(activities).setProcesses(List.of(app));
		service.onMessageReceived(push("2001|12", new JSONObject().put("EM", "kai@example.com").put("NN", "Kai")));
		// Backend.next returns the PushPopup activity the service started.
		ActivityController<PushPopup> popup = Backend.next(PushPopup.class);
		assertEquals(popup.get().getString(R.string.noti_message), ((TextView) popup.get().findViewById(R.id.push_message)).getText().toString());
		popup.get().findViewById(R.id.push_ok).performClick();
		Intent open = Backend.nextStarted();
		assertEquals(Intro.class.getName(), open.getComponent().getClassName());
		assertEquals("kai@example.com", open.getStringExtra("room_id"));
	}

	@Test
	public void pushWithTheScreenOffShowsTheDarkPopupWhoseCancelLeavesANotification() throws Exception {
		TomsManager.getSettings().set(SettingKey.Email, "mina@example.com");
		TomsManager.getSettings().set(SettingKey.Password, "mina-pass-1");
		// With the screen not interactive, the service starts PushPopupBlack instead.
		shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		Robolectric.setupService(TomsFCMService.class).onMessageReceived(push("2011|14", new JSONObject().put("EM", "kai@example.com")));
		ActivityController<PushPopupBlack> popup = Backend.next(PushPopupBlack.class);
		assertEquals(popup.get().getString(R.string.noti_visitor), ((TextView) popup.get().findViewById(R.id.push_message)).getText().toString());
		// Cancel finishes the popup and still leaves a notification that opens Visitors.
		popup.get().findViewById(R.id.push_cancel).performClick();
		assertTrue(popup.get().isFinishing());
		waitFor("the notification", () -> notified(R.string.noti_visitor));
		assertEquals("Visitors", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("position"));
	}

	@Test
	public void pushWithOnlyItsNotificationPartIsShown() throws Exception {
		TomsManager.getSettings().set(SettingKey.Email, "mina@example.com");
		TomsManager.getSettings().set(SettingKey.Password, "mina-pass-1");
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example.browser", 1, null);
		other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(other));
		// Title and body arrive only in the notification part, with an empty data map, and the
		// visitor notification must still appear.
		RemoteMessage.Notification part = new RemoteMessage.Notification("2011|15", new JSONObject().put("EM", "kai@example.com").toString());
		Robolectric.setupService(TomsFCMService.class).onMessageReceived(new RemoteMessage("push-2011|15", new HashMap<String, String>(), part));
		waitFor("the notification", () -> notified(R.string.noti_visitor));
	}

	@Test
	public void newTokenOfThePushServiceGoesToTheServer() throws Exception {
		// Mina signs in first; the new token must reach the server through 1281 and be stored as
		// her pushId.
		main("mina@example.com", "mina-pass-1");
		Robolectric.setupService(TomsFCMService.class).onNewToken("token-of-mina-2");
		waitFor("the token sent (1281)", () -> "token-of-mina-2".equals(server.store.member("mina@example.com").data.optString("pushId")));
	}

	/**
	 * Builds a data-only message: the title and the body's JSON go under "title" and "msg", and
	 * the message id is made from the title.
	 */
	private static RemoteMessage push(String title, JSONObject body) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("title", title);
		data.put("msg", body.toString());
		return new RemoteMessage("push-" + title, data, null);
	}

	private static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification posted through the manager, read from its shadow.
		return shadowOf(manager).getAllNotifications();
	}

	/** The notification on show has the text of that string. */
	private static boolean notified(int text) {
		List<Notification> shown = notifications();
		// Exactly one notification must be on show, with text equal to the given string resource.
		return shown.size() == 1 && RuntimeEnvironment.getApplication().getString(text).equals(shown.get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}

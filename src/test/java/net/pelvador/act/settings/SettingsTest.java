package net.pelvador.act.settings;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.next;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Intro;
import net.pelvador.act.Main;
import net.pelvador.act.PasscodeLock;
import net.pelvador.act.account.Terms;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings.SettingKey;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Member;
import stub.server.Store;
import stub.server.StubServer;

/** The settings screens from Main's menu, signed in through the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private StubServer server;
	private Member mina;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
		mina = server.store.member("mina@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void passcodeSetTwiceIsAskedOnReturnAndAWrongOneRefused() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment passcode = setting(main.get(), 4, Passcode.class);
		passcode.getView().findViewById(R.id.passcode_check).performClick();
		waitFor("the keypad", () -> Main.getCurrentBackStack() instanceof PasscodeKeypad);
		View keypad = Main.getCurrentBackStack().getView();
		type(main.get(), keypad, "2580");
		assertEquals(main.get().getString(R.string.settings_passcode_desc2), ((TextView) keypad.findViewById(R.id.desc)).getText().toString());
		type(main.get(), keypad, "2580");
		waitFor("the passcode saved", () -> Main.getCurrentBackStack() == passcode);
		assertEquals("2580", TomsManager.getSettings().get(SettingKey.Passcode));
		assertTrue(((Checkable) passcode.getView().findViewById(R.id.passcode_check)).isChecked());

		main.pause().stop().restart().start().resume();
		ActivityController<PasscodeLock> lock = next(PasscodeLock.class);
		View pad = lock.get().findViewById(android.R.id.content);
		type(lock.get(), pad, "1111");
		assertEquals(lock.get().getString(R.string.err_passcode_unmatch), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.get().isFinishing());
		type(lock.get(), pad, "<<<<2580");
		assertTrue(lock.get().isFinishing());
		assertEquals(TomsActivity.RESULT_PASSCODE_LOCK, shadowOf(lock.get()).getResultCode());
		main.pause();
		shadowOf(main.get()).receiveResult(lock.get().getIntent(), shadowOf(lock.get()).getResultCode(), null);
		main.resume();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void pushNotificationFlagsAreKeptOnTheServerAndLocally() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment noti = setting(main.get(), 0, PushNotification.class);
		ListView list = (ListView) noti.getView().findViewById(R.id.list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertFalse(list.isItemChecked(1));
		main.get().onBackPressed();
		waitFor("the settings again", () -> Main.getCurrentBackStack() instanceof Settings);
		waitFor("all ten flags on the server", () -> flags().length() == 10);
		assertEquals(0, flag(1));
		assertEquals(1, flag(11));
		assertFalse(TomsManager.getSettings().getBoolean(SettingKey.NotiVisitor));
	}

	@Test
	public void passwordByMailSignsOut() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment password = setting(main.get(), 1, Password.class);
		password.getView().findViewById(R.id.send).performClick();

		Intent intro = Backend.nextStarted();
		assertEquals(Intro.class.getName(), intro.getComponent().getClassName());
		assertEquals(main.get().getString(R.string.settings_password_email_sent), ShadowToast.getTextOfLatestToast());
		assertFalse(TomsManager.signedIn());
		JSONObject mail = server.store.mails.get(0);
		assertEquals("mina@example.com", mail.getString("to"));
		assertTrue(mail.getString("text").endsWith(mina.password()));
		assertFalse(mina.password().equals("mina-pass-1"));
	}

	@Test
	public void blockedMembersAreListedAndOneIsUnblocked() throws Exception {
		server.store.add(new Member(new JSONObject().put("EM", "kai@example.com").put("password", "kai-pass-1").put("NN", "Kai").put("PF", "")));
		mina.data.put("blocked", new JSONObject().put("kai@example.com", 1).put("jun@example.com", 2));
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment blocked = setting(main.get(), 2, MembersBlocked.class);
		ListView list = (ListView) blocked.getView().findViewById(R.id.list);
		waitFor("the blocked members and the footer", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String unblocked = main.get().getString(R.string.msg_profile_unblocked);
		waitFor("the unblocking", () -> unblocked.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(mina.data.getJSONObject("blocked").has("kai@example.com"));
		assertTrue(mina.data.getJSONObject("blocked").has("jun@example.com"));
	}

	@Test
	public void footerBelowTheBlockedMembersPressed() throws Exception {
		mina.data.put("blocked", new JSONObject().put("jun@example.com", 2));
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment blocked = setting(main.get(), 2, MembersBlocked.class);
		ListView list = (ListView) blocked.getView().findViewById(R.id.list);
		waitFor("the blocked member and the footer", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		assertTrue(Main.getCurrentBackStack() == blocked);
	}

	@Test
	public void stealthAndGhostModeSwitchForAVip() throws Exception {
		mina.data.put("VT", Store.now() + 86400).put("stealthMode", true);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment stealth = setting(main.get(), 3, StealthMode.class);
		CheckedTextView stealthMode = (CheckedTextView) stealth.getView().findViewById(R.id.stealth_mode);
		CheckedTextView ghostMode = (CheckedTextView) stealth.getView().findViewById(R.id.ghost_mode);
		waitFor("the modes", stealthMode::isChecked);

		stealthMode.performClick();
		waitFor("stealth mode off on the server", () -> !mina.data.optBoolean("stealthMode"));
		ghostMode.performClick();
		waitFor("ghost mode on", () -> TomsManager.me.ghostMode);
		assertTrue(mina.data.getBoolean("ghostMode"));
		assertTrue(((ListView) main.get().findViewById(R.id.menu)).getChildAt(0).findViewById(R.id.menu_ghost).isSelected());
	}

	@Test
	public void accountSignsOut() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		setting(main.get(), 5, Account.class).getView().findViewById(R.id.signout).performClick();

		assertEquals(Intro.class.getName(), Backend.nextStarted().getComponent().getClassName());
		assertFalse(TomsManager.signedIn());
		assertEquals("mina@example.com", TomsManager.getSettings().get(SettingKey.Email));
		assertFalse(TomsManager.hasAccount());
	}

	@Test
	public void accountIsDeletedAfterConfirming() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		setting(main.get(), 5, Account.class).getView().findViewById(R.id.close).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();

		assertEquals(Intro.class.getName(), Backend.nextStarted().getComponent().getClassName());
		assertEquals(main.get().getString(R.string.msg_deleted), ShadowToast.getTextOfLatestToast());
		assertNull(server.store.member("mina@example.com"));
		assertTrue(TomsUtil.isNullOrEmpty(TomsManager.getSettings().get(SettingKey.Email)));
	}

	@Test
	public void aboutOpensHomepageMailAndPolicies() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		View about = setting(main.get(), 7, About.class).getView();

		about.findViewById(R.id.homepage).performClick();
		assertEquals("http://www.company.example", Backend.nextStarted().getDataString());
		about.findViewById(R.id.email).performClick();
		Intent mail = Backend.nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("help@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		about.findViewById(R.id.privacy_policy).performClick();
		Terms terms = next(Terms.class).get();
		assertEquals(main.get().getString(R.string.privacy_policy), shadowOf((WebView) terms.findViewById(R.id.web)).getLastLoadedUrl());
	}

	/** Main's Settings entry, then the row of the screen (R.menu.settings order). */
	static TomsFragment setting(Main main, int row, Class<?> screen) throws Exception {
		View settings = open(main, "Settings").getView();
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) settings.findViewById(R.id.list)).findViewWithTag(row).performClick();
		waitFor("the screen " + screen.getSimpleName(), () -> screen.isInstance(Main.getCurrentBackStack()));
		return Main.getCurrentBackStack();
	}

	/**
	 * Digits and deletes (<) on a screen's keypad (KeyAdapter's keys: "0" at position 10, delete at 11). Robolectric's getCurrentFocus() is its own
	 * field, so it is given the window's focus, which the screen moves from field to field.
	 */
	static void type(Activity activity, View screen, String digits) {
		GridView keypad = (GridView) screen.findViewById(R.id.keypad);
		for (char digit : digits.toCharArray()) {
			shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
			keypad.getAdapter().getView(digit == '<' ? 11 : digit == '0' ? 10 : digit - '1', null, keypad).performClick();
		}
	}

	private JSONArray flags() {
		JSONArray flags = mina.data.optJSONArray("notiFlags");
		return flags == null ? new JSONArray() : flags;
	}

	private int flag(int key) throws Exception {
		for (int i = 0; i < flags().length(); i++) {
			if (flags().getJSONObject(i).getInt("PK") == key)
				return flags().getJSONObject(i).getInt("PV");
		}
		return -1;
	}
}

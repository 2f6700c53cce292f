package net.pelvador.act.settings;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.next;
import static net.pelvador.Backend.waitFor;
import static net.pelvador.act.settings.SettingsTest.setting;
import static net.pelvador.act.settings.SettingsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ListView;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Intro;
import net.pelvador.act.Main;
import net.pelvador.act.PasscodeLock;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings.SettingKey;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.Member;
import stub.server.Store;
import stub.server.StubServer;

/** What the settings refuse or restore: the VIP gate, a lapsed VIP, a passcode that differs, the lock's back, stored flags. */
@RunWith(RobolectricTestRunner.class)
public class SettingsErrorsTest {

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
	public void withoutVipTheGhostShortcutLeadsToPurchase() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		ListView menu = (ListView) main.get().findViewById(R.id.menu);
		menu.getChildAt(0).findViewById(R.id.menu_ghost).performClick();
		waitFor("stealth mode", () -> Main.getCurrentBackStack() instanceof StealthMode);
		CheckedTextView ghostMode = (CheckedTextView) Main.getCurrentBackStack().getView().findViewById(R.id.ghost_mode);

		ghostMode.performClick();
		waitFor("the purchase screen", () -> Main.getCurrentBackStack() instanceof BillingItems);
		assertFalse(ghostMode.isChecked());
		assertFalse(mina.data.optBoolean("ghostMode"));
	}

	@Test
	public void aSwitchRefusedOnceVipLapsedIsPutBack() throws Exception {
		mina.data.put("VT", Store.now() + 86400).put("stealthMode", true);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		CheckedTextView stealthMode = (CheckedTextView) setting(main.get(), 3, StealthMode.class).getView().findViewById(R.id.stealth_mode);
		waitFor("the modes", stealthMode::isChecked);

		mina.data.put("VT", Store.now() - 1);
		stealthMode.performClick();
		String timeout = main.get().getString(R.string.err_timeout);
		waitFor("the refusal", () -> timeout.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(stealthMode.isChecked());
		assertTrue(mina.data.getBoolean("stealthMode"));
	}

	@Test
	public void passcodeConfirmedDifferentlyIsNotSaved() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment passcode = setting(main.get(), 4, Passcode.class);
		passcode.getView().findViewById(R.id.passcode_check).performClick();
		waitFor("the keypad", () -> Main.getCurrentBackStack() instanceof PasscodeKeypad);
		View keypad = Main.getCurrentBackStack().getView();
		type(main.get(), keypad, "2580");
		type(main.get(), keypad, "2581");
		assertEquals(main.get().getString(R.string.err_passcode_unmatch), ShadowToast.getTextOfLatestToast());

		main.get().onBackPressed();
		waitFor("the passcode screen", () -> Main.getCurrentBackStack() == passcode);
		assertFalse(((Checkable) passcode.getView().findViewById(R.id.passcode_check)).isChecked());
		assertFalse(TomsManager.passcodeLock);
		assertTrue(TomsUtil.isNullOrEmpty(TomsManager.getSettings().get(SettingKey.Passcode)));
	}

	@Test
	public void backOnTheLockLeavesTheApp() throws Exception {
		TomsManager.getSettings().set(SettingKey.Email, "mina@example.com");
		TomsManager.loadAccount();
		TomsManager.getSettings().set(SettingKey.Passcode, "2580");
		TomsManager.getSettings().set(SettingKey.PasscodeLock, true);
		TomsManager.loadPasscode();
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		main.pause().stop().restart().start().resume();

		next(PasscodeLock.class).get().onBackPressed();
		Intent exit = Backend.nextStarted();
		assertEquals(Intro.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("finish", false));
	}

	@Test
	public void flagsKeptOnTheServerComeBackAtSignIn() throws Exception {
		mina.data.put("notiFlags", new JSONArray().put(new JSONObject().put("PK", 2).put("PV", 0)).put(new JSONObject().put("PK", 23).put("PV", 0)));
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment noti = setting(main.get(), 0, PushNotification.class);

		assertFalse(((ListView) noti.getView().findViewById(R.id.list)).isItemChecked(2));
		assertTrue(((ListView) noti.getView().findViewById(R.id.list)).isItemChecked(1));
		assertFalse(((ListView) noti.getView().findViewById(R.id.list2)).isItemChecked(2));
		assertFalse(TomsManager.getSettings().getBoolean(SettingKey.NotiContact1));
	}
}

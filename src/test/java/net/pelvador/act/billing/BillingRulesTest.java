/*
 * Tests the rules purchases rest on, from a signed-in Main. It covers which items the billing
 * screen offers when VIP is asked for and what a bought item writes to the member's record. It
 * also covers how the server refuses a meeting purchase whose payload names another member or
 * whose token was already used, and how an item still owned at start is consumed.
 * BillingService.paid decides whether the billing service completes a purchase. Tests set it
 * before acting, and tearDown clears it. The pick and text helpers come from BillingTest.
 */
package net.pelvador.act.billing;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static net.pelvador.act.billing.BillingTest.pick;
import static net.pelvador.act.billing.BillingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.android.vending.billing.BillingService;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.account.MyProfile;
import net.pelvador.act.meetings.GFenceEditor;
import net.pelvador.act.meetings.GFenceInfo;
import net.pelvador.act.meetings.GFenceList;
import net.pelvador.act.settings.Settings;
import net.pelvador.act.settings.StealthMode;
import net.pelvador.app.TomsManager;
import net.pelvador.bill.google.Purchase;
import net.pelvador.gps.GFence;
import net.pelvador.obj.TomsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Member;
import stub.server.Store;
import stub.server.StubServer;

/** What purchases rest on: the premium items covered where VIP is asked for, the server's receipt check, items left owned. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

	private StubServer server;
	private Member mina;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
		mina = server.store.member("mina@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		// paid is static. Without this reset, a later test would start with purchases going
		// through.
		BillingService.paid = false;
		Backend.end();
	}

	@Test
	public void vipBoughtFromStealthModeWherePremiumIsCoveredLetsStealthModeSwitch() throws Exception {
		BillingService.paid = true;
		// Stealth mode is already on in the record when mina signs in.
		mina.data.put("stealthMode", true);
		Main main = main("mina@example.com", "mina-pass-1").get();
		// Without VIP, tapping the stealth switch opens the billing items instead of toggling the
		// mode.
		stealthMode(main).getView().findViewById(R.id.stealth_mode).performClick();
		waitFor("the billing items", () -> Main.getCurrentBackStack() instanceof BillingItems);
		View items = Main.getCurrentBackStack().getView();
		assertEquals(View.VISIBLE, items.findViewById(R.id.premium_layer).getVisibility());
		GridView premium = items.findViewById(R.id.billing_premium);
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Comparing the count of shown dialogs before and after proves the tap on a premium item
		// opened no confirm dialog.
		premium.performItemClick(premium.getChildAt(0), 0, 0);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// Buying VIP item 0 returns to Settings.
		pick(items.findViewById(R.id.billing_vip), 0);
		waitFor("the settings again", () -> Main.getCurrentBackStack() instanceof Settings);
		// 7 * 86400 = 604,800 seconds past Store.now(). The delta of 5 allows for seconds passing
		// during the purchase. Unlike "PT", "VT" is a plain number.
		assertEquals(Store.now() + 7 * 86400, mina.data.getLong("VT"), 5);
		assertFalse(mina.data.has("PT"));
		assertTrue(TomsManager.vip());
		View stealth = stealthMode(main).getView();
		// Once VIP is held, the switch shows checked, and a tap now reaches the server and turns
		// stealth mode off.
		waitFor("the modes", () -> ((Checkable) stealth.findViewById(R.id.stealth_mode)).isChecked());
		stealth.findViewById(R.id.stealth_mode).performClick();
		waitFor("stealth mode off", () -> !mina.data.optBoolean("stealthMode"));
	}

	@Test
	public void aMeetingIsMadePremiumOnlyWithItsHostsPurchaseNeverUsedBefore() throws Exception {
		// Meeting 5 is another of mina's meetings, of type "N". It is used below to try a token
		// already spent on meeting 3.
		server.store.meetings.put(5L, new JSONObject().put("FI", 5).put("FT", "N").put("EM", "mina@example.com").put("TT", "Tea tasting")
				.put("ST", Store.now() + 86400).put("PL", 6).put("LA", 37.5740).put("LO", 126.9850).put("AR", "Insadong"));
		Main main = main("mina@example.com", "mina-pass-1").get();
		GFenceEditor editor = premiumEditor(main, 3);
		// bought is called directly with a receipt whose developerPayload names sora. The server's
		// refusal shows as a toast, and meeting 3 keeps "FT" as "N".
		editor.bought(purchase("sora@example.com", "token-1"));
		waitFor("the refusal", () -> "ERROR 1007".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("N", server.store.meetings.get(3L).getString("FT"));

		// The same token in mina's own name is accepted, and the editor returns to the meeting.
		editor.bought(purchase("mina@example.com", "token-1"));
		waitFor("the meeting again", () -> Main.getCurrentBackStack() instanceof GFenceInfo);
		assertEquals("P", server.store.meetings.get(3L).getString("FT"));

		// Clearing the toasts keeps the next wait from matching the earlier refusal.
		ShadowToast.reset();
		// token-1 was already spent on meeting 3, so using it for meeting 5 is refused and that
		// meeting stays "N".
		premiumEditor(main, 5).bought(purchase("mina@example.com", "token-1"));
		waitFor("the refusal", () -> "ERROR 1007".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("N", server.store.meetings.get(5L).getString("FT"));
	}

	@Test
	public void anItemLeftOwnedIsConsumedAtStartAndBoughtAgain() throws Exception {
		BillingService.paid = true;
		// An owned premium_1week purchase for mina is registered before sign-in.
		BillingService.purchase("net.pelvador", "premium_1week", "mina@example.com");
		Main main = main("mina@example.com", "mina-pass-1").get();
		// The app consumes the item at start without granting premium, so "PT" stays absent.
		waitFor("the item consumed", () -> BillingService.getPurchases("net.pelvador").isEmpty());
		assertFalse(mina.data.has("PT"));

		open(main, "MyProfile").getView().findViewById(R.id.myprofile_premium).performClick();
		waitFor("the billing items", () -> Main.getCurrentBackStack() instanceof BillingItems);
		pick(Main.getCurrentBackStack().getView().findViewById(R.id.billing_premium), 0);
		waitFor("MyProfile again", () -> Main.getCurrentBackStack() instanceof MyProfile);
		// Bought again, the item grants premium: the second "|" part of "PT" is the expiry, seven
		// days ahead within 5 seconds.
		assertEquals(Store.now() + 7 * 86400, Long.parseLong(mina.data.getString("PT").split("\\|")[1]), 5);
	}

	/** The store's purchase of the premium meeting as the app would receive it, made by that member. */
	static Purchase purchase(String email, String token) throws Exception {
		// The JSON is the purchase data. developerPayload carries the email, so the test can pass
		// a purchase off as another member's. The signature is left empty.
		return new Purchase(new JSONObject().put("orderId", "order-" + token).put("packageName", "net.pelvador").put("productId", "gfence_premium")
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", email).put("purchaseToken", token).toString(), "");
	}

	/** The editor of my meeting from the meetings' list, set to premium. */
	static GFenceEditor premiumEditor(Main main, long id) throws Exception {
		// The rows load later. They are matched by GFence id rather than by position.
		AdapterView<?> rows = open(main, "GFenceList").getView().findViewById(R.id.gfence_list);
		waitFor("the meetings", () -> rows.getCount() > 0);
		for (int i = 0; i < rows.getCount(); i++) {
			// The tap is made with a null view. If no row has the id, the wait below is never
			// satisfied.
			if (((GFence) rows.getItemAtPosition(i)).id == id)
				rows.performItemClick(null, i, i);
		}
		// The meeting screen counts as loaded once its subject text is non-empty.
		waitFor("the meeting", () -> Main.getCurrentBackStack() instanceof GFenceInfo && !text(Main.getCurrentBackStack(), R.id.subject).isEmpty());
		// gfenceEdit is a view field of Main, not of the fragment.
		main.gfenceEdit.performClick();
		waitFor("its editor", () -> Main.getCurrentBackStack() instanceof GFenceEditor && !text(Main.getCurrentBackStack(), R.id.subject).isEmpty());
		GFenceEditor editor = (GFenceEditor) Main.getCurrentBackStack();
		((RadioGroup) editor.getView().findViewById(R.id.gfence_type)).getChildAt(1).performClick();
		return editor;
	}

	/** Main's Settings entry, then its stealth mode row. */
	static TomsFragment stealthMode(Main main) throws Exception {
		View settings = open(main, "Settings").getView();
		// Runs the main looper's pending tasks so that the settings list has its rows before one
		// is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) settings.findViewById(R.id.list)).findViewWithTag(3).performClick();
		waitFor("stealth mode", () -> Main.getCurrentBackStack() instanceof StealthMode);
		return Main.getCurrentBackStack();
	}
}

/*
 * Tests buying through BillingService from a signed-in Main. The purchases are premium membership
 * from MyProfile, a premium meeting from its editor, and a self-advertisement from Visitors. The
 * first two are tried with BillingService.paid false first. That attempt must show the billing
 * failure toast and leave the stub store unchanged. Then the same purchase is made with paid true,
 * and the member's record or the meeting in server.store is checked. BillingRulesTest imports pick
 * and text from here.
 */
package net.pelvador.act.billing;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingService;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.account.MyProfile;
import net.pelvador.act.meetings.GFenceEditor;
import net.pelvador.act.meetings.GFenceInfo;
import net.pelvador.act.meetings.GFenceList;
import net.pelvador.act.members.MemberList;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.TomsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Member;
import stub.server.Store;
import stub.server.StubServer;

/** Purchases through the billing stand-in, told to the replacement backend, from a signed-in Main. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private StubServer server;
	private Member mina;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
		mina = server.store.member("mina@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		// The flag is static, so it is cleared for the tests that follow.
		BillingService.paid = false;
		Backend.end();
	}

	@Test
	@Config(qualifiers = "w360dp-h1600dp")
	public void premiumForTwelveMonthsIsBoughtFromMyProfileOnceThePurchaseIsPaid() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		View profile = open(main.get(), "MyProfile").getView();
		profile.findViewById(R.id.myprofile_premium).performClick();
		waitFor("the billing items", () -> Main.getCurrentBackStack() instanceof BillingItems);
		GridView premium = Main.getCurrentBackStack().getView().findViewById(R.id.billing_premium);
		// Item 4 is the twelve-month premium, priced at $47.99.
		assertEquals("$47.99", ((TextView) premium.getChildAt(4).findViewById(android.R.id.text2)).getText().toString());

		pick(premium, 4);
		String failed = main.get().getString(R.string.err_billing_fail);
		waitFor("the unpaid purchase", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// A failed purchase grants nothing, and no purchase is stored.
		assertFalse(mina.data.has("PT"));
		assertTrue(server.store.purchases.isEmpty());

		BillingService.paid = true;
		pick(premium, 4);
		// A new MyProfile is shown after the purchase, so the wait asks for a view other than the
		// old one.
		waitFor("MyProfile again", () -> Main.getCurrentBackStack() instanceof MyProfile && Main.getCurrentBackStack().getView() != profile);
		// 365 * 86400 = 31,536,000 seconds, one year past Store.now(). The delta of 5 seconds
		// allows for the purchase's run time.
		long expiry = Store.now() + 365 * 86400;
		assertEquals(expiry, Long.parseLong(mina.data.getString("PT").split("\\|")[1]), 5);
		assertTrue(TomsManager.premium());
		TomsFragment again = Main.getCurrentBackStack();
		// The new MyProfile fills its premium name later, so the test waits before reading the
		// expiry date.
		waitFor("the membership", () -> main.get().getString(R.string.profile_premium).equals(text(again, R.id.myprofile_premium_name)));
		assertEquals(TomsUtil.formatTime("yyyy.MM.dd HH:mm", TomsManager.me.premiumExpireTime), text(again, R.id.myprofile_premium_expire_date));
	}

	@Test
	public void aMeetingIsMadePremiumWithItsPurchase() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		GFenceList list = (GFenceList) open(main, "GFenceList");
		AdapterView<?> rows = list.getView().findViewById(R.id.gfence_list);
		// mina sees four meetings, and row 1 is her meeting with id 3.
		waitFor("the meetings", () -> rows.getCount() == 4);
		rows.performItemClick(null, 1, 1);
		waitFor("Mina's meeting", () -> Main.getCurrentBackStack() instanceof GFenceInfo && !text(Main.getCurrentBackStack(), R.id.subject).isEmpty());
		TomsFragment info = Main.getCurrentBackStack();
		main.gfenceEdit.performClick();
		waitFor("its editor", () -> Main.getCurrentBackStack() instanceof GFenceEditor && !text(Main.getCurrentBackStack(), R.id.subject).isEmpty());
		TomsFragment editor = Main.getCurrentBackStack();
		((RadioGroup) editor.getView().findViewById(R.id.gfence_type)).getChildAt(1).performClick();
		View slot = ((ViewGroup) editor.getView().findViewById(R.id.gfence_premium_photos)).getChildAt(0);
		slot.performClick();
		Intent picker = Backend.nextStarted();
		// The picked picture is written as a 40x30 PNG to the file named by the intent's "output"
		// Uri.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(((Uri) picker.getParcelableExtra("output")).getPath()));
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent());

		// Saving a premium meeting leads to its billing screen, which buyMeeting waits for.
		main.gfenceSave.performClick();
		buyMeeting();
		String failed = main.getString(R.string.err_billing_fail);
		waitFor("the unpaid purchase", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the editor stays on top and meeting 3 is still "N", so the save can be
		// retried.
		assertTrue(Main.getCurrentBackStack() == editor);
		assertEquals("N", server.store.meetings.get(3L).getString("FT"));

		BillingService.paid = true;
		main.gfenceSave.performClick();
		buyMeeting();
		waitFor("the meeting again", () -> Main.getCurrentBackStack() == info);
		JSONObject meeting = server.store.meetings.get(3L);
		assertEquals("P", meeting.getString("FT"));
		// "BL" holds the uploaded photo's name, and the file must exist in mina's profile folder.
		assertTrue(new File(server.store.folder("profile", "mina@example.com"), meeting.getJSONArray("BL").getString(0)).exists());
		// The server stores the purchase with the product id in "PI".
		assertEquals("gfence_premium", server.store.purchases.get(0).getString("PI"));
	}

	@Test
	public void aSelfAdvertisementIsBoughtFromVisitorsOnceItsPolicyIsAgreedTo() throws Exception {
		BillingService.paid = true;
		Main main = main("mina@example.com", "mina-pass-1").get();
		open(main, "Visitors").getView().findViewById(R.id.billing).performClick();
		waitFor("the self-advertisement", () -> Main.getCurrentBackStack() instanceof BillingSelfAD);
		View selfAd = Main.getCurrentBackStack().getView();
		assertEquals("$2.99", ((TextView) selfAd.findViewById(R.id.billing_selfad_price)).getText().toString());
		// Buying before the policy is agreed to is refused, and the screen stays.
		selfAd.findViewById(R.id.billing_selfad).performClick();
		assertEquals(main.getString(R.string.err_billing_selfad_agree), ShadowToast.getTextOfLatestToast());
		assertTrue(Main.getCurrentBackStack() instanceof BillingSelfAD);

		selfAd.findViewById(R.id.billing_selfad_agree).performClick();
		selfAd.findViewById(R.id.billing_selfad).performClick();
		waitFor("the member list", () -> Main.getCurrentBackStack() instanceof MemberList);
		// The self-advertisement lasts seven days: 604,800 seconds past Store.now(), within 5. No
		// premium comes with it.
		assertEquals(Store.now() + 7 * 86400, mina.data.getLong("selfAd"), 5);
		assertFalse(mina.data.has("PT"));
	}

	/** The premium meeting's billing screen, once its photos are uploaded, and its item bought. */
	static void buyMeeting() throws Exception {
		waitFor("the premium meeting's billing", () -> Main.getCurrentBackStack() instanceof BillingGFence);
		Main.getCurrentBackStack().getView().findViewById(R.id.billing_item_1).performClick();
	}

	/** The grid's item tapped and its confirm alert's buy button. */
	static void pick(GridView grid, int position) {
		// The item's view must be laid out, so the position must be on screen.
		grid.performItemClick(grid.getChildAt(position), position, position);
		// The latest dialog must be the confirm alert this tap just opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
	}

	static String text(TomsFragment screen, int id) {
		return ((TextView) screen.getView().findViewById(id)).getText().toString();
	}
}

/*
 * Drives Main through paths that end without opening a new screen. Each test gets a fresh stub
 * backend from Backend.reset and shuts it down with Backend.end, then signs in one seeded member
 * through Backend.main. The gift-box test changes that member's server data after sign-in, so the
 * claim meets a state the app did not load. The shop test reads the intent Main hands off. The
 * mail-link test turns on activity checking, so an outgoing link finds no handler.
 */
package net.pelvador.act;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.members.MemberList;
import net.pelvador.app.TomsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.Member;
import stub.server.StubServer;

/** Main's frame where it does not open a screen: a gift box already taken, the shop entry, a notice's mail link with no mail app. */
@RunWith(RobolectricTestRunner.class)
public class MainErrorsTest {

	private StubServer server;
	private Member mina;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
		// The member record is kept so tests can change its server-side data while the app is
		// running.
		mina = server.store.member("mina@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void giftBoxTakenMeanwhileIsRefused() throws Exception {
		mina.data.put("giftboxes", 1);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		waitFor("the gift box", () -> Main.getCurrentBackStack() instanceof MainLayer);

		// Dropping the count to zero after the layer is on screen makes the server refuse a claim
		// the app still offers.
		mina.data.put("giftboxes", 0);
		main.get().findViewById(R.id.popup).performClick();
		// The refusal comes back asynchronously, so the toast is polled. Afterwards the layer is
		// still current, premium is not granted and no PT entry was written.
		waitFor("the refusal", () -> "ERROR 1007".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Main.getCurrentBackStack() instanceof MainLayer);
		assertFalse(TomsManager.premium());
		assertFalse(mina.data.has("PT"));
	}

	@Test
	public void shopEntryOpensTheBrowserWithTheSessionToken() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		Backend.entry(main.get(), "BigDeal").performClick();

		Intent shop = Backend.nextStarted();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		// The shop URL carries the session token the server holds for the member, so the two must
		// match exactly.
		assertEquals("https://www.shop.example?TOKEN=" + mina.data.getString("token"), shop.getDataString());
		assertTrue(Main.getCurrentBackStack() instanceof MemberList);
	}

	@Test
	public void mailLinkOfTheNoticeWithoutAMailAppKeepsTheNoticeOpen() throws Exception {
		server.store.config.put("notice", "http://localhost:9080/notice.html");
		main("mina@example.com", "mina-pass-1");
		Notice notice = Backend.next(Notice.class).get();
		// With activity checking on, starting an intent that nothing resolves fails, as on a
		// device without a mail app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		WebView web = (WebView) notice.findViewById(R.id.notice);
		// True means the client took over the mailto link instead of loading it. The notice must
		// stay open after the hand-off fails.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com"));
		assertFalse(notice.isFinishing());
	}
}

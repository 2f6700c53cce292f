/*
 * Covers Main from sign-in to leaving the app. It checks menu badges fed by the member's news
 * counts, opening a screen, and the back presses that first return and then exit. It also checks
 * that the notice is shown once and then held back, and that the gift box appears as an on-screen
 * layer whose claim extends premium. Every test starts a fresh stub server and signs in through
 * Backend.main. Main's static back stack tells which screen is current.
 */
package net.pelvador.act;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.next;
import static net.pelvador.Backend.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.members.MemberList;
import net.pelvador.act.settings.Settings;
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
import stub.server.Store;
import stub.server.StubServer;

/** Main's frame from the app's start: its menu, the screens it opens, back, notice and the gift box. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void menuShowsNewItemsOpensAScreenAndBackLeavesTheApp() throws Exception {
		// Two visitor and three chat news items are seeded, so those badges show numbers, while a
		// row with no count keeps its badge hidden.
		server.store.member("mina@example.com").news().put("NV", 2).put("NM", 3);
		Main main = main("mina@example.com", "mina-pass-1").get();
		assertTrue(Main.getCurrentBackStack() instanceof MemberList);

		ListView menu = (ListView) main.findViewById(R.id.menu);
		assertEquals(12, menu.getCount());
		assertEquals("2", badge(menu, "Visitors").getText().toString());
		assertEquals("3", badge(menu, "ChatList").getText().toString());
		// Contacts1 gets no count, so its badge is gone, while the header badge is visible with
		// these counts.
		assertEquals(View.GONE, badge(menu, "Contacts1").getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.h_badge).getVisibility());

		assertTrue(open(main, "Settings") instanceof Settings);
		assertEquals(main.getString(R.string.title_settings), ((TextView) main.findViewById(R.id.title)).getText().toString());

		// The first back returns from Settings to the member list and the second only warns with a
		// toast. The third finishes the activity, so leaving from the root takes two presses.
		main.onBackPressed();
		Backend.waitFor("the member list again", () -> Main.getCurrentBackStack() instanceof MemberList);
		main.onBackPressed();
		assertEquals(main.getString(R.string.msg_backpressed), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void noticeOfTheSignInOpensOnceAndStaysHiddenForADay() throws Exception {
		server.store.config.put("notice", "http://localhost:9080/notice.html");
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		ActivityController<Notice> notice = next(Notice.class);
		assertEquals("http://localhost:9080/notice.html", shadowOf((WebView) notice.get().findViewById(R.id.notice)).getLastLoadedUrl());
		// Disabling the notice finishes it, and pausing and resuming Main must not start it again.
		notice.get().findViewById(R.id.notice_disable).performClick();
		assertTrue(notice.get().isFinishing());
		main.pause().resume();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Main is destroyed and the member signs in again, so the notice must stay suppressed for
		// a new Main, not just within one instance.
		main.pause().stop().destroy();
		main("mina@example.com", "mina-pass-1");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void giftBoxOfTheSignInShowsOnScreenAndExtendsPremium() throws Exception {
		Member mina = server.store.member("mina@example.com");
		mina.data.put("giftboxes", 2);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		// The layer appears asynchronously after sign-in, and premium is not granted until the box
		// is clicked.
		Backend.waitFor("the gift box", () -> Main.getCurrentBackStack() instanceof MainLayer);
		assertFalse(TomsManager.premium());
		// Frames are drawn before the popup's position is read, so any running scroll has moved
		// it. Its left edge must then fall inside the window's width.
		drawFrames(main.get());
		View popup = main.get().findViewById(R.id.popup);
		int[] at = new int[2];
		popup.getLocationInWindow(at);
		assertTrue("the layer's left edge " + at[0] + " on screen", at[0] >= 0 && at[0] < popup.getRootView().getWidth());

		popup.performClick();
		Backend.waitFor("the member list", () -> Main.getCurrentBackStack() instanceof MemberList);
		assertEquals(main.get().getString(R.string.msg_event_giftbox, 2), ShadowToast.getTextOfLatestToast());
		assertTrue(TomsManager.premium());
		// PT holds a pipe-separated pair whose second field is the expiry in seconds. The app
		// keeps milliseconds, so an expiry of 500 must appear as 500000.
		long expiry = Long.parseLong(mina.data.getString("PT").split("\\|")[1]);
		assertEquals(expiry * 1000, TomsManager.me.premiumExpireTime);
		// The expiry must lie more than six days past now, and claiming uses up exactly one of the
		// two boxes.
		assertTrue(expiry > Store.now() + 6 * 86400);
		assertEquals(1, mina.data.getInt("giftboxes"));
	}

	/** Draws the window frame by frame for a second, as a device does, so that running scrolls are computed. */
	private static void drawFrames(Activity activity) {
		View window = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's size, so each draw covers the whole window.
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty steps of 16 ms advance the main looper by 960 ms, with a draw after every step, as
		// on a display refresh.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			window.draw(canvas);
		}
	}

	/**
	 * Finds the row tagged with the name, then the badge button inside that row's parent. A name
	 * that no row carries makes the tag lookup return null, and the chained call then throws.
	 */
	private static Button badge(ListView menu, String name) {
		return (Button) ((View) menu.findViewWithTag(name).getParent()).findViewById(R.id.menu_badge);
	}
}

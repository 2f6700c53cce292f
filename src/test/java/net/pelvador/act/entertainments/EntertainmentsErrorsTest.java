/*
 * Robolectric tests of the ideal match game's refusals and timing, run against the stub server.
 * They change the member's hearts and heartTime directly in her stored JSON, sometimes while the
 * app is running, and reuse EntertainmentsTest's hearts, player and text helpers.
 */
package net.pelvador.act.entertainments;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static net.pelvador.act.entertainments.EntertainmentsTest.hearts;
import static net.pelvador.act.entertainments.EntertainmentsTest.player;
import static net.pelvador.act.entertainments.EntertainmentsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.members.MemberList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.Member;
import stub.server.Store;
import stub.server.StubServer;

/** What the ideal match refuses or counts on: a heart the server no longer has, the countdown, playing again without hearts. */
@RunWith(RobolectricTestRunner.class)
public class EntertainmentsErrorsTest {

	private StubServer server;
	private Member mina;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
		// Held for the whole test so its data can be changed before sign-in and while the game is
		// on screen.
		mina = server.store.member("mina@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void aHeartSpentElsewhereGivesTheHeartErrorAndTheHeartsAgain() throws Exception {
		mina.data.put("hearts", 1).put("heartTime", Store.now());
		Main main = main("mina@example.com", "mina-pass-1").get();
		IdealMatch game = (IdealMatch) open(main, "IdealMatch");
		waitFor("one heart", () -> hearts(game) == 1);
		// The app is already running, so the change is made under the store's lock. The client
		// still shows one heart while the server has none, and the start request is refused.
		synchronized (server.store) {
			mina.data.put("hearts", 0);
		}

		game.getView().findViewById(R.id.ideal_match_start).performClick();
		waitFor("the heart error", () -> main.getString(R.string.err_ideal_match_heart).equals(ShadowToast.getTextOfLatestToast()));
		// After the error toast the game is shown again, redrawn from the server with no hearts.
		waitFor("the game again, without hearts", () -> Main.getCurrentBackStack() == game && hearts(game) == 0);
	}

	@Test
	public void theCountdownBringsTheNextHeart() throws Exception {
		// heartTime 1797 seconds ago puts the next heart a few seconds off. Idling the main looper
		// for 4 seconds lets the countdown reach it and check a fifth heart.
		mina.data.put("hearts", 4).put("heartTime", Store.now() - 1797);
		Main main = main("mina@example.com", "mina-pass-1").get();
		IdealMatch game = (IdealMatch) open(main, "IdealMatch");
		waitFor("four hearts", () -> hearts(game) == 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(5, hearts(game));
	}

	@Test
	public void playingAgainNeedsAHeartElseTheHeartAlertAndQuitGoesToTheMembers() throws Exception {
		// With two players each game is a single final, so win() needs one click. The two hearts
		// pay for the start and one restart, leaving 0.
		player(server, "Ari");
		player(server, "Bo");
		mina.data.put("hearts", 2).put("heartTime", Store.now());
		Main main = main("mina@example.com", "mina-pass-1").get();
		IdealMatch game = (IdealMatch) open(main, "IdealMatch");
		waitFor("two hearts", () -> hearts(game) == 2);
		game.getView().findViewById(R.id.ideal_match_start).performClick();
		win();
		Main.getCurrentBackStack().getView().findViewById(R.id.ideal_match_restart).performClick();
		win();
		assertEquals(0, hearts(game));

		// A third round with no hearts opens HeartAlert instead of a matchup. OK records
		// heartAlert in her data and goes back to the winner screen.
		Main.getCurrentBackStack().getView().findViewById(R.id.ideal_match_restart).performClick();
		waitFor("the heart alert", () -> Main.getCurrentBackStack() instanceof HeartAlert);
		assertTrue(text(Main.getCurrentBackStack().getView(), R.id.alert_message).length() > 0);
		Main.getCurrentBackStack().getView().findViewById(R.id.alert_ok).performClick();
		waitFor("the alert asked for", () -> mina.data.optBoolean("heartAlert"));
		waitFor("the winner again", () -> Main.getCurrentBackStack() instanceof IdealMatchWinner);

		Main.getCurrentBackStack().getView().findViewById(R.id.ideal_match_quit).performClick();
		waitFor("the members", () -> Main.getCurrentBackStack() instanceof MemberList);
	}

	/** Plays the final of two until its winner shows. */
	private void win() throws Exception {
		waitFor("the matchup", () -> Main.getCurrentBackStack() instanceof IdealMatchup);
		ViewGroup left = (ViewGroup) Main.getCurrentBackStack().getView().findViewById(R.id.ideal_list_0);
		// Waits until the last row of the left list is tagged, since an untagged row is not yet
		// ready to be picked.
		waitFor("the pair", () -> left.getChildCount() > 0 && left.getChildAt(left.getChildCount() - 1).getTag() != null);
		View candidate = left.getChildAt(left.getChildCount() - 1);
		candidate.performClick();
		waitFor("the winner", () -> Main.getCurrentBackStack() instanceof IdealMatchWinner);
	}
}

/*
 * Robolectric tests of the ideal match game and the webtoon screen, run against the stub server.
 * They set a member's hearts, heartTime and wins in her stored JSON, create players with photo
 * files in the store's folders, then check the game's screens, the records the server keeps and
 * the notification that arrives. The hearts, text and player helpers are also used by
 * EntertainmentsErrorsTest.
 */
package net.pelvador.act.entertainments;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.HttpFiles;
import stub.server.Member;
import stub.server.Store;
import stub.server.StubServer;

/** The ideal match game and the webtoon from Main's menu, signed in through the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class EntertainmentsTest {

	/**
	 * Seconds in a day. Store.now() and heartTime are compared in seconds in these tests.
	 */
	private static final long DAY = 86400;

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
	public void aMatchupIsPlayedRoundByRoundToAWinnerWhoGetsANote() throws Exception {
		for (String name : new String[] { "Ari", "Bo", "Cy", "Dee" })
			player(server, name);
		// The last heart was 600 seconds ago. The countdown label reads 20:00, or 19:xx if a
		// second has ticked. The regex is passed as the format argument so the resource's wording
		// stays in the pattern.
		mina.data.put("hearts", 3).put("heartTime", Store.now() - 600);
		Main main = main("mina@example.com", "mina-pass-1").get();
		IdealMatch game = (IdealMatch) open(main, "IdealMatch");
		waitFor("three hearts", () -> hearts(game) == 3);
		assertTrue(text(game.getView(), R.id.ideal_match_heart_time).matches(main.getString(R.string.ideal_match_heart_time, "(20:00|19:..)")));

		game.getView().findViewById(R.id.ideal_match_start).performClick();
		waitFor("the matchup", () -> Main.getCurrentBackStack() instanceof IdealMatchup);
		ViewGroup left = (ViewGroup) Main.getCurrentBackStack().getView().findViewById(R.id.ideal_list_0);
		// The heart is spent when the game starts, on the screen and in the stored data alike.
		waitFor("the heart spent", () -> hearts(game) == 2);
		assertEquals(2, mina.data.getInt("hearts"));
		List<String> picked = new ArrayList<String>();
		// Four players make two semi-finals and a final, 3 picks in all. Each pick takes the last
		// row of the left list, whose tag is the TomsMember shown.
		for (int match = 0; match < 3; match++) {
			waitFor("a pair", () -> left.getChildCount() > 0 && left.getChildAt(left.getChildCount() - 1).getTag() != null);
			View candidate = left.getChildAt(left.getChildCount() - 1);
			picked.add(((TomsMember) candidate.getTag()).email);
			assertEquals(((TomsMember) candidate.getTag()).nickname, text(candidate, R.id.ideal_name));
			candidate.performClick();
		}
		// Picking the same slot every round makes the first semi-final's winner win the final too.
		assertEquals("the final is between the two winners of the semi-finals", picked.get(0), picked.get(2));

		waitFor("the winner", () -> Main.getCurrentBackStack() instanceof IdealMatchWinner);
		Member winner = server.store.member(picked.get(2));
		// The server adds a wins entry to the winner, naming the member who played.
		waitFor("the win counted", () -> winner.data.has("wins"));
		assertEquals("mina@example.com", winner.data.getJSONArray("wins").getJSONObject(0).getString("EM"));
		Main.getCurrentBackStack().getView().findViewById(R.id.ideal_winner_contact).performClick();
		waitFor("the note sent and the winner closed", () -> Main.getCurrentBackStack() == game);
		// Contacting the winner leaves a note in the winner's idealNotes carrying the sender's
		// nickname "Mina".
		assertEquals("Mina", winner.data.getJSONArray("idealNotes").getJSONObject(0).getString("NN"));
	}

	@Test
	public void theHeartAlertIsAnsweredWhenTheNextHeartIsThere() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		// The data is changed after sign-in, under the store's lock because the app is running.
		synchronized (server.store) {
			mina.data.put("hearts", 0).put("heartTime", Store.now() - 1797);
		}
		IdealMatch game = (IdealMatch) open(main, "IdealMatch");
		waitFor("no heart", () -> text(game.getView(), R.id.ideal_match_heart_time).length() > 0);
		assertEquals(0, hearts(game));

		game.getView().findViewById(R.id.ideal_match_start).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		// The next heart is 3 seconds away, so the alert is answered by a push. The heartAlert
		// flag is not left in her data, and one notification carries the heart text.
		waitFor("the push of the heart", () -> TomsManager.newIdealMatch == 1);
		assertFalse(mina.data.has("heartAlert"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(main.getString(R.string.noti_ideal_match_heart), shadowOf(notification).getContentText().toString());
	}

	@Test
	public void theRankingCountsWinsOfTheWeekTheMonthAndAllTime() throws Exception {
		// Ari has 3 wins from 1 day ago, Bo 4 from 10 days and 1 from 1 day, Cy 6 from 100 days.
		// That gives a week of Ari 3 and Bo 1, a month of Bo 5 and Ari 3, and all time of Cy 6, Bo
		// 5 and Ari 3. Calling player() again for Bo returns the same member.
		wins(player(server, "Ari"), 3, 1);
		wins(player(server, "Bo"), 4, 10);
		wins(player(server, "Bo"), 1, 1);
		wins(player(server, "Cy"), 6, 100);
		Main main = main("mina@example.com", "mina-pass-1").get();
		IdealMatch game = (IdealMatch) open(main, "IdealMatch");
		game.getView().findViewById(R.id.ideal_match_ranking).performClick();
		waitFor("the ranking", () -> Main.getCurrentBackStack() instanceof IdealMatchRanking);
		View ranking = Main.getCurrentBackStack().getView();
		ListView list = (ListView) ranking.findViewById(R.id.ideal_match_ranking_list);
		waitFor("the week's", () -> names(list).equals(List.of("Ari", "Bo")));
		ViewGroup tabs = (ViewGroup) ranking.findViewById(R.id.ideal_match_ranking_tab);
		tabs.getChildAt(1).performClick();
		waitFor("the month's", () -> names(list).equals(List.of("Bo", "Ari")));
		tabs.getChildAt(2).performClick();
		waitFor("all time", () -> names(list).equals(List.of("Cy", "Bo", "Ari")));
	}

	@Test
	public void theWebtoonOpensWithTheMembersToken() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		Webtoon webtoon = (Webtoon) open(main, "Webtoon");
		WebView view = (WebView) webtoon.getView().findViewById(R.id.webview);
		// The URL carries the token the store holds for the signed-in member.
		assertEquals("https://img.toonhost.example/toon/?TOKEN=" + mina.data.getString("token"), shadowOf(view).getLastLoadedUrl());
	}

	static int hearts(IdealMatch game) {
		int hearts = 0;
		// Counts the checked boxes among the five heart views, so the result is always between 0
		// and 5.
		for (int heart : new int[] { R.id.ideal_match_heart_1, R.id.ideal_match_heart_2, R.id.ideal_match_heart_3, R.id.ideal_match_heart_4, R.id.ideal_match_heart_5 })
			hearts += ((Checkable) game.getView().findViewById(heart)).isChecked() ? 1 : 0;
		return hearts;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The nicknames the ranking shows, in its order. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Only laid-out rows are read, and rows without an ideal_name view are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.ideal_name);
			if (name != null)
				names.add(name.getText().toString());
		}
		return names;
	}

	/** That many wins, days ago. */
	private static void wins(Member member, int count, long days) throws Exception {
		// Creates the array only once, so repeated calls add to the same list.
		if (!member.data.has("wins"))
			member.data.put("wins", new JSONArray());
		for (int i = 0; i < count; i++)
			member.data.getJSONArray("wins").put(new JSONObject().put("EM", "mina@example.com").put("time", Store.now() - days * DAY));
	}

	/** An active member with the three photos the game shows, served as the app loads them. */
	static Member player(StubServer server, String name) throws Exception {
		// Returns the existing member for a name already added, so calling this twice adds no
		// second member.
		String email = name.toLowerCase() + "@example.com";
		if (server.store.member(email) != null)
			return server.store.member(email);
		JSONArray photos = new JSONArray();
		File folder = server.store.folder("profile", email);
		// Writes three blank 120×160 PNGs and their thumbnails into the store's profile folder, so
		// the game can load them.
		for (int i = 1; i <= 3; i++) {
			File photo = new File(folder, name.toLowerCase() + i + ".png");
			ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "png", photo);
			HttpFiles.thumbnail(photo);
			photos.put(photo.getName());
		}
		// The password follows the "<name>-pass-1" form. PF is the first of the three photos in
		// PL.
		return server.store.add(new Member(new JSONObject().put("EM", email).put("password", name + "-pass-1").put("NN", name)
				.put("PL", photos).put("PF", photos.get(0)).put("AG", "30s").put("HT", 170).put("WT", 60)));
	}
}

/*
 * Robolectric tests that drive the free board inside Main against a stub server, signed in as one
 * member, and check both what the screens show and the JSON the server stored. Each test opens the
 * board, waits with waitFor for loads that finish asynchronously, then clicks, types and goes back
 * as a user would. The list, read, text and titles helpers reach into the board's views. The row
 * and shown helpers find a comment's row by the Post tagged on its reply button. The post and
 * comment helpers look up stored records by id in the server's store, and comment only searches
 * post 12.
 */
package net.pelvador.act.board;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.board.Post;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

/** The free board from Main's menu, signed in through the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	/**
	 * Reset before every test so that post() and comment() read the store of the server this test
	 * is talking to.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Runs after every test, whether it passed or failed.
		Backend.end();
	}

	@Test
	public void postsComeInPagesAndAreSearchedAndOneIsReadLikedAndReported() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		ListView list = list(open(main, "FreeBoard"));
		// The first page holds 10 posts. Scrolling to its last row and idling the main looper lets
		// the list ask for the next page, which brings the count to 12. Post 12 is at the top and
		// "First post" is at the bottom.
		waitFor("the first page", () -> list.getCount() == 10);
		assertEquals("Photo walk", ((Post) list.getItemAtPosition(9)).title);
		list.smoothScrollToPosition(9);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("the next page", () -> list.getCount() == 12);
		assertEquals("First post", ((Post) list.getItemAtPosition(11)).title);

		FreeBoardPost post = read(list, 0);
		View top = post.getView();
		waitFor("the post", () -> text(top, R.id.post_content).startsWith("Bring a game you love."));
		assertEquals("Board game night this Friday", text(top, R.id.post_title));
		assertEquals("Jun", text(top, R.id.post_nickname));
		// Formats the expected text through the app's own string resource, so a change in wording
		// doesn't break the check.
		assertEquals(main.getString(R.string.board_post_view_count, 9), text(top, R.id.post_view_count));
		ExpandableListView comments = (ExpandableListView) top.findViewById(R.id.post_comments);
		// Groups are top-level comments and children are replies: 2 groups plus 3 replies under
		// the first group give the comment count of 5.
		waitFor("the comments", () -> comments.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals(3, comments.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("5", text(top, R.id.post_comment_count));

		// The like count view is also the like toggle. Mina's address is appended after the
		// existing liker in the stored likes array.
		top.findViewById(R.id.post_like_count).performClick();
		waitFor("the like", () -> text(top, R.id.post_like_count).equals("2"));
		assertTrue(((Checkable) top.findViewById(R.id.post_like_count)).isChecked());
		assertEquals(new JSONArray().put("jun@example.com").put("mina@example.com").toString(), post(12).getJSONArray("likes").toString());

		main.findViewById(R.id.h_board_report).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		((RadioGroup) report.findViewById(R.id.board_report_reasons)).getChildAt(1).performClick();
		report.findViewById(R.id.alert_ok).performClick();
		// The dialog stays open until the server has answered, so its closing marks the report as
		// stored.
		waitFor("the report answered", () -> !report.isShowing());
		JSONObject reported = post(12).getJSONArray("reports").getJSONObject(0);
		assertEquals("mina@example.com", reported.getString("EM"));
		assertEquals("2", reported.getString("RF"));

		// The list captured earlier is checked again after going back, so the board keeps the same
		// ListView while the post is on top.
		main.onBackPressed();
		waitFor("the list", () -> Main.getCurrentBackStack() instanceof FreeBoard);
		main.findViewById(R.id.h_board_search).performClick();
		EditText search = (EditText) Main.getCurrentBackStack().getView().findViewById(R.id.board_search);
		search.setText("coffee");
		// Searching the board leaves exactly the two matching titles, in this order.
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("the posts found", () -> titles(list).equals(List.of("Best coffee in town?", "Language exchange")));
	}

	@Test
	public void aSearchStartedWhileMyPostsAreLoadingShowsOnlyWhatItFinds() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		FreeBoard board = (FreeBoard) open(main, "FreeBoard");
		ListView list = list(board);
		waitFor("the first page", () -> list.getCount() == 10);
		// No wait follows the "my posts" click, so the search starts while that load may still be
		// running. The result must hold only the search hits, with nothing from "my posts" mixed
		// in.
		main.findViewById(R.id.h_board_my).performClick();
		main.findViewById(R.id.h_board_search).performClick();
		EditText search = (EditText) board.getView().findViewById(R.id.board_search);
		search.setText("coffee");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("the posts found", () -> titles(list).equals(List.of("Best coffee in town?", "Language exchange")));
	}

	@Test
	public void aPostWithPicturesIsWrittenEditedAndDeleted() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		FreeBoard board = (FreeBoard) open(main, "FreeBoard");
		ListView list = list(board);
		waitFor("the first page", () -> list.getCount() == 10);
		board.getView().findViewById(R.id.board_write).performClick();
		waitFor("the editor", () -> Main.getCurrentBackStack() instanceof FreeBoardEditor);
		View editor = Main.getCurrentBackStack().getView();
		LinearLayout attaches = (LinearLayout) editor.findViewById(R.id.post_attaches);
		// Picture sizes differ (320×240, then 200×300), so the stored order of the images can be
		// told apart by height.
		pick(main, attaches.getChildAt(0), 320, 240);
		pick(main, attaches.getChildAt(1), 200, 300);
		((EditText) editor.findViewById(R.id.post_title)).setText("Picnic photos");
		((EditText) editor.findViewById(R.id.post_content)).setText("Sunny day <3 & a breeze. Don't miss it\nMore soon.");
		main.findViewById(R.id.h_board_save).performClick();

		waitFor("the post's row at the top of the list", () -> Main.getCurrentBackStack() == board && list.getChildCount() > 0 && text(list.getChildAt(0), R.id.post_title).equals("Picnic photos"));
		JSONObject written = post(13);
		assertEquals("mina@example.com", written.getString("EM"));
		String content = written.getString("CT");
		// Expected stored body: each picture as an img tag followed by <br/>, then the text with
		// <, & and ' escaped to &lt;, &amp; and &#39;, and the newline turned into <br/>. The
		// first picture is served from localhost:9080/board.
		assertTrue(content, content.matches("<img src=\"http://localhost:9080/board/[^\"]+\\.png\" /><br/><img src=\"[^\"]+\" /><br/>Sunny day &lt;3 &amp; a breeze\\. Don&#39;t miss it<br/>More soon\\."));
		// Splitting on quotes gives [0] "<img src=", [1] the first URL, [2] the text between the
		// two tags, and [3] the second URL. A height of 300 shows that the second slot's picture
		// stayed second.
		String second = content.split("\"")[3];
		try (InputStream image = new URL(second).openStream()) {
			assertEquals(300, ImageIO.read(image).getHeight());
		}
		assertTrue(((Post) list.getItemAtPosition(0)).attached);

		FreeBoardPost post = read(list, 0);
		View top = post.getView();
		waitFor("the post's pictures", () -> ((LinearLayout) top.findViewById(R.id.post_content_images)).getChildCount() == 2);
		// The author sees edit but not report.
		assertEquals(View.VISIBLE, main.findViewById(R.id.h_board_edit).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.h_board_report).getVisibility());
		main.findViewById(R.id.h_board_edit).performClick();
		waitFor("the editor", () -> Main.getCurrentBackStack() instanceof FreeBoardEditor);
		View edit = Main.getCurrentBackStack().getView();
		// The editor shows the plain text again, with the escaping and <br/> undone.
		assertEquals("Sunny day <3 & a breeze. Don't miss it\nMore soon.", text(edit, R.id.post_content));
		((EditText) edit.findViewById(R.id.post_title)).setText("Picnic photos, day one");
		main.findViewById(R.id.h_board_save).performClick();
		waitFor("the post again", () -> Main.getCurrentBackStack() == post);
		assertEquals("Picnic photos, day one", text(top, R.id.post_title));
		assertEquals("Picnic photos, day one", post(13).getString("TT"));
		// Changing only the title leaves the stored body unchanged, including the image tags.
		assertEquals(content, post(13).getString("CT"));

		main.findViewById(R.id.h_board_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		// Deleting returns to the board reloaded to its first page, with 10 rows and post 12 back
		// on top.
		waitFor("the list without it", () -> Main.getCurrentBackStack() == board && list.getCount() == 10 && ((Post) list.getItemAtPosition(0)).id == 12);
		assertEquals("Board game night this Friday", text(list.getChildAt(0), R.id.post_title));
		assertEquals(null, post(13));
	}

	@Test
	public void aPostWithASmileyInAngleBracketsIsListed() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		FreeBoard board = (FreeBoard) open(main, "FreeBoard");
		ListView list = list(board);
		waitFor("the first page", () -> list.getCount() == 10);
		board.getView().findViewById(R.id.board_write).performClick();
		waitFor("the editor", () -> Main.getCurrentBackStack() instanceof FreeBoardEditor);
		View editor = Main.getCurrentBackStack().getView();
		((EditText) editor.findViewById(R.id.post_title)).setText("Rain again");
		((EditText) editor.findViewById(R.id.post_content)).setText("No picnic today <:(>");
		main.findViewById(R.id.h_board_save).performClick();

		waitFor("the post's row at the top of the list", () -> Main.getCurrentBackStack() == board && list.getChildCount() > 0 && text(list.getChildAt(0), R.id.post_title).equals("Rain again"));
		// The row's preview keeps the text before "<:(>" and drops the bracketed part, trailing
		// space included.
		assertEquals("No picnic today ", text(list.getChildAt(0), R.id.post_content));
	}

	@Test
	@Config(qualifiers = "w360dp-h1600dp")
	public void commentsAndRepliesAreWrittenEditedAndDeletedAndSecretOnesShownAsDecided() throws Exception {
		// Comment 3 is made secret in the store before signing in, so the app loads it as secret.
		comment(3).put("SF", "Y");
		Main main = main("mina@example.com", "mina-pass-1").get();
		ListView list = list(open(main, "FreeBoard"));
		waitFor("the first page", () -> list.getCount() == 10);
		FreeBoardPost post = read(list, 0);
		View top = post.getView();
		ExpandableListView comments = (ExpandableListView) top.findViewById(R.id.post_comments);
		waitFor("the comments", () -> comments.getExpandableListAdapter().getGroupCount() == 2);
		// Mina sees secret replies to her own comment or reply. A secret comment by another member
		// on another's post shows the placeholder string.
		assertEquals("a secret reply to my comment", "Yes, the big table is free.", text(row(comments, 2), R.id.comment));
		assertEquals("a secret reply to my reply", "Ring twice at the door.", text(row(comments, 4), R.id.comment));
		assertEquals("another's secret comment on another's post", main.getString(R.string.board_post_secret), text(row(comments, 5), R.id.comment));

		((EditText) top.findViewById(R.id.post_comment)).setText("Count me in.");
		top.findViewById(R.id.post_comment_submit).performClick();
		// The new comment becomes the third group. The stub stores it as comment 7, so its reply
		// below becomes comment 8.
		waitFor("my comment", () -> comments.getExpandableListAdapter().getGroupCount() == 3);
		assertEquals("Count me in.", text(row(comments, 7), R.id.comment));

		row(comments, 2).findViewById(R.id.comment_reply).performClick();
		((EditText) row(comments, 2).findViewById(R.id.comment_input)).setText("Can I bring snacks?");
		row(comments, 2).findViewById(R.id.comment_submit).performClick();
		// The reply to comment 2 joins group 0 as its fourth child. It is stored with PC 2 and GP
		// "0102".
		waitFor("my reply in its thread", () -> comments.getExpandableListAdapter().getChildrenCount(0) == 4);
		assertEquals("Can I bring snacks?", ((Post) comments.getExpandableListAdapter().getChild(0, 3)).content);
		JSONObject reply = comment(8);
		assertEquals(2, reply.getLong("PC"));
		assertEquals("0102", reply.getString("GP"));

		row(comments, 3).findViewById(R.id.comment_edit).performClick();
		EditText input = (EditText) row(comments, 3).findViewById(R.id.comment_input);
		assertEquals("Great, see you there.", input.getText().toString());
		input.setText("Great, see you at seven.");
		row(comments, 3).findViewById(R.id.comment_submit).performClick();
		// shown() can return null while the list redraws its rows, so the null check comes first.
		waitFor("my edited reply", () -> shown(comments, 3) != null && text(shown(comments, 3), R.id.comment).equals("Great, see you at seven."));
		assertEquals("Great, see you at seven.", comment(3).getString("CT"));
		assertEquals("my secret reply still secret", "Y", comment(3).getString("SF"));

		row(comments, 7).findViewById(R.id.comment_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitFor("my comment gone", () -> comments.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals(null, comment(7));
		// 5 comments at the start, plus reply 8, minus the deleted comment 7, gives 6.
		assertEquals("6", text(top, R.id.post_comment_count));
	}

	/** Picks a picture of that size for an attachment slot, as the photo picker hands it back. */
	static void pick(Main main, View slot, int width, int height) throws Exception {
		// The click starts the photo picker. Its intent names in the "output" extra the file the
		// app will read.
		slot.performClick();
		Intent picker = Backend.nextStarted();
		Uri picked = picker.getParcelableExtra("output");
		// Writes a blank PNG of the requested size to that file before reporting success, because
		// the app reads the picture from the path it asked for.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(picked.getPath()));
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent());
	}

	static ListView list(Object board) {
		// Throws ClassCastException if the argument is not a FreeBoard.
		return (ListView) ((FreeBoard) board).getView().findViewById(R.id.board_list);
	}

	/** Opens the post at that place of the list. */
	static FreeBoardPost read(ListView list, int position) throws Exception {
		// Uses position both as the index among the laid-out rows and as the adapter position. The
		// two agree only while the list shows its first row at the top.
		list.performItemClick(list.getChildAt(position), position, position);
		waitFor("the post", () -> Main.getCurrentBackStack() instanceof FreeBoardPost);
		// The post screen is the fragment on top of Main's back stack once the wait ends.
		return (FreeBoardPost) Main.getCurrentBackStack();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Reads every adapter item, including rows that are not on screen.
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((Post) list.getItemAtPosition(i)).title);
		return titles;
	}

	/** The row the comment list shows for that comment, once it shows it. */
	static View row(ExpandableListView comments, long id) throws InterruptedException {
		// Waits until the row is laid out, then looks it up again, because the wait's condition
		// cannot hand the view back.
		waitFor("the row of comment " + id, () -> shown(comments, id) != null);
		return shown(comments, id);
	}

	static View shown(ExpandableListView comments, long id) {
		// Only laid-out rows are searched, so a comment scrolled out of view gives null. The tall
		// screen in the comments test keeps its rows laid out.
		for (int i = 0; i < comments.getChildCount(); i++) {
			View reply = comments.getChildAt(i).findViewById(R.id.comment_reply);
			// A row counts only if its reply button is tagged with the Post of that id. Rows
			// without the button or tag are skipped.
			if (reply != null && reply.getTag() instanceof Post && ((Post) reply.getTag()).id == id)
				return comments.getChildAt(i);
		}
		return null;
	}

	JSONObject post(long id) {
		for (JSONObject post : server.store.posts) {
			// optLong gives 0 when PI is missing, so such an entry never matches a positive id.
			// Returns null once a post is deleted.
			if (post.optLong("PI") == id)
				return post;
		}
		return null;
	}

	JSONObject comment(long id) {
		// Always searches post 12 and relies on it existing with a "comments" array. A deleted
		// comment gives null.
		JSONArray comments = post(12).optJSONArray("comments");
		for (int i = 0; i < comments.length(); i++) {
			if (comments.optJSONObject(i).optLong("CI") == id)
				return comments.optJSONObject(i);
		}
		return null;
	}
}

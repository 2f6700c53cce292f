/*
 * Tests what the free board allows or refuses, from a signed-in Main against the stub store's
 * seeded posts. It covers a deleted post's row, switching to my posts and back, and the editor's
 * checks before saving or leaving. It also covers reporting and deleting comments, who may read
 * secret comments, and undoing a like. The list helpers come from BoardTest, while post and
 * comment read raw records from server.store.posts to check what the app sent.
 */
package net.pelvador.act.board;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static net.pelvador.act.board.BoardTest.list;
import static net.pelvador.act.board.BoardTest.read;
import static net.pelvador.act.board.BoardTest.row;
import static net.pelvador.act.board.BoardTest.shown;
import static net.pelvador.act.board.BoardTest.text;
import static net.pelvador.act.board.BoardTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.List;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.members.MemberList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** What the free board refuses or decides: deleted posts, my posts and back, the editor's checks, comment rules, likes undone. */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

	/**
	 * Set again in every setUp, so the posts start from the same seed in each test.
	 */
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
	public void aDeletedPostShowsSoAndStaysClosedAndMyPostsListUntilBack() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		FreeBoard board = (FreeBoard) open(main, "FreeBoard");
		ListView list = list(board);
		// The first page holds ten posts.
		waitFor("the first page", () -> list.getCount() == 10);
		// Selecting position 2 makes it the first visible child, so getChildAt(0) is that post's
		// row. Its title must be the deleted-by text.
		list.setSelection(2);
		waitFor("the deleted post's row", () -> list.getChildAt(0) != null && text(list.getChildAt(0), R.id.post_title).equals(main.getString(R.string.board_post_deleted_by)));
		// A deleted post does not open: after the looper has run, the board is still on top.
		list.performItemClick(list.getChildAt(0), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Main.getCurrentBackStack() == board);

		// h_board_my in Main's header lists only mina's five posts.
		main.findViewById(R.id.h_board_my).performClick();
		waitFor("my posts", () -> titles(list).equals(List.of("Looking for a hiking group", "Movie club", "Language exchange", "Book swap shelf", "Welcome!")));
		// The first back press returns to all posts instead of leaving the board. Only the second
		// leaves for the member list.
		main.onBackPressed();
		waitFor("all posts again", () -> list.getCount() == 10);
		assertTrue(Main.getCurrentBackStack() == board);
		main.onBackPressed();
		waitFor("the members", () -> Main.getCurrentBackStack() instanceof MemberList);
	}

	@Test
	public void theEditorWantsATitleAndContentAndAsksBeforeLeavingUnsaved() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		FreeBoard board = (FreeBoard) open(main, "FreeBoard");
		board.getView().findViewById(R.id.board_write).performClick();
		waitFor("the editor", () -> Main.getCurrentBackStack() instanceof FreeBoardEditor);
		View editor = Main.getCurrentBackStack().getView();
		// An empty editor is refused for its title first. Once a title is given, it is refused for
		// the content.
		main.findViewById(R.id.h_board_save).performClick();
		assertEquals(main.getString(R.string.err_board_editor_title), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.post_title)).setText("Half a post");
		main.findViewById(R.id.h_board_save).performClick();
		assertEquals(main.getString(R.string.err_board_editor_content), ShadowToast.getTextOfLatestToast());

		// Back with unsaved text asks first. The editor stays until the alert's OK is pressed.
		main.onBackPressed();
		Dialog leave = ShadowDialog.getLatestDialog();
		assertTrue(leave.isShowing());
		assertTrue(Main.getCurrentBackStack() instanceof FreeBoardEditor);
		leave.findViewById(R.id.alert_ok).performClick();
		waitFor("the list", () -> Main.getCurrentBackStack() == board);
		// Leaving discards the draft, so the store still holds its twelve seeded posts.
		assertEquals(12, server.store.posts.size());
	}

	@Test
	@Config(qualifiers = "w360dp-h1600dp")
	public void commentRulesOnReportsDeletesAndSecretsAndALikeUndone() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		ListView list = list(open(main, "FreeBoard"));
		waitFor("the first page", () -> list.getCount() == 10);
		// Row 0 is post 12, whose records are checked below through post and comment.
		FreeBoardPost post = read(list, 0);
		View top = post.getView();
		ExpandableListView comments = (ExpandableListView) top.findViewById(R.id.post_comments);
		// Post 12 has two top-level comments.
		waitFor("the comments", () -> comments.getExpandableListAdapter().getGroupCount() == 2);

		// Submitting with no comment text is refused with a toast.
		top.findViewById(R.id.post_comment_submit).performClick();
		assertEquals(main.getString(R.string.err_board_post_comment), ShadowToast.getTextOfLatestToast());

		row(comments, 2).findViewById(R.id.comment_report).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		// The report dialog is titled with the comment author's name.
		assertEquals("Jun", text(report.findViewById(android.R.id.content), R.id.alert_title));
		report.findViewById(R.id.alert_ok).performClick();
		// A report needs a reason, so OK without one only shows a toast.
		assertEquals(main.getString(R.string.err_board_report_reason), ShadowToast.getTextOfLatestToast());
		((RadioGroup) report.findViewById(R.id.board_report_reasons)).getChildAt(4).performClick();
		report.findViewById(R.id.alert_ok).performClick();
		// The report is stored on comment 2 of post 12, and the post itself stays unreported.
		waitFor("the comment reported", () -> comment(12, 2).has("reports"));
		assertFalse(post(12).has("reports"));

		// Deleting mina's comment 1 marks it "D" rather than removing it. Its three replies stay
		// under it, its text becomes the deleted label and its delete button is hidden.
		row(comments, 1).findViewById(R.id.comment_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitFor("my comment marked deleted", () -> "D".equals(comment(12, 1).optString("PS")));
		waitFor("its replies kept under it", () -> shown(comments, 1) != null && text(shown(comments, 1), R.id.comment).equals(main.getString(R.string.board_post_deleted)));
		assertEquals(3, comments.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(View.GONE, row(comments, 1).findViewById(R.id.comment_delete).getVisibility());

		// Liking and unliking leaves the count at 1, with only jun left in "likes".
		top.findViewById(R.id.post_like_count).performClick();
		waitFor("the like", () -> ((Checkable) top.findViewById(R.id.post_like_count)).isChecked());
		top.findViewById(R.id.post_like_count).performClick();
		waitFor("the like undone", () -> !((Checkable) top.findViewById(R.id.post_like_count)).isChecked());
		assertEquals("1", text(top, R.id.post_like_count));
		assertEquals(new JSONArray().put("jun@example.com").toString(), post(12).getJSONArray("likes").toString());

		main.onBackPressed();
		waitFor("the list", () -> Main.getCurrentBackStack() instanceof FreeBoard);
		// Row 1 is mina's own post. On it she can read another member's secret comment, and the
		// report button in Main's header is hidden.
		FreeBoardPost mine = read(list, 1);
		ExpandableListView myComments = (ExpandableListView) mine.getView().findViewById(R.id.post_comments);
		assertEquals("another's secret comment on my post", "I know a shortcut to the lake.", text(row(myComments, 6), R.id.comment));
		assertEquals(View.GONE, main.findViewById(R.id.h_board_report).getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h1600dp")
	public void aSecretReplyIsHiddenFromAMemberItIsNotFor() throws Exception {
		// kai, not mina, signs in for this test.
		Main main = main("kai@example.com", "kai-pass-1").get();
		ListView list = list(open(main, "FreeBoard"));
		waitFor("the first page", () -> list.getCount() == 10);
		ExpandableListView comments = (ExpandableListView) read(list, 0).getView().findViewById(R.id.post_comments);
		// To kai, the secret reply shows only the secret label, while the public comment beside it
		// shows its text.
		assertEquals("Jun's secret reply to Mina's comment", main.getString(R.string.board_post_secret), text(row(comments, 2), R.id.comment));
		assertEquals("Is there room for two more?", text(row(comments, 1), R.id.comment));
	}

	/**
	 * A linear search by "PI". It returns null if no post matches, so callers then fail with a
	 * NullPointerException.
	 */
	JSONObject post(long id) {
		for (JSONObject post : server.store.posts) {
			if (post.optLong("PI") == id)
				return post;
		}
		return null;
	}

	/**
	 * The post must exist and have a "comments" array. If no "CI" matches, an empty object is
	 * returned, so calls such as has and optString inside waitFor stay false instead of throwing.
	 */
	JSONObject comment(long post, long id) {
		JSONArray comments = post(post).optJSONArray("comments");
		for (int i = 0; i < comments.length(); i++) {
			if (comments.optJSONObject(i).optLong("CI") == id)
				return comments.optJSONObject(i);
		}
		return new JSONObject();
	}
}

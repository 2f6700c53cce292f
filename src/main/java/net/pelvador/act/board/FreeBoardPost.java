/*
 * Shows one board post and its paged comments in a fragment. A list header holds the post's
 * fields, an expandable list below holds comments with replies as children, and an input at the
 * bottom writes new comments. Each action (loading the post, loading comments, writing or editing,
 * deleting, liking, reporting) builds a SesData request and sends it through the shared
 * SocketManager. Every reply comes back to the single handler, which switches on the response code
 * and updates post, the paging fields and the views. The two click listeners route taps from the
 * header, the comment rows, the activity's top-bar buttons and both dialogs by view id, and find
 * the target Post in the view's tag.
 */
package net.pelvador.act.board;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.adpt.BoardPostCommentAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.board.Post;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.net.SocketManager;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;

public class FreeBoardPost extends TomsFragment {
	private ExpandableListView			list;
	private BoardPostCommentAdapter		adapter;
	private SocketManager				sm;
	private ImageManager				im;
	private Post						post;
	/**
	 * Id of the last comment received; zero means the next comment-list reply is a first page, so
	 * the adapter is cleared before it is filled.
	 */
	private long						lastCommentId		= 0;
	/**
	 * True while no comment-list request is pending; reqComments sets it false and the handler
	 * sets it back, so repeated list callbacks send one request at a time.
	 */
	private boolean						commentsFlag		= true;
	/**
	 * Set when a comment-list reply has no entries; reqComments then sends nothing until
	 * reloadComments resets it.
	 */
	private boolean						commentsEndFlag		= false;
	/**
	 * Count of comment entries received so far, replies included, sent as the start offset ("SC")
	 * of the next page.
	 */
	private int							reqCount			= 0;
	/**
	 * Page size sent as "RC" with each comment-list request.
	 */
	private final int					REQ_COUNT			= 5;

	private PhotoView					photo;
	private TextView					title;
	private TextView					content;
	private TextView					nickname;
	private TextView					postDate;
	private TextView					viewCount;
	private CheckedTextView				likeCount;
	private TextView					commentCount;
	private LinearLayout				images;

	private EditText					comment;
	private ImageView					submit;

	/**
	 * The Post being reported is kept in this dialog's tag and read back when its OK button fires.
	 */
	private TomsAlert					dialogReport;
	private TomsAlert					dialogDelete;
	/**
	 * Like state the user asked for; it differs from post.liked only while a like request is
	 * waiting for its reply.
	 */
	private boolean						liked				= false;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.board_post, container, true);

		setTitle(" ");

		sm = TomsManager.getSocketManager();
		im = TomsManager.getImageManager();

		View hv = inflater.inflate(R.layout.board_post_top, list, false);

		list = (ExpandableListView) v.findViewById(R.id.post_comments);
		list.addHeaderView(hv);
		photo = (PhotoView) hv.findViewById(R.id.post_photo);
		title = (TextView) hv.findViewById(R.id.post_title);
		content = (TextView) hv.findViewById(R.id.post_content);
		nickname = (TextView) hv.findViewById(R.id.post_nickname);
		postDate = (TextView) hv.findViewById(R.id.post_date);
		viewCount = (TextView) hv.findViewById(R.id.post_view_count);
		likeCount = (CheckedTextView) hv.findViewById(R.id.post_like_count);
		commentCount = (TextView) hv.findViewById(R.id.post_comment_count);

		images = (LinearLayout) hv.findViewById(R.id.post_content_images);

		comment = (EditText) v.findViewById(R.id.post_comment);
		submit = (ImageView) v.findViewById(R.id.post_comment_submit);

		dialogReport = new TomsAlert(activity, R.layout.board_report_dialog);
		dialogReport.setOnPositiveListener(click);
		dialogDelete = new TomsAlert(activity);
		dialogDelete.setMessage(R.string.msg_delete);
		dialogDelete.setOnPositiveListener(click2);

		Bundle b = getArguments();

		// Any failure here, such as a missing "post" argument, is logged and closes the fragment.
		try {
			post = (Post) b.get("post");
			liked = post.liked;
			// The body is blanked so the header shows no content until reqPost's reply fills post
			// and setView runs again.
			post.content = "";
			adapter = new BoardPostCommentAdapter(getActivity(), post, null);
			adapter.setOnClickListener(click);
			adapter.setOnSlideListener(slide);
			list.setAdapter(adapter);

			// The activity's top-bar buttons are shared between fragments, so this fragment points
			// them at its own listener; setButtons sets their tags and visibility.
			activity.boardPostDelete.setOnClickListener(click);
			activity.boardPostEdit.setOnClickListener(click);
			submit.setOnClickListener(click);
			photo.setOnClickListener(click);
			likeCount.setOnClickListener(click);

			setView();

			reqPost();
			reqComments();
		} catch (Exception e) {
			log(".onCreate", e);
			finish();
		}
	}

	@Override
	public void onResume() {
		// Rebinds the shared top-bar buttons, since another fragment may have taken them over
		// while this one was hidden.
		super.onResume();
		setButtons();
	}

	@Override
	protected void onDetachChild() {
		// A child fragment leaving makes this one current again, so the top-bar buttons are
		// rebound here too.
		super.onDetachChild();
		setButtons();
	}

	@Override
	public void onDetach() {
		if (dialogReport != null)
			dialogReport.dismiss();
		if (dialogDelete != null)
			dialogDelete.dismiss();

		// Hands the post back to the parent list so its row reflects changes; after a successful
		// delete, post is null here.
		FreeBoard f = (FreeBoard) parent;
		f.updateList(post);

		super.onDetach();
	}

	/**
	 * Fills the header from post; runs once with the bundle data and again when the full post
	 * reply arrives.
	 */
	private void setView() {
		if (post != null) {
			im.getProfile(post.member.email, post.member.photo, photo, im.PROFILE_THUMB_SIZE);
			title.setText(post.title);
			content.setText(Post.fromHtml(post.content, images));
			content.setMovementMethod(LinkMovementMethod.getInstance());
			nickname.setText(post.member.nickname);
			postDate.setText(TomsUtil.formatTime("yyyy.MM.dd HH:mm:ss", post.postDate));
			viewCount.setText(TomsUtil.getString(R.string.board_post_view_count, post.viewCount));
			likeCount.setText(Integer.toString(post.likeCount));
			likeCount.setChecked(post.liked);
			commentCount.setText(Integer.toString(post.childCount));
		}
	}

	private void setButtons() {
		// Acts only when the top of the back stack is this class, so a fragment above keeps its
		// own button setup; the tags let the click listener find the post to report or delete.
		if (Main.getCurrentBackStack() != null && Main.getCurrentBackStack().getClass().equals(getClass())) {
			activity.boardPostReport.setOnClickListener(click);
			activity.boardPostReport.setTag(post);
			activity.boardPostDelete.setTag(post);

			// The author, matched by email against TomsManager.me, gets delete and edit; anyone
			// else gets report.
			if (post != null && post.member.email.equals(TomsManager.me.email)) {
				activity.boardPostDelete.setVisibility(View.VISIBLE);
				activity.boardPostEdit.setVisibility(View.VISIBLE);
				activity.boardPostReport.setVisibility(View.GONE);
			} else {
				activity.boardPostDelete.setVisibility(View.GONE);
				activity.boardPostEdit.setVisibility(View.GONE);
				activity.boardPostReport.setVisibility(View.VISIBLE);
			}

			// Posts of type "N" never show report, whoever wrote them.
			if (post != null && post.type.equals("N")) {
				activity.boardPostReport.setVisibility(View.GONE);
			}
		}
	}

	private void reqPost() {
		SesData ses = new SesData(SesData.REQ_CODE_BOARD_POST);
		ses.putBodyVal("PI", post.id);
		ses.setHandler(handler);
		sm.send(ses);
	}

	private void reqComments() {
		// Sends nothing while a page is pending or after the last page; the reply to this request
		// sets commentsFlag back to true.
		if (adapter != null && commentsFlag && !commentsEndFlag) {
			commentsFlag = false;
			commentsEndFlag = false;
			SesData ses = new SesData(SesData.REQ_CODE_BOARD_POST_COMMENT_LIST);
			ses.putBodyVal("PI", post.id);
			ses.putBodyVal("SC", reqCount);
			ses.putBodyVal("RC", REQ_COUNT);
			ses.setHandler(handler);
			sm.send(ses);
		}
	}

	private void reloadComments() {
		// Resetting lastCommentId to zero makes the next reply replace the list instead of
		// extending it.
		lastCommentId = 0;
		reqCount = 0;
		commentsFlag = true;
		commentsEndFlag = false;
		reqComments();
	}

	private void deletePost() {
		showProgress();
		SesData ses = new SesData(SesData.REQ_CODE_BOARD_POST_DELETE);
		ses.putBodyVal("PI", post.id);
		ses.setHandler(handler);
		sm.send(ses);
	}

	private void deleteComment(long commentId) {
		showProgress();
		SesData ses = new SesData(SesData.REQ_CODE_BOARD_POST_COMMENT_DELETE);
		ses.putBodyVal("CI", commentId);
		ses.putBodyVal("PI", post.id);
		ses.setHandler(handler);
		sm.send(ses);
	}

	/**
	 * Used both for new comments, where p is a fresh Post(0) with only content set, and for edits
	 * of an existing comment; "SF" is "Y" for secret and empty otherwise.
	 */
	private void editComment(Post p, boolean secret) {
		showProgress();
		SesData ses = new SesData(SesData.REQ_CODE_BOARD_POST_COMMENT_EDIT);
		ses.putBodyVal("CI", p.id);// commentId
		ses.putBodyVal("PI", post.id);// postId
		ses.putBodyVal("PC", p.parentId);// parentCommentId
		ses.putBodyVal("CT", p.content);// content
		ses.putBodyVal("SF", secret ? "Y" : "");// secretFlag
		ses.putBodyVal("GI", p.groupId);// groupId
		ses.putBodyVal("GP", p.groupPosition);// groupPosition
		ses.setHandler(handler);
		sm.send(ses);
	}

	private void like() {
		// Ignores taps while a toggle is pending. Example: post.liked false, tap sets liked true
		// and sends LF=1; a second tap before the reply returns here; on success post.liked
		// becomes true and the count rises by one, on failure liked reverts to false.
		if (liked != post.liked)
			return;

		showProgress();
		liked = !liked;
		SesData ses = new SesData(SesData.REQ_CODE_BOARD_POST_LIKE);
		ses.putBodyVal("PI", post.id);
		ses.putBodyVal("LF", liked ? 1 : 0);
		ses.setHandler(handler);
		log(".like : " + ses);
		sm.send(ses);
	}

	private void report(Post p, String reason) {
		if (!TomsUtil.isNullOrEmpty(reason)) {
			showProgress();
			SesData ses = new SesData(SesData.REQ_CODE_BOARD_POST_REPORT);
			// Comments get a parentPostId above zero when comment lists are parsed, so they are
			// reported by comment id; the post itself is reported by post id.
			ses.putBodyVal(p.parentPostId > 0 ? "CI" : "PI", p.id);
			ses.putBodyVal("RF", reason);
			ses.setHandler(handler);
			sm.send(ses);
		} else {
			toast(R.string.err_board_report_reason);
		}
	}

	private BoardPostCommentAdapter.OnSlideListener	slide	= new BoardPostCommentAdapter.OnSlideListener() {

																@Override
																public void refresh() {
																}

																@Override
																public void list() {
																	// Loads the next page; the guards in reqComments
																	// drop the call while a request is pending or after
																	// the last page.
																	reqComments();
																}

																@Override
																public AbsListView getListView() {
																	return list;
																}
															};

	private View.OnClickListener	click	= new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// Rows, dialogs and top-bar buttons carry their Post
													// in the view tag; a missing or non-Post tag falls
													// back to an empty Post(0) so the switch below still
													// runs.
													Post p = null;
													try {
														p = (Post) v.getTag();
													} catch (Exception e) {
														log(".onClick : ", e);
													}
													if (p == null)
														p = new Post(0);

													switch (v.getId()) {
														// The header photo opens the post author's profile,
														// a comment photo the comment author's.
														case R.id.post_photo :
															goProfile(post.member.email);
															break;
														case R.id.comment_photo_overlay :
															goProfile(p.member.email);
															break;
														case R.id.comment_report :
														case R.id.h_board_report :
															// The tapped Post is stored on the dialog so its OK
															// handler reports the right item.
															dialogReport.setTitle(p.member.nickname);
															dialogReport.setTag(p);
															dialogReport.show();
															break;
														case R.id.comment_delete :
														case R.id.h_board_delete :
															dialogDelete.setTag(p);
															dialogDelete.show();
															break;
														case R.id.h_board_edit :
															Bundle b = new Bundle();
															b.putParcelable("post", post);
															goFragment(FreeBoardEditor.class, b);
															break;
														case R.id.alert_ok :
															// OK in the report dialog: the radio group is found
															// two parents above the button, and the reason sent
															// is the checked button's tag, not its text.
															RadioGroup r = (RadioGroup) ((View) v.getParent().getParent()).findViewById(R.id.board_report_reasons);
															if (r.getCheckedRadioButtonId() != -1) {
																String reason = r.findViewById(r.getCheckedRadioButtonId()).getTag().toString();
																report((Post) dialogReport.getTag(), reason);
															} else {
																toast(R.string.err_board_report_reason);
															}
															break;
														case R.id.post_like_count :
															like();
															break;
														case R.id.comment_submit :
															// Submit inside a comment row edits that comment;
															// its input is found through the button's parent,
															// and a comment of type "S" stays secret.
															EditText c = (EditText) ((View) v.getParent()).findViewById(R.id.comment_input);
															if (c != null) {
																p.content = c.getText().toString();
																if (TomsUtil.isNullOrEmpty(c.getText())) {
																	toast(R.string.err_board_post_comment);
																} else
																	if (p != null)
																		editComment(p, p.type.equals("S"));
															}
															break;
														case R.id.post_comment_submit :
															// The bottom input always writes a new, non-secret
															// comment.
															if (TomsUtil.isNullOrEmpty(comment.getText()))
																toast(R.string.err_board_post_comment);
															else {
																p = new Post(0);
																p.content = comment.getText().toString();
																editComment(p, false);
															}
															break;
													}
												}
											};

	private View.OnClickListener	click2	= new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													switch (v.getId()) {
														case R.id.alert_ok :
															showProgress();
															// Comments (parentPostId above zero) go to
															// deleteComment, the post itself to deletePost.
															Post p = (Post) dialogDelete.getTag();
															if (p.parentPostId > 0)
																deleteComment(p.id);
															else
																deletePost();
															break;
													}
												}
											};

	private Handler					handler	= new Handler() {

												@Override
												public void handleMessage(Message msg) {
													// Every reply ends the progress indicator first; any
													// exception while handling it is logged by the catch
													// at the end and leaves the views as they were.
													dismissProgress();
													log(".handler : " + msg);
													try {
														SesData data = (SesData) msg.obj;

														if (msg.what == SesData.RES_CODE_BOARD_POST) {
															// post detail
															post.fromData(data.getBody());
															setView();
														} else if (msg.what == SesData.RES_CODE_BOARD_POST_COMMENT_LIST) {
															// comment list
															commentsFlag = true;
															// An RT of zero means success here and in the
															// branches below.
															if (data.getRT() == 0) {
																post.childCount = data.getBodyInt("CC");
																commentCount.setText(Integer.toString(post.childCount));
																JSONArray arr = data.getBodyArray("CL");
																ArrayList<Post> items = new ArrayList<Post>();
																// A first page, after creation or reloadComments,
																// replaces the list; later pages are added on top of
																// the adapter's current items.
																if (lastCommentId == 0)
																	adapter.clear();
																items.addAll(adapter.getItems());
																for (int i = 0; i < arr.length(); i++) {
																	Post p = new Post();
																	p.fromData(arr.getJSONObject(i));
																	p.parentPostId = post.id;
																	// A reply is attached to the last top-level item
																	// collected so far, so this relies on the server
																	// listing each reply right after its parent.
																	if (p.parentId > 0)
																		items.get(items.size() - 1).children.add(p);
																	else
																		items.add(p);

																	lastCommentId = p.id;
																	// Example: a first page of five entries, one a
																	// reply, yields four top-level rows and reqCount 5,
																	// so the next request starts at offset 5.
																	reqCount++;
																}

																// An empty page marks the end, stopping further
																// loads.
																if (arr.length() == 0)
																	commentsEndFlag = true;
																adapter.addAll(items);

																commentsFlag = true;
															}
														} else if (msg.what == SesData.RES_CODE_BOARD_POST_COMMENT_EDIT) {
															// comment written
															if (data.getRT() == 0) {
																comment.setText("");
																hideKeyboard(comment);
																// Reloading from the first page shows the new or
																// edited comment in place and refreshes the count.
																reloadComments();
															}
														} else if (msg.what == SesData.RES_CODE_BOARD_POST_COMMENT_DELETE) {
															// comment deleted
															dialogDelete.dismiss();
															if (data.getRT() == 0)
																reloadComments();
															else
																toast(R.string.err_failed);
														} else if (msg.what == SesData.RES_CODE_BOARD_POST_DELETE) {
															// post deleted
															dialogDelete.dismiss();
															if (data.getRT() == 0) {
																// Cleared so onDetach hands null to the parent's
																// updateList; the parent list is reloaded instead.
																post = null;
																FreeBoard f = (FreeBoard) parent;
																f.reload();
																finish();
															} else
																toast("failed");
														} else if (msg.what == SesData.RES_CODE_BOARD_POST_LIKE) {
															// like toggled
															if (data.getRT() == 0) {
																// post.liked is synced only on success; on failure
																// liked is set back to post.liked so the next tap
																// can toggle again.
																post.liked = liked;
																if (post.liked)
																	post.likeCount++;
																else
																	post.likeCount--;
																likeCount.setText(Integer.toString(post.likeCount));
																likeCount.setChecked(post.liked);
															} else
																liked = post.liked;
														} else if (msg.what == SesData.RES_CODE_BOARD_POST_REPORT) {
															// report sent
															dialogReport.dismiss();
														}
													} catch (Exception e) {
														log(".handler :", e);
													}
												}
											};

	/**
	 * Replaces the post and re-renders only the title and body, for example after an edit; the
	 * image container is emptied first because Post.fromHtml is handed it, so only the new
	 * content's images are shown.
	 */
	public void updatePost(Post post) {
		this.post = post;
		images.removeAllViews();
		title.setText(post.title);
		content.setText(Post.fromHtml(post.content, images));
	}
}

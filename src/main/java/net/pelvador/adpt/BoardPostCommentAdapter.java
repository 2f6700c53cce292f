/*
 * Feeds an expandable list of comments: each group is a top-level comment and its children list
 * holds the replies. setView binds rows of both levels, so both layouts need the same view ids. It
 * hides deleted or secret text by overwriting fields on the Post itself, and it picks the action
 * buttons by whether the comment is the user's own. The edit and reply buttons open an inline
 * editor whose open state is kept by post id in editorFlag, so it survives view recycling. An
 * optional OnSlideListener gets pull-to-refresh and load-more calls from the list's gestures.
 * setOnClickListener must be called before rows are created, because getHolder wires the outer
 * listener only once per view.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.board.Post;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;

public class BoardPostCommentAdapter extends BaseExpandableListAdapter {

	protected Context context;
	protected int groupLayout = R.layout.board_comment;
	protected int childLayout = R.layout.board_comment_item;
	/**
	 * Top-level comments only; replies live in each item's children.
	 */
	protected List<Post> items = new ArrayList<Post>();
	protected LayoutInflater inflater;
	protected ImageManager im;
	/**
	 * Outer listener for report, delete, submit and the profile photo; it is also called after the
	 * edit and reply handling in click.
	 */
	private View.OnClickListener listener;

	/**
	 * replyTo may be absent from a layout; setView checks it for null.
	 */
	private class AdapterViewHolder {
		PhotoView photo;
		ImageView photoOverlay;
		TextView name;
		TextView content;
		TextView date;
		TextView delete;
		TextView edit;
		TextView reply;
		TextView report;
		
		LinearLayout editor;
		EditText input;
		ImageView submit;
		
		View divider;
		TextView replyTo;
	}

	/**
	 * Ids of posts whose inline editor is open; a post id appears at most once.
	 */
	private ArrayList<Long> editorFlag = new ArrayList<Long>();
	private GestureDetector detector;
	/**
	 * The post the comments belong to; its author may see secret top-level comments.
	 */
	private Post targetPost;
	
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (v.getId() == R.id.comment_edit || v.getId() == R.id.comment_reply) {
					View lastEditor;
					EditText lastInput;
					View lastSubmit;
					Post tmp;

					// The editor, input and submit views are found among the siblings of the
					// clicked button, so they must share its parent.
					lastEditor = ((View) v.getParent())
							.findViewById(R.id.comment_editor);
					lastInput = (EditText) ((View) v.getParent()).findViewById(R.id.comment_input);
					lastSubmit = ((View) v.getParent()).findViewById(R.id.comment_submit);
					
					// The tag is the row's Post, set in setView.
					tmp = (Post) v.getTag();
					
					String action = v.getId() == R.id.comment_edit ? "EDIT" : "REPLY";
					
					if (tmp == null) return;

					// A second tap on the same action closes the editor. Tapping the other action
					// while it is open reopens it in that mode, because the editor's tag then
					// differs.
					if (editorFlag.contains(tmp.id)
							&& lastEditor.getVisibility() == View.VISIBLE && action.equals(lastEditor.getTag())) {
						// 닫기
						editorFlag.remove(tmp.id);
						lastEditor.setVisibility(View.GONE);
					}
					else {
						// Removing first keeps a single entry per id.
						editorFlag.remove(tmp.id);
						editorFlag.add(tmp.id);
						
						if (v.getId() == R.id.comment_edit) {
							action = "EDIT";
						}
						else if (v.getId() == R.id.comment_reply) {
							action = "REPLY";
							// Builds an unsaved reply draft with id 0. Replying to a top-level
							// comment (parentId < 1) uses that comment's id as the group;
							// otherwise it inherits the group. groupPosition gains "01", so "05"
							// becomes "0501".
							Post tmp1 = new Post(0);
							tmp1.parentId = tmp.id;
							tmp1.groupId = tmp.groupId;
							if (tmp.parentId < 1) {
								tmp1.groupId = tmp.id;
							}
							tmp1.groupPosition = tmp.groupPosition + "01";
							tmp1.content = "";
							tmp = tmp1;
						}
						
						lastInput.setText(tmp.content);
						// The submit button carries the edited post or the reply draft, so the
						// outer listener knows what to send.
						lastSubmit.setTag(tmp);
						lastEditor.setTag(action);
						lastEditor.setVisibility(View.VISIBLE);

						lastInput.requestFocus();
						((Main) context).showKeyboard(lastInput);
					}

					if (listener != null) {
						listener.onClick(v);
					}
				}
			}
			catch (Exception e) {
				log(".onClick : ", e);
			}
		}
	};

	/**
	 * Copies the given list into this adapter's own list; a null list gives an empty adapter.
	 */
	public BoardPostCommentAdapter(Context context, Post targetPost, ArrayList<Post> items) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.im = TomsManager.getImageManager();
		this.items.clear();
		if (items != null) this.items.addAll(items);
		this.targetPost = targetPost;
	}

	@Override
	public Post getChild(int groupPos, int childPos) {
		return items.get(groupPos).children.get(childPos);
	}

	@Override
	public long getChildId(int groupPos, int childPos) {
		// Ids are positions, matching hasStableIds returning false.
		return childPos;
	}

	@Override
	public View getChildView(int groupPos, int childPos, boolean isLastChild,
			View convertView, ViewGroup parent) {
		AdapterViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(childLayout, parent, false);

			holder = getHolder(convertView);
		}
		else {
			holder = (AdapterViewHolder) convertView.getTag();
		}

		Post item = getChild(groupPos, childPos);

		setView(holder, item);
		if (item.parentId > 0) {
			// Shows the nickname of the replied-to comment, or an empty string if it is not
			// loaded.
			holder.replyTo.setText(getNickname(item.parentId));
		}
		
		holder.divider.setVisibility(item.parentId > 0 ? View.VISIBLE : View.GONE);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPos) {
		return items.get(groupPos).children.size();
	}

	@Override
	public Post getGroup(int groupPos) {
		return items.get(groupPos);
	}

	@Override
	public long getGroupId(int groupPos) {
		return groupPos;
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public View getGroupView(int groupPos, boolean isExpanded,
			View convertView, ViewGroup parent) {
		AdapterViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(groupLayout, parent, false);

			holder = getHolder(convertView);
		}
		else {
			holder = (AdapterViewHolder) convertView.getTag();
		}

		Post item = getGroup(groupPos);

		setView(holder, item);
		// A divider is drawn above every group except the first.
		holder.divider.setVisibility(groupPos > 0 ? View.VISIBLE : View.GONE);
		((ExpandableListView) parent).expandGroup(groupPos);

		return convertView;
	}

	/**
	 * The masking below writes into the Post object, so later calls such as getNickname see the
	 * replaced nickname and photo.
	 */
	private void setView(AdapterViewHolder holder, Post item) {

		boolean hidden = item.status.equals("D") || item.status.equals("H")
				|| item.status.equals("X") || item.status.equals("h");

		// Status "D" or "H" shows the deleted text and hides the author only from other users. "X"
		// or "h" shows the deleted-by text with an unknown author.
		if (!item.status.equals("D") && !item.status.equals("H")) {

			if (hidden) {
				item.content = TomsUtil.getString(R.string.board_post_deleted_by);
				item.member.nickname = "Unknown";
				item.member.photo = "/";
				holder.photoOverlay.setOnClickListener(null);
			}
			else if (checkSecret(item)) {
				item.content = TomsUtil.getString(R.string.board_post_secret);
				item.member.nickname = "";
				item.member.photo = "/";
				holder.photoOverlay.setOnClickListener(null);
			}
			else {
				if (TomsUtil.isNullOrEmpty(item.member.nickname)) {
					item.member.nickname = "Unknown";
				}
				if (TomsUtil.isNullOrEmpty(item.member.photo)) {
					// "/" is a non-empty placeholder, so loadImage still requests a profile
					// thumbnail for it.
					item.member.photo = "/";
				}
				if (listener != null) {
					holder.photoOverlay.setOnClickListener(listener);
				}
			}
		}
		else {
			item.content = TomsUtil.getString(R.string.board_post_deleted);
			if (!item.member.email.equals(TomsManager.me.email)) {
				item.member.nickname = "Unknown";
				item.member.photo = "test.png";
				holder.photoOverlay.setOnClickListener(null);
			}
		}

		loadImage(item, holder.photo);
		holder.delete.setTag(item);
		holder.report.setTag(item);
		holder.reply.setTag(item);
		holder.edit.setTag(item);
		holder.photoOverlay.setTag(item);
		holder.input.setTag(item);

		holder.name.setText(item.member.nickname);
		holder.content.setText(Post.filterHtml(item.content));
		holder.date.setText(TomsUtil.formatTime("yyyy.MM.dd HH:mm:ss",
				item.postDate));

		if (hidden) {
			holder.delete.setVisibility(View.GONE);
			holder.edit.setVisibility(View.GONE);
			holder.report.setVisibility(View.GONE);
			holder.reply.setVisibility(View.GONE);
		}
		else {
			// Only the user's own saved comments (id > 0) get delete and edit. All other visible
			// comments get report, and every visible comment gets reply.
			if (item.member.email.equals(TomsManager.me.email)
					&& item.id > 0) {
				holder.delete.setVisibility(View.VISIBLE);
				holder.edit.setVisibility(View.VISIBLE);
				holder.report.setVisibility(View.GONE);
				holder.reply.setVisibility(View.VISIBLE);
			}
			else {
				holder.delete.setVisibility(View.GONE);
				holder.edit.setVisibility(View.GONE);
				holder.report.setVisibility(View.VISIBLE);
				holder.reply.setVisibility(View.VISIBLE);
			}
		}
		
		// Recomputed on each bind so a recycled row never shows another post's open editor.
		holder.editor
				.setVisibility(editorFlag.contains(item.id) ? View.VISIBLE
						: View.GONE);
		if (holder.replyTo != null) {
			holder.replyTo.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Linear search through groups and their replies; returns "" when no post has that id.
	 */
	private String getNickname(long id) { 
		for (int i=0; i<items.size(); i++) {
			if (items.get(i).id == id) {
				return items.get(i).member.nickname;
			}
			
			for (int j=0; j<items.get(i).children.size(); j++) {
				if (items.get(i).children.get(j).id == id) {
					return items.get(i).children.get(j).member.nickname;
				}
			}
		}
		return "";
	}
	
	/**
	 * Only type "S" comments can be secret. The author always sees their own. A top-level one is
	 * also shown to the author of targetPost, a reply to the author of the comment it answers.
	 */
	private boolean checkSecret(Post item) {
		if (item.type.equals("S")) {
			if (item.member.email.equals(TomsManager.me.email)) {
				return false;
			}
			if (item.parentId <= 0) {
				if (targetPost.member.email.equals(TomsManager.me.email)) {
					return false;
				}
				return true;
			}
			// A reply stays secret unless its parent is found, either among the groups or their
			// replies, and that parent was written by the current user.
			for (int i=0; i<items.size(); i++) {
				if (items.get(i).id == item.parentId) {
					if (items.get(i).member.email.equals(TomsManager.me.email)) {
						return false;
					}
				}
				for (int j=0; j<items.get(i).children.size(); j++) {
					if (items.get(i).children.get(j).id == item.parentId) {
						if (items.get(i).children.get(j).member.email.equals(TomsManager.me.email)) {
							return false;
						}
					}
				}
					
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPos, int childPos) {
		return false;
	}

	/**
	 * Wires the listeners once per inflated view. report, delete and submit get the outer listener
	 * only if it was set before this call.
	 */
	private AdapterViewHolder getHolder(View v) {
		AdapterViewHolder holder;
		holder = new AdapterViewHolder();
		holder.photo = (PhotoView) v.findViewById(R.id.comment_photo);
		holder.photoOverlay = (ImageView) v
				.findViewById(R.id.comment_photo_overlay);
		holder.name = (TextView) v.findViewById(R.id.comment_nickname);
		holder.content = (TextView) v.findViewById(R.id.comment);
		holder.date = (TextView) v.findViewById(R.id.comment_date);
		holder.delete = (TextView) v.findViewById(R.id.comment_delete);
		holder.edit = (TextView) v.findViewById(R.id.comment_edit);
		holder.reply = (TextView) v.findViewById(R.id.comment_reply);
		holder.report = (TextView) v.findViewById(R.id.comment_report);
		holder.editor = (LinearLayout) v.findViewById(R.id.comment_editor);
		holder.input = (EditText) v.findViewById(R.id.comment_input);
		holder.submit = (ImageView) v.findViewById(R.id.comment_submit);
		holder.divider = v.findViewById(R.id.comment_divider);
		holder.replyTo = (TextView) v.findViewById(R.id.comment_to);

		holder.photo.setImageDrawable(null);

		holder.edit.setOnClickListener(click);
		holder.reply.setOnClickListener(click);
		if (listener != null) {
			holder.report.setOnClickListener(listener);
			holder.delete.setOnClickListener(listener);
			holder.submit.setOnClickListener(listener);
		}

		v.setTag(holder);
		
		return holder;
	}

	public void add(Post item) {
		items.add(item);
	}

	/**
	 * Replaces the contents and redraws, but keeps editorFlag, so editors open for surviving ids
	 * stay open.
	 */
	public void addAll(List<Post> items) {
		this.items.clear();
		for (int i = 0; i < items.size(); i++) {
			this.items.add(items.get(i));
		}
		notifyDataSetChanged();
	}

	/**
	 * Also forgets open editors; it does not call notifyDataSetChanged.
	 */
	public void clear() {
		items.clear();
		editorFlag.clear();
	}

	public List<Post> getItems() {
		return items;
	}

	public long getLastGroupId() {
		// Returns 0 when there are no groups.
		if (items.size() < 1) return 0;
		return items.get(getGroupCount() - 1).id;
	}

	private void loadImage(Post item, PhotoView photo) {
		if (!TomsUtil.isNullOrEmpty(item.member.photo)) {
			// Requests the thumbnail at the image manager's profile thumb size, keyed by the
			// author's email and photo path.
			im.getProfileThumb(item.member.email, item.member.photo, photo,
					im.PROFILE_THUMB_SIZE);
		}
		else {
			photo.setImageBitmap(null);
		}
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
	protected void log(String s) {
		// Plain messages are logged only when TomsManager.showLogs is set; errors are always
		// logged.
		if (TomsManager.showLogs) {
			TomsLog.log(this, s);
		}
	}

	protected void log(String s, Throwable t) {
		TomsLog.log(this, s, t);
	}
	
	private OnSlideListener slide;

	public static interface OnSlideListener {

		void refresh();

		void list();

		AbsListView getListView();
	}

	/**
	 * A non-null listener gets a new gesture detector, and its list gets the touch and scroll
	 * handlers. Null detaches them from the previously registered list.
	 */
	public void setOnSlideListener(OnSlideListener listener) {
		if (listener != null) {
			this.slide = listener;
			this.detector = new GestureDetector(context, detect);
			listener.getListView().setOnTouchListener(touch);
			listener.getListView().setOnScrollListener(scroll);
		}
		else {
			this.detector = null;
			if (this.slide != null) {
				this.slide.getListView().setOnTouchListener(null);
				this.slide.getListView().setOnScrollListener(null);
			}
			this.slide = null;
		}
	}
	
	private View.OnTouchListener touch = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Returns false so the list still receives and handles the touch itself.
			detector.onTouchEvent(event);

			return false;
		}
	};

	private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {

		boolean isEnd = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isEnd
					&& (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
				isEnd = false;

				slide.list();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// If every item fits on screen, list() runs on each onScroll call. Otherwise reaching
			// the last item only sets isEnd, and the next idle or touch-scroll state change calls
			// list() once and clears it.
			if (visibleItemCount > 0) {
				if (firstVisibleItem == 0 && visibleItemCount == totalItemCount) {
					slide.list();
					return;
				}
				else if (firstVisibleItem + visibleItemCount == totalItemCount) {
					isEnd = true;
				}
			}
		}
	};

	private GestureDetector.SimpleOnGestureListener detect = new GestureDetector.SimpleOnGestureListener() {

		// scrollTop is the first child's offset from the top padding, or -1 when the first item is
		// not on screen. lastTime is the last event time when scrollTop was not 0.
		int scrollTop = -1;
		long lastTime = System.currentTimeMillis();

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			AbsListView list = slide.getListView();

			if (scrollTop != 0) {
				lastTime = System.currentTimeMillis();
			}

			if (list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0) {
				scrollTop = list.getChildAt(0).getTop()
						- list.getPaddingTop();

				// refresh() needs the list to have rested at the top for over 100 ms before a
				// downward fling. If it reached the top 50 ms earlier, nothing happens; 200 ms
				// earlier, it refreshes.
				if (scrollTop == 0 && velocityY > 0
						&& System.currentTimeMillis() - lastTime > 100) {
					slide.refresh();
				}
			}
			else {
				scrollTop = -1;
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			AbsListView list = slide.getListView();

			if (scrollTop != 0) {
				lastTime = System.currentTimeMillis();
			}

			if (list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0) {
				scrollTop = list.getChildAt(0).getTop()
						- list.getPaddingTop();
			}
			else {
				scrollTop = -1;
			}
			return false;
		}
	};
}

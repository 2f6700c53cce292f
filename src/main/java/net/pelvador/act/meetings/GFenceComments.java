/*
 * Shows the comments for one geofence, loads them from the server five at a time, and lets the
 * user add or delete comments. Each request goes out through TomsManager.sendData with this
 * fragment's handler, and every reply is handled there. The first reply builds the adapter. Later
 * replies append comments and update the total that the server reports. The counters reqCount and
 * batchCount decide when the next page may be requested. When the fragment is destroyed, the total
 * is handed to a GFenceInfo parent.
 */
package net.pelvador.act.meetings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.adpt.GFenceCommentAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.gps.GFenceComment;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;

public class GFenceComments extends TomsFragment {
	private ListView list;
	private EditText input;
	private Button back;
	private ImageButton submit;
	private GFenceCommentAdapter adapter;
	private GFence gfence;
	private TomsMember me;
	private TextView commentCount;

	/**
	 * Number of comments received since the last refresh; zero means the next reply starts a fresh
	 * list.
	 */
	private int reqCount = 0;
	private int reqSize = 5;
	private int batchCount = 0;
	/**
	 * Total comment count from the server's CC field; it is decremented locally on delete.
	 */
	private int commentCount2 = 0;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			log(".handler : " + msg);
			// Progress is dismissed for every reply type, including add replies, which never show
			// it.
			dismissProgress();
			if (msg.what == SesData.RES_CODE_GFENCE_COMMENTS) {
				try {
					SesData data = (SesData) msg.obj;
					if (data.getRT() == 0) {
						JSONArray arr = data.getBodyArray("CL");
						if (adapter == null) {
							adapter = new GFenceCommentAdapter(getActivity(), gfence);
							adapter.setOnDeleteListener(click);
							list.setAdapter(adapter);
						}
						// A fresh load, either the first one or one after refresh, replaces the
						// old list instead of appending to it.
						if (reqCount == 0) {
							gfence.comments.clear();
						}
						for (int i = 0; i < arr.length(); i++) {
							GFenceComment comment = new GFenceComment();
							comment.fromData(arr.getJSONObject(i));
							gfence.comments.add(comment);
							reqCount++;
						}
						commentCount2 = data.getBodyInt("CC");
						commentCount.setText(TomsUtil.getString(R.string.gfence_comments_count, commentCount2));
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					log(".handler", e);
				}
			} else if (msg.what == SesData.RES_CODE_GFENCE_COMMENT_ADD) {
				// A successful add reloads from the first page rather than inserting the comment
				// locally.
				if (((SesData) msg.obj).getRT() == 0) {
					refresh();
				}
			} else if (msg.what == SesData.RES_CODE_GFENCE_COMMENT_DELETE) {
				if (((SesData) msg.obj).getRT() == 0) {
					// The row was already removed in deleteComment, so only the count and the view
					// change here.
					commentCount2--;
					commentCount.setText(TomsUtil.getString(R.string.gfence_comments_count, commentCount2));
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back:
				activity.onBackPressed();
				break;
			case R.id.submit:
				GFenceComment comment = new GFenceComment();
				comment.member = me;
				comment.content = input.getText().toString();
				comment.regTime = System.currentTimeMillis();
				sendComment(comment);
				input.setText("");
				break;
			case R.id.delete:
				// The delete view's tag is parsed as the row position.
				int position = Integer.parseInt(view.getTag().toString());
				if (position > -1) {
					deleteComment(position);
				}
				break;
			}
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		// Set when the last row becomes visible; the next idle or touch-scroll state then loads
		// another page.
		boolean isEnd = false;

		@Override
		public void onScroll(AbsListView view, int first, int visible, int total) {
			if (visible > 0) {
				// When every row fits on screen, scrolling can never reach the end, so the next
				// page is requested directly.
				if (first == 0 && visible == total) {
					getComments();
				} else if ((first + visible == total)) {
					isEnd = true;
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int state) {
			if (isEnd && (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
				isEnd = false;
				getComments();
			}
		}
	};

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup parent) {
		log(".onCreateView");
		View view = inflater.inflate(R.layout.gfence_comments, parent, true);
		setClickable(false);

		list = (ListView) view.findViewById(R.id.list);
		input = (EditText) view.findViewById(R.id.input);
		commentCount = (TextView) view.findViewById(R.id.comment_count);
		submit = (ImageButton) view.findViewById(R.id.submit);
		back = (Button) view.findViewById(R.id.back);
		back.setOnClickListener(click);
		submit.setOnClickListener(click);
		list.setOnScrollListener(scrollListener);

		Bundle args = getArguments();
		// Without an id, gfence stays null and nothing is loaded.
		if (args.containsKey("id")) {
			gfence = new GFence(args.getLong("id"));
			// The current user's identity is copied for new comments.
			me = new TomsMember(TomsManager.me.email);
			me.nickname = TomsManager.me.nickname;
			me.photo = TomsManager.me.photo;
			getComments();
		}
	}

	@Override
	public void onResume() {
		log(".onResume");
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The final count is passed back so the geofence screen can show it.
		if (parent != null && parent instanceof GFenceInfo) {
			((GFenceInfo) parent).setCommentCount(commentCount2);
		}
		super.onDestroy();
	}

	private int getBatchCount() {
		// Pages already received, rounded up; for example, 8 comments give ceil(8/5) = 2.
		return (int) Math.ceil(reqCount * 1.0f / reqSize);
	}

	private void getComments() {
		// The guard blocks a request while one is pending and stops after a short page. First
		// call: 0 == 0 and 0 >= 0, so a request is sent and batchCount becomes 1. After 5 replies,
		// 1 == 1 and 5 >= 5, so batchCount becomes 2. After 3 more, 8 >= 10 fails, so loading
		// stops. If a reply is empty, reqCount stays 5, getBatchCount stays 1 and never matches 2,
		// so loading also stops.
		if (batchCount == getBatchCount() && reqCount >= batchCount * reqSize) {
			showProgress();
			SesData data = new SesData(SesData.REQ_CODE_GFENCE_COMMENTS);
			data.putBodyVal("FI", gfence.id);
			// The id of the last loaded comment is the paging cursor; 0 asks for the first page.
			data.putBodyVal("LI", reqCount > 0 ? gfence.comments.get(gfence.comments.size() - 1).id : 0L);
			data.putBodyVal("RC", reqSize);
			data.setHandler(handler);
			TomsManager.sendData(data);
			batchCount = getBatchCount() + 1;
			log(".getComments : " + data);
		}
	}

	private void refresh() {
		// Resetting both counters lets getComments pass its guard and clear the list on the reply.
		reqCount = 0;
		batchCount = 0;
		getComments();
	}

	private void sendComment(GFenceComment comment) {
		SesData data = new SesData(SesData.REQ_CODE_GFENCE_COMMENT_ADD);
		data.putBodyVal("FI", gfence.id);
		// Only the text is sent; the member and time set in onClick are not included in the
		// request.
		data.putBodyVal("CM", comment.content);
		data.setHandler(handler);
		TomsManager.sendData(data);
		hideKeyboard(input);
	}

	private void deleteComment(int position) {
		showProgress();
		if (position > -1) {
			long commentId = adapter.getItem(position).id;
			SesData data = new SesData(SesData.REQ_CODE_GFENCE_COMMENT_DELETE);
			data.putBodyVal("CI", commentId);
			data.setHandler(handler);
			TomsManager.sendData(data);
			// The row is removed locally right away; the reply counts it off and redraws.
			adapter.delete(position);
		}
	}
}

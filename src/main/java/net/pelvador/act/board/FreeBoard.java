/*
 * Fragment that shows board posts fetched from the server in batches of REQ_COUNT. reqList sends
 * the last post id, search text and search type. The reply goes to a per-request handler that
 * drops stale generations and passes the rest to the shared handler. The shared handler appends
 * posts and advances lastPostId and count. search resets paging and bumps generation, so reload,
 * the my-posts button and the search box all restart from the top. The slide listener lets the
 * adapter ask for the next batch or a reload.
 */
package net.pelvador.act.board;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.adpt.BoardPostAdapter;
import net.pelvador.adpt.TomsListAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.board.Post;
import net.pelvador.net.SesData;
import net.pelvador.obj.CenteredButton;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeBoard extends TomsFragment {

	// consts
	private final int REQ_COUNT = 10;
	private final String SEARCH_TYPE_MY = "M";
	
	// vars, counts & locations
	private Integer count = 0;
	/**
	 * Counts the batches requested so far. reqList sends only while this equals getBatchCount, so
	 * at most one request is outstanding.
	 */
	private int batchCount = 0;
	/**
	 * Id of the last post added. It is sent as LI so the server continues after it, and it is
	 * reset to 0 to fetch from the start.
	 */
	private long lastPostId = 0;
	private String searchType = "";
	/**
	 * Adapter position of the post opened for viewing, which updateList overwrites. It stays -1
	 * until a post is opened.
	 */
	private int selectedPosition = -1;
	/**
	 * Raised by every search, so replies tagged with an older value are ignored.
	 */
	private int generation = 0;

	// UI references
	private LinearLayout searchOverlay;
	private ListView list;
	private BoardPostAdapter adapter;
	private CenteredButton write;
	private EditText searchInput;
	private ImageView progress;
	private Animation animation;
	
	// slider handler
	private TomsListAdapter.OnSlideListener slide = new TomsListAdapter.OnSlideListener() {
		public void list() {
			FreeBoard.this.reqList();
		}
		public void refresh() {
			FreeBoard.this.reload();
		}
		public AbsListView getListView() {
			return list;
		}
	};
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {

		View view = inflater.inflate(R.layout.board_list, container, true);

		setTitle(R.string.title_freeboard);

		this.animation = AnimationUtils.loadAnimation(context, R.anim.spinner);

		this.progress = (ImageView) view.findViewById(R.id.progress);
		this.list = (ListView) view.findViewById(R.id.board_list);
		this.write = (CenteredButton) view.findViewById(R.id.board_write);
		this.searchOverlay = (LinearLayout) view.findViewById(R.id.board_search_overlay);
		this.searchInput = (EditText) view.findViewById(R.id.board_search);
		
		this.write.setOnClickListener(this.click);
		
		this.list.setOnItemClickListener(this.itemClick);
		
		this.activity.boardSearch.setOnClickListener(this.click);
		this.activity.boardMy.setOnClickListener(this.click);
		
		this.searchInput.setOnEditorActionListener(this.searchDone);

    	// data adapter
    	this.adapter = new BoardPostAdapter(this.activity, null);
    	this.adapter.setOnSlideListener(this.slide);
		this.list.setAdapter(this.adapter);

		reqList();

		// clear badge count
		TomsManager.clearBadge(this);
	}
	
	@Override
	public boolean onBackPressed() {
		// Back leaves the screen only when there is no search type, no search text and no open
		// overlay. Otherwise it closes the overlay and reloads the unfiltered list.
		if(TomsUtil.isNullOrEmpty(this.searchType) && TomsUtil.isNullOrEmpty(this.searchInput.getText()) && this.searchOverlay.getVisibility() != View.VISIBLE) {
			return super.onBackPressed();
		} else {
			this.searchOverlay.setVisibility(8);
			hideKeyboard(this.searchInput);
			this.reload();
			return true;
		}
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			    case R.id.board_write :
			    	FreeBoard.this.goFragment(FreeBoardEditor.class);
			        break;
				case R.id.h_board_my :
					FreeBoard.this.search(SEARCH_TYPE_MY, "");
					break;
				case R.id.h_board_search :
					if(searchOverlay.getVisibility() == View.GONE) {
						searchOverlay.setVisibility(View.VISIBLE);
						searchInput.requestFocus();
						activity.showKeyboard(searchInput);
					} else {
						searchOverlay.setVisibility(View.GONE);
						hideKeyboard(searchInput);
					}
					break;
			}
			
		}
	};
	
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int position, final long id) {
			Post post = (Post) adapter.getItemAtPosition(position);
			// Only posts with an empty status open. A tap on any other post does nothing.
			if(TomsUtil.isNullOrEmpty(post.status)) {
				selectedPosition = position;
				Bundle extras = new Bundle();
				extras.putParcelable("post", post);
				goFragment(FreeBoardPost.class, extras);
			}
		}
	};
	
	private TextView.OnEditorActionListener searchDone = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(v.getId() == R.id.board_search) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					search("", FreeBoard.this.searchInput.getText().toString());
				}
			}
			return false;
		}		
	};
	
	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dismissProgress();
			FreeBoard.this.log(".handler : "+msg);
			try {
				switch(msg.what) {
					case SesData.RES_CODE_BOARD_POST_LIST :
						SesData data = (SesData) msg.obj;
						// A non-zero RT leaves the rows unchanged, but the spinner is still
						// stopped below.
						if(data.getRT() == 0) {
							// first batch replaces the previous results
							if (FreeBoard.this.count == 0) {
			 		            FreeBoard.this.adapter.clear();
							}
							
							JSONArray json_list = data.getBodyArray("PL");
							if(json_list !=null && json_list.length() > 0) {
								for(int i=0; i<json_list.length(); i++) {
									JSONObject json = json_list.getJSONObject(i);
									Post post = new Post();
									post.fromData(json);
									FreeBoard.this.adapter.add(post);
									FreeBoard.this.lastPostId = post.id;
									FreeBoard.this.count++;
								}
								FreeBoard.this.adapter.notifyDataSetChanged();
							} else {
								FreeBoard.this.adapter.notifyDataSetChanged();
							}
						}
						FreeBoard.this.progress.clearAnimation();
						FreeBoard.this.progress.setVisibility(View.GONE);
						break;
				}
			} catch (Exception e) {
				FreeBoard.this.log(".handler :", e);
			}
		}
	};
	
	private int getBatchCount() {
		// Batches received, rounded up: a count of 0 gives 0, 10 gives 1, and 13 gives 2.
		return (int)(Math.ceil((this.count*1.0F)/this.REQ_COUNT));
	}
	
	private void reqList() {
		// Example: after a search both values are 0, so the request is sent and batchCount becomes
		// 1. Until the reply arrives, further slide calls are ignored. A reply of 3 or 10 posts
		// makes getBatchCount 1 and allows the next request. An empty reply leaves count at 0, so
		// nothing more is sent until the next search.
		if(this.batchCount != getBatchCount()) return;
	
		SesData data = new SesData(SesData.REQ_CODE_BOARD_POST_LIST);
		data.putBodyVal("LI", this.lastPostId);
		data.putBodyVal("RC", this.REQ_COUNT);
		data.putBodyVal("SK", this.searchInput.getText().toString());
		data.putBodyVal("ST", this.searchType);
		// Each request gets its own handler, which holds the generation it was sent in.
		final int gen = this.generation;
		data.setHandler(new Handler() {
			public void handleMessage(Message msg) {
				// replies to requests sent before the latest search are dropped
				if(gen != FreeBoard.this.generation) return;
				FreeBoard.this.handler.handleMessage(msg);
			}
		});
		TomsManager.sendData(data);
		this.batchCount = getBatchCount()+1;			
	}
	
	public void reload() {
		this.log(".reload");
		search("", "");
	}
	
	private void search(String searchType, String searchWord) {
		this.log(".search");
		this.searchOverlay.setVisibility(8);
		this.hideKeyboard(this.searchInput);
		this.searchInput.setText(searchWord);
		this.searchType = searchType;
		this.count = 0;
		this.batchCount = 0;
		this.lastPostId = 0;
		// Replies still in flight from the previous query carry the old generation, so they are
		// dropped and cannot add to the cleared list.
		this.generation++;
		
		this.progress.setVisibility(View.VISIBLE);
		this.progress.startAnimation(this.animation);
		reqList();
	}
	
	public void updateList(Post post) {
		if(this.adapter == null || post == null) return;
		
		// This relies on selectedPosition, which is set when the post was opened from itemClick.
		this.adapter.setItem(this.selectedPosition, post);
		this.adapter.notifyDataSetChanged();
	}
	
}

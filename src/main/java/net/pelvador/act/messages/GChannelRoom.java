/*
 * Displays one group channel's chat room and sends text and sticker messages to it. On creation it
 * registers its handler with GChannelManager and binds the list to GChannelManager.channelMsgs. If
 * the argued channel is not the manager's current one, it sends a join request first. Replies and
 * incoming messages arrive on the handler, which joins the channel, shows errors or calls load to
 * refresh the list. Outgoing messages are added to the list through load before
 * GChannelManager.send is called, and they are throttled by lastMsgTime. A sticker panel and a
 * sticker preview are hidden whenever the text box gains focus or the list is touched.
 */
package net.pelvador.act.messages;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.pelvador.R;
import net.pelvador.adpt.GChannelMsgAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.msg.GChannel;
import net.pelvador.msg.GChannelManager;
import net.pelvador.msg.Msg;
import net.pelvador.net.SesData;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsFragment;

/**
 * Only the handler created here is registered as this class's receiver, so receiver registration
 * is tied to this fragment's lifetime.
 */
public class GChannelRoom extends TomsFragment {

	private EditText text;
	private Button send;
	
	private CheckBox sticker;
	private LinearLayout stickers, preview;
	private PhotoView previewSticker;
	private GChannelMsgAdapter adapter;
	private ListView list;
	/**
	 * Time of the last send, which the one-second throttle checks; it starts at creation time, so
	 * a send within a second of opening the room is refused.
	 */
	private long lastMsgTime;
	/**
	 * scrollBottom is updated by the scroll listener and decides in load whether new messages pull
	 * the list to the end.
	 */
	private boolean scrollBottom = true, stickerFlag = false;
	private AsyncTask<?, ?, ?> task;

	private GChannel channel;
	private Bundle args;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {

		View view = inflater.inflate(R.layout.gchannel, container, true);
		
		setTitle("");
		// Because this is set to now, the first send is also subject to the one-second limit.
		lastMsgTime = System.currentTimeMillis();

		send = (Button) view.findViewById(R.id.send);
		sticker = (CheckBox) view.findViewById(R.id.channel_sticker);
		list = (ListView) view.findViewById(R.id.channel_msgs);
		text = (EditText) view.findViewById(R.id.message);
		stickers = (LinearLayout) view.findViewById(R.id.channel_stickers_);
		preview = (LinearLayout) view.findViewById(R.id.channel_preview);
		previewSticker = (PhotoView) view
				.findViewById(R.id.channel_preview_sticker);
		
		text.setOnFocusChangeListener(focus);
		send.setOnClickListener(click);
		sticker.setOnClickListener(click);
		previewSticker.setOnClickListener(click);
		list.setOnTouchListener(touch);
		list.setOnScrollListener(scroll);
		
		text.setLongClickable(false);
		setActionCallback();

		adapter = new GChannelMsgAdapter(activity, GChannelManager.channelMsgs);

		list.setAdapter(adapter);

		// The handler must be registered before setChannel or load, so that replies and new
		// messages reach this fragment.
		GChannelManager.setReceiver(handler, this.getClass());
		
		args = getArguments();

		sticker.setVisibility(View.VISIBLE);
		addChildFragment(R.id.channel_stickers_, Stickers.class);
		
		// "ch" carries a full channel; if the manager is already on it, the cached messages are
		// shown without rejoining, otherwise a join is sent. "id" carries only an id, so a join is
		// always needed to fill in the title and details. With neither key the room closes.
		if (args.containsKey("ch")) {
			
			channel = args.getParcelable("ch");
			
			setTitle(TomsUtil.getString(R.string.gchannels_ch, channel.title));
			
			if (GChannelManager.getChannel() != channel.id) {
				setChannel();
			} else {
				load(null);
			}
		} else if (args.containsKey("id")) {
			
			channel = new GChannel(args.getLong("id"));
			setChannel();
		} else {
			finish();
		}

	}

	/**
	 * On Honeycomb and later the callback's onCreateActionMode returns false, which stops the
	 * copy/paste action mode from starting. Older platforms lack this API, so only long-click is
	 * disabled there.
	 */
	@SuppressLint("NewApi") private void setActionCallback() {

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			text.setLongClickable(false);
			return;
		}

		// Disable the text selection action mode (copy/paste menu)
		text.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			
			@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
			@Override public void onDestroyActionMode(ActionMode mode) { }
			@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
			@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
		});
	}
	
	/**
	 * Clearing the receiver stops manager callbacks from reaching a destroyed fragment.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		GChannelManager.setReceiver(null, this.getClass());
		removeChildFragment(R.id.channel_stickers_);
		hideKeyboard(text);
	}

	/**
	 * Puts this fragment's handler back as the receiver once a child fragment detaches, so channel
	 * messages resume arriving here.
	 */
	@Override public void onDetachChild() {
		super.onDetachChild();
		GChannelManager.setReceiver(handler, this.getClass());
	}

	/**
	 * Sends a join request with the handler attached; the progress shown here is dismissed at the
	 * end of handleMessage when the reply arrives.
	 */
	private void setChannel() {

		showProgress();

		SesData data = new SesData(SesData.REQ_CODE_GCHANNEL_JOIN);

		data.putBodyVal("CN", channel.id);
		data.setFlag(SesData.getRandomFlag());
		data.setHandler(handler);

        TomsManager.sendData(data);
	}

	/**
	 * Refreshes the list on the UI thread after an empty background step. A null msg means the
	 * list is rebuilt from the manager's messages; a non-null msg is appended, unless the list
	 * already has more than 400 entries while at the bottom.
	 */
	private void load(Msg msg) {
		
		log(".load : " + (msg == null));
		
		if (task != null) {
			task.cancel(true);
		}
		
		if (channel != null && channel.id > 0) {
			new AsyncTask<Msg, Void, Boolean>() {

				private Msg msg;
				private boolean cancelled = false;

				@Override protected Boolean doInBackground(Msg... params) {
					
					if (params != null) {
						msg = params[0];
					}
					return ! cancelled;
				}

				@Override protected void onCancelled() {
					cancelled = true;
					super.onCancelled();
				}

				@Override protected void onPostExecute(Boolean result) {

					if (adapter != null) {
						// When user staying at the bottom of a long list message
						if (scrollBottom == true && adapter.getCount() > 400) {

							log(".load.onPostExecute 1 : "+ adapter.getCount());
							
							adapter.setMsgs(GChannelManager.channelMsgs);
							adapter.notifyDataSetChanged();
						}
						else {

							// An empty adapter or a null msg means a full reload from the manager.
							// Otherwise only the one new message is appended.
							if (adapter.getCount() == 0 || msg == null) {
								adapter.setMsgs(GChannelManager.channelMsgs);
							} else {
								adapter.add(msg);
							}
							list.requestLayout();

							// && binds before ||, so a TYPE_SEND message (what send and sendSticker
							// build) always jumps to the end. Other messages jump only when the
							// user was already at the bottom.
							if (msg != null && msg.type == Msg.TYPE_SEND
									|| (scrollBottom == true && adapter.getCount() > 0)) {
								list.setSelection(adapter.getCount() - 1);
							}
						}
					}
				}
			}.execute(msg);
		}

	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override public void onClick(View v) {

			switch (v.getId()) {

			case R.id.send:

				// Order matters: an empty message is rejected before the throttle is checked. A
				// tap 600 ms after the last send gives 600 < 1000, so a toast is shown and the
				// text is kept.
				if (TomsUtil.isNullOrEmpty(text.getText())) {
					toast(R.string.err_chat_msg_null);
					return;
				} else if ((System.currentTimeMillis() - lastMsgTime) < 1000) {
					toast(R.string.err_gchannel_send_in_second);
					return;
				} else {
					send(text.getText().toString());
					text.setText("");
				}
				break;

			case R.id.channel_preview_sticker:
				// The preview's tag holds the sticker value stored by previewSticker.
				sendSticker(preview.getTag().toString());
				break;
				
			case R.id.channel_sticker:
				
				// The panel is shown or hidden by setting its height to WRAP_CONTENT or 0, not by
				// changing its visibility. Opening it also drops keyboard focus, so the two do not
				// overlap.
				if (sticker.isChecked()) {
					text.clearFocus();
					activity.hideKeyboard(text);
					stickers.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					stickers.getLayoutParams().height = 0;
				}
				
				stickers.requestLayout();
				break;
			}
		}
	};

	private View.OnFocusChangeListener focus = new View.OnFocusChangeListener() {
		
		@Override public void onFocusChange(View v, boolean hasFocus) {
			
			if (hasFocus) {
				hideStickers();
			}
		}
	};

	private View.OnTouchListener touch = new View.OnTouchListener() {

		@Override public boolean onTouch(View v, MotionEvent event) {
			
			   hideKeyboard(text);
			   hideStickers();
			   
			   // Returning false leaves the event to the ListView, so scrolling still works after
			   // the keyboard and stickers are hidden.
			   return false;
		}
	};
	
	private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {

		@Override public void onScrollStateChanged(AbsListView view, int scrollState) { }

		@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The bottom is reached when the last row is visible; for example first 10 + visible 5
			// == total 15 gives true.
			scrollBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
		}
	};

	private Handler handler = new Handler() {

		@Override public void handleMessage(Message msg) {

			try {
				SesData data;

				// For a send reply, RT 0 returns at once, which also skips dismissProgress. A
				// banned result and any other non-zero code each show their own toast.
				if (msg.what == SesData.RES_CODE_GCHANNEL_MSG_SEND) {

					data = (SesData) msg.obj;

					if (data.getRT() == SesData.RESULT_CHANNEL_BANNED) {
						toast(R.string.err_gchannel_banned);
					} else if (data.getRT() == 0) {
						return;
					} else {
						toast(R.string.err_gchannel_send);
					}

				} else if (msg.what == SesData.RES_CODE_GCHANNEL_MSG_RECEIVE) { // New message from manager
					load((Msg)msg.obj);
				} else if (msg.what == SesData.RES_CODE_GCHANNEL_JOIN) {
					data = (SesData) msg.obj;

					// On success the channel is filled from the reply body and the title updated.
					// If the manager is on another channel, addChannelMsg is called with it; if
					// the manager is already on this channel, it sets the channel and reloads. A
					// failed join closes the room.
					if (data.getRT() == 0) {
						
						channel.fromData(data.getBody());
						setTitle(TomsUtil.getString(R.string.gchannels_ch, channel.title));

						if (GChannelManager.getChannel() != channel.id) {
							GChannelManager.addChannelMsg(channel);
						} else {
							GChannelManager.setChannel(channel.id);
							load(null);
						}
					} else {
						toast(R.string.err_gchannel_join);
						finish();
					}
				}
			} catch (Exception e) { log(".handler", e); }

			// This runs after any branch that does not return, including after an exception is
			// logged.
			dismissProgress();
		}
	};

	/**
	 * Builds a TYPE_SEND message from the current user and this channel. load runs before
	 * GChannelManager.send, so the message appears at once and load scrolls to it.
	 */
	private void send(String message) {
		
		log(".send : " + message);

		Msg msg = new Msg(Msg.createMsgId());
		msg.type = Msg.TYPE_SEND;
		msg.sender = new TomsMember(TomsManager.me.email);
		msg.sender.nickname = TomsManager.me.nickname;
		msg.sender.photo = TomsManager.me.photo;
		msg.roomId = ""+channel.id;
		msg.message = message;
		msg.sendTime = System.currentTimeMillis();

		load(msg);

		lastMsgTime = System.currentTimeMillis();
		GChannelManager.send(msg);
	}

	/**
	 * Unlike send, this checks the one-second throttle itself, because the preview click path has
	 * none. It tags the message "S" and hides the preview once sent.
	 */
	private void sendSticker(String message) {
		
		log(".send : " + message);

		if ((System.currentTimeMillis() - lastMsgTime) < 1000) {
			toast(R.string.err_gchannel_send_in_second);
			return;
		}

		Msg msg = new Msg(Msg.createMsgId());
		msg.type = Msg.TYPE_SEND;
		msg.msgType = "S";
		msg.sender = new TomsMember(TomsManager.me.email);
		msg.sender.nickname = TomsManager.me.nickname;
		msg.sender.photo = TomsManager.me.photo;
		msg.roomId = ""+channel.id;
		msg.message = message;
		msg.sendTime = System.currentTimeMillis();

		load(msg);

		lastMsgTime = System.currentTimeMillis();
		GChannelManager.send(msg);

		preview.setVisibility(View.GONE);
	}

	/**
	 * performClick toggles the checkbox off and runs the click listener, so the panel collapses
	 * through the same code as a manual tap.
	 */
	private void hideStickers() {

		if (sticker.isChecked()) {
			sticker.performClick();
		}
		preview.setVisibility(View.GONE);
	}

	/**
	 * The value is kept in the preview's tag so that tapping the preview sends this sticker.
	 */
	public void previewSticker(String value) {
		preview.setVisibility(View.VISIBLE);
		preview.setTag(value);
		TomsManager.getImageManager().getMsgSticker(value, previewSticker);
	}
}

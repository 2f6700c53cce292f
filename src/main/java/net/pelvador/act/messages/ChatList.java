/*
 * Lists the locally stored chat rooms, loaded off the main thread, and opens a room on tap with
 * its first member. When started with a room_id argument, it opens that member's room once the
 * list is shown. The member is loaded locally or, failing that, fetched from the server as a
 * profile and stored first. A long press opens a menu whose first entry deletes the chat and drops
 * its row.
 */
package net.pelvador.act.messages;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.adpt.ChatAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.msg.Chat;
import net.pelvador.msg.ChatManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.MenuDialog;
import net.pelvador.obj.TomsFragment;

public class ChatList extends TomsFragment {

	private MenuDialog dialog;
	private ListView list;
	private ChatAdapter adapter;
	/**
	 * Email of a member whose room should open after loading; it is cleared after first use, so a
	 * reload does not reopen it.
	 */
	private String roomId;

	@Override
	public void
	onCreateView(LayoutInflater inflater, ViewGroup container) {

		View v = inflater.inflate(R.layout.chat_list, container, true);

		setTitle(R.string.title_messages);
		// The tag carries the long-pressed position to menuClick.
		dialog = new MenuDialog(activity, "", R.array.chatroom_menu, menuClick);
		if (getArguments() != null && getArguments().containsKey("room_id"))
			roomId = getArguments().getString("room_id");

		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void
			onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Chat chat = (Chat) parent.getItemAtPosition(position);
				if (chat != null && chat.members.size() > 0)
					join(chat.members.get(0));
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean
			onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				dialog.setTag(position);
				try {
					// Any failure reading the first member's nickname is swallowed, so the menu
					// still shows with whatever title it last had.
					dialog.setTitle(TomsUtil.getString(R.string.chat_dialog_title, adapter.getItem(position).members.get(0).nickname));
				}catch (Exception e) {}
				dialog.show();
				// False leaves the press unconsumed; the isShowing check in join stops a following
				// tap from opening a room under the menu.
				return false;
			}
		});

		load();
		TomsManager.clearBadge(this);
	}

	@Override
	public void
	onDestroy() {
		super.onDestroy();
		if (dialog != null) dialog.dismiss();
	}

	@Override
	protected void
	onDetachChild() {
		super.onDetachChild();
		// Redraws the rows from the adapter's current Chat objects when a child screen closes,
		// without reloading the room list.
		adapter.notifyDataSetChanged();
	}

	private DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick(DialogInterface dialog, int which) {

			int idx = Integer.parseInt(ChatList.this.dialog.getTag().toString());
			if (which == 0) {
				showProgress();
				// The chat is deleted first and its row removed second, and both look up idx
				// before the removal shifts the positions.
				adapter.getItem(idx).delete();
				adapter.remove(adapter.getItem(idx));
				dismissProgress();
				toast(R.string.msg_deleted);
			}
		}
	};

	private void
	load() {
		new AsyncTask<Void, Void, ArrayList<Chat>>() {
			@Override
			protected ArrayList<Chat>
			doInBackground(Void... params) {
				ArrayList<Chat> chats = ChatManager.getChatRooms();
				return chats;
			}
			@Override
			public void
			onPostExecute(ArrayList<Chat> chats) {
				adapter = new ChatAdapter(context, chats);
				list.setAdapter(adapter);
				// Posted after the adapter is set, so the room_id handling in the handler runs
				// with the list already in place.
				handler.sendEmptyMessage(1);
				if (chats.size() > 0)
					list.setVisibility(View.VISIBLE);
				else list.setVisibility(View.GONE);
			}
		}.execute();
	}

	public void
	reload() {
		load();
	}

	private Handler handler = new Handler() {
		@Override
		public void
		handleMessage(Message msg) {
			log(".handleMessage : roomId=" + roomId);
			if (!TomsUtil.isNullOrEmpty(roomId)) {
				final TomsMember m = new TomsMember(roomId);
				roomId = null;
				// The member is joined directly only when load() finds it locally; otherwise the
				// profile is fetched.
				boolean exist = m.load();
				if (exist)
					join(m);
				else {
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean
						doInBackground(Void... params) {
							try {
								SesData sd = new SesData(SesData.REQ_CODE_MEMBER_PROFILE);
								sd.putBodyVal("EM", m.email);
								// This call is synchronous, which is why it runs inside
								// doInBackground.
								SesData result = TomsManager.sendDataSync(sd);
								if (result != null && result.getRT() == 0) {
									m.fromData(result);
									// Stored so that a later load() for this email finds the
									// member locally.
									m.insert();
									return true;
								}
							}catch (Exception e) {
								log(".handleMessage", e);
							}
							return false;
						}
						@Override
						public void
						onPostExecute(Boolean ok) {
							if (ok) join(m);
						}
					}.execute();
				}
			}
		}
	};

	private void
	join(TomsMember mem) {

		// Opening is skipped while the menu is shown.
		if (dialog == null || dialog.isShowing()) return;

		Bundle param = new Bundle();
		param.putParcelable("member", mem);

		goFragment(ChatRoom.class, param);
	}
}

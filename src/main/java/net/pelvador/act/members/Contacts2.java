/*
 * Lists members for the second contacts screen in batches of 100 and lets the user remove a member
 * through a long-press menu. Loading follows the same cycle as the other contacts screens:
 * reqMembers sends a batch request guarded by the adapter's batchCount, and the Handler appends
 * the returned members. A long press stores the row position as the dialog's tag. Choosing the
 * first menu entry calls like, which saves that position in selectedPosition and sends an
 * add-contact request with ZF set to 0. The same Handler receives that reply and drops the saved
 * row on success.
 */
package net.pelvador.act.members;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.adpt.MemberAdapter;
import net.pelvador.adpt.TomsListAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.net.SesData;
import net.pelvador.obj.MenuDialog;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contacts2 extends TomsFragment {
	private final int REQ_MEMBER_COUNT = 100;

	/**
	 * Holds the row to remove when the add-contact reply arrives. It stays -1 until like has run
	 * once.
	 */
	private int selectedPosition = -1;

	private ListView list;
	private MemberAdapter adapter;

	private MenuDialog dialog;

	private ImageView progress;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.members_contacts2, container, true);
		setTitle(R.string.title_contacts2);

		// One dialog is reused for every long press, and its title and tag are replaced each time.
		dialog = new MenuDialog(activity, "", R.array.chatroom_menu, menuClick);
		progress = (ImageView) v.findViewById(R.id.progress);
		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemLongClickListener(longClick);
		list.setOnItemClickListener(listener);

		adapter = new MemberAdapter(activity, R.layout.members_contacts2_item, new ArrayList<TomsMember>());
		adapter.setOnSlideListener(slide);
		list.addFooterView(adapter.getFooter());
		list.setAdapter(adapter);

		reqMembers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a still-open menu dialog from outliving the fragment's window.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onDetachChild() {
		super.onDetachChild();
		// Restores this screen's title whenever onDetachChild runs, since a child screen may have
		// set its own.
		setTitle(R.string.title_contacts2);
	}

	private void reqMembers() {
		log(".reqMembers : " + adapter.batchCount);

		// Skips the request when batchCount no longer equals getBatchCount(100). Sending moves
		// batchCount one past that value, so calls that arrive before the value changes send
		// nothing.
		if (adapter.batchCount != adapter.getBatchCount(REQ_MEMBER_COUNT)) {
			return;
		}

		SesData data = new SesData(SesData.REQ_CODE_MEMBERS_CONTACT2);
		data.putBodyVal("SC", adapter.getBatchItemCount());
		data.putBodyVal("RC", REQ_MEMBER_COUNT);
		data.setHandler(handler);
		TomsManager.sendData(data);

		log(".reqMembers : " + data);

		adapter.batchCount = adapter.getBatchCount(REQ_MEMBER_COUNT) + 1;
	}

	private void reload() {
		log(".refreshMembers");
		adapter.initBatch();
		showProgess();
		reqMembers();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The progress indicator is dismissed for every message before the reply type is
			// checked, so both list replies and remove replies end it.
			dismissProgress();
			if (msg.what == SesData.RES_CODE_MEMBERS_CONTACT2) {
				SesData res = (SesData) msg.obj;
				log(".handler : " + res);

				// A non-zero result code leaves the list as it was.
				if (res.getRT() != 0) {
					return;
				}

				try {
					// A zero batch item count marks the first batch, so existing rows are cleared
					// and replaced rather than appended to.
					if (adapter.getBatchItemCount() == 0) {
						adapter.clear();
					}

					JSONArray array = res.getBodyArray("ML");
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						TomsMember item = new TomsMember(o.getString("EM"));
						item.fromData(o);
						adapter.add(item);
					}

					if (adapter.getCount() > 0) {
						list.setVisibility(View.VISIBLE);
						// Scrolls to the top only when this batch makes up the whole list, for
						// example 100 rows received into an empty adapter.
						if (adapter.getCount() == array.length()) {
							list.smoothScrollToPosition(0);
						}
						list.requestLayout();
					} else {
						list.setVisibility(View.GONE);
					}

					hideProgess();

				} catch (Exception e) {
					// A parsing exception, such as a member without EM, keeps the rows added so
					// far and still hides the spinner.
					log(".handleMessage : " + e);
					list.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
					hideProgess();
				}

			} else if (msg.what == SesData.RES_CODE_ADD_CONTACT) {
				SesData res = (SesData) msg.obj;
				if (res.getRT() == 0) {
					// selectedPosition was saved by like() before 1081 was sent.
					adapter.remove(selectedPosition);
					adapter.notifyDataSetChanged();
					toast(R.string.msg_contact_removed);
				} else {
					// Any non-zero result is reported with the timeout message, and the row stays
					// in place.
					toast(R.string.err_timeout);
				}
			}
		}
	};

	private AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions at or past the adapter's count belong to the footer row, which has no
			// member and gets no menu.
			if (position >= adapter.getCount()) {
				return false;
			}
			// The position travels through the dialog tag to menuClick, which parses it back from
			// its string form.
			dialog.setTag(position);
			dialog.setTitle(adapter.getItem(position).nickname);
			dialog.show();
			// Returning false does not consume the long press. The click listener's isShowing
			// check then stops a profile from opening behind the open menu.
			return false;
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// No profile opens while the menu is showing, and the footer row's null item is
			// ignored below.
			if (dialog == null || dialog.isShowing()) {
				return;
			}
			TomsMember m = (TomsMember) parent.getItemAtPosition(position);
			if (m == null) {
				return;
			}
			goProfile(m.email);
		}
	};

	private DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int pos) {
			int pp = Integer.parseInt(Contacts2.this.dialog.getTag().toString());
			// Only the first menu entry has an action; other entries do nothing here.
			if (pos == 0) {
				like(pp);
			}
		}
	};

	private TomsListAdapter.OnSlideListener slide = new TomsListAdapter.OnSlideListener() {
		public void refresh() {
			reload();
		}

		@Override
		public void list() {
			reqMembers();
		}

		@Override
		public AbsListView getListView() {
			return list;
		}
	};

	private void showProgess() {
		((View) progress.getParent()).setVisibility(View.VISIBLE);
		progress.startAnimation(adapter.getSpinner());
	}

	private void hideProgess() {
		progress.clearAnimation();
		((View) progress.getParent()).setVisibility(View.GONE);
	}

	private void like(int position) {
		showProgress();
		String emailTo = adapter.getItem(position).email;
		// The position is saved before sending so the Handler knows which row to drop when the
		// add-contact reply comes back.
		this.selectedPosition = position;
		SesData data = new SesData(SesData.REQ_CODE_ADD_CONTACT);
		data.putBodyVal("EM", emailTo);
		data.putBodyVal("ZF", 0);
		data.setHandler(handler);
		TomsManager.sendData(data);
	}
}

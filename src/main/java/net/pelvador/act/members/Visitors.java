/*
 * Shows the members who visited the user as a list, fetched with a members-visit request whose
 * reply lands in the shared handler. A long press opens a menu whose first entry sends a
 * delete-visitor request for that row's email. That reply also lands in the handler, which then
 * fetches the list again. A tap opens the member's profile, and the billing button moves to a
 * billing screen. When a reply holds no members, a separate empty view replaces the list.
 */
package net.pelvador.act.members;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.act.billing.BillingSelfAD;
import net.pelvador.adpt.MemberAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.net.SesData;
import net.pelvador.obj.MenuDialog;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class
		Visitors extends TomsFragment {

	/**
	 * Null until the first non-empty list reply, then replaced by a new adapter on every later
	 * non-empty one.
	 */
	private MemberAdapter adapter;

	/**
	 * Long-press menu; its tag carries the pressed row position from longClick to menuClick.
	 */
	private MenuDialog dialog;
	private ListView list;
	private ScrollView noVisitors;
	private Button billing;

	public void
	onCreateView(LayoutInflater inflater, ViewGroup parent) {

		setTitle(R.string.title_visitors);

		View v = inflater.inflate(R.layout.members_visitors, parent, true);
		dialog = new MenuDialog(activity, "1111111", R.array.chatroom_menu, menuClick);

		list = (ListView) v.findViewById(R.id.list);
		noVisitors = (ScrollView) v.findViewById(R.id.no_visitors);
		billing = (Button) v.findViewById(R.id.billing);

		billing.setOnClickListener(click);
		list.setOnItemLongClickListener(longClick);
		list.setOnItemClickListener(listener);

		getMembers();
		TomsManager.clearBadge(this);
	}

	private void
	getMembers() {

		SesData sd = new SesData(SesData.REQ_CODE_MEMBERS_VISIT);
		sd.setHandler(handler);
		TomsManager.sendData(sd);
	}

	public void
	reload() {
		getMembers();
	}

	private void
	delete(int idx) {

		// The progress is closed at the top of the handler, which is reached for the delete reply
		// and again for the list reply that follows it.
		activity.showProgress();

		SesData sd = new SesData(SesData.REQ_CODE_MEMBERS_DELETE_VISITOR);
		// idx comes from the long-click listener, which filters out footer positions, so it
		// indexes a real item.
		sd.putBodyVal("EM", adapter.getItem(idx).email);
		sd.setHandler(handler);
		TomsManager.sendData(sd);
	}

	private Handler handler = new Handler() {
		public void
		handleMessage(Message msg) {

			activity.dismissProgress();

			if (msg.what == SesData.RES_CODE_MEMBERS_VISIT) {

				SesData result = (SesData) msg.obj;
				if (result.getRT() == 0) {
					try {
						ArrayList<TomsMember> mems = new ArrayList<TomsMember>();
						JSONArray visitors = result.getBodyArray("ML");
						for (int i = 0; i < visitors.length(); i++) {
							JSONObject visitor = visitors.getJSONObject(i);
							TomsMember m = new TomsMember(visitor.getString("EM"));
							m.fromData(visitor);
							mems.add(m);
						}
						if (mems.size() > 0) {
							// The footer is added only on the first non-empty load. Later loads
							// swap in a new adapter but keep the footer already on the ListView,
							// so it is not added twice.
							if (adapter == null) {
								adapter = new MemberAdapter(activity, R.layout.members_visitors_item, mems);
								list.addFooterView(adapter.getFooter());
							}
							else {
								adapter = new MemberAdapter(activity, R.layout.members_visitors_item, mems);
							}
							list.setAdapter(adapter);
							noVisitors.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
						}
						else {
							// Shown for an empty ML array; a non-zero RT or a parse error leaves
							// both views as they were.
							noVisitors.setVisibility(View.VISIBLE);
							list.setVisibility(View.GONE);
						}
					} catch (Exception e) { log(".handler : " + e); }
				}
			}
			else if (msg.what == SesData.RES_CODE_MEMBERS_DELETE_VISITOR) {
				// The list is fetched again rather than dropping the row locally, so the rows
				// match the server after a delete.
				getMembers();
			}
		}
	};

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void
		onClick(View v) {
			if (v.getId() == R.id.billing)
				goFragment(BillingSelfAD.class);
		}
	};

	private DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
		@Override
		public void
		onClick(DialogInterface dialog, int which) {

			// longClick stored the tag as an Integer, so its string form parses back to the row
			// position.
			int idx = Integer.parseInt(Visitors.this.dialog.getTag().toString());

			if (which == 0) {
				delete(idx);
			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void
		onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// A long press that is not consumed can still end in an item click, and while the menu
			// is up that click is dropped instead of opening the profile.
			if (dialog == null || dialog.isShowing()) return;

			TomsMember member = (TomsMember) parent.getItemAtPosition(position);
			if (member == null) return;
			goProfile(member.email);
		}
	};

	private AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean
		onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			// Footer positions come after the adapter's items, so any position at or past
			// getCount() is the footer and gets no menu.
			if (position >= adapter.getCount()) return false;
			dialog.setTag(position);
			log(".onItemLongClick : " + adapter.getItem(position).nickname);
			dialog.setTitle(adapter.getItem(position).nickname);
			dialog.show();

			// Returning false leaves the press unconsumed, which is why the item-click listener
			// checks isShowing.
			return false;
		}
	};
}

/*
 * Shows the third contacts list, loaded from the server in batches of 100 members, and opens a
 * profile when a row is tapped. onCreateView builds the list, sends the first request and clears
 * this screen's badge each time the view is created. reqMembers and the Handler share the
 * adapter's batchCount so that only one request per batch is sent. The adapter's slide callbacks
 * either restart the list through reload or ask for the next batch.
 */
package net.pelvador.act.members;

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
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contacts3 extends TomsFragment {
	private final int REQ_MEMBER_COUNT = 100;

	private ListView list;
	private MemberAdapter adapter;
	private ImageView progress;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		setTitle(R.string.title_contacts3);
		View v = inflater.inflate(R.layout.members_contacts3, container, true);
		list = (ListView) v.findViewById(R.id.list);
		progress = (ImageView) v.findViewById(R.id.progress);

		// Rows reuse the item layout of the second contacts screen.
		adapter = new MemberAdapter(activity, R.layout.members_contacts2_item, new ArrayList<TomsMember>());
		adapter.setOnSlideListener(slide);
		list.addFooterView(adapter.getFooter());
		list.setOnItemClickListener(listener);
		list.setAdapter(adapter);

		reqMembers();

		// The badge is cleared on every view creation, without waiting for the first reply.
		TomsManager.clearBadge(this);
	}

	private void reqMembers() {
		log(".reqMembers : " + adapter.batchCount);

		// Returns without sending while batchCount differs from getBatchCount(100). After a send,
		// batchCount is set one past that value, which blocks repeats until the value changes.
		if (adapter.batchCount != adapter.getBatchCount(REQ_MEMBER_COUNT)) {
			return;
		}

		SesData data = new SesData(SesData.REQ_CODE_MEMBERS_CONTACT3);
		data.putBodyVal("SC", adapter.getBatchItemCount());
		data.putBodyVal("RC", REQ_MEMBER_COUNT);
		data.setHandler(handler);
		TomsManager.sendData(data);
		adapter.batchCount = adapter.getBatchCount(REQ_MEMBER_COUNT) + 1;
	}

	public void reload() {
		// The adapter is null until onCreateView has run, and in that case reload does nothing.
		if (adapter != null) {
			adapter.initBatch();
			showProgess();
			reqMembers();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SesData.RES_CODE_MEMBERS_CONTACT3) {
				SesData res = (SesData) msg.obj;
				// Failed replies leave the list unchanged.
				if (res.getRT() != 0) {
					return;
				}

				try {
					// With no batch items counted, the reply is the first batch and replaces the
					// old rows.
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
						// Only a batch that forms the whole list, such as 100 rows into an empty
						// adapter, scrolls back to the top.
						if (adapter.getCount() == array.length()) {
							list.smoothScrollToPosition(0);
						}
						list.requestLayout();
					} else {
						list.setVisibility(View.GONE);
					}

					hideProgess();

				} catch (Exception e) {
					// A malformed member entry stops the loop. Rows already added stay, and the
					// spinner is hidden.
					log(".handleMessage : " + e);
					list.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
					hideProgess();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Tapping the footer row gives a null item, so the field access throws. The catch logs
			// it and no profile opens.
			try {
				TomsMember item = (TomsMember) parent.getItemAtPosition(position);
				goProfile(item.email);
			} catch (Exception e) {
				log(".onItemClick : ", e);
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
}

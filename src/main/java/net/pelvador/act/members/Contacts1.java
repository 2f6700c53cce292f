/*
 * Shows a paged list of members for the first contacts screen by requesting batches of 100 from
 * the server and appending them to a MemberAdapter. onCreateView wires the views and sends the
 * first request. The adapter's slide callbacks either reload or ask for the next batch, and the
 * Handler turns each reply into list rows. The adapter's batchCount field is shared by reqMembers,
 * reload and the handler, and it keeps one request in flight per batch. Tapping a row opens that
 * member's profile, and the button opens the billing screen.
 */
package net.pelvador.act.members;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.adpt.MemberAdapter;
import net.pelvador.adpt.TomsListAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contacts1 extends TomsFragment {
	private final int REQ_MEMBER_COUNT = 100;

	private ListView list;
	private MemberAdapter adapter;

	private ImageView progress;
	private ScrollView guide;
	private Button button;

	private Contacts1 contact1;

	private int layout = R.layout.members_contacts1_item;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.members_contacts1, container, true);
		setTitle(R.string.title_contacts1);

		progress = (ImageView) v.findViewById(R.id.progress);
		guide = (ScrollView) v.findViewById(R.id.guide);
		button = (Button) v.findViewById(R.id.button);
		list = (ListView) v.findViewById(R.id.list);

		// The adapter starts empty and only the handler fills it. Its footer is added before
		// setAdapter so the ListView wraps the adapter together with the footer row.
		adapter = new MemberAdapter(activity, layout, new ArrayList<TomsMember>());
		adapter.setOnSlideListener(slide);
		button.setOnClickListener(clickListener);
		list.addFooterView(adapter.getFooter());
		list.setOnItemClickListener(listener);
		list.setAdapter(adapter);

		// Kept so the anonymous handler can pass this fragment to clearBadge.
		contact1 = this;
		reqMembers();
	}

	private void reqMembers() {
		log(".reqMembers : " + adapter.batchCount);

		// A request is sent only when batchCount matches getBatchCount(100). After sending,
		// batchCount is set one past that value, so a repeated call before the value changes
		// returns here without a duplicate request.
		if (adapter.batchCount != adapter.getBatchCount(REQ_MEMBER_COUNT)) {
			return;
		}

		SesData data = new SesData(SesData.REQ_CODE_MEMBERS_CONTACT1);
		// SC takes the adapter's getBatchItemCount(), and RC takes the fixed batch size of 100.
		data.putBodyVal("SC", adapter.getBatchItemCount());
		data.putBodyVal("RC", REQ_MEMBER_COUNT);
		data.setHandler(handler);
		TomsManager.sendData(data);
		adapter.batchCount = adapter.getBatchCount(REQ_MEMBER_COUNT) + 1;
	}

	public void reload() {
		// Resets the adapter's paging state, then shows the spinner and requests again. The null
		// check covers reload being called before onCreateView has built the adapter.
		if (adapter != null) {
			adapter.initBatch();
			showProgess();
			reqMembers();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SesData.RES_CODE_MEMBERS_CONTACT1) {
				try {
					SesData res = (SesData) msg.obj;
					JSONArray array = null;

					if (res.getRT() == 0) {
						// The badge is cleared once per fragment instance, on the first successful
						// reply.
						if (!clearBadge) {
							TomsManager.clearBadge(contact1);
							clearBadge = true;
						}

						// A zero batch item count marks this reply as the start of a fresh list,
						// so rows left from before a reload are dropped before the new ones are
						// added.
						if (adapter.getBatchItemCount() == 0) {
							adapter.clear();
						}

						array = res.getBodyArray("ML");
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.getJSONObject(i);
							TomsMember item = new TomsMember(o.getString("EM"));
							item.fromData(o);
							adapter.add(item);
						}

					} else if (res.getRT() == 1006) {
						// Result code 1006 shows the guide view instead of filling the list. The
						// array stays null in that case, so the scroll check below is skipped.
						guide.setVisibility(View.VISIBLE);
					}

					if (adapter.getCount() > 0) {
						list.setVisibility(View.VISIBLE);
						// The count equals this batch's length only when the batch makes up the
						// whole list. For example, a first reply of 40 rows gives 40 == 40, so
						// only a fresh list jumps back to the top.
						if (array != null && adapter.getCount() == array.length()) {
							list.smoothScrollToPosition(0);
						}
						list.requestLayout();
					} else {
						list.setVisibility(View.GONE);
					}

					hideProgess();

				} catch (Exception e) {
					// A parse failure, such as a row without EM, keeps the rows already added and
					// still hides the spinner.
					log(".handleMessage : " + e);
					list.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
					hideProgess();
				}
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.button) {
				goFragment(BillingItems.class);
			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TomsMember item = (TomsMember) parent.getItemAtPosition(position);
			// The footer row added by addFooterView carries no data item, so tapping it yields
			// null and is ignored.
			if (item == null) {
				return;
			}
			goProfile(item.email);
		}
	};

	private TomsListAdapter.OnSlideListener slide = new TomsListAdapter.OnSlideListener() {
		// The adapter's callbacks: refresh restarts the list through reload, and list asks for the
		// next batch, which reqMembers drops while one is already pending.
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

	/**
	 * Visibility is toggled on the spinner's parent so the whole progress container shows, and it
	 * runs the adapter's spinner animation.
	 */
	private void showProgess() {
		((View) progress.getParent()).setVisibility(View.VISIBLE);
		progress.startAnimation(adapter.getSpinner());
	}

	private void hideProgess() {
		progress.clearAnimation();
		((View) progress.getParent()).setVisibility(View.GONE);
	}

	/**
	 * Starts false and is set true after the first successful reply, which guards the single
	 * clearBadge call.
	 */
	private boolean clearBadge = false;
}

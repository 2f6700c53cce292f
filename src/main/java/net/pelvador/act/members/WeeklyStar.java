/*
 * Shows the weekly star ranking with its date range, filled by one request. The first three stars
 * go into a sub adapter and the rest into the ListView's own adapter. The sub adapter is handed to
 * the main one together with the tap listener, so a tap in either opens that member's profile. The
 * title is set again whenever a child screen closes.
 */
package net.pelvador.act.members;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.adpt.WeeklyStarAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class
		WeeklyStar extends TomsFragment {

	/**
	 * adapter1 holds only the top three stars; adapter2 backs the ListView and receives adapter1
	 * through setSubAdapter.
	 */
	private WeeklyStarAdapter adapter1, adapter2;
	private ListView list;
	private TextView period;

	@Override
	public void
	onCreateView(LayoutInflater inflater, ViewGroup parent) {

		View v = inflater.inflate(R.layout.members_weeklystar, parent, true);
		setTitle(R.string.title_weeklystar);

		list = (ListView) v.findViewById(R.id.list);
		period = (TextView) v.findViewById(R.id.period);

		adapter1 = new WeeklyStarAdapter(activity, R.layout.members_weeklystar_item2, null);
		adapter2 = new WeeklyStarAdapter(activity, null);

		list.setAdapter(adapter2);
		list.setOnItemClickListener(listener);

		reqMembers();
	}

	@Override
	public void
	onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void
	onDetachChild() {
		super.onDetachChild();
		setTitle(R.string.title_weeklystar);
	}

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void
		onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TomsMember member = (TomsMember) parent.getItemAtPosition(position);
			goProfile(member.email);
		}
	};

	private Handler handler = new Handler() {
		public void
		handleMessage(Message msg) {

			dismissProgress();
			log(".handler : " + msg);

			try {
				if (msg.what == SesData.RES_CODE_MEMBERS_WEEKLYSTAR) {
					SesData result = (SesData) msg.obj;
					if (result.getRT() == 0) {
						// SD and ED arrive in seconds and are multiplied by 1000 into milliseconds
						// for formatTime.
						long start = result.getBodyLong("SD") * 1000;
						long end = result.getBodyLong("ED") * 1000;
						period.setText(TomsUtil.formatTime("yyyy.MM.dd", start) + "~" + TomsUtil.formatTime("yyyy.MM.dd", end));
						// Added on every successful reply, before any star, so it is always the
						// first entry of adapter2.
						adapter2.add(new TomsMember(""));
						JSONArray stars = result.getBodyArray("ML");
						if (stars != null && stars.length() > 0) {
							// For example, with five stars, indices 0 to 2 go to adapter1, and 3
							// and 4 go to adapter2 after its first entry.
							for (int i = 0; i < stars.length(); i++) {
								JSONObject data = stars.getJSONObject(i);
								TomsMember member = new TomsMember(data.getString("EM"));
								member.fromData(data);
								// the first three go to the sub list
								if (i < 3) adapter1.add(member);
								else adapter2.add(member);
							}
							// Only reached when at least one star arrived; with none, adapter1 is
							// never attached.
							adapter2.setSubAdapter(adapter1, listener);
							list.requestLayout();
						}
					}
				}
			} catch (Exception e) {
				log(".handler : ", e);
			}
		}
	};

	private void
	reqMembers() {
		SesData sd = new SesData(SesData.REQ_CODE_MEMBERS_WEEKLYSTAR);
		sd.setHandler(handler);
		TomsManager.sendData(sd);
	}
}

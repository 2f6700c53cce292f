/*
 * Shows member rankings for the ideal-match game under three tabs: weekly, monthly and all.
 * Choosing a tab sends a ranking request with TP set to 0, 1 or 2. The handler then replaces the
 * list adapter with the members from the reply, in their order. Clicking the first tab in
 * onCreateView makes the first request.
 */
package net.pelvador.act.entertainments;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.adpt.IdealMatchRankingAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdealMatchRanking extends TomsFragment {
	
	private ListView list;
	private ImageView close, bg;
	private RadioGroup tab;
	private IdealMatchRankingAdapter adapter;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.ideal_match_ranking, container, true);
		
		list = (ListView) view.findViewById(R.id.ideal_match_ranking_list);
		close = (ImageView) view.findViewById(R.id.ideal_match_ranking_close);
		tab = (RadioGroup) view.findViewById(R.id.ideal_match_ranking_tab);
		bg = (ImageView) view.findViewById(R.id.ideal_match_ranking_bg);
		
		// The banner keeps a 480:145 ratio to the display width. Multiplying before dividing keeps
		// precision, for example width 1080 gives 156600 / 480 = 326.
		bg.getLayoutParams().height = TomsUtil.getDisplayWidth(context) * 145 / 480;
		
		close.setOnClickListener(click);
		tab.setOnCheckedChangeListener(check);
		
		// Blank spacers are added above and below the rows. A second View is created for the
		// footer because one view cannot be added in two places.
		View empty = new View(context);
		empty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, TomsUtil.getDimenPixel(context, R.dimen.pixel_30)));
		list.addHeaderView(empty);
		empty = new View(context);
		empty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, TomsUtil.getDimenPixel(context, R.dimen.pixel_30)));
		list.addFooterView(empty);
		
		adapter = new IdealMatchRankingAdapter(context, R.layout.ideal_match_ranking_item, new ArrayList<TomsMember>());
		list.setAdapter(adapter);
		
		// Clicking the first tab checks it, which fires the listener and loads the weekly ranking.
		tab.getChildAt(0).performClick();
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ideal_match_ranking_close:
				finish();
				break;
			}
		}
	};
	
	private RadioGroup.OnCheckedChangeListener check = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.ideal_match_ranking_weekly)
				reqMembers(0);
			else if (checkedId == R.id.ideal_match_ranking_monthly)
				reqMembers(1);
			else if (checkedId == R.id.ideal_match_ranking_all)
				reqMembers(2);
		}
	};
	
	private void reqMembers(int tp) {
		SesData data = new SesData(SesData.REQ_CODE_IDEAL_MATCH_RANKING);
		// TP picks the period: 0 weekly, 1 monthly, 2 all.
		data.putBodyVal("TP", tp);
		data.setHandler(handler);
		TomsManager.sendData(data);
		
		log(".reqMembers : " + data);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int code = msg.what;
			
			dismissProgress();
			
			try {
				switch (code) {
				case SesData.RES_CODE_IDEAL_MATCH_RANKING: {
					SesData data = (SesData) msg.obj;
					if (data.getRT() == 0) {
						// A fresh adapter is set for each reply, so switching tabs replaces the
						// rows instead of adding to them.
						adapter = new IdealMatchRankingAdapter(context, R.layout.ideal_match_ranking_item, new ArrayList<TomsMember>());
						list.setAdapter(adapter);

						TomsMember member;
						JSONArray jmems = data.getBodyArray("ML");
						// A missing or empty ML array leaves the list empty.
						if (jmems != null && jmems.length() > 0) {
							for (int i = 0; i < jmems.length(); i++) {
								JSONObject jmem = jmems.getJSONObject(i);
								// Each member is created from its EM field and then filled from
								// the rest of the JSON object.
								member = new TomsMember(jmem.getString("EM"));
								member.fromData(jmem);
								// level holds the 1-based rank
								member.level = i + 1;
								adapter.add(member);
							}
						}
						
						adapter.notifyDataSetChanged();
					}
					break;
				}
				}
			} catch (Exception e) {
				// An error part way through the array is only logged. Rows added before it stay in
				// the adapter.
				log(".handler : ", e);
			}
		}
	};
}

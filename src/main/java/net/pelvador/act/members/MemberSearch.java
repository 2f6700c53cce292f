/*
 * Searches members by a typed keyword, lists the matches and opens a profile when one is tapped.
 * Both the keyboard's search action and the search button send the keyword in a single request and
 * hide the keyboard, and the Handler fills the list from the reply. The adapter is created on the
 * first successful reply. Each later reply clears and refills it, so the list shows only the
 * results of the most recent reply.
 */
package net.pelvador.act.members;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.adpt.MemberAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberSearch extends TomsFragment {
	private ListView list;
	private EditText keyword;
	private Button search;
	private MemberAdapter adapter;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.members_search, container, true);
		setTitle(R.string.title_members_search);

		list = (ListView) v.findViewById(R.id.list);
		keyword = (EditText) v.findViewById(R.id.keyword);
		search = (Button) v.findViewById(R.id.search_member);

		keyword.setOnEditorActionListener(action);
		list.setOnItemClickListener(itemClick);
		search.setOnClickListener(click);
	}

	private void search(String keyword) {
		// The keyword is sent as typed, with no trimming, no empty check and no paging values.
		SesData data = new SesData(SesData.REQ_CODE_MEMBERS_SEARCH);
		data.putBodyVal("SN", keyword);
		data.setHandler(handler);
		TomsManager.sendData(data);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SesData.RES_CODE_MEMBERS_SEARCH) {
				try {
					SesData res = (SesData) msg.obj;
					if (res.getRT() == 0) {
						JSONArray list = res.getBodyArray("ML");
						// The adapter is created lazily, so until the first successful reply the
						// list has no adapter at all.
						if (adapter == null) {
							adapter = new MemberAdapter(context, R.layout.members_contacts2_item, new ArrayList<TomsMember>());
							MemberSearch.this.list.setAdapter(adapter);
						} else {
							adapter.clear();
						}

						for (int i = 0; i < list.length(); i++) {
							JSONObject o = list.getJSONObject(i);
							// Each member starts with an empty email string and gets its fields
							// from fromData.
							TomsMember item = new TomsMember("");
							item.fromData(o);
							adapter.add(item);
						}

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

				} catch (Exception e) {
					log(".handler : ", e);
				}
			}
		}
	};

	private TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (v.getId() == R.id.keyword) {
				log(".onEditorAction : actionId=" + actionId);

				// Only the search action triggers a query. True is returned for every action, so
				// each one counts as handled here.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(keyword.getText().toString());
					hideKeyboard(keyword);
				}
			}
			return true;
		}
	};

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// No footer is added on this screen, so the tapped position maps directly to an
			// adapter item.
			goProfile(adapter.getItem(position).email);
		}
	};

	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			search(keyword.getText().toString());
			hideKeyboard(keyword);
		}
	};
}

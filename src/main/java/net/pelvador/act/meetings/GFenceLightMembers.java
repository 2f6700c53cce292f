/*
 * Lists the members of one geofence, lets the user accept or reject each one, and lets the user
 * delete the fence. onCreateView builds three confirmation alerts and requests the member list for
 * the "id" argument. The members reply replaces gfence.members, rebuilds the adapter and calls
 * setInfo, which shows the fence duration and exposes the activity's delete button. Row buttons
 * store selectedMember and open an alert whose OK sends a confirm request. A confirm reply with TF
 * 1 opens the chat list, and any other TF value reloads the members. A successful delete sets
 * GFenceList.refreshFlag and closes.
 */
package net.pelvador.act.meetings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.pelvador.R;
import net.pelvador.adpt.TomsListAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class GFenceLightMembers extends TomsFragment {
	private TextView date;
	private TextView empty;
	private GFenceListMemberAdapter adapter;
	private ListView list;
	/**
	 * Each alert is created once per view and dismissed in onDetach; its positive button goes to
	 * click, acceptClick or rejectClick.
	 */
	private TomsAlert alertDelete;
	private TomsAlert alertAccept;
	private TomsAlert alertReject;
	private GFence gfence;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup mRoot) {
		View v = inflater.inflate(R.layout.gfence_light_members, mRoot, true);
		date = (TextView) v.findViewById(R.id.gfence_date);
		list = (ListView) v.findViewById(R.id.gfence_list);
		empty = (TextView) v.findViewById(R.id.gfence_list_empty);
		
		alertDelete = new TomsAlert(activity);
		alertDelete.setMessage(R.string.msg_gfence_delete);
		alertDelete.setOnPositiveListener(click);
		
		alertAccept = new TomsAlert(activity);
		alertAccept.setMessage(R.string.msg_gfence_light_accept);
		alertAccept.setOnPositiveListener(acceptClick);
		alertReject = new TomsAlert(activity);
		alertReject.setMessage(R.string.msg_gfence_light_reject);
		alertReject.setOnPositiveListener(rejectClick);

		Bundle b = getArguments();
		if (b.containsKey("id")) {
			gfence = new GFence(b.getLong("id"));
			reqMembers();
		}
	}

	/**
	 * Closes any alert still showing when the fragment detaches.
	 */
	public void onDetach() {
		super.onDetach();
		if (alertDelete != null)
			alertDelete.dismiss();
		if (alertAccept != null)
			alertAccept.dismiss();
		if (alertReject != null)
			alertReject.dismiss();
	}

	public void onDetachChild() {
		// When a child fragment on top closes, the activity's shared delete button is shown again
		// and pointed back at this fragment's listener.
		super.onDetachChild();
		if (gfence != null) {
			activity.gfenceLightDelete.setVisibility(View.VISIBLE);
			activity.gfenceLightDelete.setOnClickListener(click);
		}
	}

	private void reqMembers() {
		log(".reqMembers");
		// Dismissed by the handler when any reply arrives.
		showProgress();
		SesData data = new SesData(SesData.REQ_CODE_GFENCE_MEMBERS);
		data.putBodyVal("FI", gfence.id);
		data.setHandler(handler);
		TomsManager.sendData(data);
	}

	private void setInfo() {
		log(".setInfo");
		if (gfence != null) {
			date.setText(TomsUtil.getString(R.string.gfence_light_members_time,
					gfence.duration(TomsUtil.getString(R.string.gfence_light_time))));
			activity.gfenceLightDelete.setVisibility(View.VISIBLE);
			activity.gfenceLightDelete.setOnClickListener(click);
		} else {
			log(".setInfo : gfence is null");
			finish();
		}
	}

	private void delete() {
		showProgress();
		SesData data = new SesData(SesData.REQ_CODE_GFENCE_DELETE);
		data.putBodyVal("FI", gfence.id);
		data.setHandler(handler);
		TomsManager.sendData(data);
	}

	private void confirmMember(String email, boolean accept) {
		SesData data = new SesData(SesData.REQ_CODE_GFENCE_MEMBERS_CONFIRM);
		data.putBodyVal("FI", gfence.id);
		data.putBodyVal("EM", email);
		// 1 accepts and 0 rejects; the reply echoes TF, and the handler uses it to choose the next
		// step.
		data.putBodyVal("TF", (accept) ? 1 : 0);
		data.setHandler(handler);
		log(".join : " + data);
		TomsManager.sendData(data);
		gfence.userCount += 1;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dismissProgress();
			log(".handler : " + msg);
			try {
				if (msg.what == SesData.RES_CODE_GFENCE) {
					SesData data = (SesData) msg.obj;
					if (data.getRT() == 0) {
						JSONObject g = data.getBody();
						gfence.fromData(g);
						setInfo();
					}
				} else if (msg.what == SesData.RES_CODE_GFENCE_MEMBERS) {
					SesData data = (SesData) msg.obj;
					if (data.getRT() == 0) {
						// The list is cleared before it is refilled, so a reload after a reject
						// does not duplicate rows.
						gfence.members.clear();
						if (data.has("ST"))
							gfence.date = data.getBodyLong("ST") * 1000;
						JSONArray a = data.getBodyArray("PL");
						if (a.length() > 0) {
							for (int i = 0; i < a.length(); i++) {
								JSONObject mm = a.getJSONObject(i);
								TomsMember mb = new TomsMember(mm.getString("EM"));
								mb.fromData(mm);
								gfence.members.add(mb);
							}
						} else {
							// Shown only when the reply holds no members.
							empty.setVisibility(View.VISIBLE);
						}
						// The adapter is built directly over gfence.members.
						adapter = new GFenceListMemberAdapter(activity, gfence.members);
						list.setAdapter(adapter);
						setInfo();
					}
				} else if (msg.what == SesData.RES_CODE_GFENCE_MEMBERS_CONFIRM) {
					SesData data = (SesData) msg.obj;
					// A reply without TF is ignored.
					if (data.getRT() == 0 && data.has("TF")) {
						if (data.getBodyInt("TF") == 1) {
							activity.goMenu("ChatList");
						} else {
							// After a reject, the whole member list is fetched again.
							reqMembers();
						}
					}
				} else if (msg.what == SesData.RES_CODE_GFENCE_DELETE) {
					SesData data = (SesData) msg.obj;
					if (data.getRT() == 0) {
						toast(R.string.msg_deleted);
						GFenceList.refreshFlag = true;
						finish();
					}
				}
			} catch (Exception e) {
				log(".handler", e);
			}
		}
	};

	/**
	 * Handles both the activity's delete button, which opens the confirmation, and that alert's OK
	 * button, which sends the delete request.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_gfence_light_delete:
				alertDelete.show();
				break;
			case R.id.alert_ok:
				alertDelete.dismiss();
				delete();
				break;
			}
		}
	};

	/**
	 * Set by the row buttons before an alert opens and read by the OK listeners below, so it
	 * always refers to the last row whose accept or reject button was tapped.
	 */
	private TomsMember selectedMember;
	private View.OnClickListener acceptClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.alert_ok:
				alertAccept.dismiss();
				confirmMember(selectedMember.email, true);
				break;
			}
		}
	};
	private View.OnClickListener rejectClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.alert_ok:
				alertReject.dismiss();
				confirmMember(selectedMember.email, false);
				break;
			}
		}
	};

	public class GFenceListMemberAdapter extends TomsListAdapter<TomsMember> {
		LayoutInflater inflater;
		ImageManager imgManager;
		/**
		 * Each row button carries its row's TomsMember as its tag, set in getView.
		 */
		View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
				TomsMember p = (TomsMember) v.getTag();
				selectedMember = p;
				switch (v.getId()) {
				case R.id.gfence_accept:
					// The accept message is rebuilt with the member's nickname each time; the
					// reject alert keeps its fixed text.
					alertAccept
							.setMessage(TomsUtil.getString(R.string.msg_gfence_light_accept, p.nickname));
					alertAccept.show();
					break;
				case R.id.gfence_reject:
					alertReject.show();
					break;
				}
			}
		};

		int layout = R.layout.gfence_light_members_item;
		int photoSize;

		public GFenceListMemberAdapter(Context context, List<TomsMember> data) {
			super(context, data);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imgManager = TomsManager.getImageManager();
			photoSize = TomsUtil.getDimenPixel(context, R.dimen.pixel_100);
		}

		public View getView(int position, View view, ViewGroup parent) {
			ListItemViewHolder holder;
			// On inflate, the holder is built and the listeners are attached once; recycled rows
			// reuse the holder.
			if (view == null) {
				view = inflater.inflate(layout, parent, false);
				holder = new ListItemViewHolder();
				holder.accept = (Button) view.findViewById(R.id.gfence_accept);
				holder.reject = (Button) view.findViewById(R.id.gfence_reject);
				holder.photo = (PhotoView) view.findViewById(R.id.gfence_photo);
				holder.name = (TextView) view.findViewById(R.id.gfence_name);
				holder.accept.setOnClickListener(click);
				holder.reject.setOnClickListener(click);
				view.setTag(holder);
			} else {
				holder = (ListItemViewHolder) view.getTag();
			}
			TomsMember g = getItem(position);
			imgManager.getProfileThumb(g.email, g.photo, holder.photo, photoSize);
			holder.name.setText(g.nickname);
			// Tags are reset on every bind, so a recycled row's buttons act on the member now
			// shown in that row.
			holder.accept.setTag(g);
			holder.reject.setTag(g);
			return view;
		}

		class ListItemViewHolder {
			TextView name;
			Button accept;
			Button reject;
			PhotoView photo;
		}
	}
}

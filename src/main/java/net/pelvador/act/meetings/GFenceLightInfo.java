/*
 * Shows one geofence of another member, loaded from the server by the id passed in the arguments,
 * and lets the user ask to join it. onCreateView binds the views and, when an "id" is present,
 * sends an info request. The handler fills the GFence from the reply and calls setInfo to render
 * it. The join button sends a join request; on success the handler updates the local count and
 * joined flag and renders again, and a members-exceeded result shows a toast instead.
 */
package net.pelvador.act.meetings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.net.SesData;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsFragment;

import org.json.JSONObject;

public class GFenceLightInfo extends TomsFragment {
	private TextView statusMsg;
	private TextView name;
	private TextView place;
	private TextView memberCount;
	private PhotoView photo;
	private Button join;
	private Button joined;
	private ImageView close;
	/**
	 * Created in onCreateView from the "id" argument, then filled in by the info reply; it stays
	 * null when no "id" was passed.
	 */
	private GFence gfence;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup mRoot) {
		View v = inflater.inflate(R.layout.gfence_light_info, mRoot, true);
		close = (ImageView) v.findViewById(R.id.gfence_close);
		join = (Button) v.findViewById(R.id.gfence_join);
		joined = (Button) v.findViewById(R.id.gfence_joined);
		statusMsg = (TextView) v.findViewById(R.id.gfence_msg);
		name = (TextView) v.findViewById(R.id.gfence_name);
		photo = (PhotoView) v.findViewById(R.id.gfence_photo);
		place = (TextView) v.findViewById(R.id.gfence_place);
		memberCount = (TextView) v.findViewById(R.id.gfence_member_count);

		close.setOnClickListener(click);
		Bundle b = getArguments();
		// Without an "id" key no request is sent, so only the close button is wired.
		if (b.containsKey("id")) {
			gfence = new GFence(b.getLong("id"));
			reqInfo();
		}
	}

	/**
	 * Shared by close, join, joined and the status text; join is only wired inside setInfo, so it
	 * cannot fire before the info reply has been rendered.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.gfence_close:
				finish();
				break;
			case R.id.gfence_join:
				join();
				break;
			}
		}
	};

	private void reqInfo() {
		SesData data = new SesData(SesData.REQ_CODE_GFENCE);
		// "FI" carries the fence id; the join request uses the same key.
		data.putBodyVal("FI", gfence.id);
		data.setHandler(handler);
		TomsManager.sendData(data);
	}

	private void setInfo() {
		log(".setInfo");
		// nothing to show for the user's own fence
		if (gfence.member.email.equals(TomsManager.me.email))
			return;
		if (gfence != null) {
			setTitle(gfence.title);
			join.setOnClickListener(click);
			joined.setOnClickListener(click);
			statusMsg.setOnClickListener(click);
			name.setText(gfence.member.nickname + " [" + gfence.duration(TomsUtil.getString(R.string.gfence_light_time))
					+ "]");
			place.setText(gfence.placeName);
			memberCount.setText(TomsUtil.getString(R.string.gfence_light_count, gfence.userCount));
			TomsManager.getImageManager().getProfile(gfence.member.email, gfence.member.photo, photo,
					TomsUtil.getDimenPixel(context, R.dimen.pixel_289), TomsUtil.getDimenPixel(context, R.dimen.pixel_241),
					TomsUtil.getDimenPixel(context, R.dimen.pixel_22));

			// Exactly one of the two buttons is visible at a time.
			if (gfence.joined) {
				join.setVisibility(View.GONE);
				joined.setVisibility(View.VISIBLE);
			} else {
				join.setVisibility(View.VISIBLE);
				joined.setVisibility(View.GONE);
			}
			// A rejected fence shows the rejected text even if joined is also set.
			if (gfence.rejected) {
				statusMsg.setText(TomsUtil.getString(R.string.gfence_light_rejected));
			} else if (gfence.joined) {
				statusMsg.setText(TomsUtil.getString(R.string.gfence_light_joined));
			} else {
				statusMsg.setText(TomsUtil.getString(R.string.gfence_light_join));
			}
		} else {
			log(".setInfo : gfence is null");
			finish();
		}
	}

	private void join() {
		SesData data = new SesData(SesData.REQ_CODE_GFENCE_JOIN);
		data.putBodyVal("FI", gfence.id);
		// Fixed flag values sent with every join request.
		data.putBodyVal("EF", 1);
		data.putBodyVal("PF", 0);
		data.setHandler(handler);
		log(".join : " + data);
		TomsManager.sendData(data);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for every message this handler receives, whatever its code.
			dismissProgress();
			log(".handler : " + msg);
			try {
				if (msg.what == SesData.RES_CODE_GFENCE) {
					SesData data = (SesData) msg.obj;
					// A reply with a nonzero result code is ignored without feedback.
					if (data.getRT() == 0) {
						JSONObject g = data.getBody();
						gfence.fromData(g);
						setInfo();
					}
				} else if (msg.what == SesData.RES_CODE_GFENCE_JOIN) {
					SesData data = (SesData) msg.obj;
					if (data.getRT() == 0) {
						// The count is raised locally instead of being requested again, so a
						// displayed 3 becomes 4.
						gfence.userCount += 1;
						gfence.joined = true;
						setInfo();
					} else if (data.getRT() == SesData.RESULT_GFENCE_MEMBERS_EXCEEDED) {
						toast(R.string.err_gfence_join);
					}
				}
			} catch (Exception e) {
				// Parse or cast failures are only logged, and the fragment stays open.
				log(".handler", e);
			}
		}
	};
}

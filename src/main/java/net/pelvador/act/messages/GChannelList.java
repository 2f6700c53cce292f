/*
 * Lists group channels from the server and marks the one the user is in, whose id is cached in
 * channelId from GChannelManager. Tapping a channel opens its room. For a non-premium user, a full
 * channel other than the current one shows an alert instead, and its OK button leads to billing
 * items. The leave button sends a join request for channel 0; on success the stored channel
 * becomes 0 and the list is fetched again. join2 runs a channel found by title through the same
 * check.
 */
package net.pelvador.act.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.adpt.GChannelAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.msg.GChannel;
import net.pelvador.msg.GChannelManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class GChannelList extends TomsFragment {

	private TomsAlert confirm;
	private ListView list;
	private GChannelAdapter adapter;

	/**
	 * Id of the current channel as last known here; after a child screen closes it is compared
	 * with GChannelManager to decide whether to fetch the list again.
	 */
	private long channelId;
	private Button channel0;

	@Override
	public void
	onCreateView(LayoutInflater inflater, ViewGroup parent) {

		View v = inflater.inflate(R.layout.gchannel_list, parent, true);
		setTitle(R.string.title_gchannels);

		channelId = GChannelManager.getChannel();
		adapter = new GChannelAdapter(context, new ArrayList<GChannel>());

		confirm = new TomsAlert(activity);
		confirm.setMessage(R.string.err_gchannel_full);
		confirm.setOnPositiveListener(click);

		channel0 = (Button) v.findViewById(R.id.gchannel_0);
		channel0.setOnClickListener(click);
		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(itemClick);
		list.setAdapter(adapter);

		// The leave button is hidden when the user is in no channel.
		if (GChannelManager.getChannel() == 0)
			channel0.setVisibility(View.GONE);

		reqChannels();
	}

	@Override
	public void
	onDetachChild() {
		super.onDetachChild();

		long oldChannelId = GChannelManager.getChannel();
		// If the stored channel changed while a child screen was open, the list is fetched again
		// to move the mark.
		if (channelId != oldChannelId) {
			channelId = oldChannelId;
			reqChannels();
		}
		if (confirm != null) confirm.dismiss();
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void
		onClick(View v) {

			// click serves both the leave button and the alert's OK button, told apart by view id.
			if (v.getId() == R.id.gchannel_0) {
				setChannel(0);
				channel0.setVisibility(View.GONE);
			}
			else if (v.getId() == R.id.alert_ok)
			{
				confirm.dismiss();
				goFragment(BillingItems.class);
			}
		}
	};

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void
		onItemClick(AdapterView<?> parent, View view, int position, long id) {

			log(".onItemClick : " + position);
			GChannel channel = (GChannel) parent.getItemAtPosition(position);

			// full channels are open only to premium members
			if (channel.id != channelId
					&& channel.memberCount >= 100
					&& !TomsManager.premium()) {
				// For example, a non-premium user on channel 3 who taps channel 5 with 120 members
				// gets the alert; the same tap on channel 5 with 99 members joins.
				showAlert();
			}
			else join(channel);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void
		handleMessage(Message msg) {

			try {
				if (msg.what == SesData.RES_CODE_GCHANNEL_LIST) {
					SesData result = (SesData) msg.obj;
					JSONArray chs = result.getBodyArray("CL");
					// Cleared even when CL is missing, so a reply without it leaves the list
					// empty.
					adapter.clear();
					if (chs != null) {
						for (int i = 0; i < chs.length(); i++) {
							JSONObject chn = chs.getJSONObject(i);
							GChannel channel = new GChannel(0);
							channel.fromData(chn);
							adapter.add(channel);
						}
					}
					setSelection(channelId);
					adapter.notifyDataSetChanged();
				}
				else if (msg.what == SesData.RES_CODE_GCHANNEL_JOIN) {
					SesData result = (SesData) msg.obj;
					if (result.getRT() == 0) {
						// This class sends the join request only through setChannel(0), so success
						// means the user left; 0 is stored here and in GChannelManager.
						channelId = 0;
						GChannelManager.setChannel(channelId);
						list.clearChoices();
						reqChannels();
					} else {
						toast(R.string.err_gchannel_join);
					}
				}
			} catch (Exception e) {
				log(".handleMessage : ", e);
			}

			// Reached for every reply, which closes the progress shown by setChannel.
			dismissProgress();
		}
	};

	private void
	setSelection(long channelId) {

		// Ids of 0 or less, or of 100000 and up, mark no row and leave the field unchanged.
		if (channelId <= 0 || channelId >= 100000) return;

		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).id == channelId) {
				list.setSelection(i);
				list.setItemChecked(i, true);
				break;
			}
		}

		this.channelId = channelId;
	}

	private void
	join(GChannel channel) {

		if (channel == null || channel.id <= 0) {
			// A null or non-positive channel means leaving, which goes through the leave button's
			// click path.
			channel0.performClick();
		}
		else {
			Bundle param = new Bundle();
			param.putParcelable("ch", channel);
			goFragment(GChannelRoom.class, param);

			// After a join there is a channel to leave, so the leave button is shown.
			channel0.setVisibility(View.VISIBLE);
		}
	}

	public void
	join2(GChannel channel) {

		// Uses the member count of the listed copy; a channel not in the list skips the check and
		// is joined.
		for (int i = 0; i < adapter.getCount(); i++) {
			GChannel c = adapter.getItem(i);
			if (c.id == channel.id) {
				if (c.id != channelId
						&& c.memberCount >= 100
						&& !TomsManager.premium()) {
					showAlert();
					return;
				}
				break;
			}
		}

		join(channel);
	}

	private void
	reqChannels() {

		SesData sd = new SesData(SesData.REQ_CODE_GCHANNEL_LIST);
		sd.setHandler(handler);
		TomsManager.sendData(sd);
	}

	private void
	setChannel(int channel) {

		showProgress();

		SesData sd = new SesData(SesData.REQ_CODE_GCHANNEL_JOIN);
		sd.putBodyVal("CN", channel);
		sd.setHandler(handler);
		TomsManager.sendData(sd);
	}

	private void
	showAlert() {

		confirm.show();
		// The list is fetched again each time the alert is shown.
		reqChannels();
	}
}

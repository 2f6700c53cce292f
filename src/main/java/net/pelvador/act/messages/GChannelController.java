/*
 * Lets the user type a channel title and ask the server to move there, with the screen locked to
 * portrait while it is open. On a successful reply that carries a channel number, it builds the
 * channel from the reply body and closes itself. It then passes the channel to the channel list
 * that opened it, whose join2 applies its membership check. The close button just finishes the
 * screen.
 */
package net.pelvador.act.messages;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.msg.GChannel;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

public class
		GChannelController extends TomsFragment {

	private Button close, go;
	private EditText title;

	@Override
	public void
	onCreateView(LayoutInflater inflater, ViewGroup parent) {

		View v = inflater.inflate(R.layout.gchannel_controller, parent, true);
		setTitle(R.string.title_gchannels);
		// Locked here and set back to user rotation in onDestroy.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		close = (Button) v.findViewById(R.id.gchannel_close);
		title = (EditText) v.findViewById(R.id.gchannel_title);
		go = (Button) v.findViewById(R.id.gchannel_move);

		close.setOnClickListener(click);
		go.setOnClickListener(click);
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void
		onClick(View v) {
			if (v.getId() == R.id.gchannel_move) {
				Editable text = title.getText();
				// A null or empty title gets an error toast and sends no request.
				if (TomsUtil.isNullOrEmpty(text)) {
					toast(R.string.err_gchannel_title);
				}
				else join(text.toString());
			}
			else if (v.getId() == R.id.gchannel_close) {
				finish();
			}
		}
	};

	@Override
	public void
	onDestroy() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		super.onDestroy();
	}

	private void
	join(String channelTitle) {

		showProgress();

		SesData sd = new SesData(SesData.REQ_CODE_GCHANNEL_MOVE);
		sd.putBodyVal("CT", channelTitle);
		sd.setHandler(handler);
		TomsManager.sendData(sd);
	}

	private Handler handler = new Handler() {
		@Override
		public void
		handleMessage(Message msg) {

			try {
				if (msg.what == SesData.RES_CODE_GCHANNEL_MOVE) {
					SesData result = (SesData) msg.obj;
					// Success needs both RT 0 and a CN field; any other reply shows the join error
					// toast and closes the progress.
					if (result.getRT() == 0 && result.has("CN")) {
						GChannel channel = new GChannel(result.getBodyInt("CN"));
						channel.fromData(result.getBody());
						// finish() runs before join2, so the list screen handles the channel after
						// this screen is closed.
						finish();
						((GChannelList) parent).join2(channel);
						return;
					} else {
						toast(R.string.err_gchannel_join);
					}
				}
			} catch (Exception e) {
				log(".handler", e);
			}

			dismissProgress();
		}
	};
}

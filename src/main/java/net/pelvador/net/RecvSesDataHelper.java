package net.pelvador.net;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

import net.pelvador.app.TomsManager;
import net.pelvador.msg.ChatManager;
import net.pelvador.msg.GChannelManager;
import net.pelvador.obj.TomsObject;

public class RecvSesDataHelper extends TomsObject implements IRecvDataHelper {

	WaitM waitM;

	public void setWaitM(WaitM waitM) {
		this.waitM = waitM;
	}

	@Override
	public void beforeSend(ISendData isd, int netType) {
	}

	@Override
	public void afterSend(ISendData isd) {

		if (isd.isRequest()) {
			// Registered so afterRecv can match the response by its pair key.
			waitM.put(isd);
		}
	}

	@Override
	public void afterRecv(IRecvData ird) {

		SesData rd = (SesData) ird;
		int rt = 0;

		final short type = rd.getType();
		final short flag = rd.getFlag();

		// Types above 1000 carry RT; RT 9997 sends a status request, and the frame is still
		// dispatched below.
		if (type > 1000 && type != 9992) {
			rt = rd.getRT();
			if (rt == 9997) {
				TomsManager.sendData(new SesData(9991));

				log(".afterRecv" + " : " + "CHECK CONNECTION");
			}
		}

		if (type == 0) {
			return;
		}
		else if (type == 9991) { // status request
			SesData send = new SesData(9992);
			// Echoes the request flag so the peer can pair the response.
			send.setFlag(flag);
			TomsManager.sendData(send);
			return;
		}
		else if (type == 9992) { // status response
			rt = rd.getRT();
			if (rt == 9997) {
				log(".afterRecv" + " : " + "DISCONNECTED");
			}
			return;
		}

		// NOTI - MEMBER & GFENCE, CHAT
		else if (type == 2001) {
			ChatManager.notiReceived(rd);
			return;
		}
		else if (type == 2011
				|| type == 2021
				|| type == 2031) {

			TomsManager.notiMember(rd);
			return;
		}
		else if (type == 2051
				|| type == 2061
				|| type == 2071
				|| type == 2081) {

			TomsManager.notiGFence(rd);
			return;
		}
		else if (type == 2121) {
			TomsManager.notiGame(rd);
			return;
		}

		// CHAT - SENT, RECEIVED, READ
		else if (type == 1242) {
			// 1242 and 1252 do not return, so they also go through response matching.
			ChatManager.confirm(rd);
		}
		else if (type == 1252) {
			ChatManager.receive(rd);
		}
		else if (type == 1261) {
			ChatManager.markRead(rd);
			return;
		}

		// GROUP CHANNELS
		else if (type == 2101) {
			GChannelManager.addChannelMsg(rd);
			return;
		}
		else if (type == 2131 || type == 2141) {
			// acknowledge with the paired response type
			SesData send = new SesData(type + 1);
			send.setFlag(rd.getFlag());
			send.putBodyVal("RT", 0);
			TomsManager.sendData(send);
			return;
		}

		if (rd.isResponse()) {
			String key = rd.guessPairKey();
			// pull removes the pending request; a response with no waiting request is ignored.
			SesData sd = (SesData) waitM.pull(key);

			if (sd != null) {
				sd.releaseTimer();
				Handler hdlr = sd.getHandler();
				if (hdlr != null) {
					Message mes = hdlr.obtainMessage();
					mes.what = type;
					mes.obj = rd;
					hdlr.sendMessage(mes);
				}
				SesData.SesMonitor mon = sd.getMonitor();
				if (mon != null) {
					// Wakes the thread blocked in sendSync.
					synchronized (mon) {
						mon.response = rd;
						mon.notify();
					}
				}
			}
		}
	}

	@Override
	public IRecvData parse(ByteBuffer bbuf) throws Exception {

		short type, flag;
		int bodylen;

		// header: type(2) + flag(2) + body length(4)
		if (bbuf.remaining() < 8) {
			return null;
		}

		type = bbuf.getShort();
		flag = bbuf.getShort();
		bodylen = bbuf.getInt();

		if (bbuf.remaining() < bodylen) {
			return null;
		}

		String bodytext = null;

		if (bodylen > 0) {
			byte[] arr = new byte[bodylen];
			bbuf.get(arr, 0, bodylen);
			// A zero length leaves the body text unset.
			bodytext = new String(arr, 0, bodylen, "UTF-8");
		}

		SesData parsed = new SesData(type);
		parsed.setFlag(flag);
		parsed.setBodyLen(bodylen);

		if (bodytext != null) {
			parsed.setBodyText(bodytext);
		}

		return parsed;
	}
}

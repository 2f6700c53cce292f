/*
 * Implements IRecvDataHelper for SesData frames. parse decodes an 8-byte header and a UTF-8 body
 * in the buffer's byte order, which RecvQ sets to big-endian. afterSend registers each request
 * with waitM so afterRecv can later pair its response. afterRecv dispatches by type code: it
 * answers connection checks, forwards notifications and chat or channel events to managers,
 * acknowledges some notifications, and otherwise delivers responses to the waiting request's
 * Handler and monitor. setWaitM must be called before any request is sent.
 */
package net.pelvador.net;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

import net.pelvador.app.TomsManager;
import net.pelvador.msg.ChatManager;
import net.pelvador.msg.GChannelManager;
import net.pelvador.obj.TomsObject;

public class RecvSesDataHelper extends TomsObject implements IRecvDataHelper {

	/**
	 * Pending sent requests, looked up by pair key; null until setWaitM.
	 */
	WaitM waitM;

	public void setWaitM(WaitM waitM) {
		this.waitM = waitM;
	}

	@Override
	public void beforeSend(ISendData isd, int netType) {
	}

	@Override
	public void afterSend(ISendData isd) {

		// Only requests are registered; sent responses await nothing.
		if (isd.isRequest()) {
			waitM.put(isd);
		}
	}

	@Override
	public void afterRecv(IRecvData ird) {

		// Every received object must be a SesData; parse here only builds SesData.
		SesData rd = (SesData) ird;
		int rt = 0;

		final short type = rd.getType();
		final short flag = rd.getFlag();

		// For types above 1000 other than RES_CODE_CONNECTION, a RESULT_TIMEOUT result also
		// triggers a connection check; dispatch below still runs.
		if (type > 1000 && type != SesData.RES_CODE_CONNECTION) {
			rt = rd.getRT();
			if (rt == SesData.RESULT_TIMEOUT) {
				TomsManager.sendData(new SesData(SesData.REQ_CODE_CONNECTION));

				log(".afterRecv" + " : " + "CHECK CONNECTION");
			}
		}

		// Type 0 is ignored.
		if (type == 0) {
			return;
		}
		else if (type == SesData.REQ_CODE_CONNECTION) { // status request
			SesData send = new SesData(SesData.RES_CODE_CONNECTION);
			// The reply carries the request's flag so the peer can pair it.
			send.setFlag(flag);
			TomsManager.sendData(send);
			return;
		}
		else if (type == SesData.RES_CODE_CONNECTION) { // status response
			rt = rd.getRT();
			if (rt == SesData.RESULT_TIMEOUT) {
				log(".afterRecv" + " : " + "DISCONNECTED");
			}
			return;
		}

		// NOTI - MEMBER & GFENCE, CHAT
		else if (type == SesData.REQ_CODE_NOTI_MESSAGE) {
			ChatManager.notiReceived(rd);
			return;
		}
		else if (type == SesData.REQ_CODE_NOTI_VISITOR
				|| type == SesData.REQ_CODE_NOTI_CONTACT1
				|| type == SesData.REQ_CODE_NOTI_CONTACT3) {

			TomsManager.notiMember(rd);
			return;
		}
		else if (type == SesData.REQ_CODE_NOTI_GFENCE_MEMBER
				|| type == SesData.REQ_CODE_NOTI_GFENCE_COMMENT
				|| type == SesData.REQ_CODE_NOTI_GFENCE_NEARBY
				|| type == SesData.REQ_CODE_NOTI_GFENCE_UPDATE) {

			TomsManager.notiGFence(rd);
			return;
		}
		else if (type == SesData.REQ_CODE_NOTI_IDEAL_MATCH) {
			TomsManager.notiGame(rd);
			return;
		}

		// CHAT - SENT, RECEIVED, READ
		else if (type == SesData.RES_CODE_MESSAGE_SEND) {
			// No return here, so a response also goes on to the waiting-request lookup below.
			ChatManager.confirm(rd);
		}
		else if (type == SesData.RES_CODE_MESSAGE_REQUEST) {
			ChatManager.receive(rd);
		}
		else if (type == SesData.REQ_CODE_MESSAGE_READ) {
			ChatManager.markRead(rd);
			return;
		}

		// GROUP CHANNELS
		else if (type == SesData.REQ_CODE_GCHANNEL_MSG_RECEIVE) {
			GChannelManager.addChannelMsg(rd);
			return;
		}
		else if (type == SesData.REQ_CODE_NOTI_TODAYS_MATCH || type == SesData.REQ_CODE_NOTI_EVENT_GIFTBOX) {
			// acknowledge with the paired response type
			SesData send = new SesData(type + 1);
			// The flag is copied so the acknowledgement pairs with the notification.
			send.setFlag(rd.getFlag());
			send.putBodyVal("RT", 0);
			TomsManager.sendData(send);
			return;
		}

		// Frames not returned above reach here; only responses are matched against waitM.
		if (rd.isResponse()) {
			String key = rd.guessPairKey();
			SesData sd = (SesData) waitM.pull(key);

			if (sd != null) {
				// Once its response is found, the request's timer is released before delivery.
				sd.releaseTimer();
				Handler hdlr = sd.getHandler();
				if (hdlr != null) {
					// The handler gets the response type in what and the response in obj.
					Message mes = hdlr.obtainMessage();
					mes.what = type;
					mes.obj = rd;
					hdlr.sendMessage(mes);
				}
				SesData.SesMonitor mon = sd.getMonitor();
				if (mon != null) {
					// Setting the response and notifying under the monitor's lock wakes sendSync.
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

		// Once the header is read, a null return leaves the position 8 bytes further on; RecvQ
		// rewinds to its mark. Example: bodylen 20 with 5 body bytes present returns null.
		type = bbuf.getShort();
		flag = bbuf.getShort();
		bodylen = bbuf.getInt();

		if (bbuf.remaining() < bodylen) {
			return null;
		}

		String bodytext = null;

		// With a zero-length body, no body text is set.
		if (bodylen > 0) {
			byte[] arr = new byte[bodylen];
			bbuf.get(arr, 0, bodylen);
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

/*
 * Keeps the state of the current group channel: its id, cached from settings, a rolling history of
 * up to 200 messages, and one Handler that gets each new message. Incoming channel messages, push
 * notices and channel changes all become Msg entries through the private addChannelMsg, which
 * trims the history and forwards each entry to the handler when one is set. send passes an
 * outgoing message to the session layer and appends it to the same history.
 */
package net.pelvador.msg;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;

public class GChannelManager {
	/**
	 * Only one receiver at a time; receiverClass records the class that set it.
	 */
	private static Handler receiver;
	private static Class<?> receiverClass;

	public static final int CHANNEL_MAX_COUNT = 100000;
	public static final int CHANNEL_MEMBER_MAX_COUNT = 100;
	public static final int CHANNEL_MSG_MAX_COUNT = 200;

	/**
	 * -1 means not yet read from settings.
	 */
	private static long channelId = -1;

	public static ArrayList<Msg> channelMsgs = new ArrayList<Msg>();

	/**
	 * 리시버에 메시지 전송 및 이력 관리
	 * 
	 * @param msg
	 */
	private static void addChannelMsg(Msg msg) {
		channelMsgs.add(msg);

		// Oldest entries are dropped from the front; adding a 201st entry removes the first.
		while (channelMsgs.size() > CHANNEL_MSG_MAX_COUNT)
			channelMsgs.remove(0);

		Message message = new Message();
		message.what = SesData.RES_CODE_GCHANNEL_MSG_RECEIVE;
		message.obj = msg;

		if (receiver != null)
			receiver.sendMessage(message);
	}

	/**
	 * 채널의 변경 사항을 로그 및 이력 관리
	 * 
	 * @param channel
	 */
	public static void addChannelMsg(GChannel channel) {
		setChannel(channel.id);

		// The channel id as text becomes the message id.
		Msg msg = new Msg(channel.id + "");
		msg.type = Msg.TYPE_NOTI;
		msg.message = TomsUtil.getString(R.string.gchannel_changed, channel.title);

		addChannelMsg(msg);
	}

	public static void addChannelMsg(SesData data) {
		int type = data.getType();

		// 2101 is a channel chat message with an empty id. The listed push types become TYPE_PUSH
		// notices, and other types are ignored.
		if (type == SesData.REQ_CODE_GCHANNEL_MSG_RECEIVE) {
			Msg msg = new Msg("");
			msg.type = Msg.TYPE_RECEIVE;
			msg.fromData(data);

			addChannelMsg(msg);
		} else if (type == SesData.REQ_CODE_NOTI_MESSAGE || type == SesData.REQ_CODE_NOTI_CONTACT1 || type == SesData.REQ_CODE_NOTI_CONTACT3 || type == SesData.REQ_CODE_NOTI_VISITOR || type == SesData.REQ_CODE_NOTI_GFENCE_MEMBER || type == SesData.REQ_CODE_NOTI_GFENCE_COMMENT
				|| type == SesData.REQ_CODE_NOTI_GFENCE_NEARBY || type == SesData.REQ_CODE_NOTI_GFENCE_UPDATE || type == SesData.REQ_CODE_NOTI_PROFILE_UPDATED || type == SesData.REQ_CODE_NOTI_IDEAL_MATCH) {
			// PushManager builds the notice text from the type and body.
			PushInfo info = PushManager.getInfo(data.getType(), data.getBody());

			Msg msg = new Msg("");
			msg.type = Msg.TYPE_PUSH;
			msg.message = info.text;
			msg.sendTime = System.currentTimeMillis();

			addChannelMsg(msg);
		}
	}

	public static long getChannel() {
		try {
			// Read once and cached; a stored value of another type returns 0 and leaves -1, so the
			// next call reads the setting again.
			if (channelId < 0)
				channelId = TomsManager.getSettings().getLong(TomsSettings.SettingKey.GchannelNo, 0);
		} catch (ClassCastException ex) {
			return 0;
		}

		return channelId;
	}

	public static void setChannel(long cn) {
		// Settings are written first, then the cache.
		TomsManager.getSettings().set(TomsSettings.SettingKey.GchannelNo, cn);

		channelId = cn;
	}

	public static void setReceiver(Handler handler, Class<?> clss) {
		// a null handler only clears the receiver registered by the same class
		if (handler == null && !clss.equals(receiverClass))
			return;

		GChannelManager.receiver = handler;
		receiverClass = clss;
	}

	/**
	 * 메시지 전송
	 * 
	 * @param msg
	 *            전송할 메시지
	 */
	public static void send(Msg msg) {
		if (msg != null) {
			short flag = SesData.getRandomFlag();

			SesData sendData = new SesData(SesData.REQ_CODE_GCHANNEL_MSG_SEND);
			sendData.setFlag(flag);

			sendData.putBodyVal("MT", msg.msgType);
			sendData.putBodyVal("MS", msg.message);

			// The server's reply goes to the current receiver when one is set.
			if (receiver != null)
				sendData.setHandler(receiver);

			log(".send : data=" + sendData);

			TomsManager.sendData(sendData);

			// Outgoing messages join the history without being trimmed or posted to the receiver;
			// the next incoming message trims it.
			channelMsgs.add(msg);
		} else
			log(".send :  insert failed");
	}

	protected static void log(String message) {
		if (TomsManager.showLogs)
			TomsLog.log(GChannelManager.class, message);
	}

	protected static void log(String message, Throwable ex) {
		TomsLog.log(GChannelManager.class, message, ex);
	}
}

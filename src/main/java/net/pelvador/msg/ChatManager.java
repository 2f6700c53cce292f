/*
 * Carries one-to-one chat traffic between the session layer and the local database. send stores a
 * message, bumps its room, and sends it under a random flag kept in pendings; confirm later finds
 * it by that flag to record the result. receive stores an incoming message, asks for the next one
 * with request, and either wakes the Handler registered for that room or raises a notification.
 * Handlers live per room id in receivers, which addHandler, removeHandler and markRead access
 * under its lock; the remaining methods handle read receipts, room cleanup and table queries.
 */
package net.pelvador.msg;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

import net.pelvador.act.Main;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;

/**
 * 개인 또는 그룹간 메시지 송수신을 담당
 */
public class ChatManager {
	/**
	 * Sent messages keyed by the flag sent with them; confirm looks them up by the reply's flag.
	 */
	private static HashMap<Short, Msg> pendings = new HashMap<Short, Msg>();
	/**
	 * Room id to the Handler that reacts to that room's events.
	 */
	private static HashMap<String, Handler> receivers = new HashMap<String, Handler>();

	public static void notiReceived(SesData data) {
		// Acknowledges a notice by echoing its flag with RT 0, then sends a request with an empty
		// MI.
		SesData response = new SesData(SesData.RES_CODE_NOTI_MESSAGE);
		response.putBodyVal("RT", 0);
		response.setFlag(data.getFlag());

		TomsManager.sendData(response);

		request("");
	}

	public static void addHandler(String roomId, Handler handler) {
		synchronized (receivers) {
			receivers.put(roomId, handler);
		}
	}

	public static void removeHandler(String roomId) {
		synchronized (receivers) {
			receivers.remove(roomId);
		}
	}

	public static void request(String msgId) {
		SesData request = new SesData(SesData.REQ_CODE_MESSAGE_REQUEST);
		request.putBodyVal("MI", msgId);

		TomsManager.sendData(request);
	}

	/**
	 * 메시지 전송
	 * 
	 * @param msg
	 *            전송할 메시지
	 */
	public static void send(Msg msg) {
		// Only a message that was stored is processed; the Chat update bumps update_date, or
		// creates the room row if it is missing.
		if (msg != null && msg.insert()) {
			// 전송이 완료 되기 전에 리스트에 우선 표출하기 위해 update_date 변경
			new Chat(msg.roomId).update();

			// TYPE_ERROR messages are stored locally and never sent.
			if (msg.type == Msg.TYPE_ERROR)
				return;

			// The flag ties the server's reply to this message in pendings.
			short flag = SesData.getRandomFlag();

			pendings.put(flag, msg);

			SesData sendData = new SesData(SesData.REQ_CODE_MESSAGE_SEND);
			sendData.setFlag(flag);

			sendData.putBodyVal("EM", msg.roomId);
			sendData.putBodyVal("MT", msg.msgType);
			sendData.putBodyVal("MS", msg.message);

			log(".send : data=" + sendData);

			TomsManager.sendData(sendData);
		} else
			log(".send :  insert failed");
	}

	public static void receive(SesData data) {
		// Handles only replies with RT 0 and a non-empty MI; anything else is ignored.
		if (data.getRT() == 0 && !TomsUtil.isNullOrEmpty(data.getBodyString("MI"))) {
			Msg msg = new Msg(data.getBodyString("MI"));
			msg.type = Msg.TYPE_RECEIVE;
			msg.fromData(data);
			// The sender's record is updated before the message is stored.
			msg.sender.update();

			if (msg.insert()) {
				SesData noti = new SesData(SesData.REQ_CODE_NOTI_MESSAGE);

				noti.putBodyVal("EM", msg.sender.email);
				noti.putBodyVal("NN", msg.sender.nickname);
				noti.putBodyVal("MI", msg.msgId);

				// With a handler registered for the room, that handler reloads and a notification
				// is shown only when the screen is off or Main is not visible; otherwise the
				// room's update_date is bumped and a notification is always shown.
				if (!TomsUtil.isNullOrEmpty(msg.roomId) && receivers.containsKey(msg.roomId)) {
					receivers.get(msg.roomId).sendEmptyMessage(SesData.RES_CODE_MESSAGE_REQUEST);

					if (!TomsManager.getPowerManager().isScreenOn() || !Main.visible)
						TomsManager.notiMessage(noti);
				} else {
					new Chat(msg.roomId).update();
					TomsManager.notiMessage(noti);
				}

			} else {
				log(".receive : fail to insert msg " + data);
			}

			// The id is sent back with request even when the insert failed.
			request(msg.msgId);
		}
	}

	/**
	 * 메시지 전송 결과 리턴 핸들러
	 * 
	 * @param data
	 */
	public static void confirm(SesData data) {
		Msg msg = pendings.get(data.getFlag());

		if (msg != null) {
			// On RT 0 the server id MI is applied and ST is scaled by 1000 from seconds to
			// milliseconds, so ST 5 becomes 5000; otherwise the message keeps its own id and time
			// with the other pair of flags.
			if (data.getRT() == 0)
				msg.update(data.getBodyString("MI"), data.getBodyLong("ST") * 1000, true, false);
			else
				msg.update(msg.msgId, msg.sendTime, false, true);

			if (!TomsUtil.isNullOrEmpty(msg.roomId) && receivers.containsKey(msg.roomId))
				receivers.get(msg.roomId).obtainMessage(SesData.RES_CODE_MESSAGE_SEND, data).sendToTarget();
		} else
			log(".confirm : msg is null, " + data.getFlag());
	}

	public static void notifyRead(String email, String msgId) {
		SesData noti = new SesData(SesData.REQ_CODE_MESSAGE_READ);
		noti.putBodyVal("EM", email);
		noti.putBodyVal("MI", msgId);

		TomsManager.sendData(noti);
	}

	/**
	 * 메시지 읽음 통보 메세지를 처리
	 * 
	 * @param data
	 */
	public static void markRead(final SesData data) {
		log(".markRead : " + data);

		if (data != null) {
			// Loading and marking the message runs on its own thread, and the reply is sent from
			// there.
			new Thread() {
				String roomId;

				@Override
				public void run() {
					boolean marked = false;

					// Only a notice whose EM matches the local user marks anything; for others, or
					// when marking fails, the reply carries RT 1.
					if (data.getBodyString("EM").equals(TomsManager.me.email)) {
						String msgId = data.getBodyString("MI");

						Msg msg = new Msg(msgId);
						msg.load();

						marked = msg.read(true);

						roomId = msg.roomId;
					}

					SesData response = new SesData(SesData.RES_CODE_MESSAGE_READ);
					response.setFlag(data.getFlag());

					response.putBodyVal("RT", marked ? 0 : 1);

					TomsManager.sendData(response);

					synchronized (receivers) {
						if (marked && receivers.containsKey(roomId))
							receivers.get(roomId).sendEmptyMessage(SesData.RES_CODE_MESSAGE_READ);
					}
				}
			}.start();
		}
	}

	/**
	 * 특정 사용자와 관계된 모든 메시지 및 대화방 삭제
	 * 
	 * @param email
	 */
	public static void deleteMsgs(String email) {
		log(".deleteMsgs : " + email);

		if (!TomsUtil.isNullOrEmpty(email)) {
			try {
				SQLiteDatabase db = TomsManager.getDB();

				// One-member rooms that include this email are deleted first; the next two deletes
				// then remove messages and member rows whose room row no longer exists, so their
				// order matters.
				db.delete("toms_chat",
						"member_count=1 and exists (select room_id from toms_chat_member where room_id = toms_chat.room_id and email=?)",
						new String[] { email });

				db.delete("toms_msg", "not exists (select room_id from toms_chat where room_id = toms_msg.room_id)",
						null);

				db.delete("toms_chat_member",
						"not exists (select room_id from toms_chat where room_id = toms_chat_member.room_id)", null);
			} catch (SQLException e) {
				log(".deleteMsgs : " + e);
			}
		}
	}

	/**
	 * 전체 대화방 목록을 구한다.
	 * 
	 * @return 대화방 목록 또는 빈 리스트
	 */
	public static ArrayList<Chat> getChatRooms() {
		ArrayList<Chat> chatRooms = new ArrayList<Chat>();
		Cursor cursor = null;

		try {
			// Rooms are sorted by their newest message of type 1 to 3; each Chat gets a decrypted
			// room id, its update time, and a member built from the room id when that member
			// loads.
			String query = "select room_id, update_date, "
					+ "(select max(send_date) from toms_msg "
					+ "where room_id = c.room_id and type between 1 and 3) as send_date "
					+ "from toms_chat c order by send_date desc";

			cursor = TomsManager.getDB().rawQuery(query, null);

			int roomId = cursor.getColumnIndex("room_id");

			while (cursor.moveToNext()) {
				Chat c = new Chat(TomsUtil.decrypt(cursor.getString(roomId)));
				c.updateTime = cursor.getLong(cursor.getColumnIndex("update_date"));

				TomsMember member = new TomsMember(c.roomId);
				if (member.load())
					c.members.add(member);

				chatRooms.add(c);
			}

		} catch (Exception e) {
			log(".getChatRooms : ", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return chatRooms;
	}

	/**
	 * VoiceCall 기능을 사용할 수 있는 메시지를 누적했는지 여부 검사
	 * 
	 * @return true, if is voice call
	 */
	public static boolean isVoiceCall() {
		Cursor events = null;
		try {
			// True when any received message in the whole table, not one room, was sent within the
			// last 600000 ms (10 minutes).
			events = TomsManager
					.getDB()
					.rawQuery(
							"select * from toms_msg where send_date > ? and type = ? order by send_date limit 1",
							new String[] { Long.toString(System.currentTimeMillis() - 600000L), Integer.toString(Msg.TYPE_RECEIVE) });

			if (events.moveToNext())
				return true;
		} catch (Exception e) {
			log(".isVoiceCall : " + e);
		} finally {
			if (events != null)
				events.close();
		}

		return false;
	}

	/**
	 * Plain messages are logged only when showLogs is set; the overload with an exception always
	 * logs.
	 */
	protected static void log(String message) {
		if (TomsManager.showLogs)
			TomsLog.log(ChatManager.class, message);
	}

	protected static void log(String message, Throwable ex) {
		TomsLog.log(ChatManager.class, message, ex);
	}
}

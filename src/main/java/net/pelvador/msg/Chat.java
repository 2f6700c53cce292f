/*
 * Holds one chat room, keyed by room id, with its members and messages, and reads and writes that
 * room's rows in the toms_chat, toms_chat_member and toms_msg tables through the database from
 * TomsManager. loadMessages fills the message list in send order and resets the counters and the
 * unread pointer that isSafeTalk, isVideoCall and getUnconfirmedMsg read afterwards, so it should
 * run before them. lastCheckIndex links the two checks: isSafeTalk moves it to the end of the
 * list, and isVideoCall walks back from it. update falls back to insert when no room row exists,
 * and both delete methods remove the room row before its messages.
 */
package net.pelvador.msg;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.TomsObject;

public class Chat extends TomsObject {
	/**
	 * Room table used by load, insert, update and delete; the member and message tables, and the
	 * room table in deleteEmpty, are named inline.
	 */
	private final String TABLE_NAME = "toms_chat";

	public String roomId;
	public ArrayList<TomsMember> members = new ArrayList<TomsMember>();
	public ArrayList<Msg> messages = new ArrayList<Msg>();
	public long createTime = 0, updateTime = 0;

	/**
	 * Set only by load from the member_count column; insert and update write members.size() to the
	 * column and leave this field as it was.
	 */
	public int memberCount = 0;

	/**
	 * Running counts of received and sent messages, and the index of the last message already
	 * counted, where -1 means none; loadMessages sets them from the rows it reads.
	 */
	private int inCount = 0, outCount = 0;
	private int lastCheckIndex = -1;

	/**
	 * Latest unread received message found by loadMessages, or null.
	 */
	private Msg lastUnconfirmed;

	/**
	 * Instantiates a new chat.
	 *
	 * @param roomId the room id
	 */
	public Chat(String roomId) {
		super();
		this.roomId = roomId;
	}

    /**
     * 본 대화를 대상으로 SafeTalk 사용자의 수신 메시지 여부를 확인.
     *
     * @return true, if is safe talk
     */
    public boolean isSafeTalk() {
		// Counting resumes after lastCheckIndex, so each message is counted once; inCount and
		// outCount keep adding across calls until loadMessages resets them. TYPE_RECEIVE counts as
		// received and TYPE_SEND as sent.
		if (lastCheckIndex < messages.size() - 1) {
			for (int i = lastCheckIndex + 1; i < messages.size(); i++) {
				if (messages.get(i).type == Msg.TYPE_RECEIVE)
					inCount++;
				else if (messages.get(i).type == Msg.TYPE_SEND)
					outCount++;
			}
		}

		// Set even when the list did not grow, so the next call starts after the current end.
		lastCheckIndex = messages.size() - 1;

		return inCount > 0;
	}

	/**
	 * Walks backwards from lastCheckIndex and stops at the first message sent 10 or more minutes
	 * ago, so it relies on the send order loadMessages gives; messages appended after the last
	 * isSafeTalk or loadMessages are not seen. For example, a message sent 9 minutes ago (540000
	 * ms) counts, and one sent 11 minutes ago (660000 ms) ends the walk.
	 */
	public boolean isVideoCall() {
		int receivedMsgs = 0, sentMsgs = 0;

		// Skips the walk when the list has shrunk below lastCheckIndex; with lastCheckIndex at -1
		// the loop body never runs, so the result is false.
		if (lastCheckIndex <= messages.size() - 1) {
			for (int i = lastCheckIndex; i > -1; i--) {
				long now = System.currentTimeMillis();

				// only messages from the last 10 minutes count
				if (now - messages.get(i).sendTime < 600000L) {
					if (messages.get(i).type == Msg.TYPE_RECEIVE)
						receivedMsgs++;
					else if (messages.get(i).type == Msg.TYPE_SEND)
						sentMsgs++;
				} else
					break;
			}
		}

		log(".isVideoCall : SEND=" + sentMsgs + ", RECEIVE=" + receivedMsgs);

		return receivedMsgs > 0;
	}

	@Override
	public boolean load() {
		Cursor cursor = null;
		try {
			cursor = TomsManager.getDB().rawQuery("select * from " + TABLE_NAME + " where room_id=?",
					new String[] { roomId });

			int createDate = cursor.getColumnIndex("create_date"), updateDate = cursor.getColumnIndex("update_date");
			int memberCount = cursor.getColumnIndex("member_count");

			if (cursor.moveToNext()) {
				if (createDate > 0)
					this.createTime = cursor.getLong(createDate);

				this.updateTime = cursor.getLong(updateDate);
				this.memberCount = cursor.getInt(memberCount);

				cursor.close();

				return true;
			}
		} catch (Exception e) {
			log(".load", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return false;
	}

	/**
	 * Replaces members with the toms_member rows joined through toms_chat_member for this room;
	 * exceptions are swallowed, so the result only tells whether at least one member was read.
	 */
	public boolean loadMembers() {
		try {
			String query = "select b.* from toms_chat_member a join toms_member b on a.email = b.email where a.room_id=?";

			Cursor cursor = TomsManager.getDB().rawQuery(query,
					new String[] { roomId });

			int email = cursor.getColumnIndex("email");

			members.clear();

			while (cursor.moveToNext()) {
				// Each member is built from the email column, then filled by fromCursor from the
				// same row.
				TomsMember m = new TomsMember(cursor.getString(email));
				m.fromCursor(cursor);
				members.add(m);
			}

			cursor.close();
		} catch (Exception e) {
			// skip
		}

		return members.size() > 0;
	}
	
	/**
	 * 현재 로드된 대화 정보로 메시지를 로드
	 */
	public void loadMessages() {
		try {
			// Reset first so the counters, lastCheckIndex and lastUnconfirmed describe only the
			// rows read below.
			messages.clear();

			lastUnconfirmed = null;
			inCount = 0;
			outCount = 0;
			lastCheckIndex = -1;

			String query = "select * from toms_msg where room_id=? order by send_date";

			Cursor cursor = TomsManager.getDB().rawQuery(query, new String[] { roomId });

			int msgId = cursor.getColumnIndex("msg_id"), type = cursor.getColumnIndex("type");
			int sender = cursor.getColumnIndex("sender"), msgType = cursor.getColumnIndex("msg_type");
			int msg = cursor.getColumnIndex("msg"), result = cursor.getColumnIndex("result");
			int sendDate = cursor.getColumnIndex("send_date"), read = cursor.getColumnIndex("read");

			// Rows arrive ordered by send_date, so lastUnconfirmed ends as the newest unread
			// received message and lastCheckIndex as the last index; for example, three rows leave
			// it at 2.
			while (cursor.moveToNext()) {
				Msg m = new Msg(cursor.getString(msgId));
				m.type = cursor.getInt(type);
				m.msgType = cursor.getString(msgType);
				m.message = cursor.getString(msg);
				m.result = cursor.getInt(result);
				m.sendTime = cursor.getLong(sendDate);
				m.read = cursor.getInt(read) == 1;

				if (m.type == Msg.TYPE_RECEIVE) {
					// Only received messages get a sender here, built from the sender column and
					// loaded from the member table.
					m.sender = new TomsMember(cursor.getString(sender));

					if (!m.read)
						lastUnconfirmed = m;

					m.sender.load();

					inCount++;
				} else if (m.type == Msg.TYPE_SEND)
					outCount++;

				messages.add(m);

				lastCheckIndex++;
			}

			cursor.close();
		} catch (Exception e) {
			// An exception mid-read leaves the messages and counts gathered before it.
			log(".loadMessages : " + e);
		}
	}

	@Override
	public boolean insert() {
		// A null or empty roomId writes nothing and returns false.
		if (!TomsUtil.isNullOrEmpty(roomId)) {
			try {
				members.size();

				// The room id itself is added as a member, so member_count includes it and it gets
				// a toms_chat_member row with roomId as its email.
				members.add(new TomsMember(roomId));

				SQLiteDatabase db = TomsManager.getDB();
				ContentValues values = new ContentValues();

				values.put("room_id", roomId);
				values.put("create_date", System.currentTimeMillis());
				values.put("update_date", System.currentTimeMillis());
				values.put("member_count", members.size());

				db.insert(TABLE_NAME, null, values);

				for (int i = 0; i < members.size(); i++) {
					// values is cleared and reused for each member row.
					values.clear();

					values.put("room_id", roomId);
					values.put("email", members.get(i).email);

					db.insert("toms_chat_member", null, values);
				}

				return true;
			} catch (Exception e) {
				log(".update", e);
			}
		}
		return false;
	}

	/**
	 * <pre>
	 * 현재 대화 정보를 업데이트 한다.
	 * 
	 * 예외 :
	 * 	예외를 잡고 로그를 출력시킬 뿐 그 외 아무 처리도 하지 않는다.
	 * 	업데이트는 실패할 수 있으며 그 실패가 크리티컬 하다고 판단되지 않는다.
	 * @return true, if successful
	 * </pre>
	 */
	@Override
	public boolean update() {
		if (!TomsUtil.isNullOrEmpty(roomId)) {
			try {
				SQLiteDatabase db = TomsManager.getDB();
				ContentValues values = new ContentValues();

				// update_date is always written; member_count only when members is non-empty, so a
				// Chat with no loaded members keeps the stored count.
				values.put("update_date", System.currentTimeMillis());

				if (members.size() > 0)
					values.put("member_count", members.size());

				// When no room row matched, insert creates it (adding roomId as a member);
				// otherwise a non-empty member list replaces the room's member rows by deleting
				// and re-inserting them. ChatManager calls this on a fresh Chat, which bumps only
				// update_date on an existing room.
				if (db.update(TABLE_NAME, values, "room_id=?", new String[] { roomId }) == 0) {
					insert();
				} else if (members.size() > 0) {
					db.delete("toms_chat_member", "room_id=?", new String[] { roomId });

					for (int i = 0; i < members.size(); i++) {
						values.clear();

						values.put("room_id", roomId);
						values.put("email", members.get(i).email);

						db.insert("toms_chat_member", null, values);
					}
				}

				return true;
			} catch (Exception e) {
				log(".update", e);
			}
		}
		return false;
	}

	@Override
	public boolean delete() {
		if (!TomsUtil.isNullOrEmpty(roomId)) {
			try {
				SQLiteDatabase db = TomsManager.getDB();

				String[] where = new String[] { roomId };

				// Messages are removed only after a room row was deleted; when none existed, false
				// is returned and the room's toms_msg rows are kept.
				if (db.delete(TABLE_NAME, "room_id=?", where) > 0) {
					db.delete("toms_msg", "room_id=?", where);

					return true;
				}
			} catch (Exception e) {
				log(".delete : " + e);
			}
		}
		return false;
	}

	public boolean deleteEmpty() {
		if (!TomsUtil.isNullOrEmpty(roomId)) {
			try {
				SQLiteDatabase db = TomsManager.getDB();
				
				// Returns true when no room row exists or the room had no messages and was
				// removed, and false when it still has messages or on error.
				Cursor cursor = db.rawQuery("select * from toms_chat where room_id=?", new String[]{roomId});
				
				if (cursor != null && cursor.moveToNext()){
					cursor.close();
					
					// Both placeholders take roomId: one for the room row and one for the message
					// subquery.
					String[] where = new String[] { roomId, roomId };
					
					if (db.delete("toms_chat", "room_id=? and not exists (select * from toms_msg where room_id=?)", where) > 0) {
						db.delete("toms_msg", "room_id=?", new String[]{roomId});
					} else {
					    return false;
                    }
				} else if (cursor != null) {
					cursor.close();
				}
				
				return true;
			} catch (Exception e) {
				log(".deleteEmpty : " + e);
			}
		}
		return false;
	}

	/**
	 * 읽지 않은 메시지가 있을 경우 중 마지막의 메시지를 반환 한다.
	 * 
	 * @return 미확인 메시지 또는 null
	 */
	public Msg getUnconfirmedMsg() {
		return lastUnconfirmed;
	}

	/**
	 * Builds a Msg from the newest toms_msg row of this room whose type is between 1 and 3, or
	 * returns null when none exists or the query throws.
	 */
	public Msg getLastMessage() {
		Msg message = null;

		try {
			Cursor cursor = TomsManager
					.getDB()
					.rawQuery(
							"select * from toms_msg where room_id=? and type between 1 and 3 order by send_date desc limit 1",
							new String[] { roomId });

			int msgId = cursor.getColumnIndex("msg_id"), type = cursor.getColumnIndex("type");
			int sender = cursor.getColumnIndex("sender"), msgType = cursor.getColumnIndex("msg_type");
			int msg = cursor.getColumnIndex("msg"), result = cursor.getColumnIndex("result");
			int sendDate = cursor.getColumnIndex("send_date"), read = cursor.getColumnIndex("read");

			if (cursor.moveToNext()) {
				message = new Msg(cursor.getString(msgId));
				message.type = cursor.getInt(type);
				message.msgType = cursor.getString(msgType);
				message.message = cursor.getString(msg);
				message.result = cursor.getInt(result);
				message.sendTime = cursor.getLong(sendDate);
				message.read = cursor.getInt(read) == 1;

				// With exactly one loaded member, that member is reused as sender; otherwise a
				// TomsMember is built from the sender column without being loaded.
				if (members.size() == 1)
					message.sender = members.get(0);
				else {
					message.sender = new TomsMember(cursor.getString(sender));
				}
			}

			cursor.close();
		} catch (Exception e) {
			log(".getLastMessage : " + e);
		}

		return message;
	}
}

/*
 * Models one chat message and stores it as a row of the toms_msg table in TomsManager.getDB(),
 * keyed by msgId. Fields come from a received JSON body through fromData or from the stored row
 * through load. insert adds a row only when load finds none, update records a send result and can
 * rename the row, and read and delete act on rows matched by msgId. insert and update then call
 * update on a Chat for the message's room.
 */
package net.pelvador.msg;

import static net.pelvador.app.TomsUtil.isNullOrEmpty;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Msg extends TomsObject {
	
	private final String TABLE_NAME = "toms_msg";
	public static final int TYPE_SEND = 1;
	public static final int TYPE_RECEIVE = 2;
	public static final int TYPE_NOTI = 3;
	public static final int TYPE_CALL_MISSED = 4;
	public static final int TYPE_PUSH = 5;
	public static final int TYPE_ERROR = 9;

	public static final String MSG_TYPE_TEXT="T";	
	public static final String MSG_TYPE_IMAGE="I";	
	public static final String MSG_TYPE_STICKER="S";	
	public static final String MSG_TYPE_VIDEO="V";
	public static final String MSG_TYPE_CALL="C";
	public static final String MSG_TYPE_VIDEOCALL="VC";
	
	public static final int RESULT_PENDING = 0;
	public static final int RESULT_SUCCEED = 1;
	public static final int RESULT_FAILED = -1;
	
	public String msgId;
	public String roomId;
	public int type = TYPE_SEND;
	public String msgType = MSG_TYPE_TEXT;
	public String image;
	public String video;
	public String message;
	public long sendTime;
	public TomsMember sender;
	public boolean read;
	public int result = RESULT_PENDING;
	
	public Msg(String msgId) {
		super();
		
		this.msgId = msgId;
	}
	
	/**
	 * The pattern yields a 17-digit local timestamp in milliseconds, so two ids made in the same
	 * millisecond are equal and insert keeps only the first.
	 */
	public static String createMsgId() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}
	
	/**
	 * Copies the first row matching msgId into the fields and returns true; no match or any
	 * exception gives false.
	 */
	public boolean load() {
		try {
			Cursor cursor = TomsManager.getDB().rawQuery("select * from " + TABLE_NAME + " where msg_id=?", 
					new String[] {msgId});
			int ty = cursor.getColumnIndex("type");
			int se = cursor.getColumnIndex("sender");
			int ms = cursor.getColumnIndex("msg");
			int mt = cursor.getColumnIndex("msg_type");
			int re =  cursor.getColumnIndex("result");
			int sd = cursor.getColumnIndex("send_date");
			int rd = cursor.getColumnIndex("read");
			int rm = cursor.getColumnIndex("room_id");
			while (cursor.moveToNext()) {
				roomId = cursor.getString(rm);
				type = cursor.getInt(ty);
				msgType = cursor.getString(mt);
				message = cursor.getString(ms);
				result = cursor.getInt(re);
				sendTime = cursor.getLong(sd);
				read = (cursor.getInt(rd)==1);
				sender = new TomsMember(cursor.getString(se));
				cursor.close();
				return true;
			}
			cursor.close();
		} catch (Exception e) {}
		
		return false;
	}
	
	/**
	 * Needs msgId and sender. If the row already exists, load() overwrites this object's fields
	 * from it and false is returned, so repeated inserts store one row.
	 */
	public boolean insert() {
		if (!isNullOrEmpty(msgId) && sender != null) {
			if (isNullOrEmpty(roomId))
				roomId = sender.email;
			
			if (!load()) {
				try {
		            SQLiteDatabase db = TomsManager.getDB();
		            ContentValues cv = new ContentValues();
					cv.put("msg_id", msgId);
					cv.put("type", type);
					cv.put("sender", sender.email);
					cv.put("room_id", roomId);
					cv.put("msg_type", msgType);
					cv.put("msg", message);
					// A sendTime of 0 or less is replaced by the current time.
					cv.put("send_date", sendTime < 1 ? System.currentTimeMillis() : sendTime);
					cv.put("update_date", System.currentTimeMillis());
					
					// Error and video-call rows are stored as already read; only video calls store
					// the result field.
					if(type == TYPE_ERROR)  cv.put("read", 1);
					if(MSG_TYPE_VIDEOCALL.equals(msgType)) {
						cv.put("result", result);
						cv.put("read", 1);
					}
					db.insert(TABLE_NAME, null, cv);
		            new Chat(roomId).update();
		            
		            return true;
				} catch (SQLException e) {
					log(".insert : " + e);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Rewrites the row keyed by the current msgId. On success it takes the server's id and time: a
	 * row saved as A and confirmed as B becomes B, and so does msgId. On failure only read and
	 * result change. A non-empty messageId and a positive sendDate are needed even for a failure.
	 */
	public boolean update(String messageId, long sendDate, boolean isSuccessSend, boolean readFlag) {
		if (!isNullOrEmpty(msgId) && !isNullOrEmpty(messageId) && sendDate > 0) {
			try {
	            SQLiteDatabase db = TomsManager.getDB();
	            ContentValues cv = new ContentValues();
	            if (isSuccessSend) {
	            	cv.put("msg_id", messageId);
	            	cv.put("send_date", sendDate);
	            }
	            cv.put("read", readFlag ? 1 : 0);
	            cv.put("result", isSuccessSend ? RESULT_SUCCEED : RESULT_FAILED);
				db.update(TABLE_NAME, cv, "msg_id=?", new String[] {msgId});
				if (isSuccessSend) {
					msgId = messageId;
					sendTime = sendDate;
				}
				
				if (!isNullOrEmpty(roomId))
					new Chat(roomId).update();
	            
	            return true;
			} catch (SQLException e) {
				log(".update : " + e);
			}
		}
		
		return false;
	}
	
	/**
	 * Sets read on every unread row sent at or before this message with the same type, with no
	 * room_id condition; both subqueries look up this msgId.
	 */
	public boolean read(boolean readFlag) {
		if (!isNullOrEmpty(msgId)) {
			try {
	            SQLiteDatabase db = TomsManager.getDB();
	            ContentValues cv = new ContentValues();
				cv.put("read", readFlag ? 1 : 0);
				db.update(TABLE_NAME, cv, "read = 0 and send_date <= "
						+ "(select send_date from " + TABLE_NAME + " where msg_id=?) "
						+ "and type = (select type from " + TABLE_NAME + " where msg_id=?)"
						, new String[] {msgId, msgId});
				this.read = readFlag;
	            
	            return true;
			} catch (SQLException e) {
				log(".update : " + e);
			}
		}
		
		return false;
	}
	
	/**
	 * True only when exactly one row is removed; zero rows, or several (thrown, caught and
	 * logged), give false.
	 */
	public boolean delete() {
		log(".delete : " + msgId);
		if (!isNullOrEmpty(msgId)) {
			try {
	            SQLiteDatabase db = TomsManager.getDB();
	            int rows = db.delete(TABLE_NAME, "msg_id=?", new String[] {msgId});
	            if (rows > 1) {
	            	throw new SQLException(rows + " rows appected.");
	            
	            } else if (rows == 1) 
	            	return true;
				
			} catch (SQLException e) {
				log(".delete : " + e);
			}
		}
		
		return false;
	}
	
	public void fromData(SesData sesData) {
		fromData(sesData.getBody());
	}
	
	/**
	 * Keys are optional except ST; a JSONException is logged and stops the parse, leaving the
	 * later fields unchanged.
	 */
	public void fromData(JSONObject jobj) {
		try {
			if(jobj.has("MI"))
				msgId = jobj.getString("MI");
			if(jobj.has("EM"))
				sender = new TomsMember(jobj.getString("EM"));
			if(jobj.has("NN"))
				if(jobj.has("EM"))
					sender.nickname = jobj.getString("NN");
			if(jobj.has("PF"))
				sender.photo = jobj.getString("PF");
			if (jobj.has("MS"))
				message = jobj.getString("MS");
				
			// ST is in seconds and sendTime in milliseconds: ST 5 gives 5000.
			sendTime = jobj.getLong("ST") * 1000;
			
			roomId = sender.email;
			if(jobj.has("TP"))
				type = (jobj.getInt("TP")==1) ? TYPE_NOTI : type;
			if(jobj.has("MT"))
				msgType = jobj.getString("MT");
			
		} catch (JSONException e) {
			log(".fromData : ", e);
		}
	}
}

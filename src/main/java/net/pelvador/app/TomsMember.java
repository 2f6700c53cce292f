/*
 * Holds one member's profile in public fields and converts it between three forms. fromData reads
 * a server JSON body. load, insert, update, fromCursor and addContact work with the local SQLite
 * table toms_member. The Parcel constructor and writeToParcel handle Android Parcels. The table
 * stores email only as returned by TomsUtil.encrypt, so each lookup and write keys on that
 * encrypted value, and fromCursor decrypts it back. The contact code is split into two 0/1 columns
 * when written and rebuilt from them when read. The Parcel constructor and writeToParcel must read
 * and write the same fields in the same order and types.
 */
package net.pelvador.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import net.pelvador.net.SesData;
import net.pelvador.obj.TomsObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TomsMember extends TomsObject implements Parcelable {

    /**
     * Codes compared against type near the end of fromData: "P" sets premium, and "G" or "F" make
     * fromData read a second set of keys for photo, nickname, description and target id.
     */
    public static final String TARGET_TYPE_MINE = "M";          // 내주변
    public static final String TARGET_TYPE_GMAP = "G";          // 지도
    public static final String TARGET_TYPE_GFENCE = "F";        // 지오펜스
    public static final String TARGET_TYPE_FEATURED = "P";      // 인기

    public static final Parcelable.Creator<TomsMember> CREATOR = new Parcelable.Creator<TomsMember>() {
        public TomsMember createFromParcel(Parcel in) {
            return new TomsMember(in);
        }

        public TomsMember[] newArray(int size) {
            return new TomsMember[size];
        }
    };

    public String email;
    public String password;
    public String nickname;
    public String description;
    public String photo;
    /**
     * fromData appends to this list without clearing it first, so a second body carrying PL adds
     * to the entries already here.
     */
    public ArrayList<String> photos = new ArrayList<String>();
    public int photoCount = 0;
    public boolean photoFlag = false;
    public String video;
    public String videoThumb;
    public String selfie;
    public long distance = 0;
    /**
     * Rebuilt by fromCursor as contact1 plus twice contact2, so it ranges from 0 to 3; insert and
     * update write contact1 only for 1 and contact2 only for 2.
     */
    public int contact = 0;
    public boolean online = false;
    public boolean blocked = false;
    /**
     * This stored flag comes from the premium column or a featured type; it is separate from
     * premium(), which checks premiumExpireTime against the clock.
     */
    public boolean premium = false;
    /**
     * Times here are epoch milliseconds; fromData multiplies the server's second values by 1000.
     */
    public long loginTime = 0;
    public long visitTime = 0;
    public long updateTime = 0;
    public long premiumExpireTime = 0;
    public long vipExpireTime = 0;
    public long blockingExpireTime = 0;
    public String age;
    public double weight = 0.0;
    public double height = 0.0;
    public TomsSettings.BodyType bodyType;
    public TomsSettings.SexualPreference sexualPreference;
    public TomsSettings.Purpose purpose;

    public String inviteCode;
    /**
     * The default "N" matches none of the target type codes, so fromData applies no type-specific
     * handling unless TP is present.
     */
    public String type = "N";
    public long targetId;

    public int level = 0;       // 회원의 레벨
    public boolean ideal = false;
    public int rank = 0;        // 랭킹
    public int rankPrev = 0;    // 이전 랭킹

    public long channelId = 0;        // 개인채널 idx

    public boolean ghostMode = false;

    public String qbId;
    public String qbPassword;
    public int qbSeq;
    
    public TomsMember() {
    }

    public TomsMember(String email) {
        this.email = email;
    }

    public TomsMember(String email, String nickname) {
        this.email = email;
        this.nickname = nickname;
        // Removes each run of carriage returns and line feeds, so a nickname such as "ab\r\ncd"
        // becomes "abcd".
        if (this.nickname != null)
            this.nickname = this.nickname.replaceAll("[\r\n]+", "");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans travel as 1 or 0 ints
     * and the three enums as Serializable, so a new field must be added at the same position in
     * both methods.
     */
    public TomsMember(Parcel in) {
        email = in.readString();
        password = in.readString();
        nickname = in.readString();
        description = in.readString();
        photo = in.readString();
        // Fills the list already created at the field declaration, which readStringList needs
        // because it writes into an existing list.
        in.readStringList(photos);
        photoCount = in.readInt();
        photoFlag = (in.readInt() == 1) ? true : false;
        video = in.readString();
        videoThumb = in.readString();
        selfie = in.readString();
        distance = in.readLong();
        contact = in.readInt();
        online = (in.readInt() == 1) ? true : false;
        blocked = (in.readInt() == 1) ? true : false;
        premium = (in.readInt() == 1) ? true : false;
        loginTime = in.readLong();
        visitTime = in.readLong();
        updateTime = in.readLong();
        premiumExpireTime = in.readLong();
        vipExpireTime = in.readLong();
        blockingExpireTime = in.readLong();
        age = in.readString();
        weight = in.readDouble();
        height = in.readDouble();
        bodyType = (TomsSettings.BodyType) in.readSerializable();
        sexualPreference = (TomsSettings.SexualPreference) in.readSerializable();
        purpose = (TomsSettings.Purpose) in.readSerializable();
        inviteCode = in.readString();
        type = in.readString();
        targetId = in.readLong();
        level = in.readInt();
        ideal = (in.readInt() == 1) ? true : false;
        rank = in.readInt();
        rankPrev = in.readInt();
        channelId = in.readLong();
        ghostMode = (in.readInt() == 1) ? true : false;
        qbId = in.readString();
        qbPassword = in.readString();
        qbSeq = in.readInt();
    }

    /**
     * True only while the current time is before premiumExpireTime; with the default 0 the expiry
     * lies at the epoch, so it returns false.
     */
    public boolean premium() {
        return new Date().before(new Date(premiumExpireTime));
    }

    public boolean vip() {
        return new Date().before(new Date(vipExpireTime));
    }

    /**
     * Looks the member up by encrypted email and copies the row in through fromCursor. Returns
     * false when email is null or empty, when no row matches, or when any exception occurs, which
     * is logged.
     */
    public boolean load() {
        try {
            if (!TomsUtil.isNullOrEmpty(email)) {
                SQLiteDatabase db = TomsManager.getDB();
                String whereArgs[] = {TomsUtil.encrypt(email)};
                Cursor cr = db.rawQuery("select * from toms_member where email=?", whereArgs);
                try {
                    // The return inside the loop means only the first matching row is read.
                    while (cr.moveToNext()) {
                        fromCursor(cr);
                        return true;
                    }
                }
                finally {
                    // Runs on the early return too, so the cursor is closed whether or not a row
                    // was found.
                    cr.close();
                }
            }
        }
        catch (Exception e) {
            log(".load : " + e);
        }

        return false;
    }

    /**
     * Needs both email and nickname. Returns true whenever db.insert is reached, without checking
     * the row id it returns.
     */
    public boolean insert() {
        try {
            if (!TomsUtil.isNullOrEmpty(email) && !TomsUtil.isNullOrEmpty(nickname)) {
                SQLiteDatabase db = TomsManager.getDB();
                ContentValues values = new ContentValues();
                values.put("email", TomsUtil.encrypt(email));
                values.put("nickname", nickname);
                values.put("description", description);
                values.put("photo", photo);
                values.put("distance", distance);
                values.put("contact1", (contact == 1) ? 1 : 0);
                values.put("contact2", (contact == 2) ? 1 : 0);
                values.put("login_date", loginTime);
                // The stored update_date is the device clock at write time, not the updateTime
                // field.
                values.put("update_date", System.currentTimeMillis());
                db.insert("toms_member", null, values);
                return true;
            }
        }
        catch (Exception e) {
            log(".insert", e);
        }
        return false;
    }

    /**
     * Works as an upsert: it first updates the row matching the encrypted email, and inserts a new
     * row if no row was changed.
     */
    public boolean update() {
        try {
            if (!TomsUtil.isNullOrEmpty(email) && !TomsUtil.isNullOrEmpty(nickname)) {
                SQLiteDatabase db = TomsManager.getDB();
                ContentValues values = new ContentValues();
                values.put("nickname", nickname);
                values.put("description", description);
                values.put("photo", photo);
                values.put("distance", distance);
                values.put("contact1", (contact == 1) ? 1 : 0);
                values.put("contact2", (contact == 2) ? 1 : 0);
                values.put("login_date", loginTime);
                values.put("update_date", System.currentTimeMillis());
                if (db.update("toms_member", values, "email=?", new String[] {TomsUtil.encrypt(email)}) == 0) {
                    // email is added only on the insert path, so the update above never rewrites
                    // the key it matches on.
                    values.put("email", TomsUtil.encrypt(email));
                    db.insert("toms_member", null, values);
                }
                return true;
            }
        }
        catch (Exception e) {
            log(".update", e);
        }
        return false;
    }

    /**
     * getColumnIndex gives -1 for a missing column, so optional columns are skipped and their
     * fields keep their values; email and nickname are read without this check.
     */
    public void fromCursor(Cursor cr) {
        int __email = cr.getColumnIndex("email");
        int __nickname = cr.getColumnIndex("nickname");
        int __description = cr.getColumnIndex("description");
        int __photo = cr.getColumnIndex("photo");
        int __contact1 = cr.getColumnIndex("contact1");
        int __contact2 = cr.getColumnIndex("contact2");
        int __blocked = cr.getColumnIndex("blocked");
        int __premium = cr.getColumnIndex("premium");

        email = TomsUtil.decrypt(cr.getString(__email));
        nickname = cr.getString(__nickname);
        if (__description > -1)
            description = cr.getString(__description);
        if (__photo > -1)
            photo = cr.getString(__photo);
        // Example: contact1 = 1 and contact2 = 1 give 1 + 2 = 3; a missing column counts as 0.
        int contact1 = (__contact1 > -1 ? cr.getInt(__contact1) * 1 : 0);
        int contact2 = (__contact2 > -1 ? cr.getInt(__contact2) * 2 : 0);
        if (__blocked > -1)
            blocked = (cr.getInt(__blocked) == 1);
        if (__premium > -1)
            premium = (cr.getInt(__premium) == 1);
        contact = contact1 + contact2;
    }

    public void fromData(SesData data) {
        fromData(data.getBody());
    }

    /**
     * Only keys present in the body overwrite fields, so a partial body updates part of the
     * member. A JSONException stops parsing and is logged, keeping the fields already assigned.
     */
    public void fromData(JSONObject oBody) {
        try {
            if (oBody.has("EM"))
                email = oBody.getString("EM");
            if (oBody.has("NN"))
                nickname = oBody.getString("NN");
            if (oBody.has("AM"))
                description = oBody.getString("AM");
            if (oBody.has("PF"))
                photo = oBody.getString("PF");
            // A photo list sets photo to its first entry and photoCount to its size; a PC key read
            // afterwards overrides that count.
            if (oBody.has("PL")) {
                JSONArray arrPhotos = oBody.getJSONArray("PL");
                for (int idx = 0; idx < arrPhotos.length(); idx++)
                    photos.add(arrPhotos.getString(idx));
                if (photos.size() > 0)
                    photo = photos.get(0);
                photoCount = photos.size();
            }
            if (oBody.has("PC"))
                photoCount = oBody.getInt("PC");
            if (oBody.has("PD"))
                photoFlag = (oBody.getInt("PD") == 1);
            if (oBody.has("CF"))
                online = (oBody.getInt("CF") == 1);
            if (oBody.has("DT"))
                distance = oBody.getLong("DT");
            if (oBody.has("LT"))
                loginTime = oBody.getLong("LT") * 1000L;
            // Read after LT, so LL wins when both are present.
            if (oBody.has("LL"))
                loginTime = oBody.getLong("LL") * 1000L;
            if (oBody.has("PT"))
                premiumExpireTime = Long.parseLong(oBody.getString("PT").split("\\|")[1]) * 1000L;
            // One value sets both the visit time and the VIP expiry.
            if (oBody.has("VT")) {
                visitTime = oBody.getLong("VT") * 1000L;
                vipExpireTime = oBody.getLong("VT") * 1000L;
            }

            if (oBody.has("PB"))
                blockingExpireTime = oBody.getLong("PB") * 1000L;

            // Only the value 1 maps to contact code 2; any other value clears contact to 0.
            if (oBody.has("ZZ"))
                contact = (oBody.getInt("ZZ") == 1 ? 2 : 0);
            if (oBody.has("AG"))
                age = oBody.getString("AG");
            if (oBody.has("WT")) {
                // Rounds to two decimals: 72.456 becomes 7245.6, rounds to 7246 and divides back
                // to 72.46.
                double val = (double)Math.round(oBody.getDouble("WT") * 100.0d);
                weight = val / 100.0d;
            }
            if (oBody.has("HT")) {
                double val = (double)Math.round(oBody.getDouble("HT") * 100.0d);
                height = val / 100.0d;
            }
            // BT and LF are passed through TomsUtil.formatStringName before valueOf, but PS is
            // used as sent; an unknown name throws IllegalArgumentException, which is swallowed
            // and leaves the enum field unchanged.
            try { if (oBody.has("BT") && !TomsUtil.isNullOrEmpty(oBody.getString("BT"))) bodyType = TomsSettings.BodyType.valueOf(TomsUtil.formatStringName(oBody.getString("BT"))); } catch (IllegalArgumentException ex) {}
            try { if (oBody.has("PS") && !TomsUtil.isNullOrEmpty(oBody.getString("PS"))) sexualPreference = TomsSettings.SexualPreference.valueOf(oBody.getString("PS")); } catch (IllegalArgumentException ex) {}
            try { if (oBody.has("LF") && !TomsUtil.isNullOrEmpty(oBody.getString("LF"))) purpose = TomsSettings.Purpose.valueOf(TomsUtil.formatStringName(oBody.getString("LF"))); } catch (IllegalArgumentException ex) {}

            if (oBody.has("FI"))
                targetId = oBody.getLong("FI");
            if (oBody.has("TP"))
                type = oBody.getString("TP");
            if (oBody.has("LV"))
                level = oBody.getInt("LV");

            if (oBody.has("RK"))
                rank = oBody.getInt("RK");
            if (oBody.has("LR"))
                rankPrev = oBody.getInt("LR");

            // Runs after TP is read, so a type from this body, or else one left from an earlier
            // call, decides the case. For map or geofence targets, BF, TT, AR and ID override the
            // photo, nickname, description and targetId set above.
            if (type != null) {
               if (type.equals(TARGET_TYPE_FEATURED)) {
                  premium = true;
               }
               else if (type.equals(TARGET_TYPE_GFENCE) || type.equals(TARGET_TYPE_GMAP)) {
                  if (oBody.has("BF"))
                     photo = oBody.getString("BF");
                  if (oBody.has("TT"))
                     nickname = oBody.getString("TT");
                  if (oBody.has("AR"))
                     description = oBody.getString("AR");
                  if (oBody.has("ID"))
                     targetId = oBody.getLong("ID");
               }
            }

            if (oBody.has("IC"))
               inviteCode = oBody.getString("IC");

            if (oBody.has("DC"))
                ideal = (oBody.getInt("DC") == 1);

            if (oBody.has("CN"))
                channelId = oBody.getLong("CN");

            // MF holds the video name, then optionally "|" and a thumbnail name; only the parts
            // present are assigned.
            if (oBody.has("MF")) {
                String[] files = oBody.getString("MF").split("\\|");
                if (files != null) {
                    if (files.length > 0) {
                        video = oBody.getString("MF").split("\\|")[0];
                    }
                    if (files.length > 1) {
                        videoThumb = oBody.getString("MF").split("\\|")[1];
                    }
                }
            }

            if (oBody.has("SF"))
                selfie = oBody.getString("SF");

            if (oBody.has("QI"))
                qbId = oBody.getString("QI");

            if (oBody.has("QP"))
                qbPassword = oBody.getString("QP");

        }
        catch (JSONException e) {
            log(".fromData : ", e);
        }

    }

    /**
     * Sets contact2 to 1 on the row for this encrypted email and returns true only when exactly
     * one row changed; no row is created when none exists.
     */
    public static boolean addContact(String email) {
        boolean result = false;
        if (!TomsUtil.isNullOrEmpty(email)) {
            ContentValues values = new ContentValues();
            values.put("contact2", 1);
            if (TomsManager.getDB().update("toms_member", values, "email=?", new String[] { TomsUtil.encrypt(email) }) == 1)
                result = true;
        }
        return result;
    }

    /**
     * Reports no special content such as file descriptors in the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; any change here must be
     * mirrored there.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(nickname);
        dest.writeString(description);
        dest.writeString(photo);
        dest.writeStringList(photos);
        dest.writeInt(photoCount);
        dest.writeInt(photoFlag ? 1 : 0);
        dest.writeString(video);
        dest.writeString(videoThumb);
        dest.writeString(selfie);
        dest.writeLong(distance);
        dest.writeInt(contact);
        dest.writeInt(online ? 1 : 0);
        dest.writeInt(blocked ? 1 : 0);
        dest.writeInt(premium ? 1 : 0);
        dest.writeLong(loginTime);
        dest.writeLong(visitTime);
        dest.writeLong(updateTime);
        dest.writeLong(premiumExpireTime);
        dest.writeLong(vipExpireTime);
        dest.writeLong(blockingExpireTime);
        dest.writeString(age);
        dest.writeDouble(weight);
        dest.writeDouble(height);
        dest.writeSerializable(bodyType);
        dest.writeSerializable(sexualPreference);
        dest.writeSerializable(purpose);
        dest.writeString(inviteCode);
        dest.writeString(type);
        dest.writeLong(targetId);
        dest.writeInt(level);
        dest.writeInt(ideal ? 1 : 0);
        dest.writeInt(rank);
        dest.writeInt(rankPrev);
        dest.writeLong(channelId);
        dest.writeInt(ghostMode ? 1 : 0);
        dest.writeString(qbId);
        dest.writeString(qbPassword);
        dest.writeInt(qbSeq);
    }

}

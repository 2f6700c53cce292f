/*
 * Represents one message of a socket protocol: an 8-byte binary header (type, flag, body length)
 * followed by a UTF-8 JSON body. The type packs a command code and a request/response marker as
 * code * 10 + marker, and the flag pairs a request with its reply through the "type-flag" key
 * built by genKey. A sender stores a Handler and/or a SesMonitor, sets a positive timeout, then
 * calls startTimer. If no reply cancels the timer first, the timer thread builds a reply carrying
 * RT = RESULT_TIMEOUT and delivers it to both. Calling release stops the timer and wakes every
 * thread waiting on the monitor.
 */
package net.pelvador.net;

import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One class serves both as an outgoing request, written with toByteBuffer, and as an incoming
 * response or push, built by parsePush or the constructors.
 */
public class SesData implements ISendData, IRecvData, ISesData, Serializable {

    private static final long serialVersionUID = -4069252882676295509L;

    /**
     * These are the possible values of the last decimal digit of a type, which Header.setType
     * stores as gbn; a digit other than 1 or 2 makes both isRequest and isResponse false.
     */
    public static final short GBN_REQ = 1;
    public static final short GBN_RES = 2;

    /**
     * These are values of the body's "RT" entry as read by getRT, not header types.
     */
    public static final int RESULT_NONE = -1;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;

    public static final String ENCODING = "UTF-8";
    /**
     * Zero means startTimer schedules nothing; setTimeoutMsec ignores non-positive values, so the
     * value can only change to another positive one.
     */
    private long timeoutMsec = 0;
    private Header header;
    private JSONObject body;
    /**
     * The Handler receives the timeout reply built by the timer task, with the reply's type as
     * Message.what.
     */
    private Handler handler;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * A thread can wait on this lock object; the timer task stores the timeout reply in it and
     * calls notify, and releaseMonitor wakes every waiter.
     */
    private SesMonitor monitor;
    /**
     * The generator is shared by all instances, so getRandomInt synchronizes on it.
     */
    private static final Random RANDOM = new Random();

    /**
     * Each request constant below ends in 1, which Header.setType reads as GBN_REQ; guessPairType
     * turns such a type into the same code ending in 2, for example 1021 into 1022.
     */
    public static final int REQ_CODE_SIGNUP						= 1001;
    public static final int REQ_CODE_SIGNUP_PROFILE				= 1011;
    public static final int REQ_CODE_SIGNIN						= 1021;
    public static final int REQ_CODE_ACCOUNT_PASSWORD			= 1031;
    public static final int REQ_CODE_MEMBERS_AD					= 1041;
    public static final int REQ_CODE_MEMBER_PROFILE				= 1071;
    public static final int REQ_CODE_ADD_CONTACT				= 1081;
    public static final int REQ_CODE_MEMBER_BLOCK				= 1091;
    public static final int REQ_CODE_ACCOUNT_PHOTO				= 1111;
    public static final int REQ_CODE_ACCOUNT_NICKNAME			= 1121;
    public static final int REQ_CODE_MEMBERS_BLOCKED			= 1151;
    public static final int REQ_CODE_MEMBERS_VISIT				= 1171;
    public static final int REQ_CODE_MEMBERS_CONTACT1			= 1181;
    public static final int REQ_CODE_MEMBERS_CONTACT2			= 1191;
    public static final int REQ_CODE_MEMBERS_CONTACT3			= 1211;
    public static final int REQ_CODE_MESSAGE_SEND				= 1241;
    public static final int REQ_CODE_MESSAGE_REQUEST			= 1251;
    public static final int REQ_CODE_MESSAGE_READ				= 1261;
    public static final int REQ_CODE_MEMBER_PROFILES			= 1321;

    public static final int REQ_CODE_MEMBERS_DELETE_VISITOR			= 1341;
    public static final int REQ_CODE_SETTINGS_STEALTH_MODE			= 1351;

    public static final int REQ_CODE_ACCOUNT_POSITION			= 1311;


    public static final int REQ_CODE_GFENCES					= 1411;
    public static final int REQ_CODE_GFENCES_JOINED			    = 1421;
    public static final int REQ_CODE_GFENCES_NEARBY			    = 1431;
    public static final int REQ_CODE_GFENCE							= 1441;
    public static final int REQ_CODE_GFENCE_LIKE					= 1451;
    public static final int REQ_CODE_GFENCE_JOIN					= 1461;
    public static final int REQ_CODE_GFENCE_COMMENTS				= 1471;
    public static final int REQ_CODE_GFENCE_ADD						= 1481;
    public static final int REQ_CODE_GFENCE_DELETE					= 1491;
    public static final int REQ_CODE_GFENCE_COMMENT_ADD				= 1501;
    public static final int REQ_CODE_GFENCE_COMMENT_DELETE			= 1511;
    public static final int REQ_CODE_GFENCE_MEMBERS					= 1521;
    public static final int REQ_CODE_GFENCE_UPDATE					= 1531;

    public static final int REQ_CODE_GFENCE_PUSH_PARTICIPANT		= 1551;
    public static final int REQ_CODE_GFENCE_PUSH_COMMENT			= 1561;
    public static final int REQ_CODE_GFENCE_PUSH_NEARBY				= 1571;
    public static final int REQ_CODE_GFENCE_PUSH_UPDATE				= 1581;
    public static final int REQ_CODE_MEMBER_BLOCKED					= 1591;

    public static final int REQ_CODE_MEMBERS_SEARCH					= 1601;
    public static final int REQ_CODE_GCHANNEL_JOIN					= 1661;
    public static final int REQ_CODE_GCHANNEL_LIST					= 1671;
    public static final int REQ_CODE_GCHANNEL_MSG_SEND				= 1681;
    public static final int REQ_CODE_GFENCES_PREMIUM				= 1691;

    public static final int REQ_CODE_ACCOUNT						= 1101;
    public static final int REQ_CODE_ACCOUNT_PROFILE				= 1701;
    public static final int REQ_CODE_ACCOUNT_DESCRIPTION			= 1131;
    public static final int REQ_CODE_ACCOUNT_CLOSE					= 1141;

    public static final int REQ_CODE_BILLING_GOOGLE			    	= 9101;
    public static final int REQ_CODE_BILLING_TSTORE			    	= 9111;
    public static final int REQ_CODE_BILLING_ITEMS 					= 1901;
    public static final int REQ_CODE_BILLING						= 1221;

    public static final int REQ_CODE_IDEAL_MATCH_HEART				= 1741;
    public static final int REQ_CODE_IDEAL_MATCH					= 1751;
    public static final int REQ_CODE_IDEAL_MATCH_WINNER				= 1761;
    public static final int REQ_CODE_IDEAL_MATCH_WINNER_CONTACT		= 1771;
    public static final int REQ_CODE_IDEAL_MATCH_PUSH				= 1781;
    public static final int REQ_CODE_IDEAL_MATCH_RANKING			= 1791;
    public static final int REQ_CODE_GCHANNEL_MOVE					= 1801;

    public static final int REQ_CODE_EVENT_GIFTBOX					= 1821;
    public static final int REQ_CODE_ACCOUNT_VIDEO					= 1811;
    public static final int REQ_CODE_MEMBERS_NEARBY					= 1721;
    public static final int REQ_CODE_SETTINGS_MODE					= 1881;
    public static final int REQ_CODE_STICKERS 						= 1891;

    public static final int REQ_CODE_ACCOUNT_SELFIE 				= 1861;
    public static final int REQ_CODE_GFENCE_MEMBERS_CONFIRM			= 1851;
    public static final int REQ_CODE_INVITE_CODE					= 1291;
    public static final int REQ_CODE_PUSH_ID						= 1281;

    public static final int REQ_CODE_SETTINGS_GHOST_MODE			= 1871;
    public static final int REQ_CODE_MEMBERS_WEEKLYSTAR				= 1841;

    public static final int REQ_CODE_SETTINGS_NOTI					= 3011;
    public static final int REQ_CODE_VIDEOCALL_RESULT				= 3001;
    public static final int REQ_CODE_SETTINGS_NOTI_LIST				= 3021;
    public static final int REQ_CODE_SETTINGS_QNA					= 3031;

    public static final int REQ_CODE_BOARD_POST_LIST				= 1911;
    public static final int REQ_CODE_BOARD_POST						= 1921;
    public static final int REQ_CODE_BOARD_POST_COMMENT_LIST		= 1931;
    public static final int REQ_CODE_BOARD_POST_EDIT				= 1941;
    public static final int REQ_CODE_BOARD_POST_DELETE				= 1951;
    public static final int REQ_CODE_BOARD_POST_COMMENT_EDIT		= 1961;
    public static final int REQ_CODE_BOARD_POST_COMMENT_DELETE		= 1971;
    public static final int REQ_CODE_BOARD_POST_LIKE				= 1981;
    public static final int REQ_CODE_BOARD_POST_REPORT				= 1991;

    public static final int REQ_CODE_CONNECTION						= 9991;
    public static final int REQ_CODE_AD_RESULT						= 9961;
    public static final int REQ_CODE_GCHANNEL_MSG_RECEIVE			= 2101;

    public static final int REQ_CODE_LOCAL_SEARCH					= 7001;


    public static final int REQ_CODE_NOTI_VISITOR					= 2011;
    public static final int REQ_CODE_NOTI_CONTACT1					= 2021;
    public static final int REQ_CODE_NOTI_CONTACT3					= 2031;
    public static final int REQ_CODE_NOTI_MESSAGE					= 2001;
    public static final int REQ_CODE_NOTI_GFENCE_MEMBER				= 2051;
    public static final int REQ_CODE_NOTI_CALL	 					= 2041;
    public static final int REQ_CODE_NOTI_GFENCE_COMMENT			= 2061;
    public static final int REQ_CODE_NOTI_GFENCE_NEARBY				= 2071;
    public static final int REQ_CODE_NOTI_GFENCE_UPDATE				= 2081;
    public static final int REQ_CODE_NOTI_PROFILE_UPDATED			= 2111;
    public static final int REQ_CODE_NOTI_IDEAL_MATCH				= 2121;
    public static final int REQ_CODE_NOTI_TODAYS_MATCH				= 2131;
    public static final int REQ_CODE_NOTI_EVENT_GIFTBOX				= 2141;

    /**
     * Response constants ending in 2 parse as GBN_RES; guessPairType on one of them gives the code
     * ending in 1.
     */
    public static final int RES_CODE_SIGNUP							= 1002;
    public static final int RES_CODE_SIGNUP_PROFILE					= 1012;
    public static final int RES_CODE_SIGNIN							= 1022;
    public static final int RES_CODE_ACCOUNT_PASSWORD				= 1032;
    public static final int RES_CODE_MEMBERS_AD						= 1042;
    public static final int RES_CODE_MEMBER_PROFILE					= 1072;
    public static final int RES_CODE_ADD_CONTACT					= 1082;
    public static final int RES_CODE_MEMBER_BLOCK					= 1092;
    public static final int RES_CODE_ACCOUNT						= 1102;
    public static final int RES_CODE_ACCOUNT_PHOTO					= 1112;
    public static final int RES_CODE_ACCOUNT_NICKNAME				= 1122;
    public static final int RES_CODE_MEMBERS_BLOCKED				= 1152;

    public static final int RES_CODE_MEMBERS_VISIT					= 1172;
    public static final int RES_CODE_MEMBERS_CONTACT1				= 1182;
    public static final int RES_CODE_MEMBERS_CONTACT2				= 1192;
    public static final int RES_CODE_MEMBERS_CONTACT3				= 1212;

    public static final int RES_CODE_MESSAGE_SEND					= 1242;
    public static final int RES_CODE_MESSAGE_REQUEST				= 1252;
    public static final int RES_CODE_MESSAGE_READ					= 1262;
    public static final int RES_CODE_MEMBER_PROFILES				= 1322;

    public static final int RES_CODE_MEMBERS_DELETE_VISITOR			= 1342;
    public static final int RES_CODE_SETTINGS_STEALTH_MODE			= 1352;

    public static final int RES_CODE_ACCOUNT_POSITION				= 1312;

    public static final int RES_CODE_GFENCES						= 1412;
    public static final int RES_CODE_GFENCES_JOINED					= 1422;
    public static final int RES_CODE_GFENCES_NEARBY					= 1432;
    public static final int RES_CODE_GFENCE							= 1442;
    public static final int RES_CODE_GFENCE_LIKE					= 1452;
    public static final int RES_CODE_GFENCE_JOIN					= 1462;
    public static final int RES_CODE_GFENCE_COMMENTS				= 1472;
    public static final int RES_CODE_GFENCE_ADD						= 1482;
    public static final int RES_CODE_GFENCE_DELETE					= 1492;
    public static final int RES_CODE_GFENCE_COMMENT_ADD				= 1502;
    public static final int RES_CODE_GFENCE_COMMENT_DELETE			= 1512;
    public static final int RES_CODE_GFENCE_MEMBERS					= 1522;
    public static final int RES_CODE_GFENCE_UPDATE					= 1532;

    public static final int RES_CODE_GFENCE_PUSH_PARTICIPANT		= 1552;
    public static final int RES_CODE_GFENCE_PUSH_COMMENT			= 1562;
    public static final int RES_CODE_GFENCE_PUSH_NEARBY				= 1572;
    public static final int RES_CODE_GFENCE_PUSH_UPDATE				= 1582;
    public static final int RES_CODE_MEMBER_BLOCKED					= 1592;
    public static final int RES_CODE_MEMBERS_SEARCH					= 1602;
    public static final int RES_CODE_GCHANNEL_JOIN					= 1662;
    public static final int RES_CODE_GCHANNEL_LIST					= 1672;
    public static final int RES_CODE_GCHANNEL_MSG_SEND				= 1682;
    public static final int RES_CODE_GFENCES_PREMIUM				= 1692;

    public static final int RES_CODE_ACCOUNT_PROFILE				= 1702;

    public static final int RES_CODE_ACCOUNT_DESCRIPTION			= 1132;

    public static final int RES_CODE_ACCOUNT_CLOSE					= 1142;

    public static final int RES_CODE_BILLING_GOOGLE			    	= 9102;
    public static final int RES_CODE_BILLING_TSTORE			    	= 9112;
    public static final int RES_CODE_BILLING_ITEMS  				= 1902;
    public static final int RES_CODE_BILLING						= 1222;
    public static final int RES_CODE_IDEAL_MATCH_HEART				= 1742;
    public static final int RES_CODE_IDEAL_MATCH					= 1752;
    public static final int RES_CODE_IDEAL_MATCH_WINNER				= 1762;
    public static final int RES_CODE_IDEAL_MATCH_WINNER_CONTACT		= 1772;
    public static final int RES_CODE_IDEAL_MATCH_PUSH				= 1782;

    public static final int RES_CODE_IDEAL_MATCH_RANKING			= 1792;
    public static final int RES_CODE_GCHANNEL_MOVE					= 1802;

    public static final int RES_CODE_EVENT_GIFTBOX					= 1822;
    public static final int RES_CODE_ACCOUNT_VIDEO					= 1812;
    public static final int RES_CODE_MEMBERS_NEARBY					= 1722;
    public static final int RES_CODE_SETTINGS_MODE					= 1882;
    public static final int RES_CODE_STICKERS 						= 1892;

    public static final int RES_CODE_ACCOUNT_SELFIE 				= 1862;
    public static final int RES_CODE_GFENCE_MEMBERS_CONFIRM			= 1852;
    public static final int RES_CODE_INVITE_CODE					= 1292;
    public static final int RES_CODE_PUSH_ID						= 1282;

    public static final int RES_CODE_MEMBERS_WEEKLYSTAR				= 1842;
    public static final int RES_CODE_SETTINGS_GHOST_MODE			= 1872;

    public static final int RES_CODE_SETTINGS_NOTI					= 3012;
    public static final int RES_CODE_VIDEOCALL_RESULT				= 3002;
    public static final int RES_CODE_SETTINGS_NOTI_LIST				= 3022;
    public static final int RES_CODE_SETTINGS_QNA					= 3032;

    public static final int RES_CODE_BOARD_POST_LIST				= 1912;
    public static final int RES_CODE_BOARD_POST						= 1922;
    public static final int RES_CODE_BOARD_POST_COMMENT_LIST		= 1932;
    public static final int RES_CODE_BOARD_POST_EDIT				= 1942;
    public static final int RES_CODE_BOARD_POST_DELETE				= 1952;
    public static final int RES_CODE_BOARD_POST_COMMENT_EDIT		= 1962;
    public static final int RES_CODE_BOARD_POST_COMMENT_DELETE		= 1972;
    public static final int RES_CODE_BOARD_POST_LIKE				= 1982;
    public static final int RES_CODE_BOARD_POST_REPORT				= 1992;
    public static final int RES_CODE_CONNECTION						= 9992;
    public static final int RES_CODE_AD_RESULT						= 9962;

    public static final int RES_CODE_GCHANNEL_MSG_RECEIVE			= 2102;
    public static final int RES_CODE_PLACE_SEARCH					= 7002;

    public static final int RES_CODE_PLACE_LOCATION					= 7003;

    public static final int RES_CODE_NOTI_VISITOR					= 2013;
    public static final int RES_CODE_NOTI_CONTACT1					= 2022;
    public static final int RES_CODE_NOTI_CONTACT3					= 2032;
    public static final int RES_CODE_NOTI_MESSAGE					= 2002;
    public static final int RES_CODE_NOTI_CALL						= 2042;
    public static final int RES_CODE_NOTI_IDEAL_MATCH				= 2122;
    public static final int RES_CODE_NOTI_TODAYS_MATCH				= 2132;
    public static final int RES_CODE_NOTI_EVENT_GIFTBOX				= 2142;

    /**
     * The timer task writes this value into the "RT" entry of the reply it builds when no real
     * reply arrived in time.
     */
    public static final int RESULT_TIMEOUT					        = 9997;

    /**
     * These numbers overlap with header types (1001 is also REQ_CODE_SIGNUP) but are read only
     * from the body's "RT" entry, so the two sets never collide.
     */
    public static final int RESULT_INVALID_PARAMETER				= 1000;
    public static final int RESULT_DUPLICATED_EMAIL				    = 1001;
    public static final int RESULT_INVALID_INVITE_CODE				= 1002;
    public static final int RESULT_UNKNOWN_EMAIL					= 1003;
    public static final int RESULT_INVALID_PASSWORD				    = 1004;
    public static final int RESULT_SUSPENDED_USER					= 1005;
    public static final int RESULT_FREE_ACCOUNT						= 1006;
    public static final int RESULT_UNAUTHORISED						= 1007;
    public static final int RESULT_SIGNUP_PENDING					= 1008;
    public static final int RESULT_PROFILE_BLOCKED					= 1009;
    public static final int RESULT_DEVICE_BLOCKED					= 1010;
    public static final int RESULT_INVALID_EMAIL					= 1012;

    public static final int RESULT_SIGNUP_PHOTO_PENDING              = 1013;
    public static final int RESULT_SIGNUP_PHOTO_REJECTED             = 1014;

    public static final int RESULT_UNKNOWN_USER						= 2000;

    public static final int RESULT_GFENCE_MEMBERS_EXCEEDED			= 3000;
    public static final int RESULT_GFENCE_DONE						= 3001;
    public static final int RESULT_GFENCE_NO_AUTHORITY_TO_DELETE	= 3002;
    public static final int RESULT_GFENCE_FAIL						= 3003;
    public static final int RESULT_CHANNEL_BANNED                   = 4001;

    public static final int RESULT_INSUFFICIENT_HEART				= 5000;

    public static final int RESULT_SUSPENDED_BLOCKED_PHOTO			= 6000;
    public static final int RESULT_SUSPENDED_SPAM				    = 6001;
    public static final int RESULT_SUSPENDED_PLAGIARISM		  	    = 6002;  //도용
    public static final int RESULT_SUSPENDED_UNDERAGE 	   		    = 6003;  //미성년자
    public static final int RESULT_SUSPENDED_VIOLATIONS	   		    = 6004;  //이용규약 위반
    public static final int RESULT_SUSPENDED_ILLEAGAL_ACCESS 	   	= 6005;	 //비정상적인 접근
    public static final int RESULT_SUSPENDED_PROSTITUTION 			= 6006;  //성매매

    public static final int RESULT_FILE_UPLOAD_FAILED				= 8000;
    public static final int RESULT_FILE_TRANSFER_FAILED 			= 8001;
    public static final int RESULT_FILE_PARAMETER_REQUIRED			= 8002;
    public static final int RESULT_FILE_INVALID_PASSWORD			= 8003;
    public static final int RESULT_FILE_INVALID_FORMAT				= 8004;
    public static final int RESULT_FILE_SIZE_EXCEEDED				= 8005;


    /**
     * The header splits the type into code and marker at once, so isRequest, isResponse and
     * guessPairType work right after construction; the flag and body start empty.
     */
    public SesData(short type) {
        this.header = new Header(type);
    }

    /**
     * The int is narrowed to short; every code declared in this class is below 32767, so none of
     * them changes when cast.
     */
    public SesData(int type) {
        this((short) type);
    }

    @Override
    public short getType() {
        return this.header.type;
    }

    public short getFlag() {
        return this.header.flag;
    }

    /**
     * The flag stays constant across a request and its reply, so it is the part of getKey that
     * tells apart two messages of the same type.
     */
    public void setFlag(short flag) {
        this.header.flag = flag;
    }

    public void setFlag(int flag) {
        this.setFlag((short) flag);
    }

    public int getBodyLen() {
        return this.header.bodyLen;
    }

    /**
     * toByteBuffer overwrites this value with the real encoded length whenever a body is present.
     */
    public void setBodyLen(int bodyLen) {
        this.header.bodyLen = bodyLen;
    }

    /**
     * The JSON text is rebuilt from the current body on each call; null means no body was ever
     * set.
     */
    public String getBodyText() {
        String content = null;

        if (body != null) {
            content = body.toString();
        }

        return content;
    }

    /**
     * If the text is not a valid JSON object the exception is only logged, and the previous body,
     * possibly null, stays unchanged.
     */
    public void setBodyText(String text) {

        try {
            this.body = new JSONObject(text);
        } catch (Exception e) {
            SesData.log(",setBodyText", e);
        }
    }

    public Object getBodyVal(String key) {
        Object val = null;

        if (this.body != null) {
            val = this.body.opt(key);
        }

        return val;
    }

    /**
     * The body is created on first use, so a message built from scratch needs no setup; the result
     * is false when JSONObject.put rejects the pair, such as a null key or a NaN or infinite
     * number.
     */
    public boolean putBodyVal(String key, Object val) {
        if (this.body == null) {
            this.body = new JSONObject();
        }

        boolean result = false;

        try {
            this.body.put(key, val);
            result = true;
        } catch (Exception e) {
            SesData.log(".putBodyVal", e);
        }

        return result;
    }

    /**
     * The list is wrapped in a new JSONArray before being stored, and failures are logged, not
     * thrown.
     */
    public void putBodyArray(String key, List<?> list) {
        if (this.body == null) {
            this.body = new JSONObject();
        }

        try {
            JSONArray arr = new JSONArray(list);
            this.body.put(key, arr);
        } catch (Exception e) {
            SesData.log(".putBodyArray", e);
        }
    }

    /**
     * Arrays.asList gives a fixed-size view of the array, which the list overload then wraps.
     */
    public void putBodyArray(String key, String[] values) {
        putBodyArray(key, Arrays.asList(values));
    }

    /**
     * optString with a null fallback returns null for a missing key, while a number or boolean
     * value comes back as its text.
     */
    public String getBodyString(String key) {

        String val = null;

        if (this.body != null) {
            val = this.body.optString(key, null);
        }

        return val;
    }

    /**
     * Returns 0 both when the key is missing or not numeric and when the value really is 0, so
     * callers that must tell these apart should use has first.
     */
    public int getBodyInt(String key) {
        int val = 0;

        if (this.body != null) {
            val = this.body.optInt(key);
        }

        return val;
    }

    public long getBodyLong(String key) {
        long val = 0;

        if (this.body != null) {
            val = this.body.optLong(key);
        }

        return val;
    }

    /**
     * Returns RESULT_NONE (-1) when the body or the RT key is missing. RESULT_SUCCESS
     * is 0.
     */
    public int getRT() {
        int val = RESULT_NONE;

        if (this.body != null) {
            val = this.body.optInt("RT", RESULT_NONE);
        }

        return val;
    }

    public JSONArray getBodyArray(String key) {
        JSONArray val = null;

        if (this.body != null) {
            val = this.body.optJSONArray(key);
        }

        return val;
    }

    /**
     * The live JSONObject is returned, so changes made by the caller alter what getBodyText and
     * toByteBuffer produce.
     */
    public JSONObject getBody() {
        return this.body;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public SesMonitor getMonitor() {
        return monitor;
    }

    public void setMonitor(SesMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Only an exact 1 in the last decimal digit counts; for example 7003 has marker 3 and is
     * neither a request nor a response.
     */
    @Override
    public boolean isRequest() {
        return (this.header.gbn == GBN_REQ);
    }

    @Override
    public boolean isResponse() {
        return (this.header.gbn == GBN_RES);
    }

    /**
     * Only positive flags count; getRandomFlag always produces a positive one, while a parsed push
     * may carry 0.
     */
    public boolean hasFlag() {
        return (this.header.flag > 0);
    }

    public boolean has(String key) {
        if (this.body != null) {
            return this.body.has(key);
        }

        return false;
    }

    /**
     * For type 1021 with flag 57 the key is "1021-57".
     */
    @Override
    public String getKey() {
        return genKey(this.header.type, this.header.flag);
    }

    // The paired type shares the code and swaps request/response.
    public short guessPairType() {
        short gbn;

        if (this.header.gbn == GBN_REQ) {
            gbn = GBN_RES;
        } else {
            gbn = GBN_REQ;
        }

        // Example: a request of type 1021 has code 102, so the pair is 102 * 10 + 2 = 1022; the
        // short cast keeps the value because every code declared here times 10 plus 2 fits in a
        // short.
        return (short) (this.header.code * 10 + gbn);
    }

    /**
     * For a request 1021 with flag 57 this yields "1022-57", which equals getKey of the matching
     * reply since replies keep the flag.
     */
    public String guessPairKey() {
        return genKey(guessPairType(), header.flag);
    }

    public static String genKey(short type, short flag) {
        return type + "-" + flag;
    }

    @Override
    public ByteBuffer toByteBuffer(ByteBuffer buf) {
        String bodyText = getBodyText();
        byte[] bodyBytes = null;

        if (bodyText != null) {

            try {
                bodyBytes = bodyText.getBytes(ENCODING);
                this.header.bodyLen = bodyBytes.length;
            } catch (Exception e) {
                SesData.log(".toByteBuffer", e);
            }
        }

        // The buffer is sized exactly to the header plus the body length measured above.
        if (buf == null) {
            buf = ByteBuffer.allocate(Header.TOT_LEN + this.header.bodyLen);
        }

        // clear resets position and limit so a reused buffer is written from its start; old bytes
        // past the new data are not erased but fall outside the limit set by flip.
        buf.clear();

        buf.putShort(header.type);
        buf.putShort(header.flag);
        buf.putInt(header.bodyLen);

        if (this.header.bodyLen > 0) {
            buf.put(bodyBytes);
        }

        // flip sets the limit to the number of bytes written and the position back to 0, ready for
        // a channel write or read.
        buf.flip();

        return buf;
    }

    @Override
    public void release() {
        releaseTimer();
        releaseMonitor();
    }

    public void setTimeoutMsec(long timeoutMsec) {
        if (timeoutMsec > 0) {
            this.timeoutMsec = timeoutMsec;
        }
    }

    public long getTimeoutMsec() {
        return this.timeoutMsec;
    }

    /**
     * Any running timer is cancelled before a new one starts, so calling this twice restarts the
     * countdown instead of creating two timeouts. The Timer is a daemon thread, so it never keeps
     * the process alive on its own.
     */
    public void startTimer() {

        if (this.timer != null) {
            releaseTimer();
        }

        if (this.timeoutMsec > 0) {
            this.timer = new Timer(true);

            final SesData data = this;
            this.timerTask = new TimerTask() {

                @Override
                public boolean cancel() {
                    log(".startTimer.cancel");
                    SocketManager.timeoutCount = 0;
                    return super.cancel();
                }

                @Override
                public void run() {
                    log(".startTimer.run : timeout occured " + SocketManager.timeoutCount);
                    TomsManager.getSocketManager().removeFromSes(data);
                    SesData res = new SesData(data.guessPairType());
                    res.setFlag(data.getFlag());
                    // The reply shares the request's JSONObject, so putting RT on the next line
                    // also adds RT to the request's body.
                    res.body = data.body;
                    res.putBodyVal("RT", RESULT_TIMEOUT);

                    // The Message goes to the Handler's own thread, which gets the reply as obj
                    // and its type as what.
                    if (data.handler != null) {
                        Message msg = data.handler.obtainMessage();
                        msg.what = res.getType();
                        msg.obj = res;
                        handler.sendMessage(msg);
                    }

                    if (data.monitor != null) {
                        // notify is called while holding the monitor's lock, as Object.notify
                        // requires; it wakes one waiter, which can then read the reply from the
                        // response field.
                        synchronized (data.monitor) {
                            data.monitor.response = res;
                            data.monitor.notify();
                        }
                    }
                    // Each timeout that fires raises this shared counter by one, and each cancel
                    // resets it to zero, so it counts timeouts that happen in a row.
                    SocketManager.timeoutCount++;
                }

            };
            // The task fires only once, timeoutMsec milliseconds after scheduling.
            this.timer.schedule(this.timerTask, this.timeoutMsec);
        }
    }

    /**
     * Cancelling the task first calls the overridden cancel and resets the timeout counter.
     * Cancelling the Timer ends its thread, and clearing the fields lets startTimer create a fresh
     * Timer. Calling this again does nothing.
     */
    public void releaseTimer() {

        if (this.timer != null) {
            if (this.timerTask != null) {
                this.timerTask.cancel();
                this.timerTask = null;
            }
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * notifyAll wakes every waiting thread without setting response, so a waiter woken here sees
     * whatever response holds, which may still be null.
     */
    private void releaseMonitor() {
        if (this.monitor != null) {
            synchronized (this.monitor) {
                this.monitor.notifyAll();
            }
        }
    }

    @Override
    public String toString() {
        // The whole body is included, so the text grows with the payload; toShortString prints
        // only the header.
        StringBuilder buf = new StringBuilder();

        buf.append("{").append(this.header).append("}");

        buf.append(", body=").append(this.body);

        if (this.timeoutMsec > 0) {
            buf.append(", timeoutMsec=").append(this.timeoutMsec);
        }

        return buf.toString();
    }

    public String toShortString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{").append(this.header).append("}");
        return buf.toString();
    }

    /**
     * Builds a message from a push whose head reads "type|flag", for example "2002|0" gives type
     * 2002 and flag 0. The pipe is escaped because split takes a regular expression. A missing
     * token, a non-numeric value or a null body is logged and gives null. A body that is not valid
     * JSON still gives a message, but with a null body.
     */
    public static SesData parsePush(String head, String body) {
        SesData data = null;

        try {
            String[] token = head.split("\\|");

            short type = Short.parseShort(token[0].trim());
            short flag = Short.parseShort(token[1].trim());

            data = new SesData(type);
            data.setFlag(flag);
            data.setBodyText(body.trim());
        } catch (Exception e) {
            SesData.log(".parsePush", e);
        }
        return data;
    }

    /**
     * nextInt(max - min) returns 0 to max - min - 1, so adding min gives min to max - 1; for a
     * non-negative min the value is never negative, so Math.abs leaves it unchanged.
     */
    private static int getRandomInt(int min, int max) {
        Random rand = RANDOM;
        synchronized (rand) {
            return Math.abs(rand.nextInt(max - min) + min);
        }
    }

    /**
     * With bounds 1 and 32767 the flag is between 1 and 32766, so it is never 0 and always passes
     * hasFlag.
     */
    public static short getRandomFlag() {
        return (short) getRandomInt(1, Short.MAX_VALUE);
    }

    /**
     * Only type, flag and bodyLen are written to the wire, taking TOT_LEN = 2 + 2 + 4 bytes; code
     * and gbn are worked out from the type and kept only in memory.
     */
    static class Header {

        public static final int TOT_LEN = 8;

        short type;
        short gbn;
        short code;
        short flag;
        int bodyLen;

        Header(short type) {
            setType(type);
        }


        /**
         * Example: type 1022 gives code 1022 / 10 = 102 and gbn 1022 - 1020 = 2, a response.
         */
        void setType(short type) {
            this.type = type;
            this.code = (short) (type / 10);
            this.gbn = (short) (type - code * 10);
        }


        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();

            buf.append("type=").append(type);
            buf.append(", flag=").append(flag);
            buf.append(", bodylen=").append(bodyLen);

            return buf.toString();
        }
    }

    /**
     * The waiting thread and the timer thread synchronize on the same instance; response is filled
     * only by the timer task.
     */
    public static class SesMonitor {
        public SesData response;
    }

    /**
     * Debug messages appear only while TomsManager.showLogs is on, whereas errors passed with a
     * Throwable are always logged.
     */
    protected static void log(String message) {
        if (TomsManager.showLogs) {
            TomsLog.log(SesData.class, message);
        }
    }

    protected static void log(String message, Throwable tr) {
        TomsLog.log(SesData.class, message, tr);
    }
}

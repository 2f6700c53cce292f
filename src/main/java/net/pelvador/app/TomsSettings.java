/*
 * Keeps the app's settings in the default SharedPreferences, with typed get and set methods keyed
 * by SettingKey. Every keyed call goes through getColumn. getColumn turns the constant into a
 * snake_case name and, for most keys, ties it to the signed-in user through TomsManager.me.email.
 * Each write commits at once. Reads never return null: they fall back to defaults, and most of
 * them turn exceptions into empty values. The nested enums turn int codes back into constants, and
 * some of them also into localized labels found by resource name.
 */
package net.pelvador.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.pelvador.obj.TomsObject;

public class TomsSettings extends TomsObject {

	Context context;
	/**
	 * Every accessor below reads from or writes to this store.
	 */
	SharedPreferences sp;
	
	/**
	 * Each constant becomes its stored key through getColumn, so renaming a constant changes the
	 * key and leaves values saved under the old name unread.
	 */
	public enum SettingKey {
		PushId, Email, Password, // 로그인/푸시
		Nickname, PhotoList, Photo, PhotoThumb, AboutMe, // 기본 프로필
		NotiPush, NotiVisitor, NotiContact1, NotiContact3,
		NotiSafeTalk,
		NotiGfenceMember, NotiGfenceComment, NotiGfenceNearby,
		NotiGfenceUpdate,
		NotiProfileUpdate, NotiAd,
		NewVisitorCount, NewContact1Count, NewContact3Count, NewMessageCount,
		NewGfenceCount,
		Passcode, PasscodeLock, // 패스코드 / 걸려있을 때 체크 값
		Age, Weight, WeightUnit, Height, HeightUnit, BodyType, Race,
		SexualPreference, Purpose,
		PersistSearchFilter, // 검색 필터를 초기화하지 않고 유지한다.
		NoticeExpireTime,
		GchannelNo, GchannelPopup,
		InviteCode,
		Facebook,
		Stickers, StickersRecent,
		VideoCallPopup,
		PushIdTemp
	}

	public TomsSettings(Context context) {
		this.context = context;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public enum HeightUnit {
		cm, inch;
		/**
		 * A negative code gives null, while a code past the last constant throws
		 * ArrayIndexOutOfBoundsException, e.g. 2 here. The other valueOf(int) methods follow the
		 * same pattern.
		 */
		public static HeightUnit valueOf(int ordinal) {
			if (ordinal < 0)
				return null;
			return HeightUnit.values()[ordinal];
		}
	}

	public enum WeightUnit {
		kg, lbs;
		public static WeightUnit valueOf(int ordinal) {
			if (ordinal < 0)
				return null;
			return WeightUnit.values()[ordinal];
		}
	}

	public enum Age {
		_20s, _30s, _40s, _50s, _etc;
		/**
		 * There is no negative check here, so -1 throws just like an out-of-range code.
		 */
		public static Age valueOf(int ordinal) {
			return Age.values()[ordinal];
		}
		
		public String print() {
			try {
				Context context = TomsManager.getContext();
				// Resource names are one-based here: _30s, ordinal 1, looks up profile_age_2. If
				// the resource is missing, getString throws, and the catch turns that into an
				// empty label.
				return context.getResources().getString(context.getResources().getIdentifier("profile_age_"+(ordinal() + 1),"string",context.getPackageName()));
			}
			catch (Exception e) {
				return "";
			}
		}
	}

	public enum BodyType {
		Slim, Normal, Muscle, Plump, Bear;
		public static BodyType valueOf(int ordinal) {
			if (ordinal < 0)
				return null;
			return BodyType.values()[ordinal];
		}
		
		public String print() {
			try {
				// Returns the constant's own name without localization, e.g. Muscle.
				return toString();
			}
			catch (Exception e) {
				return "";
			}
		}
	}

	public enum Race {
		Asian, AfricanAmerican, Caucasian, Latino, NativeAmerican, MiddleEastern, Mixed, Other;
		public static Race valueOf(int ordinal) {
			if (ordinal < 0)
				return null;
			return Race.values()[ordinal];
		}
	}

	public enum SexualPreference {
		T, B, A, CD, TG;
		public static SexualPreference valueOf(int ordinal) {
			if (ordinal < 0)
				return null;
			return SexualPreference.values()[ordinal];
		}
		
		public String print() {
			try {
				Context context = TomsManager.getContext();
				// Unlike Age, this is zero-based: CD, ordinal 3, looks up profile_position_3.
				return context.getResources().getString(context.getResources().getIdentifier("profile_position_"+(ordinal()),"string",context.getPackageName()));
			}
			catch (Exception e) {
				return "";
			}	
		}
	}

	public enum Purpose {
		Chat, Meet, Friend, Couple;
		public static Purpose valueOf(int ordinal) {
			if (ordinal < 0)
				return null;
			return Purpose.values()[ordinal];
		}
		
		public String print() {
			try {
				Context context = TomsManager.getContext();
				// Couple, ordinal 3, looks up profile_purpose_3.
				return context.getResources().getString(context.getResources().getIdentifier("profile_purpose_"+(ordinal()),"string",context.getPackageName()));
			}
			catch (Exception e) {
				return "";
			}
		}
	}

	public String get(SettingKey key) {
		try {
			// A value stored with another type throws ClassCastException, which is also turned
			// into an empty string.
			return sp.getString(getColumn(key), "");
		} catch (Exception e) {
			return "";
		}
	}

	public boolean getBoolean(SettingKey key) {
		try {
			// NotiAd falls back to NotiProfileUpdate until it has been stored itself
			if (key.equals(SettingKey.NotiAd)) {
				// Both checks are needed: once NotiAd is stored its own value wins, and if neither
				// key is stored the default-true branch below applies.
				if (!sp.contains(getColumn(SettingKey.NotiAd))
						&& sp.contains(getColumn(SettingKey.NotiProfileUpdate))) {
					return sp.getBoolean(getColumn(SettingKey.NotiProfileUpdate),
							true);
				}
			}

			// Notification switches and GchannelPopup read as on until stored. Every other key
			// reads as off, e.g. PasscodeLock is false until set.
			if (Arrays.asList(new SettingKey[] { SettingKey.NotiPush,
					SettingKey.NotiVisitor, SettingKey.NotiContact1,
					SettingKey.NotiContact3, SettingKey.NotiProfileUpdate,
					SettingKey.NotiAd, SettingKey.NotiSafeTalk,
					SettingKey.NotiGfenceMember, SettingKey.NotiGfenceComment,
					SettingKey.NotiGfenceNearby, SettingKey.NotiGfenceUpdate,
					SettingKey.GchannelPopup }).contains(key)) {
				return sp.getBoolean(getColumn(key), true);
			}

			return sp.getBoolean(getColumn(key), false);
		} catch (Exception e) {
			return false;
		}
	}

	public int getInt(SettingKey key) {
		// This overload has no catch, so a value stored with another type throws to the caller,
		// unlike the overload below.
		return sp.getInt(getColumn(key), 0);
	}

	public int getInt(SettingKey key, int defaultValue) {
		try {
			return sp.getInt(getColumn(key), defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public long getLong(SettingKey key) {
		return getLong(key, 0);
	}

	public long getLong(SettingKey key, long defaultValue) {
		// values may have been stored as int
		try {
			return sp.getLong(getColumn(key), defaultValue);
		} catch (ClassCastException e) {
			log(".getLong(ClassCastException) : defaultValue=" + defaultValue);
			// The default is narrowed to int here, so a default outside the int range wraps.
			return sp.getInt(getColumn(key), (int) defaultValue);
		}
	}

	public void set(SettingKey key, String value) {
		SharedPreferences.Editor e = sp.edit();
		e.putString(getColumn(key), value);
		// commit writes synchronously before it returns, and its success flag is ignored. The same
		// holds for every setter below.
		e.commit();
	}

	public void set(SettingKey key, int value) {
		SharedPreferences.Editor e = sp.edit();
		e.putInt(getColumn(key), value);
		e.commit();
	}

	public void set(SettingKey key, long value) {
		SharedPreferences.Editor e = sp.edit();
		e.putLong(getColumn(key), value);
		e.commit();
	}

	public void set(SettingKey key, boolean value) {
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean(getColumn(key), value);
		e.commit();
	}

	public List<String> getStringArray(SettingKey key) {
		List<String> result = new ArrayList<String>();
		try {
			Set<String> set = sp.getStringSet(getColumn(key),
					new HashSet<String>());

			result.addAll(set);
		} catch (Exception e) {
		}

		return result;
	}

	public void setStringArray(SettingKey key, List<String> list) {
		// Passing through a HashSet drops duplicates and order: [a, b, a] is stored as {a, b} and
		// may read back as [b, a].
		Set<String> set = new HashSet<String>();
		if (list != null)
			set.addAll(list);

		SharedPreferences.Editor e = sp.edit();
		e.putStringSet(getColumn(key), set);
		e.commit();
	}

	public List<Integer> getIntArray(SettingKey key) {
		List<Integer> result = new ArrayList<Integer>();
		try {
			Set<String> set = sp.getStringSet(getColumn(key),
					new HashSet<String>());
			// A non-numeric entry throws and ends the loop, but the integers parsed before it stay
			// in the returned list.
			for (String s : set)
				result.add(Integer.parseInt(s));
		} catch (Exception e) {
		}

		return result;
	}

	public void setIntArray(SettingKey key, List<Integer> list) {
		Set<Integer> set = new HashSet<Integer>();
		if (list != null)
			set.addAll(list);

		// The values are stored as decimal strings because preferences hold only string sets: 7
		// becomes "7".
		Set<String> set2 = new HashSet<String>();
		for (Integer i : set) {
			set2.add(i.toString());
		}

		SharedPreferences.Editor e = sp.edit();
		e.putStringSet(getColumn(key), set2);
		e.commit();
	}

	/**
	 * The String-keyed methods skip getColumn, so the key gets no snake_case conversion and no
	 * per-user prefix.
	 */
	public void set(String key, String value) {
		SharedPreferences.Editor e = sp.edit();
		e.putString(key, value);
		e.commit();
	}

	public void set(String key, long value) {
		SharedPreferences.Editor e = sp.edit();
		e.putLong(key, value);
		e.commit();
	}

	public String get(String key) {
		try {
			return sp.getString(key, "");
		} catch (Exception e) {
			return "";
		}
	}

	public long getLong(String key, long defaultValue) {
		// values may have been stored as int
		try {
			return sp.getLong(key, defaultValue);
		} catch (ClassCastException e) {
			log(".getLong(ClassCastException) : defaultValue=" + defaultValue);
			return sp.getInt(key, (int) defaultValue);
		}
	}

	public void remove(SettingKey key) {
		SharedPreferences.Editor e = sp.edit();
		// For prefixed keys this removes only the current user's copy, since the column is built
		// from the current email.
		e.remove(getColumn(key));
		e.commit();
	}

	// CamelCase key to snake_case; per-user keys are prefixed with the MD5 of the user's email
	String getColumn(SettingKey key) {
		try {
			// PhotoThumb becomes _Photo_Thumb and then photo_thumb, and NotiAd becomes noti_ad.
			// Locale.ROOT keeps the lowercasing independent of the device language.
			String name = key
					.toString()
					.replaceAll("([A-Z])", "_$1")
					.replaceAll("^_", "")
					.toLowerCase(Locale.ROOT);
			// Email, Password, Passcode, PushId and every noti_ key are shared by all accounts on
			// the device. PushIdTemp is prefixed, because only the exact PushId key is exempt.
			if (key.equals(SettingKey.Email) || key.equals(SettingKey.Password)
					|| key.equals(SettingKey.Passcode)
					|| key.equals(SettingKey.PushId)
					|| name.indexOf("noti") == 0)
				return name;
			else
				return TomsUtil.MD5(TomsManager.me.email) + "_" + name;
		} catch (Exception e) {
			// Any exception, e.g. while reading the current user's email, gives an empty column
			// name.
			return "";
		}
	}
}

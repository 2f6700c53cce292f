/*
 * Shows two checkable lists of notification switches, one for general alerts and one for geofence
 * alerts, and keeps each switch as a boolean in the app's shared settings through getNotiFlag and
 * setNotiFlag. Taps only change the stored flags. The server hears about them when the fragment
 * stops: saveSettings sends one request per numeric key, each carrying that key and its current
 * flag. Failed replies resend that key, up to a shared retry limit. When the confirm dialog
 * exists, the ad switch goes through it instead of flipping directly. Static helpers translate the
 * server's numeric keys and apply server-sent flag arrays.
 */
package net.pelvador.act.settings;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.adpt.MenuAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;

public class PushNotification extends TomsFragment {
	
	/**
	 * Numeric keys the server uses for each switch; getNotiKey maps each one to its settings key,
	 * and saveSettings sends all ten.
	 */
	private final static int NOTI_KEY_MESSAGE            = 11;
	private final static int NOTI_KEY_VISITOR            = 1;
	private final static int NOTI_KEY_CONTACT1           = 2;
	private final static int NOTI_KEY_CONTACT3           = 3;
	private final static int NOTI_KEY_PROFILE_UPDATE     = 4;
	private final static int NOTI_KEY_AD                 = 91;
	
	private final static int NOTI_KEY_GFENCE_PARTICIPANT = 21;
	private final static int NOTI_KEY_GFENCE_COMMENT     = 22;
	private final static int NOTI_KEY_GFENCE_NEARBY      = 23;
	private final static int NOTI_KEY_GFENCE_UPDATE      = 24;

	/**
	 * Retries used by the handler; one counter is shared by every key and nothing in this class
	 * resets it, so a fragment instance resends at most six failed saves in total.
	 */
	private int retryCount = 0;
	
	private TextView adDescription;
	
	private TomsAlert adConfirm, adAlert;
	
	private MenuAdapter adapter1, adapter2;
	private ListView list1, list2;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View   view    = inflater.inflate(R.layout.settings_noti, container, true);
		
		setTitle(R.string.title_settings_noti);
		list1         = (ListView) view.findViewById(R.id.list);
		list2         = (ListView) view.findViewById(R.id.list2);
		adDescription = (TextView) view.findViewById(R.id.settings_noti_ad_desc);
		
		adapter1 = new MenuAdapter(context, R.layout.settings_noti_item, MenuAdapter.getMenu(activity, 
				(TomsUtil.isKorea() ? R.menu.settings_noti : R.menu.settings_noti_2)));
		adapter2 = new MenuAdapter(context, R.layout.settings_noti_item, 
				MenuAdapter.getMenu(activity, R.menu.settings_noti_gfence));
		list1.setAdapter(adapter1);
		list1.setOnItemClickListener(listener1);
		list2.setAdapter(adapter2);
		list2.setOnItemClickListener(listener2);
		
		// Rows are checked from stored flags by position, so these positions must follow the row
		// order of the menu resource, the same order listener1 and listener2 switch on.
		list1.setItemChecked(0, getNotiFlag(TomsSettings.SettingKey.NotiPush));
		list1.setItemChecked(1, getNotiFlag(TomsSettings.SettingKey.NotiVisitor));
		list1.setItemChecked(2, getNotiFlag(TomsSettings.SettingKey.NotiContact1));
		list1.setItemChecked(3, getNotiFlag(TomsSettings.SettingKey.NotiContact3));
		list1.setItemChecked(4, getNotiFlag(TomsSettings.SettingKey.NotiProfileUpdate));
		list1.setItemChecked(5, getNotiFlag(TomsSettings.SettingKey.NotiAd));
		
		list2.setItemChecked(0, getNotiFlag(TomsSettings.SettingKey.NotiGfenceMember));
		list2.setItemChecked(1, getNotiFlag(TomsSettings.SettingKey.NotiGfenceComment));
		list2.setItemChecked(2, getNotiFlag(TomsSettings.SettingKey.NotiGfenceNearby));
		list2.setItemChecked(3, getNotiFlag(TomsSettings.SettingKey.NotiGfenceUpdate));
		
		// Only the Korea path builds the ad confirm dialogs; elsewhere adConfirm stays null, which
		// listener1 uses to let the ad row toggle directly.
		if(!TomsUtil.isKorea()) {
			adDescription.setVisibility(View.GONE);
			
		} else {
			adConfirm = new TomsAlert(activity, R.layout.settings_not_ad_confirm);
			adConfirm.setOnPositiveListener(click);
			adConfirm.setOnNegativeListener(click);
			adConfirm.enableCancelOnBackPressed(false);
			
			adAlert = new TomsAlert(activity, R.layout.toms_alert_2);
			adAlert.setMessage(R.string.settings_noti_ad_confirm_alert);
		}
	}
	
	@Override
	public void onStop() {
		log(".onStop");
		super.onStop();
		
		// Saving on stop sends every switch in one batch, whatever was changed while the screen
		// was open.
		saveSettings();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Both dialogs exist only on the Korea path, hence the null checks.
		if (adConfirm != null) {
			adConfirm.dismiss();
		}
		
		if (adAlert != null) {
			adAlert.dismiss();
		}
	}
	

	
	/**
	 * Reads the current local flag for the numeric key and sends it as 1 or 0. For example, pk 91
	 * maps to NotiAd, and if that flag is true the request carries PK 91, PV 1. The reply goes to
	 * handler, which may call this again for the same key.
	 */
	private void save(int pk) {
		
		int      pv   = getNotiFlag(getNotiKey(pk)) ? 1 : 0;
		SesData data = new SesData(SesData.REQ_CODE_SETTINGS_NOTI);
		data.putBodyVal("PK",   pk);
		data.putBodyVal("PV", pv);
		data.setHandler(handler);
		
		TomsManager.sendData(data);
	}
	
	private void saveSettings() {
		// Runs the ten requests off the calling thread, one after another, each with its own
		// handler reply.
		new Thread() {
			public void run() {
				save(NOTI_KEY_MESSAGE);
				save(NOTI_KEY_VISITOR);
				save(NOTI_KEY_CONTACT1);
				save(NOTI_KEY_CONTACT3);
				save(NOTI_KEY_PROFILE_UPDATE);
				save(NOTI_KEY_AD);
				save(NOTI_KEY_GFENCE_PARTICIPANT);
				save(NOTI_KEY_GFENCE_COMMENT);
				save(NOTI_KEY_GFENCE_NEARBY);
				save(NOTI_KEY_GFENCE_UPDATE);
			}
		}.start();
	}
	
	
	
	private AdapterView.OnItemClickListener listener1 = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TomsSettings.SettingKey key = null;
			switch(position) {
				case 0: key = TomsSettings.SettingKey.NotiPush; break;
				case 1: key = TomsSettings.SettingKey.NotiVisitor; break;
				case 2: key = TomsSettings.SettingKey.NotiContact1; break;
				case 3: key = TomsSettings.SettingKey.NotiContact3; break;
				case 4: key = TomsSettings.SettingKey.NotiProfileUpdate; break;
				// With the confirm dialog present, the row is put back to the stored ad flag so it
				// shows no change until the dialog's buttons decide.
				case 5:
					if(adConfirm == null) {
						key = TomsSettings.SettingKey.NotiAd;
					} else {
						list1.setItemChecked(5, getNotiFlag(TomsSettings.SettingKey.NotiAd));
						adConfirm.show();
					}
					break;
			}
			
			if(key != null) {
				// Flips the stored flag rather than reading the row's check state; saveSettings
				// later sends this stored value.
				setNotiFlag(key, !getNotiFlag(key));
			}
		}
	};
	
	private AdapterView.OnItemClickListener listener2 = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TomsSettings.SettingKey key = null;
			switch(position) {
				case 0: key = TomsSettings.SettingKey.NotiGfenceMember; break;
				case 1: key = TomsSettings.SettingKey.NotiGfenceComment; break;
				case 2: key = TomsSettings.SettingKey.NotiGfenceNearby; break;
				case 3: key = TomsSettings.SettingKey.NotiGfenceUpdate; break;
			}
			
			if(key != null) {
				setNotiFlag(key, !getNotiFlag(key));
			}
		}
	};
	
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			// Declining turns ads off, unchecks row 5, and then shows the follow-up alert.
			case R.id.alert_cancel:
				setNotiFlag(TomsSettings.SettingKey.NotiAd, false);
				list1.setItemChecked(5, false);
				adConfirm.dismiss();
				adAlert.show();
				break;
				
			// Accepting turns ads on and checks row 5 to match.
			case R.id.alert_ok:
				setNotiFlag(TomsSettings.SettingKey.NotiAd, true);
				list1.setItemChecked(5, true);
				
				adConfirm.dismiss();
				break;
			}
		}
	};
	
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			try {
				SesData data = (SesData) msg.obj;
				switch(msg.what) {
				
				case SesData.RES_CODE_SETTINGS_NOTI:
					log(".handler : " + msg);
					// A non-zero RT counts as failure; the key is read back from the reply body
					// and sent again while fewer than six retries have been used. Any exception,
					// such as a bad cast or missing PK, is only logged.
					if(data.getRT() != 0 && retryCount < 6) {
						retryCount++;
						save(data.getBodyInt("PK"));
					}
					break;
				}				
				
			} catch(Exception e) {
				log(".handler", e);
			}
		};
	};
	
	
	
	public static boolean getNotiFlag(TomsSettings.SettingKey key) {
		TomsSettings settings = TomsManager.getSettings();
		return settings.getBoolean(key);
	}
	
	public static void setNotiFlag(TomsSettings.SettingKey key, boolean value) {
		TomsSettings settings = TomsManager.getSettings();
		settings.set(key, value);
	}
	
	/**
	 * Each entry needs integer PK and PV fields, and only PV 1 enables. Unknown PKs are skipped. A
	 * malformed entry throws partway through, leaving the earlier entries already applied.
	 */
	public static void setNotiFlags(JSONArray list) throws Exception {
		for (int i = 0; i < list.length(); i++) {
			boolean enable = list.getJSONObject(i).getInt("PV") == 1;
			TomsSettings.SettingKey key = getNotiKey(list.getJSONObject(i).getInt("PK"));
			if (key == null) continue;
			setNotiFlag(key, enable);
		}
	}
	
	/**
	 * Returns null for any number outside the ten known keys, which setNotiFlags relies on to skip
	 * them.
	 */
	public static TomsSettings.SettingKey getNotiKey(int pk) {
		TomsSettings.SettingKey key;
		switch (pk) {
		case NOTI_KEY_MESSAGE:            key = TomsSettings.SettingKey.NotiPush; break;
		case NOTI_KEY_VISITOR:            key = TomsSettings.SettingKey.NotiVisitor; break;
		case NOTI_KEY_CONTACT1:           key = TomsSettings.SettingKey.NotiContact1; break;
		case NOTI_KEY_CONTACT3:           key = TomsSettings.SettingKey.NotiContact3; break;
		case NOTI_KEY_PROFILE_UPDATE:     key = TomsSettings.SettingKey.NotiProfileUpdate; break;
		case NOTI_KEY_AD:                 key = TomsSettings.SettingKey.NotiAd; break;
		case NOTI_KEY_GFENCE_PARTICIPANT: key = TomsSettings.SettingKey.NotiGfenceMember; break;
		case NOTI_KEY_GFENCE_COMMENT:     key = TomsSettings.SettingKey.NotiGfenceComment; break;
		case NOTI_KEY_GFENCE_NEARBY:      key = TomsSettings.SettingKey.NotiGfenceNearby; break;
		case NOTI_KEY_GFENCE_UPDATE:      key = TomsSettings.SettingKey.NotiGfenceUpdate; break;
		default: key = null;
		}
		
		return key;
	}
}

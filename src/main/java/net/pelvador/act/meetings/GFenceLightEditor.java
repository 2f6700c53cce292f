/*
 * Creates a one-person "T" geofence at the device's current location with almost no input. Once
 * location permissions are granted, init reads the known location or asks TomsManager for one,
 * reqLocation turns it into an address through PlacesApi, and the handler shows that address. The
 * create button sends the add request, which on success switches the parent GFenceList to "M" and
 * closes. lastExpireTime, shared by all instances, blocks creation while it lies in the future.
 */
package net.pelvador.act.meetings;

import android.Manifest;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.gps.PlacesApi;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

public class GFenceLightEditor extends TomsFragment {
	/**
	 * Milliseconds; a create is refused while this is later than the current time.
	 */
	public static long lastExpireTime = 0;

	private PlacesApi api;
	private GFence gfence;

	private ImageView close;
	private Button create;
	private TextView place;


	@Override
	public void onCreateView(LayoutInflater inf, ViewGroup container) {
		View v = inf.inflate(R.layout.gfence_light_editor, container, true);

		close = (ImageView)v.findViewById(R.id.gfence_close);
		create = (Button)v.findViewById(R.id.gfence_create);
		place = (TextView)v.findViewById(R.id.gfence_place);
		close.setOnClickListener(click);
		create.setOnClickListener(click);

		// Id 0 marks a new fence. date holds lastExpireTime so the refusal toast builds its text
		// from gfence.duration with that time.
		gfence = new GFence(0L);
		gfence.date = lastExpireTime;

		api = new PlacesApi(context);

		// false lets init run at once; otherwise init waits for onPermissionsResult.
		if (!requestPermissions()) {
			init();
		}
	}

	@Override
	public void onPermissionsResult(ArrayList<String> granted, ArrayList<String> denied) {
		log(".onPermissionsResult");
		// Any denied permission closes the editor.
		if (denied.size() == 0) {
			init();
		} else {
			finish();
		}
	}

	private void init() {
		// A fix at exactly 0,0 counts as no location, so TomsManager is asked instead, and its
		// RES_CODE_PLACE_LOCATION reply calls reqLocation.
		if (TomsManager.location != null && (TomsManager.location.getLatitude() != 0 || TomsManager.location.getLongitude() != 0)) {
			showProgress();
			reqLocation();
		} else {
			TomsManager.reqLocation(handler);
		}
		GFenceList.refreshFlag = false;
	}

	private boolean requestPermissions() {
		String[] permissions = new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};

		return TomsUtil.requestPermissions(activity, permissions);
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.gfence_close:
				finish();
				break;
			case R.id.gfence_create:
				// Both the location and the looked-up place name must be present.
				if (gfence.location != null && !TomsUtil.isNullOrEmpty(gfence.placeName)) {
					if (lastExpireTime > System.currentTimeMillis()) {
						toast(TomsUtil.getString(R.string.err_gfence_light_create, gfence.duration(TomsUtil.getString(R.string.gfence_light_time))));
					} else {
						save();
					}
				} else {
					toast(R.string.err_gfence_light_location);
				}
				break;
			}
		}
	};


	private void save() {
		if (gfence.location == null || TomsUtil.isNullOrEmpty(gfence.placeName)) {
			toast(R.string.err_gfence_light_location);
			return;
		}
		try {
			showProgress();
			// date becomes the start time, and location is read again from TomsManager, which may
			// have changed since the address lookup.
			gfence.date = System.currentTimeMillis();
			gfence.userCountMax = 1;
			gfence.location = TomsManager.location;
			gfence.type = "T";

			SesData d = new SesData(SesData.REQ_CODE_GFENCE_ADD);
			// ST is sent in whole seconds: 90,500 ms is sent as 90.
			d.putBodyVal("ST", gfence.date / 1000L);
			d.putBodyVal("LA", gfence.location.getLatitude());
			d.putBodyVal("LO", gfence.location.getLongitude());
			d.putBodyVal("AR", gfence.placeName);
			d.putBodyVal("FT", gfence.type);
			log(".save : " + d);
			d.setHandler(handler);
			TomsManager.sendData(d);
		} catch (Exception e) {
			log(".save : ", e);
			toast("Failed to save.");
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			log(".handler : " + msg);
			dismissProgress();
			try {
				if (msg.what == SesData.RES_CODE_GFENCE_ADD || msg.what == SesData.RES_CODE_GFENCE_UPDATE) {
					SesData d = (SesData)msg.obj;
					if (d.getRT() == 0) {
						((GFenceList)parent).setListType("M");
						finish();
					} else {
						TomsUtil.toastError(context, d.getRT());
					}
				} else if (msg.what == SesData.RES_CODE_PLACE_LOCATION) {
					reqLocation();
				} else if (msg.what == SesData.RES_CODE_PLACE_SEARCH) {
					try {
						ArrayList<PlacesApi.LocationItem> addresses = (ArrayList<PlacesApi.LocationItem>)msg.obj;
						if (addresses != null && addresses.size() > 0) {
							// With more than one result the second is used: three results give
							// index 1, one gives index 0.
							PlacesApi.LocationItem i = addresses.size() > 1 ? addresses.get(1) : addresses.get(0);
							gfence.placeName = i.address;
							place.setText(gfence.placeName);
						}
					} catch (Exception e) {
						log(".handler : ", e);
					}
				}
			} catch (Exception e) {
				log(".handler : ", e);
			}
		}
	};

	private void reqLocation() {
		// Same nonzero check as init; the address reply is handled under RES_CODE_PLACE_SEARCH.
		if (TomsManager.location != null && (TomsManager.location.getLatitude() != 0 || TomsManager.location.getLongitude() != 0)) {
			gfence.location = TomsManager.location;
			LatLng ln = new LatLng(gfence.location.getLatitude(), gfence.location.getLongitude());
			log(".reqLocation : lat="+ln.latitude + "lng=" + ln.longitude);
			api.getAddress(ln, handler);
		}
	}
}

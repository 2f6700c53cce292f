/*
 * Shows one geofence meeting fetched from the server by the "id" argument, and lets the viewer
 * join or leave it, or lets its owner edit or delete it. onCreateView sends the info request and
 * sets up the map. The handler fills gfence from the reply, and setInfo writes it to the views and
 * the activity's header buttons, while setPosition places the marker once both the map and the
 * data exist. Join, leave and delete requests go through the same handler, which reverts the early
 * member count change on failure. Opening a child fragment hides the map, and the child's return
 * shows it again.
 */
package net.pelvador.act.meetings;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import net.pelvador.R;
import net.pelvador.act.members.Profile;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.gps.PlacesApi;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONObject;

public class GFenceInfo extends TomsFragment {
	/**
	 * Set by onMapReady, mapCallback2 or setPosition; while it is null, setPosition and toggleMap
	 * do nothing.
	 */
	private GoogleMap map;
	/**
	 * Options of the current marker; null until a location is placed, which keeps map clicks from
	 * opening GFenceMap.
	 */
	private MarkerOptions options;
	private Marker marker;

	private ImageManager im;

	private TextView subject, description, date, place, contact;
	private TextView userCount, userCount2, userCount2Max, commentCount;
	public CheckedTextView join;
	private LinearLayout photos;

	private GFence gfence;
	/**
	 * alertJoin asks whether to join publicly (positive) or privately (negative); alertDelete
	 * confirms deletion.
	 */
	private TomsAlert alertJoin, alertDelete;
	/**
	 * Backdrop shown in place of the map while a child fragment covers this one.
	 */
	private View background;

	@Override
	public void onCreateView(LayoutInflater inf, ViewGroup container) {
		View v = inf.inflate(R.layout.gfence_info, container, true);
		setTitle(R.string.title_gfence);

		im = TomsManager.getImageManager();

		// Both buttons go to click, which tells them apart by the ids alert_ok and alert_cancel.
		alertJoin = new TomsAlert(activity);
		alertJoin.setMessage(R.string.msg_gfence_join);
		alertJoin.setPositiveButtonText(R.string.btn_gfence_join_public);
		alertJoin.setNegativeButtonText(R.string.btn_gfence_join_private);
		alertJoin.setOnPositiveListener(click);
		alertJoin.setOnNegativeListener(click);

		alertDelete = new TomsAlert(activity);
		alertDelete.setMessage(R.string.msg_gfence_delete);
		alertDelete.setOnPositiveListener(click2);

		background = v.findViewById(R.id.map_bg);
		subject = (TextView)v.findViewById(R.id.subject);
		description = (TextView)v.findViewById(R.id.desc);
		place = (TextView)v.findViewById(R.id.place);
		date = (TextView)v.findViewById(R.id.date);
		contact = (TextView)v.findViewById(R.id.contact);
		join = (CheckedTextView)v.findViewById(R.id.join);
		userCount2 = (TextView)v.findViewById(R.id.member_count2);
		userCount2Max = (TextView)v.findViewById(R.id.member_count2_max);
		userCount = (TextView)v.findViewById(R.id.member_count);
		commentCount = (TextView)v.findViewById(R.id.comment_count);
		photos = (LinearLayout)v.findViewById(R.id.photos);


		// Without an "id", nothing is requested and gfence stays null.
		Bundle b = getArguments();
		if (b.containsKey("id")) {
			gfence = new GFence(b.getLong("id"));
			// The reply arrives in handler as RES_CODE_GFENCE and fills gfence later, not before
			// this method returns.
			reqInfo();

			join.setOnClickListener(click);

			((View)commentCount.getParent()).setOnClickListener(click);
			((View)userCount.getParent()).setOnClickListener(click);

			// A notification can open the comments or members screen directly by simulating a
			// click on the matching count row.
			if (b.containsKey("type")) {
				int type = b.getInt("type");
				if (type == SesData.REQ_CODE_NOTI_GFENCE_COMMENT) {
					((View)commentCount.getParent()).performClick();
				} else if (type == SesData.REQ_CODE_NOTI_GFENCE_MEMBER) {
					((View)userCount.getParent()).performClick();
				}
			}

			addMap(R.id.gfence_info_map);
		}
	}

	@Override
	public void onResume() {
		// Pan rather than resize while the keyboard is shown; onDetach restores the unspecified
		// mode.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
	}

	@Override
	public void onDetachChild() {
		// The child is gone, so the map comes back and this screen's header buttons are restored.
		toggleMap(true);
		super.onDetachChild();

		// Until the info reply has filled member, neither the owner nor the host buttons are shown.
		if (gfence.member != null && gfence.member.email.equals(TomsManager.me.email)) {
			activity.gfenceEdit.setVisibility(View.VISIBLE);
			activity.gfenceEdit.setOnClickListener(click);
			activity.gfenceDelete.setVisibility(View.VISIBLE);
			activity.gfenceDelete.setOnClickListener(click);
		} else if (gfence.member != null) {
			activity.gfenceHost.setVisibility(View.VISIBLE);
			activity.gfenceHost.setOnClickListener(click);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds the photo rows so each is sized to the new display width minus the pixel_76
		// dimension.
		if (gfence != null && gfence.premium) {
			photos.removeAllViews();
	        for (int i = 0; i < gfence.photos.size(); i++) {
	            PhotoView iv = new PhotoView(context);
	            iv.setPadding(0, 10, 0, 10);
	            photos.addView(iv);
	            iv.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
	            iv.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
	            im.getProfile(gfence.member.email, gfence.photos.get(i), iv, TomsUtil.getDisplayWidth(context) - TomsUtil.getDimenPixel(context, R.dimen.pixel_76), 0, 0);
	        }
		}
	}

	@Override
	public void goFragment(Class<?> cls, Bundle b) {
		super.goFragment(cls, b);
		// The child covers this screen, so the map is moved aside and the backdrop shown.
		toggleMap(false);
	}

	/**
	 * Starts over with a bare fence for id; the views keep their old content until the info reply
	 * arrives.
	 */
	public void reload(long id) {
		gfence = new GFence(id);
		reqInfo();
	}

	/**
	 * A null fence means it no longer exists, so the list is flagged for refresh and this screen
	 * closes. Otherwise the map is requested again so the marker moves to the new location.
	 */
	public void update(GFence gfence) {
		log(".update : ");
		if (gfence == null) {
			GFenceList.refreshFlag = true;
			finish();
		} else {
			this.gfence = gfence;
			setInfo();
			mapFragment.getMapAsync(mapCallback2);
		}
	}

	private void reqInfo() {
		SesData d = new SesData(SesData.REQ_CODE_GFENCE);
		// FI carries the fence id, as in the join and delete requests.
		d.putBodyVal("FI", gfence.id);
		d.setHandler(handler);
		TomsManager.sendData(d);
	}

	private void setInfo() {
		log(".setInfo");

		if (gfence != null) {
			if (gfence.member != null) {
				setTitle(gfence.member.nickname);
			}

			subject.setText(gfence.title);
			description.setText(gfence.description);
			date.setText(TomsUtil.formatTime(TomsUtil.getString(R.string.gfence_date), gfence.date));

			userCount.setText(Integer.toString(gfence.userCount));
			commentCount.setText(Integer.toString(gfence.commentCount));
			
			place.setText(gfence.placeName);
			join.setChecked(gfence.joined);
			userCount.setText(Integer.toString(gfence.userCount));
			userCount2.setText(Integer.toString(gfence.userCount)+"/");
			userCount2Max.setText(Integer.toString(gfence.userCountMax));
			contact.setText(gfence.contactInfo);
			// Does nothing until the map is ready. onMapReady and mapCallback2 call it again.
			setPosition(map);

			// Ownership is decided by email against the signed-in member. Owners see the taken/max
			// count and the edit and delete buttons; others see the join toggle and a host profile
			// button.
			if (gfence.member.email.equals(TomsManager.me.email)) {
				join.setVisibility(View.GONE);
				userCount2.setVisibility(View.VISIBLE);
				userCount2Max.setVisibility(View.VISIBLE);

				activity.gfenceEdit.setVisibility(View.VISIBLE);
				activity.gfenceEdit.setOnClickListener(click);
				activity.gfenceDelete.setVisibility(View.VISIBLE);
				activity.gfenceDelete.setOnClickListener(click);
			} else {
				join.setVisibility(View.VISIBLE);
				userCount2.setVisibility(View.GONE);
				userCount2Max.setVisibility(View.GONE);

				activity.gfenceHost.setVisibility(View.VISIBLE);
				activity.gfenceHost.setOnClickListener(click);
			}
			
			// Only premium fences show photos and contact info; each photo row is as wide as the
			// display minus the pixel_76 dimension.
			if (gfence.premium) {
		        for (int i = 0; i < gfence.photos.size(); i++) {
		            PhotoView iv = new PhotoView(context);
		            iv.setPadding(0, 10, 0, 10);
		            photos.addView(iv);
		            iv.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
		            iv.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
		            im.get(ImageManager.getProfileVideoPath(gfence.member.email, gfence.photos.get(i), false), iv, TomsUtil.getDisplayWidth(context) - TomsUtil.getDimenPixel(context, R.dimen.pixel_76), 0, 0);
		        }
		        contact.setVisibility(View.VISIBLE);
			} else {
				contact.setVisibility(View.GONE);
			}
		} else {
			log(".setInfo : gfence is null");
			finish();
		}
	}

	/**
	 * Needs both a ready map and a fence location. It is called from setInfo, onMapReady and
	 * mapCallback2, so whichever of map and data arrives last places the marker.
	 */
	private void setPosition(GoogleMap gmap) {
		if (gmap != null) {
			this.map = gmap;

			if (gfence != null && gfence.location != null) {
				LatLng latLng = new LatLng(gfence.location.getLatitude(), gfence.location.getLongitude());
				// Centers on the fence at zoom level 14.
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));

				// Rebuilt for the current fence, replacing any earlier marker. The same options are
				// handed to GFenceMap on a map click.
				options = new MarkerOptions();
				options.position(latLng).title(gfence.placeName).icon(BitmapDescriptorFactory.fromResource(R.drawable.a007_003_01_gfence_gs02));
				if (marker != null) {
					marker.remove();
				}
				marker = map.addMarker(options);
				marker.showInfoWindow();

				map.setOnMapClickListener(mapClick);
			}
		}
	}

	/**
	 * EF is 1 to join and 0 to leave; PF is 1 for a public join and 0 for a private one. The count
	 * changes before the reply so the handler can show it at once, and undoToJoin reverses it on
	 * failure.
	 */
	private void join(boolean join, boolean pub) {
		SesData d = new SesData(SesData.REQ_CODE_GFENCE_JOIN);
		d.putBodyVal("FI", gfence.id);
		d.putBodyVal("EF", join ? 1 : 0);
		d.putBodyVal("PF", pub ? 1 : 0);
		d.setHandler(handler);
		log(".join : "+d);
		TomsManager.sendData(d);

		if (join) {
			gfence.userCount++;
		} else {
			gfence.userCount--;
		}
	}

	/**
	 * Reverts the toggle from its current state. Example: a join checked the box and raised the
	 * count from 5 to 6; on a failed reply the box is checked, so the count drops back to 5 and
	 * the box is cleared.
	 */
	private void undoToJoin() {
		if (!join.isChecked()) {
			gfence.userCount++;
			join.setChecked(true);
		} else {
			gfence.userCount--;
			join.setChecked(false);
		}
	}

	public void setCommentCount(int count) {
		gfence.commentCount = count;
		commentCount.setText(Integer.toString(gfence.commentCount));
	}

	private void delete() {
		showProgress();
		SesData d = new SesData(SesData.REQ_CODE_GFENCE_DELETE);
		d.putBodyVal("FI", gfence.id);
		d.setHandler(handler);
		TomsManager.sendData(d);
	}

	@Override
	protected void onMapReady(GoogleMap map) {
		log(".onCreateMap");
		this.map = map;
		if (this.map != null) {
			this.map.setInfoWindowAdapter(new PlacesApi(context).getMarkerAdapter());

			this.map.getUiSettings().setZoomControlsEnabled(false);
			this.map.getUiSettings().setMyLocationButtonEnabled(false);
			setPosition(this.map);
		}
	}

	/**
	 * true restores the map with no padding and hides the backdrop; false shows the backdrop and
	 * pushes the map view 1000 pixels to the right. Nothing happens while the map or the map
	 * fragment is null.
	 */
	private void toggleMap(boolean toggle) {
		log(".toggleMap : "+toggle);
		if (map != null && mapFragment != null) {
			if (toggle) {
				mapFragment.getView().setPadding(0, 0, 0, 0);
				background.setVisibility(View.GONE);
			} else {
				// The change is applied in onPostExecute on the main thread, after the task's
				// background step. The null checks cover the fragment's views being gone by then.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						for (int i = 0; i < 100; i++){ }
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if (background != null) {
							background.setVisibility(View.VISIBLE);
						}
						if (mapFragment != null) {
							mapFragment.getView().setPadding(1000, 0, 0, 0);
						}
					}
				}.execute();
			}
		}
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle b = new Bundle();
			switch (v.getId()) {
			case R.id.join:
				// An unchecked box means joining, which first asks public or private; a checked
				// box leaves at once, sent with PF 0.
				if (!join.isChecked()) {
					alertJoin.show();
				} else {
					join.setChecked(!join.isChecked());
					join(join.isChecked(), false);
				}
				break;
			// Public join chosen in alertJoin.
			case R.id.alert_ok:
				alertJoin.dismiss();
				join.setChecked(true);
				join(join.isChecked(), true);
				break;
			// The negative button means a private join, not a cancel.
			case R.id.alert_cancel:
				alertJoin.dismiss();
				join.setChecked(true);
				join(join.isChecked(), false);
				break;
			// These header buttons in the activity are wired in setInfo and onDetachChild.
			case R.id.h_gfence_edit:
				b.putLong("id", gfence.id);
				goFragment(GFenceEditor.class, b);
				break;
			case R.id.h_gfence_host:
				b.putString("email", gfence.member.email);
				goFragment(Profile.class, b);
				break;
			case R.id.h_gfence_delete:
				alertDelete.show();
				break;
			// Ids of the parent rows of the member and comment counts, which onCreateView wires to
			// this listener.
			case R.id.member_count_bg:
				b.putLong("id", gfence.id);
				goFragment(GFenceMembers.class, b);
				break;
			case R.id.comment_count_bg:
				b.putLong("id", gfence.id);
				goFragment(GFenceComments.class, b);
				break;
			}
		}
	};

	private View.OnClickListener click2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the positive button deletes, since no negative listener is set on alertDelete.
			if (v.getId() == R.id.alert_ok) {
				alertDelete.dismiss();
				delete();
			}
		}
	};

	private GoogleMap.OnMapClickListener mapClick = new GoogleMap.OnMapClickListener() {
		@Override
		public void onMapClick(LatLng latLng) {
			if (options != null) {
				Bundle b = new Bundle();
				// Hands the current marker options, with position, title and icon, to GFenceMap.
				b.putParcelable("position", options);
				goFragment(GFenceMap.class, b);
			}
		}
	};

	private OnMapReadyCallback mapCallback2 = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap googleMap) {
			map = googleMap;
			setPosition(map);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every reply, including those that never showed progress.
			dismissProgress();
			log(".handler : "+msg);
			try {
				if (msg.what == SesData.RES_CODE_GFENCE) {
					SesData d = (SesData)msg.obj;
					// RT 0 is success; any other value leaves the previous info on screen.
					if (d.getRT() == 0) {
						JSONObject json = d.getBody();
						gfence.fromData(json);
						setInfo();
					}
				} else if (msg.what == SesData.RES_CODE_GFENCE_JOIN) {
					SesData d = (SesData)msg.obj;
					// Any nonzero RT undoes the early join or leave; only the member limit gets a
					// message.
					if (d.getRT() != 0) {
						undoToJoin();

						if (d.getRT() == SesData.RESULT_GFENCE_MEMBERS_EXCEEDED) {
							toast(R.string.err_gfence_join);
						}
					}
					// Shown after success and failure alike, since join already changed the count.
					userCount.setText(Integer.toString(gfence.userCount));

					// An open members list is told the resulting membership.
					if (child instanceof GFenceMembers) {
						((GFenceMembers)child).joined(join.isChecked());
					}
				} else if (msg.what == SesData.RES_CODE_GFENCE_DELETE) {
					SesData d = (SesData)msg.obj;
					if (d.getRT() == 0) {
						toast(R.string.msg_deleted);
						// The list reloads once this screen finishes.
						GFenceList.refreshFlag = true;
						finish();
					}
				}
			} catch (Exception e) {
				log(".handler", e);
			}
		}
	};
}

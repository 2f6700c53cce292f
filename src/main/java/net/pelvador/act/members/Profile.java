/*
 * Shows another member's profile for the "email" argument. onCreateView builds three dialogs,
 * binds the views and sends a profile request. The reply reaches handler, which fills member in
 * place, builds gchannel when the member has a channel, and appends recommendees to members before
 * setProfile renders everything from that shared state. Taps on buttons, dialogs and the header
 * gfence button all go through the id-keyed click listener, which opens other fragments. Toggling
 * a contact sends a request and changes member.contact only after the reply reports success.
 */
package net.pelvador.act.members;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.act.meetings.GFenceInfo;
import net.pelvador.act.messages.ChatRoom;
import net.pelvador.act.messages.GChannelRoom;
import net.pelvador.adpt.MemberAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.msg.GChannel;
import net.pelvador.net.SesData;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile extends TomsFragment {
	
	/**
	 * Created from the email argument alone; the profile reply fills it in place, and its contact,
	 * photos and targetId then drive the buttons and the header.
	 */
	private TomsMember member;
	/**
	 * Stays null unless a profile reply carries a positive channelId; the channel listener is only
	 * set by setProfile when this is non-null.
	 */
	private GChannel gchannel;
	/**
	 * Recommended members appended from the "RL" array of the profile reply; MemberAdapter shows
	 * them and the grid width is computed from their count.
	 */
	private ArrayList<TomsMember> members = new ArrayList<TomsMember>();

	private String email;

	private PhotoView photo, selfie;
	private TextView description, photoCount, online, distance, age, weight, height, bodyType,
			sexualPreference, purpose, channel;
	private ImageManager im;
	private PhotoView videoThumb;
	private View selfieLayer;
	private ImageButton chat, block, contact;
	private ImageView videoIcon, selfieIcon;
	private GridView recommendees2;
	private MemberAdapter adapter2;
	/**
	 * Positive buttons route differently: alert uses click (alert_ok branch to billing), confirm
	 * uses click2, alertSelfie uses click3.
	 */
	private TomsAlert alert, confirm, alertSelfie;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.profile, container, true);

		setTitle("");

		im = TomsManager.getImageManager();
		
		alert = new TomsAlert(activity);
		alert.setMessage(R.string.msg_photo_restriction);
		alert.setOnPositiveListener(click);
		
		confirm = new TomsAlert(activity);
		confirm.setMessage(R.string.err_gchannel_full);
		confirm.setOnPositiveListener(click2);
		
		alertSelfie = new TomsAlert(activity, R.layout.toms_alert_2);
		alertSelfie.setTitle(R.string.msg_profile_selfie_title);
		alertSelfie.setMessage(R.string.msg_profile_selfie);
		alertSelfie.setPositiveButtonText(R.string.btn_myprofile_selfie);
		alertSelfie.setOnPositiveListener(click3);
		
		photo = (PhotoView) view.findViewById(R.id.profile_photo);
		description = (TextView) view.findViewById(R.id.profile_description);
		photoCount = (TextView) view.findViewById(R.id.profile_photo_count);
		online = (TextView) view.findViewById(R.id.profile_online);
		distance = (TextView) view.findViewById(R.id.profile_distance);
		age = (TextView) view.findViewById(R.id.profile_age);
		weight = (TextView) view.findViewById(R.id.profile_weight);
		height = (TextView) view.findViewById(R.id.profile_height);
		bodyType = (TextView) view.findViewById(R.id.profile_body);
		sexualPreference = (TextView) view.findViewById(R.id.profile_sexualpreference);
		purpose = (TextView) view.findViewById(R.id.profile_purpose);
		chat = (ImageButton) view.findViewById(R.id.chatting);
		contact = (ImageButton) view.findViewById(R.id.like);
		block = (ImageButton) view.findViewById(R.id.spam);
		videoThumb = (PhotoView) view.findViewById(R.id.profile_video_thumb);
		videoIcon = (ImageView) view.findViewById(R.id.profile_video_icon);
		selfie = (PhotoView) view.findViewById(R.id.profile_selfie);
		selfieIcon = (ImageView) view.findViewById(R.id.profile_selfie_icon);
		selfieLayer = view.findViewById(R.id.profile_selfie_layer);
		channel = (TextView) view.findViewById(R.id.profile_channel);
		
		recommendees2 = (GridView) view.findViewById(R.id.profile_recommendees);
		
		// Photo height is display width minus the pixel_60 dimension, e.g. a 1080 px wide screen
		// and a 60 px dimension give a 1020 px tall photo.
		photo.getLayoutParams().height = TomsUtil.getDisplayWidth(context)
				- TomsUtil.getDimenPixel(context, R.dimen.pixel_60);
		
		block.setOnClickListener(click);
		contact.setOnClickListener(click);
		chat.setOnClickListener(click);
		photo.setOnClickListener(click);

		// Without an "email" argument the fragment closes at once and no request is sent.
		Bundle arg = getArguments();
		if (arg.containsKey("email")) {
			email = arg.getString("email");
			member = new TomsMember(email);
			getProfile();
		} else {
			finish();
		}
	}
	
	@Override
	public void onDetachChild() {
		super.onDetachChild();
		if (member.targetId > 0) {
			activity.profileGfence.setVisibility(View.VISIBLE);
			activity.profileGfence.setOnClickListener(click);
		}
		if (alert != null)
			alert.dismiss();
		if (confirm != null)
			confirm.dismiss();
		if (alertSelfie != null)
			alertSelfie.dismiss();
	}

	/**
	 * One listener for buttons, the photo restriction alert and the header button, told apart by
	 * view id; alert_ok here can only come from alert.
	 */
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			log(".onClick");

			if (v.getId() == R.id.like) {
				addContact();
			} else if (v.getId() == R.id.spam) {
				Bundle arg = new Bundle();
				arg.putString("email", email);
				goFragment(ProfileBlocking.class, arg);
			} else if (v.getId() == R.id.chatting) {
				// When opened from a ChatRoom, closing returns to that chat instead of stacking a
				// new one for the same member.
				if (parent instanceof ChatRoom) {
					finish();
				} else {
					Bundle arg = new Bundle();
					arg.putString("room_id", email);
					arg.putParcelable("member", member);
					goFragment(ChatRoom.class, arg);
				}
			} else if (v.getId() == R.id.alert_ok) {
				alert.dismiss();
				Bundle arg = new Bundle();
				arg.putInt("position", 0);
				goFragment(BillingItems.class, arg);
			} else if (v.getId() == R.id.h_profile_gfence) {
				Bundle param = new Bundle();
				param.putLong("id", member.targetId);
				// Inside a GFenceInfo parent, reloading it with the new id and closing avoids
				// nesting a second GFenceInfo.
				if (parent instanceof GFenceInfo) {
					((GFenceInfo) parent).reload(member.targetId);
					finish();
				} else {
					goFragment(GFenceInfo.class, param);
				}
			} else if (v.getId() == R.id.profile_video_thumb) {
				Bundle arg = new Bundle();
				arg.putParcelable("member", member);
				goFragment(ProfileVideo.class, arg);
			} else if (v.getId() == R.id.profile_selfie) {
				// Members without their own selfie get the prompt instead of the selfie screen,
				// matching the blurred preview from setProfile.
				if (TomsUtil.isNullOrEmpty(TomsManager.me.selfie)) {
					alertSelfie.show();
				} else {
					Bundle arg = new Bundle();
					arg.putParcelable("member", member);
					goFragment(ProfileSelfie.class, arg);
				}
			} else if (v.getId() == R.id.profile_channel) {
				// A channel counts as full at 100 or more members for non-premium users: 100 shows
				// the confirm dialog (leading to billing via click2), 99 opens the room.
				if (gchannel.memberCount >= 100 && !TomsManager.premium()) {
					confirm.show();
				} else {
					Bundle arg = new Bundle();
					arg.putParcelable("ch", gchannel);
					goFragment(GChannelRoom.class, arg);
				}
			} else if (v.getId() == R.id.profile_photo) {
				Bundle arg = new Bundle();
				arg.putParcelable("member", member);
				goFragment(ProfilePhotos.class, arg);
			}

		}
	};
	
	private View.OnClickListener click2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			log(".onClick2");

			if (v.getId() == R.id.alert_ok) {
				confirm.dismiss();
				goFragment(BillingItems.class);
			}
			
		}
	};
	
	private View.OnClickListener click3 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.alert_ok) {
				alertSelfie.dismiss();
				// Sends the viewer to their own profile menu, where the selfie prompt points them.
				activity.goMenu("MyProfile");
			}
		}
	};

	// Handler
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			// Progress is dismissed for every message, before its type is checked.
			dismissProgress();
			
			log(".handler : " + msg);

			try {
				
				if (msg.what == SesData.RES_CODE_MEMBER_PROFILE) {

					SesData data = (SesData) msg.obj;
					// RT 0 renders the profile; unknown user toasts and closes; any other code
					// leaves the screen unfilled.
					if (data.getRT() == 0) {
						JSONObject body = data.getBody();
						member.fromData(body);
						if (member.channelId > 0) {
							gchannel = new GChannel(member.channelId);
							gchannel.fromData(body);
						}
						JSONArray array = data.getBodyArray("RL");
						// Each entry must carry an "EM" string; getString throws otherwise, the
						// outer catch logs it and setProfile is skipped.
						if (array != null && array.length() > 0) {
							for (int i=0; i<array.length(); i++) {
								body = array.getJSONObject(i);
								TomsMember member = new TomsMember(body.getString("EM"));
								member.fromData(body);
								members.add(member);
							}
						}
						setProfile();
					} else if (data.getRT() == SesData.RESULT_UNKNOWN_USER) {
						toast(R.string.err_member_unknown);
						finish();
					}
					
				} else if (msg.what == SesData.RES_CODE_ADD_CONTACT) {

					SesData data = (SesData) msg.obj;
					if (data.getRT() == 0) {
						// Flips the local flag only after success: 1 becomes 0 (removed), 0
						// becomes 1 (added and also stored through addContact2DB).
						member.contact = member.contact > 0 ? 0 : 1;
						if (member.contact > 0)
							addContact2DB();
						if (member.contact > 0)
							toast(R.string.msg_contact_added);
						else
							toast(R.string.msg_contact_removed);
						contact.setSelected(member.contact > 0);
					} else {
						// Every non-zero result code is reported as a timeout.
						toast(R.string.err_timeout);
					}
					
				}
			} catch (Exception e) {
				log(".handler", e);
			}
		}

	};

	private void getProfile() {
		// Sends the email under "EM"; the reply arrives on handler as RES_CODE_MEMBER_PROFILE.
		SesData data = new SesData(SesData.REQ_CODE_MEMBER_PROFILE);
		data.putBodyVal("EM", email);
		data.setHandler(handler);
		TomsManager.sendData(data);
	}

	/**
	 * Runs inside handler's try block, so an exception here is logged and leaves the rest of the
	 * screen unrendered.
	 */
	private void setProfile() {
		distance.setText(TomsUtil.getDistanceString(member.distance));
		if (member.online)
			online.setText("online");
		else
			online.setText("offline [" + TomsUtil.formatTime(activity, member.loginTime) + "]");
		online.setEnabled(member.online);
		photoCount.setText(member.photos.size() + "");
		setProfileInfo(member.description, description);
		// Age looks up the enum constant named by an underscore plus the value, e.g. "25" becomes
		// _25; Enum.valueOf throws when no such constant exists.
		setProfileInfo(TomsUtil.isNullOrEmpty(member.age) ? "" : TomsSettings.Age.valueOf("_"+member.age).print(), age);
		// Zero or negative hides the field; otherwise it is rounded and suffixed, e.g. 72.6
		// becomes 73 followed by the kg constant's string.
		setProfileInfo(member.weight > 0 ? Math.round(member.weight) + TomsSettings.WeightUnit.kg.toString() : "", weight);
		setProfileInfo(member.height > 0 ? Math.round(member.height) + TomsSettings.HeightUnit.cm.toString() : "", height);
		setProfileInfo(member.bodyType == null ? "" : member.bodyType.print(), bodyType);
		setProfileInfo(member.sexualPreference == null ? "" : member.sexualPreference.print(), sexualPreference);
		setProfileInfo(member.purpose == null ? "" : member.purpose.print(), purpose);
		// The channel link is hidden when there is no channel or when the profile was opened from
		// inside a GChannelRoom.
		if (gchannel != null && gchannel.id > 0 && !(parent instanceof GChannelRoom)) {
			channel.setText(TomsUtil.getString(R.string.profile_channel, gchannel.title));
			channel.setOnClickListener(click);
			channel.setVisibility(View.VISIBLE);
		} else {
			channel.setVisibility(View.GONE);
		}
		contact.setSelected(member.contact > 0);
		
		// Uses the first photo entry. With an empty photo list no photo is loaded.
		if (!member.photos.isEmpty()) {
			photo.setShowProgress(true);
			TomsManager.getImageManager().getProfile(member.email, member.photos.get(0), photo, 0);
		}
		
		if (member.targetId > 0) {
			activity.profileGfence.setVisibility(View.VISIBLE);
			activity.profileGfence.setOnClickListener(click);
		}

		// A video shows its thumbnail at the pixel_130 size and becomes clickable; without one a
		// placeholder is shown and no click listener is set.
		if (!TomsUtil.isNullOrEmpty(member.video)) {
			TomsManager
					.getImageManager()
					.get(ImageManager.getProfileVideoPath(member.email, member.videoThumb, true),
							videoThumb,
							TomsUtil.getDimenPixel(context, R.dimen.pixel_130),
							TomsUtil.getDimenPixel(context, R.dimen.pixel_130),
							0);
			videoThumb.setOnClickListener(click);
			videoIcon.setVisibility(View.VISIBLE);
		} else {
			videoThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			videoThumb.setImageResource(R.drawable.a002_001_01_gs03);
			videoIcon.setVisibility(View.GONE);
		}
		
		if (!TomsUtil.isNullOrEmpty(member.selfie)) {
			selfie.setOnClickListener(click);
			selfieIcon.setVisibility(View.VISIBLE);
			if (TomsUtil.isNullOrEmpty(TomsManager.me.selfie)) {
				// Viewers without their own selfie only see a blurred version
				selfieLayer.setVisibility(View.VISIBLE);
				// The blurred thumbnail is built off the main thread with radius 25; a null result
				// leaves the view as it was.
				new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						return im.getBlurBitmap(im.getProfileThumb(member.email, member.selfie, TomsUtil.getDisplayWidth(context) / 2, 0), 25);
					}
					@Override
					public void onPostExecute(Bitmap bitmap) {
						if (bitmap != null)
							selfie.setImageBitmap(bitmap);
					}
				}.execute();
			} else {
				im.getProfileThumb(member.email, member.selfie, selfie, TomsUtil.getDisplayWidth(context) / 2);
			}
		} else {
			selfie.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			selfie.setImageResource(R.drawable.a002_001_01_gs04);
			selfieIcon.setVisibility(View.GONE);
			selfieLayer.setVisibility(View.GONE);
		}
		
		// The shared container is hidden only when the member has neither a video nor a selfie.
		if (TomsUtil.isNullOrEmpty(member.video) && TomsUtil.isNullOrEmpty(member.selfie))
			((ViewGroup)selfie.getParent()).setVisibility(View.GONE);
		else
			((ViewGroup)selfie.getParent()).setVisibility(View.VISIBLE);

		setTitle(member.nickname);
		
		adapter2 = new MemberAdapter(activity, R.layout.profile_recommendees_item, members);
		adapter2.setThumbCfg(TomsUtil.getDimenPixel(context, R.dimen.pixel_140), false);
		// Grid width is pixel_141 per recommendee, e.g. 5 members at 141 px give 705 px; an empty
		// list gives width 0.
		recommendees2.getLayoutParams().width = TomsUtil.getDimenPixel(context, R.dimen.pixel_141) * members.size();
		recommendees2.setAdapter(adapter2);
		recommendees2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a recommendee opens that member's profile through the activity.
				TomsMember member = (TomsMember)parent.getItemAtPosition(position);
				activity.goProfile(member.email);
			}
		});

	}
	
	/**
	 * Hides the view when the value is null or its string form is empty, otherwise shows that
	 * string.
	 */
	private void setProfileInfo(Object value, TextView view) {
		if (value == null || TomsUtil.isNullOrEmpty(value.toString())) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(value.toString());
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores the contact locally; the caller ignores the returned flag.
	 */
	private boolean addContact2DB() {
		return TomsMember.addContact(email);
	}

	private void addContact() {

		log(".addContact : " + member.contact);

		activity.showProgress();

		SesData data = new SesData(SesData.REQ_CODE_ADD_CONTACT);
		data.putBodyVal("EM", email);
		// Requests the opposite of the current state: 1 when not yet a contact, 0 when already
		// one, the same flip handler applies on success.
		data.putBodyVal("ZF", member.contact > 0 ? 0 : 1);
		data.setHandler(handler);
		TomsManager.sendData(data);
	}

}

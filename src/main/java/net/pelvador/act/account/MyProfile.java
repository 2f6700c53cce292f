/*
 * Shows and edits the signed-in member's own profile: on creation it wires the widgets and sends
 * an account request, and the handler turns the reply into a TomsMember, eight photo slots in the
 * static photoThumbs list, status badges and filled text views. Tapping a photo slot opens the
 * photo editor, or a menu that picks an image or clears the slot. Picked images come back through
 * onActivityResult, upload on a background thread, and the upload reply refills the slot whose
 * index sits in the menu dialog's tag. Camera, video and picker actions first ask for permissions,
 * and nextAction and selectedPhoto carry the pending step into onPermissionsResult. On detach the
 * slot list is sent to the server and the navigation menu is refreshed.
 */
package net.pelvador.act.account;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.act.Navigation;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.adpt.ProfilePhotoAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.FfmpegController;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.MenuDialog;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;

public class MyProfile extends TomsFragment {

	/**
	 * Number of photo slots; the handler always fills photoThumbs to exactly this many entries,
	 * and setGridViewHeight sizes the grid for this many items.
	 */
	private final int PROFILE_PHOTO_COUNT = 8;

	/**
	 * Records which action is waiting on a permission request, so onPermissionsResult can resume
	 * it; it is reset to NONE after each result.
	 */
	private final int NEXT_ACTION_NONE = 0;
	private final int NEXT_ACTION_SELFIE = 1;
	private final int NEXT_ACTION_VIDEO = 2;
	private final int NEXT_ACTION_PHOTO = 3;

	private RelativeLayout premiumService;
	private RelativeLayout premiumService2;
	private ImageButton edit;
	private TomsAlert alert;
	private TomsAlert selfieAlert;
	private TomsAlert videoAlert;
	private MenuDialog dialog;
	private PhotoView selfie;
	private PhotoView video;
	private ImageButton selfieHelp;
	private ImageButton videoHelp;
	private GridView photos;
	private ProfilePhotoAdapter adapter;
	private ImageManager imageManager;
	private TextView serviceExpireDate;
	private TextView serviceName;
	private Button videoStatusIcon;
	private Button selfieStatusIcon;
	private TextView age;
	private TextView weight;
	private TextView height;
	private TextView bodyType;
	private TextView sexualPreference;
	private TextView purpose;
	private TextView description;
	private TextView photoGuide;
	/**
	 * One picked image URI per slot, indexed like photoThumbs; the literal 8 matches
	 * PROFILE_PHOTO_COUNT.
	 */
	private Uri[] photoUri = new Uri[8];
	private Uri videoUri;
	/**
	 * Static list backing the grid adapter, so it outlives this instance; it is cleared in
	 * onCreateView and rebuilt on each account reply.
	 */
	public static ArrayList<ProfilePhoto> photoThumbs = new ArrayList<ProfilePhoto>();
	private TomsMember me;

	/**
	 * Slot index that a photo pick belongs to; set by showPhotoPicker and read back by
	 * onActivityResult and onPermissionsResult.
	 */
	private int selectedPhoto = 0;

	private int nextAction = NEXT_ACTION_NONE;

	public MyProfile() {
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.myprofile, container, true);
		setTitle(R.string.title_myprofile);

		imageManager = TomsManager.getImageManager();

		alert = new TomsAlert(activity);
		alert.setCancelable(false);
		dialog = new MenuDialog(activity, "", R.array.photo_menu, menuClick);
		selfieAlert = new TomsAlert(activity, R.layout.myprofile_selfie_help);
		videoAlert = new TomsAlert(activity, R.layout.myprofile_video_help);

		selfie = (PhotoView) view.findViewById(R.id.myprofile_selfie_thumb);
		selfieHelp = (ImageButton) view.findViewById(R.id.myprofile_selfie_help);
		video = (PhotoView) view.findViewById(R.id.myprofile_video_thumb);
		videoHelp = (ImageButton) view.findViewById(R.id.myprofile_video_help);
		photos = (GridView) view.findViewById(R.id.myprofile_photos);
		premiumService = (RelativeLayout) view.findViewById(R.id.myprofile_premium);
		premiumService2 = (RelativeLayout) view.findViewById(R.id.myprofile_premium2);
		serviceExpireDate = (TextView) view.findViewById(R.id.myprofile_premium_expire_date);
		serviceName = (TextView) view.findViewById(R.id.myprofile_premium_name);
		videoStatusIcon = (Button) view.findViewById(R.id.myprofile_video_status);
		selfieStatusIcon = (Button) view.findViewById(R.id.myprofile_selfie_status);
		age = (TextView) view.findViewById(R.id.myprofile_age);
		weight = (TextView) view.findViewById(R.id.myprofile_weight);
		height = (TextView) view.findViewById(R.id.myprofile_height);
		bodyType = (TextView) view.findViewById(R.id.myprofile_body);
		sexualPreference = (TextView) view.findViewById(R.id.myprofile_sexualpreference);
		purpose = (TextView) view.findViewById(R.id.myprofile_purpose);
		description = (TextView) view.findViewById(R.id.myprofile_description);
		edit = (ImageButton) view.findViewById(R.id.myprofile_edit);
		photoGuide = (TextView) view.findViewById(R.id.myprofile_photo_guide);

		// OR-ing in the underline flag keeps the paint flags the view already has.
		photoGuide.setPaintFlags(photoGuide.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		premiumService.setOnClickListener(click);
		premiumService2.setOnClickListener(click);
		edit.setOnClickListener(click);
		video.setOnClickListener(click);
		videoHelp.setOnClickListener(click);
		selfie.setOnClickListener(click);
		selfieHelp.setOnClickListener(click);
		photoGuide.setOnClickListener(click);

		// Emptied before the request so slots from an earlier instance are not shown while the
		// reply is pending.
		photoThumbs.clear();

		getProfile();
	}

	@Override
	protected void onDetachChild() {
		super.onDetachChild();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		adapter = null;
		savePhotos();

		if (alert != null) {
			alert.dismiss();
		}
		if (selfieAlert != null) {
			selfieAlert.dismiss();
		}
		if (videoAlert != null) {
			videoAlert.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Display width changes on rotation, so the number of grid rows and the grid height are
		// recomputed.
		setGridViewHeight();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the picker returns no data URI, the URI stored by showPhotoPicker for this slot is
		// uploaded instead.
		if (requestCode == TomsActivity.REQUEST_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getData() != null) {
					photoUri[selectedPhoto] = data.getData();
				}
				uploadPhoto(selectedPhoto);
			}
		} else if (requestCode == TomsActivity.REQUEST_VIDEO) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getData() != null) {
					videoUri = data.getData();
					previewVideo(videoUri);
				} else {
					toast(R.string.err_file_unknown_path);
				}
			}
		}
	}

	@Override
	public void onPermissionsResult(ArrayList<String> granted, ArrayList<String> denied) {
		log(".onPermissionsResult : " + nextAction);
		// The pending action resumes only when every requested permission was granted; nextAction
		// is reset either way so a later result does not replay it.
		if (denied.size() == 0) {
			switch (nextAction) {
			case NEXT_ACTION_SELFIE:
				goSelfie();
				break;
			case NEXT_ACTION_VIDEO:
				recordVideo();
				break;
			case NEXT_ACTION_PHOTO:
				showPhotoPicker(selectedPhoto);
				break;
			}
		}
		nextAction = NEXT_ACTION_NONE;
	}

	private void getProfile() {
		// Asynchronous; the reply reaches handler as RES_CODE_ACCOUNT.
		SesData data = new SesData(SesData.REQ_CODE_ACCOUNT);
		data.setHandler(handler);
		TomsManager.sendData(data);
	}

	private void setProfile() {
		// VIP is checked first, so a member who has both shows the VIP name and expiry; an active
		// service hides the upsell banner and shows the expiry row.
		if (me.premium() || me.vip()) {
			if (me.vip()) {
				serviceName.setText(R.string.profile_vip);
				serviceExpireDate.setText(TomsUtil.formatTime("yyyy.MM.dd HH:mm", me.vipExpireTime));
			} else if (me.premium()) {
				serviceName.setText(R.string.profile_premium);
				serviceExpireDate.setText(TomsUtil.formatTime("yyyy.MM.dd HH:mm", me.premiumExpireTime));
			}
			premiumService.setVisibility(View.GONE);
			((View) serviceExpireDate.getParent()).setVisibility(View.VISIBLE);
		} else {
			premiumService.setVisibility(View.VISIBLE);
			((View) serviceExpireDate.getParent()).setVisibility(View.GONE);
		}

		// The adapter is built once and reused, so later replies only need a redraw.
		if (adapter == null) {
			adapter = new ProfilePhotoAdapter(context, photoThumbs);
			photos.setAdapter(adapter);
			photos.setOnItemClickListener(photoClick);

			setGridViewHeight();
		} else {
			adapter.notifyDataSetChanged();
		}

		if (!TomsUtil.isNullOrEmpty(me.videoThumb)) {
			imageManager.get(ImageManager.getProfileVideoPath(TomsManager.me.email, me.videoThumb, true), video,
					TomsUtil.getDimenPixel(context, R.dimen.pixel_118),
					TomsUtil.getDimenPixel(context, R.dimen.pixel_118),
					TomsUtil.getDimenPixel(context, R.dimen.pixel_4));
		}

		// The message is set only when a block is active, and photoClick shows this alert only in
		// that same case.
		if (me.blockingExpireTime > 0) {
			alert.setMessage(TomsUtil.getString(R.string.msg_account_photo_blocked,
					TomsUtil.formatTime("yyyy-MM-dd aa h:mm", me.blockingExpireTime)));
		}

		setProfileInfo(me);
	}

	/**
	 * Copies the editable fields of member into me, then renders each one; a null, zero or empty
	 * value hides its view instead of showing a blank.
	 */
	public void setProfileInfo(TomsMember member) {
		me.nickname = member.nickname;
		me.age = member.age;
		me.weight = member.weight;
		me.height = member.height;
		me.bodyType = member.bodyType;
		me.sexualPreference = member.sexualPreference;
		me.purpose = member.purpose;
		me.description = member.description;

		// The age string is looked up as an enum constant with a leading underscore, so "30"
		// resolves to _30; a value with no matching constant throws from valueOf.
		setProfileInfo(TomsUtil.isNullOrEmpty(member.age) ? ""
				: TomsSettings.Age.valueOf("_" + member.age).print(), age);
		// Weight is rounded and suffixed with the kg unit, so 72.6 shows as "73" followed by that
		// unit; zero or negative hides the view.
		setProfileInfo(member.weight > 0 ? Math.round(member.weight) + TomsSettings.WeightUnit.kg.toString() : "", weight);
		setProfileInfo(member.height > 0 ? Math.round(member.height) + TomsSettings.HeightUnit.cm.toString() : "", height);
		setProfileInfo(member.bodyType == null ? "" : member.bodyType.print(), bodyType);
		setProfileInfo(member.sexualPreference == null ? "" : member.sexualPreference.print(), sexualPreference);
		setProfileInfo(member.purpose != null ? member.purpose.print() : "", purpose);
		description.setText(me.description);

		// With no video thumbnail the image is cleared and the status badge is hidden.
		if (TomsUtil.isNullOrEmpty(member.videoThumb)) {
			video.setImageBitmap(null);
			setVideoStatus(-1);
		} else {
			imageManager.get(ImageManager.getProfileVideoPath(TomsManager.me.email, me.videoThumb, true), video,
					TomsUtil.getDimenPixel(context, R.dimen.pixel_118),
					TomsUtil.getDimenPixel(context, R.dimen.pixel_118), 0);
		}
		me.video = member.video;
		me.videoThumb = member.videoThumb;

		// With no selfie the image is cleared and the selfie badge is hidden.
		if (TomsUtil.isNullOrEmpty(member.selfie)) {
			selfie.setImageBitmap(null);
			setSelfieStatus(-1);
		} else {
			imageManager.get(ImageManager.getProfilePath(TomsManager.me.email, me.selfie, true), selfie,
					TomsUtil.getDimenPixel(context, R.dimen.pixel_118),
					TomsUtil.getDimenPixel(context, R.dimen.pixel_118), 0);
		}
		me.selfie = member.selfie;

		setTitle(me.nickname);
	}

	/**
	 * Hides the view when the value is null or its string is empty; otherwise shows the text and
	 * makes the view visible.
	 */
	private void setProfileInfo(Object data, TextView view) {
		if (data == null || TomsUtil.isNullOrEmpty(data.toString())) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(data.toString());
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A status above 2 still makes the badge visible but leaves whatever style it had before,
	 * since no case matches.
	 */
	public void setVideoStatus(int status) {
		log(".setVideoStatus : " + status);
		// -1 : No video, 0 : 반려(rejected), 1 : 검수중(pending), 2 : 검수완료(completed)
		if (status > -1) {
			switch (status) {
			case 0:
				videoStatusIcon.setBackgroundResource(R.drawable.btn_profile_video_rejected);
				videoStatusIcon.setText(R.string.btn_myprofile_video_rejected);
				videoStatusIcon.setTextColor(context.getResources().getColor(R.color.white));
				break;
			case 1:
				videoStatusIcon.setBackgroundResource(R.drawable.btn_profile_video_pending);
				videoStatusIcon.setText(R.string.btn_myprofile_video_pending);
				videoStatusIcon.setTextColor(context.getResources().getColor(R.color.black));
				break;
			case 2:
				videoStatusIcon.setBackgroundResource(R.drawable.btn_profile_video_completed);
				videoStatusIcon.setText(R.string.btn_myprofile_video_completed);
				videoStatusIcon.setTextColor(context.getResources().getColor(R.color.black));
				break;
			}

			videoStatusIcon.setVisibility(View.VISIBLE);
		} else {
			videoStatusIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the same status codes, drawables and strings as the video badge.
	 */
	public void setSelfieStatus(int status) {
		log(".setSelfieStatus : " + status);
		// -1 : No photo, 0 : 반려(rejected), 1 : 검수중(pending), 2 : 검수완료(completed)
		if (status > -1) {
			switch (status) {
			case 0:
				selfieStatusIcon.setBackgroundResource(R.drawable.btn_profile_video_rejected);
				selfieStatusIcon.setText(R.string.btn_myprofile_video_rejected);
				selfieStatusIcon.setTextColor(context.getResources().getColor(R.color.white));
				break;
			case 1:
				selfieStatusIcon.setBackgroundResource(R.drawable.btn_profile_video_pending);
				selfieStatusIcon.setText(R.string.btn_myprofile_video_pending);
				selfieStatusIcon.setTextColor(context.getResources().getColor(R.color.black));
				break;
			case 2:
				selfieStatusIcon.setBackgroundResource(R.drawable.btn_profile_video_completed);
				selfieStatusIcon.setText(R.string.btn_myprofile_video_completed);
				selfieStatusIcon.setTextColor(context.getResources().getColor(R.color.black));
				break;
			}
			selfieStatusIcon.setVisibility(View.VISIBLE);
		} else {
			selfieStatusIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Progress is dismissed for every message, and any exception is only logged, so a failure
	 * midway leaves the screen as it was.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			try {
				if (msg.what == SesData.RES_CODE_ACCOUNT) {
					SesData data = (SesData) msg.obj;
					log(".handler : " + data);
					// Only a return code of 0 updates the screen; other codes are ignored apart
					// from dismissing progress.
					if (data.getRT() == 0) {
						me = new TomsMember(TomsManager.me.email);
						me.fromData(data);

						if (data.has("MS")) {
							setVideoStatus(data.getBodyInt("MS"));
						}
						if (data.has("SS")) {
							setSelfieStatus(data.getBodyInt("SS"));
						}

						photoThumbs.clear();
						// Exactly eight slots are built: server photos fill them in order, extra
						// photos past the eighth are dropped, and missing ones become empty
						// ProfilePhoto entries.
						for (int i = 0; i < PROFILE_PHOTO_COUNT; i++) {
							if (i >= me.photos.size()) {
								photoThumbs.add(new ProfilePhoto());
							} else {
								photoThumbs.add(new ProfilePhoto(me.photos.get(i), "A"));
							}
						}
						// Statuses are applied by index; an array longer than the slot list
						// throws, and the catch then skips setProfile.
						if (data.has("PA")) {
							JSONArray status = data.getBodyArray("PA");
							for (int i = 0; i < status.length(); i++) {
								photoThumbs.get(i).status = status.getString(i);
							}
						}
						// The expiry times are copied to the global member so other screens see
						// the current service state.
						TomsManager.me.premiumExpireTime = me.premiumExpireTime;
						TomsManager.me.vipExpireTime = me.vipExpireTime;

						setProfile();
					}
				} else if (msg.what == 9001) {
					Navigation.notifyMenuChanged();
				} else if (msg.what == ImageManager.RES_CODE_PHOTO_UPLOAD) {
					Bundle data = msg.getData();
					// The slot index comes from the menu dialog's tag, set when the menu was
					// opened, so it must still name the slot that was picked.
					int index = Integer.parseInt(dialog.getTag().toString());
					photoThumbs.set(index, new ProfilePhoto(data.getString("FILE"), "A"));
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				log(".handler", e);
			}
		}
	};

	private void savePhotos() {
		// File names are copied on the calling thread before the worker starts; empty slots
		// contribute null.
		final String[] files = new String[photoThumbs.size()];
		for (int i = 0; i < files.length; i++) {
			files[i] = photoThumbs.get(i).photo;
		}
		new Thread() {
			@Override
			public void run() {
				SesData data = new SesData(SesData.REQ_CODE_ACCOUNT_PHOTO);
				// Nothing is sent when there are no slots, e.g. on a detach before the first
				// reply; otherwise the first slot becomes the member's main photo.
				if (files.length > 0) {
					data.putBodyArray("PL", files);
					TomsManager.sendData(data);
					if (files.length > 0) {
						TomsManager.me.photo = files[0];
					}
					handler.sendEmptyMessage(9001);
				}
			}
		}.start();
	}

	/**
	 * Rows = ceil(8 / floor(width / item)); with width 360, item 118, gap 9 and padding 2 x 20,
	 * that is 3 columns, 3 rows and a height of 3*118 + 2*9 + 40 = 412.
	 */
	private void setGridViewHeight() {
		int width = TomsUtil.getDisplayWidth(context);
		int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.pixel_118);
		int gapWidth = context.getResources().getDimensionPixelSize(R.dimen.pixel_9);
		int padding = context.getResources().getDimensionPixelSize(R.dimen.pixel_20) * 2;

		int rows = (int) Math.ceil((double) PROFILE_PHOTO_COUNT
				/ Math.floor(width / itemWidth));
		final int height = rows * itemWidth + (rows - 1) * gapWidth + padding;
		photos.getLayoutParams().height = height;
	}

	/**
	 * If a permission request is started, the method returns and onPermissionsResult calls it
	 * again with selectedPhoto; the URI returned by the picker call is kept as the fallback for
	 * onActivityResult.
	 */
	private void showPhotoPicker(int index) {
		TomsActivity.passcodeLock = false;
		selectedPhoto = index;
		nextAction = NEXT_ACTION_PHOTO;
		if (TomsUtil.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
			return;
		}
		photoUri[index] = ImageManager.showPhotoPicker(this, "profile_");
	}

	/**
	 * Without a URI for the slot nothing uploads; otherwise the upload runs on a new thread and
	 * reports back to handler as RES_CODE_PHOTO_UPLOAD.
	 */
	private void uploadPhoto(int index) {
		if (photoUri[index] == null) {
			toast("사진을 선택해주세요.");
			return;
		}
		activity.showProgress();
		new Thread(new ImageManager.ProfileUploader(context, TomsManager.me.email, TomsManager.me.password,
				photoUri[index], handler)).start();
	}

	/**
	 * Opens the photo editor with the slot index passed as "position".
	 */
	private void getEditor(int index) {
		Bundle bundle = new Bundle();
		bundle.putInt("position", index);
		goFragment(MyProfilePhoto.class, bundle);
	}

	/**
	 * nextAction is set before asking, so a granted request resumes recording; when permissions
	 * are already held, recording starts at once if the video tool is executable.
	 */
	public void recordVideo() {
		nextAction = NEXT_ACTION_VIDEO;
		if (TomsUtil.requestPermissions(activity, new String[] { Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
			return;
		}
		if (TomsManager.getVideoManager().executable) {
			FfmpegController.recordVideo(this);
		} else {
			toast(R.string.err_file_ffmpeg, 1);
		}
	}

	/**
	 * A null URI opens the existing video; the profile must be loaded first, since the member is
	 * passed along.
	 */
	private void previewVideo(Uri uri) {
		if (me != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("member", me);
			if (uri != null) {
				bundle.putParcelable("url", TomsUtil.getVideoPath(uri));
			}
			goFragment(MyProfileVideo.class, bundle);
		} else {
			toast("Try again.");
		}
	}

	/**
	 * Here nextAction is set only when a request is actually started; otherwise the camera screen
	 * opens directly.
	 */
	private void goSelfie() {
		if (TomsUtil.requestPermissions(activity, new String[] { Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
			nextAction = NEXT_ACTION_SELFIE;
		} else {
			Bundle bundle = new Bundle();
			bundle.putParcelable("member", me);
			goFragment(MyProfileCamera.class, bundle);
		}
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Ignored until the profile has loaded; an existing video opens a preview, otherwise
			// recording starts.
			case R.id.myprofile_video_thumb:
				if (me == null) {
					return;
				}
				if (!TomsUtil.isNullOrEmpty(me.videoThumb)) {
					previewVideo(null);
				} else {
					recordVideo();
				}
				break;
			case R.id.myprofile_selfie_thumb:
				goSelfie();
				break;
			case R.id.myprofile_video_help:
				videoAlert.show();
				break;
			case R.id.myprofile_selfie_help:
				selfieAlert.show();
				break;
			case R.id.myprofile_edit:
				Bundle data = new Bundle();
				data.putParcelable("member", me);
				goFragment(MyProfileEditor.class, data);
				break;
			case R.id.myprofile_premium:
			case R.id.myprofile_premium2:
				goFragment(BillingItems.class);
				break;
			case R.id.myprofile_photo_guide:
				goFragment(MyProfilePhotoGuide.class);
				break;
			}
		}
	};

	/**
	 * While a photo block is active every tap shows the block alert; a filled slot opens the
	 * editor, and an empty one opens the menu titled with the 1-based slot number and tagged with
	 * its index.
	 */
	private AdapterView.OnItemClickListener photoClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (me.blockingExpireTime > 0) {
				alert.show();
			} else {
				ProfilePhoto item = photoThumbs.get(position);
				if (item != null && !TomsUtil.isNullOrEmpty(item.photo)) {
					getEditor(position);
				} else {
					dialog.setTitle(context.getString(R.string.profile_photo_title, position + 1));
					dialog.setTag(position);
					dialog.show();
				}
			}
		}
	};


	/**
	 * Item 0 picks a photo for the tagged slot and item 1 clears it; slot 0 cannot be cleared, and
	 * a cleared slot reaches the server only when savePhotos runs on detach.
	 */
	private DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			int position = Integer.parseInt(MyProfile.this.dialog.getTag().toString());

			switch (which) {
			case 0:	// 사진 선택
				showPhotoPicker(position);
				break;

			case 1:	// 사진 삭제
				if (position == 0) {
					toast(R.string.err_profile_photo);
				} else {
					photoThumbs.set(position, new ProfilePhoto());
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * One grid slot: a null photo marks an empty slot, and status defaults to "A", as it does for
	 * photos loaded from the reply or just uploaded.
	 */
	public static class ProfilePhoto {
		public String photo;
		public String status = "A";

		public ProfilePhoto() {
		}

		public ProfilePhoto(String data, String status) {
			this.photo = data;
			this.status = status;
		}
	}
}

/*
 * Tests MyProfile inside Main against a stub server. It covers which membership tier is shown and
 * which photo actions each photo state enables. It also covers blocked photos, a refused upload,
 * deleting a selfie and a saved video, and camera permission. Two video saves that fail in
 * conversion close the list. setUp seeds one member and keeps that member's profile folder, so
 * tests can place files there as profile media. Helpers from MyProfileTest open the profile
 * fragment and a photo's screen, write pictures and record videos.
 */
package net.pelvador.act.account;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.waitFor;
import static net.pelvador.act.account.MyProfileTest.media;
import static net.pelvador.act.account.MyProfileTest.photoScreen;
import static net.pelvador.act.account.MyProfileTest.picture;
import static net.pelvador.act.account.MyProfileTest.profile;
import static net.pelvador.act.account.MyProfileTest.record;
import static net.pelvador.act.account.MyProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.adpt.ProfilePhotoAdapter;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.TomsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import stub.server.Member;
import stub.server.ProfileRequests;
import stub.server.Store;
import stub.server.StubServer;

/** MyProfile's rules and error paths: membership, photo rules, review states, deleting, failed uploads and conversions. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileErrorsTest {

	private StubServer server;
	private Member mina;
	private File folder;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
		mina = server.store.member("mina@example.com");
		// The member's profile folder on the stub server, counted later to confirm that a refused
		// upload added no photo.
		folder = server.store.folder("profile", "mina@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void vipGoesBeforePremiumAndWithoutEitherTheBuyRowOpensTheItems() throws Exception {
		// Times are in seconds. VIP ends in seven days and premium in thirty, yet VIP is what gets
		// shown.
		long vip = Store.now() + 7 * 86400;
		mina.data.put("PT", "1|" + (Store.now() + 30 * 86400)).put("VT", vip);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		View profile = profile(main.get()).getView();
		assertEquals(main.get().getString(R.string.profile_vip), text(profile, R.id.myprofile_premium_name));
		// The shown expiry is the VIP time multiplied by 1000 and formatted, and the buy row is
		// hidden.
		assertEquals(TomsUtil.formatTime("yyyy.MM.dd HH:mm", vip * 1000), text(profile, R.id.myprofile_premium_expire_date));
		assertEquals(View.GONE, profile.findViewById(R.id.myprofile_premium).getVisibility());

		// Premium expired a minute ago and VIP is removed. Going back and reopening the profile
		// reloads it, so the buy row shows and the second premium row is hidden.
		mina.data.put("PT", "1|" + (Store.now() - 60)).remove("VT");
		main.get().onBackPressed();
		View expired = profile(main.get()).getView();
		assertEquals(View.VISIBLE, expired.findViewById(R.id.myprofile_premium).getVisibility());
		assertEquals(View.GONE, expired.findViewById(R.id.myprofile_premium2).getVisibility());
		// With neither tier, the buy row opens the billing items.
		expired.findViewById(R.id.myprofile_premium).performClick();
		waitFor("the items to buy", () -> Main.getCurrentBackStack() instanceof BillingItems);
	}

	@Test
	public void theMainPhotoStaysAndOnlyAConfirmedPhotoBecomesMain() throws Exception {
		picture(mina, "beach.png");
		picture(mina, "park.png");
		// Both pictures are listed in PL. park.png is marked as awaiting review, while beach.png
		// has no state.
		mina.data.getJSONArray("PL").put("beach.png").put("park.png");
		mina.data.put("photoStates", new JSONObject().put("park.png", ProfileRequests.PHOTO_AWAITING));
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		GridView photos = (GridView) profile(main.get()).getView().findViewById(R.id.myprofile_photos);

		// Grid position zero is the main photo, whose delete, primary and edit actions are all
		// disabled.
		View first = photoScreen(photos, 0);
		assertFalse(first.findViewById(R.id.delete).isEnabled());
		assertFalse(first.findViewById(R.id.primary).isEnabled());
		assertFalse(first.findViewById(R.id.edit).isEnabled());
		// Back closes the photo screen before the next one is opened.
		main.get().onBackPressed();
		// Position two is park.png, which can be deleted but not made main while it awaits review.
		// Position one, beach.png, can be made main.
		View awaiting = photoScreen(photos, 2);
		assertTrue(awaiting.findViewById(R.id.delete).isEnabled());
		assertFalse(awaiting.findViewById(R.id.primary).isEnabled());
		main.get().onBackPressed();
		View confirmed = photoScreen(photos, 1);
		assertTrue(confirmed.findViewById(R.id.primary).isEnabled());
	}

	@Test
	public void blockedPhotosTellTheBlockInsteadOfOpening() throws Exception {
		long until = Store.now() + 3 * 86400;
		// PB holds the end of the block in seconds.
		mina.data.put("PB", until);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment profile = profile(main.get());
		GridView photos = (GridView) profile.getView().findViewById(R.id.myprofile_photos);

		// Clicking either of the first two slots shows the block instead of opening a screen.
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		photos.performItemClick(photos.getChildAt(1), 1, 1);
		// A custom dialog shows with the formatted end time. No AlertDialog appears and the
		// profile stays current.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(main.get().getString(R.string.msg_account_photo_blocked, TomsUtil.formatTime("yyyy-MM-dd aa h:mm", until * 1000)),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alert_message));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(profile, Main.getCurrentBackStack());
	}

	@Test
	public void aRefusedUploadKeepsThePhotoItWouldReplace() throws Exception {
		picture(mina, "beach.png");
		mina.data.getJSONArray("PL").put("beach.png");
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		GridView photos = (GridView) profile(main.get()).getView().findViewById(R.id.myprofile_photos);
		// Edit on position one starts a picker. Bytes that are not an image are written at its
		// output path, so the server refuses the upload.
		photoScreen(photos, 1).findViewById(R.id.edit).performClick();
		Intent picker = Backend.nextStarted();
		Files.write(new File(((Uri) picker.getParcelableExtra("output")).getPath()).toPath(), "no picture".getBytes());
		shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, new Intent());

		// The toast contains 8004 and the grid still shows beach.png. Files not prefixed T_ stay
		// at two, so nothing was added.
		waitFor("the refusal told", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("8004"));
		assertEquals("beach.png", ((ProfilePhotoAdapter) photos.getAdapter()).getItem(1).photo);
		assertEquals(2, folder.list((dir, name) -> !name.startsWith("T_")).length);
	}

	@Test
	public void aSelfieShowsItsReviewAndIsDeletedFromTheCamera() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// A front-facing camera is registered so the selfie camera can open.
		ShadowCamera.addCameraInfo(0, front);
		picture(mina, "selfie.png");
		// The selfie sits under SF with a completed review state, which the status text shows.
		mina.data.put("SF", "selfie.png").put("selfieState", ProfileRequests.COMPLETED);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment profile = profile(main.get());
		assertEquals(main.get().getString(R.string.btn_myprofile_video_completed), text(profile.getView(), R.id.myprofile_selfie_status));

		profile.getView().findViewById(R.id.myprofile_selfie_thumb).performClick();
		waitFor("the camera", () -> Main.getCurrentBackStack() instanceof MyProfileCamera);
		View camera = Main.getCurrentBackStack().getView();
		assertEquals(View.VISIBLE, ((View) camera.findViewById(R.id.camera_delete).getParent()).getVisibility());
		camera.findViewById(R.id.camera_delete).performClick();
		// Confirming in the dialog deletes the selfie. SF disappears on the server, and the status
		// line is hidden back on the profile.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitFor("MyProfile again", () -> Main.getCurrentBackStack() == profile);

		assertFalse(mina.data.has("SF"));
		assertEquals(View.GONE, profile.getView().findViewById(R.id.myprofile_selfie_status).getVisibility());
	}

	@Test
	public void theCameraWaitsForItsPermissionAndOpensOnlyWhenGranted() throws Exception {
		// Camera permission starts out denied, so tapping the selfie requests it.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment profile = profile(main.get());
		View selfie = profile.getView().findViewById(R.id.myprofile_selfie_thumb);

		selfie.performClick();
		String[] asked = shadowOf(main.get()).getLastRequestedPermission().requestedPermissions;
		// A result with one entry denied shows the permission error and leaves the profile
		// current. The looper is idled so the toast gets posted.
		main.get().onRequestPermissionsResult(9999, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		shadowOf(main.get().getMainLooper()).idle();
		// Only the message's text before its argument, trimmed, is compared.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.get().getString(R.string.err_permissions, "").trim()));
		assertEquals(profile, Main.getCurrentBackStack());

		selfie.performClick();
		// After the grant, a result with every entry granted opens the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		main.get().onRequestPermissionsResult(9999, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		waitFor("the camera", () -> Main.getCurrentBackStack() instanceof MyProfileCamera);
	}

	@Test
	public void aSavedVideoShowsItsReviewPlaysAndIsDeleted() throws Exception {
		File recorded = record("testsrc=duration=2:size=320x240", 320, 240);
		// The recorded clip and a picture are placed in the folder and linked in MF as video and
		// thumbnail separated by a pipe, marked as rejected.
		Files.copy(recorded.toPath(), new File(folder, "old.mp4").toPath());
		picture(mina, "old.jpg");
		mina.data.put("MF", "old.mp4|old.jpg").put("videoState", ProfileRequests.REJECTED);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment profile = profile(main.get());
		assertEquals(main.get().getString(R.string.btn_myprofile_video_rejected), text(profile.getView(), R.id.myprofile_video_status));

		profile.getView().findViewById(R.id.myprofile_video_thumb).performClick();
		waitFor("the saved video", () -> Main.getCurrentBackStack() instanceof MyProfileVideo);
		View video = Main.getCurrentBackStack().getView();
		// Viewing a saved video hides save. The player gets a path once loading finishes, and
		// deleting through the dialog clears MF.
		assertEquals(View.GONE, video.findViewById(R.id.save).getVisibility());
		waitFor("the video played", () -> shadowOf((VideoView) video.findViewById(R.id.profile_video)).getVideoPath() != null);
		video.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitFor("MyProfile again", () -> Main.getCurrentBackStack() == profile);

		assertFalse(mina.data.has("MF"));
		assertEquals(View.GONE, profile.getView().findViewById(R.id.myprofile_video_status).getVisibility());
	}

	@Test
	public void aVideoFfmpegCannotConvertIsToldAndReported() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment profile = profile(main.get());
		profile.getView().findViewById(R.id.myprofile_video_thumb).performClick();
		Intent capture = Backend.nextStarted();
		// The capture result points to a 4096-byte file in the camera folder that holds no video.
		// media is called with a 320 by 240 size before the result arrives, and the preview opens.
		File broken = new File(ImageManager.DIRECTORY_DCIM, "Camera/broken.mp4");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), new byte[4096]);
		media(broken, 320, 240);
		shadowOf(main.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
		waitFor("the preview", () -> Main.getCurrentBackStack() instanceof MyProfileVideo);
		Main.getCurrentBackStack().getView().findViewById(R.id.save).performClick();

		String failed = main.get().getString(R.string.err_file_ffmpeg);
		waitFor("the failure told", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The conversion failure both shows a toast and sends a device report carrying the
		// member's email. The preview stays current and no MF is saved.
		waitFor("the device reported", () -> server.store.reports.size() == 1);
		assertTrue(server.store.reports.get(0).getString("VA").contains("SDK=35"));
		assertEquals("mina@example.com", server.store.reports.get(0).getString("EM"));
		assertTrue(Main.getCurrentBackStack() instanceof MyProfileVideo);
		assertFalse(mina.data.has("MF"));
	}

	@Test
	public void aVideoWithoutABitrateIsToldInsteadOfWaitingForever() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment profile = profile(main.get());
		profile.getView().findViewById(R.id.myprofile_video_thumb).performClick();
		Intent capture = Backend.nextStarted();
		File recorded = record("testsrc=duration=2:size=320x240", 320, 240);
		// The recording itself is valid, but its bitrate metadata is null. Saving must end in the
		// ffmpeg error with the progress view hidden, rather than wait.
		ShadowMediaMetadataRetriever.addMetadata(recorded.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, null);
		shadowOf(main.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
		waitFor("the preview", () -> Main.getCurrentBackStack() instanceof MyProfileVideo);
		View video = Main.getCurrentBackStack().getView();
		video.findViewById(R.id.save).performClick();

		String failed = main.get().getString(R.string.err_file_ffmpeg);
		waitFor("the failure told", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, video.findViewById(R.id.attach_progress).getVisibility());
		assertFalse(mina.data.has("MF"));
	}
}

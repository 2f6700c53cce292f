/*
 * Exercises the signed-in member's own profile screens from start to finish. Each test starts from
 * Backend.reset(), seeds mina's record in the stub store, signs in through Backend.main and
 * reaches MyProfile through the profile helper. Actions are driven by clicks and back presses, and
 * picker or capture intents are answered with files the test writes to disk. Each result is
 * checked both on screen and in mina.data, the record the stub server keeps. Results that arrive
 * later are awaited with waitFor conditions rather than checked at once, and text reads any
 * TextView by id.
 */
package net.pelvador.act.account;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.members.MemberList;
import net.pelvador.adpt.ProfilePhotoAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings.SettingKey;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import stub.server.HttpFiles;
import stub.server.Member;
import stub.server.ProfileRequests;
import stub.server.Store;
import stub.server.StubServer;

/** The jobs of MyProfile and its screens from Main's menu, signed in through the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

	/**
	 * Set again in every setUp, so stored data from one test never reaches the next.
	 */
	private StubServer server;
	/**
	 * Tests seed this record before signing in and read it afterwards to see what the app sent to
	 * the server.
	 */
	private Member mina;

	@Before
	public void setUp() throws Exception {
		// The member is looked up in the store of the server that reset returns, so the lookup
		// must come after the reset.
		server = Backend.reset();
		mina = server.store.member("mina@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		// As a JUnit @After method, this runs after every test, including those that fail.
		Backend.end();
	}

	@Test
	public void profileShowsPhotosDetailsAndPremium() throws Exception {
		// Store.now() counts seconds, because the value is multiplied by 1000 for formatTime
		// below. 30 * 86400 = 2,592,000 seconds, so the expiry falls thirty days ahead.
		long expiry = Store.now() + 30 * 86400;
		// "PT" holds a flag and the expiry joined by "|". It is set before sign-in so that the
		// profile loads with it.
		mina.data.put("PT", "1|" + expiry);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		View profile = profile(main.get()).getView();

		GridView photos = (GridView) profile.findViewById(R.id.myprofile_photos);
		// With mina's seeded data the grid has eight slots, and her main photo is in the first.
		assertEquals(8, photos.getAdapter().getCount());
		assertEquals("mina.png", ((ProfilePhotoAdapter) photos.getAdapter()).getItem(0).photo);
		// The thumbnail's drawable is set after the grid is filled, so the test waits for it
		// instead of asserting at once.
		waitFor("the main photo's thumbnail", () -> ((PhotoView) photos.getChildAt(0).findViewById(R.id.member_photo)).getDrawable() != null);
		// The title bar belongs to Main, not to the fragment, so it is read from the activity.
		assertEquals("Mina", ((TextView) main.get().findViewById(R.id.title)).getText().toString());
		assertEquals("30s", text(profile, R.id.myprofile_age));
		assertEquals("58kg", text(profile, R.id.myprofile_weight));
		assertEquals("167cm", text(profile, R.id.myprofile_height));
		assertEquals("Slim", text(profile, R.id.myprofile_body));
		assertEquals("Versatile", text(profile, R.id.myprofile_sexualpreference));
		assertEquals(main.get().getString(R.string.profile_purpose_2), text(profile, R.id.myprofile_purpose));
		assertEquals("Coffee, long walks and board games.", text(profile, R.id.myprofile_description));

		assertEquals(main.get().getString(R.string.profile_premium), text(profile, R.id.myprofile_premium_name));
		// formatTime takes milliseconds, hence expiry * 1000 from the seconds stored in "PT".
		assertEquals(TomsUtil.formatTime("yyyy.MM.dd HH:mm", expiry * 1000), text(profile, R.id.myprofile_premium_expire_date));
		// With premium active, myprofile_premium is hidden. That view is the entry that opens the
		// billing items. The myprofile_premium2 block, which holds the name and expiry checked
		// above, is shown.
		assertEquals(View.GONE, profile.findViewById(R.id.myprofile_premium).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.myprofile_premium2).getVisibility());

		// The guide is pushed onto Main's back stack. The title bar takes the sign-up guide's
		// string, while the guide's own heading is hidden here.
		profile.findViewById(R.id.myprofile_photo_guide).performClick();
		waitFor("the photo guide", () -> Main.getCurrentBackStack() instanceof MyProfilePhotoGuide);
		assertEquals(main.get().getString(R.string.signup_photo_guide), ((TextView) main.get().findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, Main.getCurrentBackStack().getView().findViewById(R.id.signup_photo_guide_title).getVisibility());
	}

	@Test
	public void detailsAreEditedAndAnEmptyNicknameRefused() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment profile = profile(main.get());
		profile.getView().findViewById(R.id.myprofile_edit).performClick();
		waitFor("the editor", () -> Main.getCurrentBackStack() instanceof MyProfileEditor);
		View editor = Main.getCurrentBackStack().getView();
		EditText nickname = (EditText) editor.findViewById(R.id.search_nickname);
		assertEquals("Mina", nickname.getText().toString());

		// A nickname of only a space must be refused like an empty one. The toast is shown, the
		// editor stays on top and the stored "NN" is left unchanged.
		nickname.setText(" ");
		editor.findViewById(R.id.search).performClick();
		assertEquals(main.get().getString(R.string.err_signup_nickname_null), ShadowToast.getTextOfLatestToast());
		assertTrue(Main.getCurrentBackStack() instanceof MyProfileEditor);
		assertEquals("Mina", mina.data.getString("NN"));

		nickname.setText("Mina K");
		// Age choices are found by their tag, so this selects the button tagged "40s".
		editor.findViewWithTag("40s").performClick();
		((EditText) editor.findViewById(R.id.search_weight)).setText("61");
		((EditText) editor.findViewById(R.id.search_aboutme)).setText("Tea now.");
		editor.findViewById(R.id.search).performClick();
		// Saving pops the editor. The wait compares identity, so the same MyProfile instance must
		// be back on top, not a new one.
		waitFor("MyProfile again", () -> Main.getCurrentBackStack() == profile);

		assertEquals("40s", text(profile.getView(), R.id.myprofile_age));
		assertEquals("61kg", text(profile.getView(), R.id.myprofile_weight));
		assertEquals("Tea now.", text(profile.getView(), R.id.myprofile_description));
		assertEquals("Mina K", ((TextView) main.get().findViewById(R.id.title)).getText().toString());
		// The new nickname must reach three places: Main's title bar, the local settings and the
		// server record.
		assertEquals("Mina K", TomsManager.getSettings().get(SettingKey.Nickname));
		assertEquals("Mina K", mina.data.getString("NN"));
		assertEquals("40s", mina.data.getString("AG"));
		assertEquals(61, mina.data.getInt("WT"));
		assertEquals("Tea now.", mina.data.getString("AM"));
		// Fields left untouched in the editor, such as the body shown as Slim, are sent back
		// unchanged.
		assertEquals("Slim", mina.data.getString("BT"));
	}

	@Test
	public void photoIsAddedOneMadeMainAnotherDeletedAndTheListSaved() throws Exception {
		// The picture and its thumbnail go into mina's profile folder, and its name is appended to
		// "PL". Before sign-in she therefore has two photos: mina.png, then beach.png.
		picture(mina, "beach.png");
		mina.data.getJSONArray("PL").put("beach.png");
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment profile = profile(main.get());
		GridView photos = (GridView) profile.getView().findViewById(R.id.myprofile_photos);

		// Position 2 is the first empty slot, so a chooser dialog opens. Its item 0 starts an
		// intent that the test takes from Backend.nextStarted.
		photos.performItemClick(photos.getChildAt(2), 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent picker = Backend.nextStarted();
		// The app reads the picture from the file named by the intent's "output" Uri. A 320x240
		// PNG is therefore written there before RESULT_OK is returned with an empty data intent.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", new File(((Uri) picker.getParcelableExtra("output")).getPath()));
		shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, new Intent());
		ProfilePhotoAdapter slots = (ProfilePhotoAdapter) photos.getAdapter();
		// The slot gets its file name only after the upload. That name is kept as added so the
		// saved list can be checked at the end.
		waitFor("the photo uploaded into slot 3", () -> slots.getItem(2).photo != null);
		String added = slots.getItem(2).photo;

		// Slot 1 holds beach.png. Making it the main photo swaps it with mina.png in slot 0.
		View beach = photoScreen(photos, 1);
		beach.findViewById(R.id.primary).performClick();
		waitFor("MyProfile again", () -> Main.getCurrentBackStack() == profile);
		assertEquals("beach.png", slots.getItem(0).photo);
		assertEquals("mina.png", slots.getItem(1).photo);

		// Deleting mina.png, now in slot 1, empties that slot on screen. The server's list is only
		// written later, once MyProfile itself is left.
		photoScreen(photos, 1).findViewById(R.id.delete).performClick();
		// This first back press leaves MyProfilePhoto. The second, further down, leaves MyProfile
		// for the member list.
		main.get().onBackPressed();
		waitFor("MyProfile again", () -> Main.getCurrentBackStack() == profile);
		assertEquals(null, slots.getItem(1).photo);

		main.get().onBackPressed();
		waitFor("the member list", () -> Main.getCurrentBackStack() instanceof MemberList);
		// Leaving MyProfile saves the photo list. The wait is on "PF", which holds the main
		// photo's name, before "PL" is read.
		waitFor("the list saved", () -> "beach.png".equals(mina.data.optString("PF")));
		// The final order is beach.png, then the uploaded file. The deleted mina.png is gone.
		assertEquals(new JSONArray().put("beach.png").put(added).toString(), mina.data.getJSONArray("PL").toString());
		// A newly uploaded photo is recorded in "photoStates" under its file name as
		// PHOTO_AWAITING.
		assertEquals(ProfileRequests.PHOTO_AWAITING, mina.data.getJSONObject("photoStates").getString(added));
		assertEquals("beach.png", TomsManager.me.photo);
	}

	@Test
	public void photoIsUploadedByAMemberWhosePasswordIsNotAscii() throws Exception {
		// The stored password and the one typed at sign-in both contain the non-ASCII letter ä.
		// The upload that follows must still succeed.
		mina.data.put("password", "mina-p\u00e4ss-1");
		ActivityController<Main> main = main("mina@example.com", "mina-p\u00e4ss-1");
		GridView photos = (GridView) profile(main.get()).getView().findViewById(R.id.myprofile_photos);
		// Slot 1 is the first empty slot here, because this test seeds no extra picture.
		photos.performItemClick(photos.getChildAt(1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent picker = Backend.nextStarted();
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", new File(((Uri) picker.getParcelableExtra("output")).getPath()));
		shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, new Intent());
		waitFor("the photo uploaded into slot 2", () -> ((ProfilePhotoAdapter) photos.getAdapter()).getItem(1).photo != null);
	}

	@Test
	public void selfieTakenWithTheFrontCameraIsSubmitted() throws Exception {
		// A front-facing camera is registered with id 0 before Main starts, so the camera screen
		// has a camera to open.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment profile = profile(main.get());
		profile.getView().findViewById(R.id.myprofile_selfie_thumb).performClick();
		waitFor("the camera", () -> Main.getCurrentBackStack() instanceof MyProfileCamera);
		View camera = Main.getCurrentBackStack().getView();
		// Id 0 is the only camera registered, which shows the screen chose the front camera.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// The shot shows the preview, and saving it uploads the picture and returns to MyProfile.
		camera.findViewById(R.id.camera_shot).performClick();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_preview).getVisibility());
		camera.findViewById(R.id.camera_save).performClick();
		waitFor("MyProfile again", () -> Main.getCurrentBackStack() == profile);

		// "SF" holds the selfie's file name, which must exist as a file in mina's profile folder
		// on the stub server.
		String selfie = mina.data.getString("SF");
		// A new selfie is left PENDING in "selfieState", and MyProfile shows the pending label for
		// it.
		assertEquals(ProfileRequests.PENDING, mina.data.getInt("selfieState"));
		assertTrue(new File(server.store.folder("profile", "mina@example.com"), selfie).isFile());
		assertEquals(main.get().getString(R.string.btn_myprofile_video_pending), text(profile.getView(), R.id.myprofile_selfie_status));
		waitFor("the selfie's thumbnail", () -> ((PhotoView) profile.getView().findViewById(R.id.myprofile_selfie_thumb)).getDrawable() != null);
	}

	@Test
	public void recordedVideoIsScaledUploadedSavedAndOffered() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment profile = profile(main.get());
		// The empty video thumbnail starts the system capture intent. The test answers it with a
		// file it records itself.
		profile.getView().findViewById(R.id.myprofile_video_thumb).performClick();
		Intent capture = Backend.nextStarted();
		assertEquals("android.media.action.VIDEO_CAPTURE", capture.getAction());
		// A two-second 960x540 test pattern. record also registers its metadata, since
		// Robolectric's retriever only returns values registered for a path.
		File recorded = record("testsrc=duration=2:size=960x540", 960, 540);
		shadowOf(main.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
		waitFor("the preview", () -> Main.getCurrentBackStack() instanceof MyProfileVideo);
		// Saving from the preview uploads the video and pops back to MyProfile.
		Main.getCurrentBackStack().getView().findViewById(R.id.save).performClick();
		waitFor("MyProfile again", () -> Main.getCurrentBackStack() == profile);

		// "MF" holds two names joined by "|": first the video file, then its picture.
		String[] files = mina.data.getString("MF").split("\\|");
		assertEquals(ProfileRequests.PENDING, mina.data.getInt("videoState"));
		// The picture is fetched from the URL that ImageManager builds. 960x540 becomes 640x360,
		// each side times 2/3, which keeps the 16:9 ratio.
		try (InputStream picture = new URL(ImageManager.getProfileVideoPath("mina@example.com", files[1], false)).openStream()) {
			BufferedImage frame = ImageIO.read(picture);
			assertEquals(640, frame.getWidth());
			assertEquals(360, frame.getHeight());
		}
		assertEquals(main.get().getString(R.string.btn_myprofile_video_pending), text(profile.getView(), R.id.myprofile_video_status));
		PhotoView thumb = (PhotoView) profile.getView().findViewById(R.id.myprofile_video_thumb);
		waitFor("the video's thumbnail", () -> thumb.getDrawable() != null);

		thumb.performClick();
		waitFor("the saved video", () -> Main.getCurrentBackStack() instanceof MyProfileVideo);
		View video = Main.getCurrentBackStack().getView();
		// Opened from the thumbnail of a saved video, the screen offers delete.
		assertEquals(View.VISIBLE, video.findViewById(R.id.delete).getVisibility());
		VideoView player = (VideoView) video.findViewById(R.id.profile_video);
		// The path is set later, so the test waits for it. It must end with the stored video's
		// name, and its file must match the stored file's length.
		waitFor("the video played", () -> shadowOf(player).getVideoPath() != null);
		assertTrue(shadowOf(player).getVideoPath().endsWith("/" + files[0]));
		assertEquals(new File(server.store.folder("profile", "mina@example.com"), files[0]).length(), new File(shadowOf(player).getVideoPath()).length());
	}

	/** Main's MyProfile entry, its profile (1101) shown. */
	static TomsFragment profile(Main main) throws Exception {
		// open selects the named entry of Main. The grid's adapter appears only once the profile
		// has loaded, and that is what the helper waits for.
		TomsFragment profile = open(main, "MyProfile");
		GridView photos = (GridView) profile.getView().findViewById(R.id.myprofile_photos);
		waitFor("the profile", () -> photos.getAdapter() != null);
		return profile;
	}

	/** A filled photo slot of MyProfile's grid tapped, once MyProfile is on top again: MyProfilePhoto. */
	static View photoScreen(GridView photos, int slot) throws Exception {
		// After a screen is popped, MyProfile may not be on top yet. The wait needs the top view's
		// grid to be this same grid instance before tapping.
		waitFor("MyProfile on top", () -> Main.getCurrentBackStack().getView().findViewById(R.id.myprofile_photos) == photos);
		photos.performItemClick(photos.getChildAt(slot), slot, slot);
		waitFor("the photo screen", () -> Main.getCurrentBackStack() instanceof MyProfilePhoto);
		return Main.getCurrentBackStack().getView();
	}

	/** A picture the member uploaded before, with its thumbnail. */
	static void picture(Member member, String name) throws Exception {
		// The helper is static, so it reaches the server through Backend.server() instead of the
		// test's field. The file goes into the member's profile folder under the given name.
		File file = new File(Backend.server().store.folder("profile", member.email()), name);
		// Names ending in .jpg are written as JPEG and any other name as PNG. The 240x320 size
		// gives a portrait picture.
		ImageIO.write(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB), name.endsWith(".jpg") ? "jpg" : "png", file);
		// HttpFiles.thumbnail makes the thumbnail that the photo grid shows for this picture.
		HttpFiles.thumbnail(file);
	}

	/**
	 * A video the camera app recorded (made by ffmpeg from a lavfi source), with what the device's media framework
	 * reads of it.
	 */
	static File record(String source, int width, int height) throws Exception {
		// The file goes under DCIM's Camera folder, where a camera app's recording would be.
		// mkdirs creates that folder if it is missing.
		File video = new File(ImageManager.DIRECTORY_DCIM, "Camera/recorded.mp4");
		video.getParentFile().mkdirs();
		// ffmpeg must be on the test machine's path. A second lavfi input adds a two-second sine
		// tone, and -shortest ends the file with the shorter input. Its output and errors are
		// discarded, so only the exit code shows a failure.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, "-f", "lavfi", "-i", "sine=duration=2",
				"-shortest", "-pix_fmt", "yuv420p", video.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A non-zero exit fails here, rather than later with a missing or unreadable file.
		assertEquals(0, ffmpeg.waitFor());
		media(video, width, height);
		return video;
	}

	/**
	 * Registers what Robolectric's MediaMetadataRetriever reports for this path: no rotation, the
	 * given size, 2000 ms and 400000 bit/s. These match the two-second recording.
	 */
	static void media(File video, int width, int height) {
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "400000");
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if no such
	 * view is found.
	 */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

/*
 * Drives the signed-in app through Robolectric against the server that Backend.reset returns,
 * while a Client signed in as a second member plays the other side by sending numbered requests
 * and recording the notices pushed to it. Each test signs Mina in with Backend.main and walks
 * screens by clicking views. It then uses waitFor to poll until asynchronous work shows up in
 * views, in the app's database or in server.store. The static helpers at the end open a chat room
 * from the member grid, wait for sticker pages, map list positions to rows and read notices and
 * menu badges; NotificationsTest reuses badge.
 */
package net.pelvador.act.messages;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.Client;
import net.pelvador.act.members.Profile;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.io.Clip;
import net.pelvador.io.FfmpegController;
import net.pelvador.io.ImageManager;
import net.pelvador.msg.GChannel;
import net.pelvador.msg.ChatManager;
import net.pelvador.msg.GChannelManager;
import net.pelvador.msg.Msg;
import net.pelvador.obj.PhotoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.HttpFiles;
import stub.server.StubServer;

/** The messages' jobs between the app's member (Mina) and another member's app, through the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Set anew by each setUp from Backend.reset; tests read its store to check what the app sent
	 * and edit it to change what later requests get.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
		// What the app's new process starts with: no channel, no room open
		GChannelManager.setChannel(0);
		// Channel messages and Kai's chat handler are held in static state, so they are cleared
		// before each test so that no earlier test's room is seen.
		GChannelManager.channelMsgs.clear();
		ChatManager.removeHandler("kai@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Runs after each test, whether it passed or failed.
		Backend.end();
	}

	/**
	 * Kai texts Mina. The test checks that the message is stored unread with the counter at one,
	 * and that opening ChatList shows Kai's room and clears the counter and badge. Opening the
	 * room must mark the message read and tell Kai. Mina's answer must reach Kai and be marked
	 * read once Kai reports reading it.
	 */
	@Test
	public void messageIsReceivedListedReadAndAnsweredWithItsReceipt() throws Exception {
		try (Client kai = new Client("kai@example.com", "kai-pass-1")) {
			Main main = main("mina@example.com", "mina-pass-1").get();
			// Request 1241 carries the recipient EM, the type MT ("T" for text) and the text MS;
			// the test requires RT to be 0, and MI is the id the server gave the message.
			JSONObject sent = kai.request(1241, new JSONObject().put("EM", "mina@example.com").put("MT", "T").put("MS", "Hi Mina"));
			assertEquals(0, sent.getInt("RT"));
			// In these queries type 2 matches Kai's received message and type 1 Mina's own answer
			// further down; read=0 means not yet read.
			waitFor("the message stored", () -> TomsManager.newMessageCount == 1 && count("select * from toms_msg where msg_id=? and type=2 and read=0", sent.optString("MI")) == 1);
			ListView menu = (ListView) main.findViewById(R.id.menu);
			waitFor("the menu's count", () -> "1".equals(badge(menu, "ChatList").getText().toString()));

			ChatList chats = (ChatList) open(main, "ChatList");
			ListView rooms = (ListView) chats.getView().findViewById(R.id.list);
			// getChildCount is awaited as well as getCount, because getChildAt(0) below needs a
			// laid-out row and not just a filled adapter.
			waitFor("Kai's room", () -> rooms.getAdapter() != null && rooms.getCount() == 1 && rooms.getChildCount() == 1);
			assertEquals("Kai", text(rooms.getChildAt(0), R.id.msg_name));
			assertEquals("Hi Mina", text(rooms.getChildAt(0), R.id.msg_message));
			// Opening the list alone clears the new-message counter and hides the badge, before
			// any room is opened.
			assertEquals(0, TomsManager.newMessageCount);
			assertEquals(View.GONE, badge(menu, "ChatList").getVisibility());

			rooms.performItemClick(rooms.getChildAt(0), 0, 0);
			waitFor("the room", () -> Main.getCurrentBackStack() instanceof ChatRoom);
			View room = Main.getCurrentBackStack().getView();
			// Opening the room, not the list, is what sends Kai a 1261 notice carrying the read
			// message's id.
			waitFor("Kai told of the reading", () -> notice(kai, 1261) != null);
			assertEquals(sent.getString("MI"), notice(kai, 1261).getString("MI"));
			assertEquals(1, count("select * from toms_msg where msg_id=? and read=1", sent.getString("MI")));

			((EditText) room.findViewById(R.id.message)).setText("Hi Kai");
			room.findViewById(R.id.send).performClick();
			waitFor("Kai told of the answer", () -> notice(kai, 2001) != null);
			// Request 1251 fetches a message sent to Kai; with an empty MI it returns the answer
			// just sent.
			JSONObject answer = kai.request(1251, new JSONObject().put("MI", ""));
			assertEquals("Hi Kai", answer.getString("MS"));
			assertEquals("mina@example.com", answer.getString("EM"));
			// The app must store its answer under the MI the server returned, or this count stays
			// zero.
			waitFor("the answer stored under the server's id", () -> count("select * from toms_msg where msg_id=? and type=1 and read=0", answer.optString("MI")) == 1);

			// Kai reports reading the answer by sending 1261 with Mina's address and the answer's
			// id; the app must mark the row read and the open room must refresh.
			kai.request(1261, new JSONObject().put("EM", "mina@example.com").put("MI", answer.getString("MI")));
			waitFor("the answer marked read", () -> count("select * from toms_msg where msg_id=? and read=1", answer.optString("MI")) == 1);
			ListView messages = (ListView) room.findViewById(R.id.list);
			// Position 0 is Kai's message and position 1 is Mina's answer.
			waitFor("the answer shown read", () -> messages.getCount() == 2 && ((Msg) messages.getItemAtPosition(1)).read);
			assertEquals("Hi Kai", ((Msg) messages.getItemAtPosition(1)).message);
			// The last laid-out row is the answer, and its unread marker must be hidden once the
			// answer is read.
			assertEquals(View.GONE, messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.msg_unread).getVisibility());
		}
	}

	/**
	 * A sticker from the free package "basic" is previewed, sent and shown. A sticker from the
	 * package at icon 2 is drawn with a color filter, and clicking it opens BillingItems without
	 * sending anything.
	 */
	@Test
	public void stickerOfAFreePackageIsSentAndAPaidPackageStaysLocked() throws Exception {
		try (Client kai = new Client("kai@example.com", "kai-pass-1")) {
			Main main = main("mina@example.com", "mina-pass-1").get();
			View room = room(main, "kai@example.com");
			room.findViewById(R.id.chat_sticker).performClick();
			GridView icons = (GridView) room.findViewById(R.id.sticker_icons);
			// Request 1891 yields four package icons; Stickers.getPackageId(1) must map the icon
			// at position 1 to "basic".
			waitFor("the packages (1891)", () -> icons.getAdapter() != null && icons.getCount() == 4);
			assertEquals("basic", Stickers.getPackageId(1));

			// The page is awaited by its first sticker name rather than by count, so that a grid
			// left over from another package is not taken for it.
			icons.performItemClick(null, 1, 1);
			GridView stickers = waitForPage(room, "basic/smile.png");
			assertEquals(2, stickers.getCount());
			waitFor("the stickers' images from the file server", () -> stickers.getChildCount() == 2 && drawn(stickers.getChildAt(0), R.id.sticker));
			// A null color filter marks a usable sticker; the locked package's sticker below must
			// have a filter set.
			assertEquals(null, ((PhotoView) stickers.getChildAt(0).findViewById(R.id.sticker)).getColorFilter());
			stickers.performItemClick(stickers.getChildAt(0), 0, 0);
			PhotoView preview = (PhotoView) room.findViewById(R.id.chat_preview_sticker);
			assertEquals(View.VISIBLE, room.findViewById(R.id.chat_preview).getVisibility());
			waitFor("the preview", () -> preview.getDrawable() != null);
			// Clicking the preview sends the sticker, which reaches Kai with MT "S" and the
			// package-relative file path as MS.
			preview.performClick();
			waitFor("Kai told of the sticker", () -> notice(kai, 2001) != null);
			JSONObject sticker = kai.request(1251, new JSONObject().put("MI", ""));
			assertEquals("S", sticker.getString("MT"));
			assertEquals("basic/smile.png", sticker.getString("MS"));
			ListView messages = (ListView) room.findViewById(R.id.list);
			waitFor("the sticker shown", () -> messages.getChildCount() == 1 && drawn(messages.getChildAt(0), R.id.msg_send_sticker));
			// The sent sticker goes to the front of the recent-sticker list.
			assertEquals("basic/smile.png", Stickers.STICKERS_RECENT.peekFirst());

			icons.performItemClick(null, 2, 2);
			GridView locked = waitForPage(room, "party/cake.png");
			waitFor("the locked package's sticker", () -> locked.getChildCount() == 1);
			assertTrue(((PhotoView) locked.getChildAt(0).findViewById(R.id.sticker)).getColorFilter() != null);
			locked.performItemClick(locked.getChildAt(0), 0, 0);
			waitFor("the premium offer", () -> Main.getCurrentBackStack() instanceof BillingItems);
			// The server holds only the one sticker message, so the locked sticker led to the
			// billing screen and sent nothing.
			assertEquals(1, server.store.messages.size());
		}
	}

	/**
	 * The packages are loaded once, then one entry is removed from the server's list. Reopening
	 * the room must still show four packages, which holds only if the app does not request them
	 * again.
	 */
	@Test
	public void stickerPackagesLoadedOnceAreTakenFromTheCacheWhenARoomOpensAgain() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		GridView icons = (GridView) room(main, "kai@example.com").findViewById(R.id.sticker_icons);
		waitFor("the packages (1891)", () -> icons.getAdapter() != null && icons.getCount() == 4);
		// A second request would now get two packages
		server.store.stickers.getJSONArray("PL").remove(2);

		// Back from the room returns to the Profile it was opened from, whose chatting button
		// opens a new ChatRoom.
		main.onBackPressed();
		waitFor("the profile again", () -> Main.getCurrentBackStack() instanceof Profile);
		Main.getCurrentBackStack().getView().findViewById(R.id.chatting).performClick();
		waitFor("the chat room again", () -> Main.getCurrentBackStack() instanceof ChatRoom);
		GridView again = (GridView) Main.getCurrentBackStack().getView().findViewById(R.id.sticker_icons);
		waitFor("the packages again", () -> again.getAdapter() != null && again.getCount() > 0);
		// The wait above accepts any count; this assert fails if a fresh request replaced the
		// cached list.
		assertEquals(4, again.getCount());
	}

	/**
	 * Mina sends a photo and a video that the app re-encodes, then opens Kai's photo in
	 * MsgAttachView. Back in the room, she opens her video and checks that the player is given a
	 * file the same size as the one the server kept.
	 */
	@Test
	public void photoAndVideoAreSentAndAReceivedPhotoAndTheVideoOpen() throws Exception {
		try (Client kai = new Client("kai@example.com", "kai-pass-1")) {
			// Kai's text is sent before Mina signs in, so the room opens with one message in it.
			kai.request(1241, new JSONObject().put("EM", "mina@example.com").put("MT", "T").put("MS", "Send me a picture"));
			ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
			View room = room(main.get(), "kai@example.com");
			ListView messages = (ListView) room.findViewById(R.id.list);
			waitFor("Kai's message", () -> messages.getCount() == 1);

			room.findViewById(R.id.attach).performClick();
			room.findViewById(R.id.attach_photo).performClick();
			// Backend.nextStarted returns the picker intent the app started; the test stands in
			// for the gallery by writing a 320x240 PNG to the file in its "output" extra and
			// answering RESULT_OK.
			Intent picker = Backend.nextStarted();
			assertEquals("image/*", picker.getType());
			ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", new File(((Uri) picker.getParcelableExtra("output")).getPath()));
			shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, new Intent());
			waitFor("the photo sent", () -> notice(kai, 2001) != null);
			JSONObject photo = kai.request(1251, new JSONObject().put("MI", ""));
			assertEquals("I", photo.getString("MT"));
			// The server keeps Mina's uploads in her msg folder under the name given in MS; the
			// stored image keeps its width of 320.
			assertEquals(320, ImageIO.read(new File(server.store.folder("msg", "mina@example.com"), photo.getString("MS"))).getWidth());

			room.findViewById(R.id.attach).performClick();
			room.findViewById(R.id.attach_video).performClick();
			Intent videoPicker = Backend.nextStarted();
			assertEquals("video/*", videoPicker.getType());
			// The video is chosen through the result's data URI: a 12 second 960x540 clip made by
			// video().
			shadowOf(main.get()).receiveResult(videoPicker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video(12, 960, 540))));
			// Three messages on the server: Kai's text, the photo and the video.
			waitFor("the video sent", () -> server.store.messages.size() == 3);
			// Asking 1251 with the photo's MI returns the video message, whose MS holds the
			// video's file name and its picture's file name separated by '|'.
			String[] video = kai.request(1251, new JSONObject().put("MI", photo.getString("MI"))).getString("MS").split("\\|");
			File kept = new File(server.store.folder("msg", "mina@example.com"), video[0]);
			Clip clip = new Clip();
			clip.path = kept.getPath();
			new FfmpegController(RuntimeEnvironment.getApplication(), null).getInfo(clip);
			// The app re-encoded the video before sending: 960x540 became 640x360 (same 16:9
			// shape), and 12 seconds were cut to about 10.
			assertEquals(640, clip.width);
			assertEquals(360, clip.height);
			assertEquals(10, clip.duration, 0.5);
			// The video's picture is as wide as the sent video, 640.
			assertEquals(640, ImageIO.read(new File(kept.getParentFile(), video[1])).getWidth());

			// Kai's photo is written straight into his msg folder with a thumbnail, then announced
			// with 1241, MT "I" and the file name as MS.
			File picture = new File(server.store.folder("msg", "kai@example.com"), "garden.png");
			ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
			HttpFiles.thumbnail(picture);
			kai.request(1241, new JSONObject().put("EM", "mina@example.com").put("MT", "I").put("MS", "garden.png"));
			// Position 3 is Kai's photo, after the text, the photo and the video; row() returns
			// null while that position is not laid out.
			waitFor("Kai's photo shown", () -> messages.getCount() == 4 && row(messages, 3) != null && drawn(row(messages, 3), R.id.msg_receive_attach));
			row(messages, 3).findViewById(R.id.msg_receive_attach).performClick();
			waitFor("the photo opened", () -> Main.getCurrentBackStack() instanceof MsgAttachView);
			PhotoView opened = (PhotoView) Main.getCurrentBackStack().getView().findViewById(R.id.msg_image);
			waitFor("the photo shown", () -> opened.getDrawable() instanceof BitmapDrawable);
			// A width of 300 shows that the opened view loaded the full picture, not a smaller
			// thumbnail.
			assertEquals(300, ((BitmapDrawable) opened.getDrawable()).getBitmap().getWidth());

			main.get().onBackPressed();
			waitFor("the room again", () -> Main.getCurrentBackStack() instanceof ChatRoom);
			waitFor("the video's picture", () -> row(messages, 2) != null && drawn(row(messages, 2), R.id.msg_send_attach));
			row(messages, 2).findViewById(R.id.msg_send_attach).performClick();
			waitFor("the video opened", () -> Main.getCurrentBackStack() instanceof MsgAttachView);
			VideoView player = (VideoView) Main.getCurrentBackStack().getView().findViewById(R.id.msg_movie);
			waitFor("the video played", () -> shadowOf(player).getVideoPath() != null);
			// The player's file must have the same length as the video the server kept.
			assertEquals(kept.length(), new File(shadowOf(player).getVideoPath()).length());
		}
	}

	/**
	 * Mina joins the first channel, is refused a send within the room's first second, then chats
	 * with Kai. She moves to channel 2 by typing its title and finally leaves it from the list.
	 * Each step is checked against the member lists in server.store.
	 */
	@Test
	public void channelIsJoinedChattedInChangedByTitleAndLeft() throws Exception {
		try (Client kai = new Client("kai@example.com", "kai-pass-1")) {
			Main main = main("mina@example.com", "mina-pass-1").get();
			GChannelList channels = (GChannelList) open(main, "GChannelList");
			ListView list = (ListView) channels.getView().findViewById(R.id.list);
			// Request 1671 lists three channels; the first is shown as Seoul with two members, and
			// gchannel_0, used later to leave, stays hidden while no channel is joined.
			waitFor("the channels (1671)", () -> list.getCount() == 3 && list.getChildCount() == 3);
			assertEquals(main.getString(R.string.gchannels_ch, "Seoul"), ((TextView) list.getChildAt(0).findViewById(R.id.gchannel_id)).getText().toString());
			assertEquals(2, ((GChannel) list.getItemAtPosition(0)).memberCount);
			assertEquals(View.GONE, channels.getView().findViewById(R.id.gchannel_0).getVisibility());

			list.performItemClick(list.getChildAt(0), 0, 0);
			// Joining (1661) opens GChannelRoom on channel 1, and the server appends Mina after
			// its two members.
			waitFor("the channel joined (1661)", () -> Main.getCurrentBackStack() instanceof GChannelRoom && GChannelManager.getChannel() == 1);
			View room = Main.getCurrentBackStack().getView();
			ListView messages = (ListView) room.findViewById(R.id.channel_msgs);
			// The room starts with one local notice of the channel change before any chat.
			waitFor("the channel's notice", () -> messages.getCount() == 1);
			assertEquals(main.getString(R.string.gchannel_changed, "Seoul"), ((Msg) messages.getItemAtPosition(0)).message);
			assertEquals(new JSONArray().put("kai@example.com").put("sora@example.com").put("mina@example.com").toString(),
					server.store.channels.get(1L).getJSONArray("members").toString());

			EditText text = (EditText) room.findViewById(R.id.message);
			text.setText("Hello Seoul");
			room.findViewById(R.id.send).performClick();
			// A send within the room's first second is refused with a toast; the test then waits
			// until more than a second of wall time has passed and sends again.
			assertEquals(main.getString(R.string.err_gchannel_send_in_second), ShadowToast.getTextOfLatestToast());
			long opened = System.currentTimeMillis();
			waitFor("a second since the room opened", () -> System.currentTimeMillis() - opened > 1000);
			room.findViewById(R.id.send).performClick();
			// Channel messages reach other members as notice 2101 with the text and the sender's
			// nickname NN.
			waitFor("Kai told (2101)", () -> notice(kai, 2101) != null);
			assertEquals("Hello Seoul", notice(kai, 2101).getString("MS"));
			assertEquals("Mina", notice(kai, 2101).getString("NN"));
			// Kai posts to the channel with 1681; the room then holds three messages: the notice,
			// Mina's and Kai's.
			kai.request(1681, new JSONObject().put("MT", "T").put("MS", "Hi Mina"));
			waitFor("Kai's message", () -> messages.getCount() == 3);
			assertEquals("Hi Mina", ((Msg) messages.getItemAtPosition(2)).message);
			assertEquals("kai@example.com", ((Msg) messages.getItemAtPosition(2)).sender.email);
			assertEquals("Hello Seoul", ((Msg) messages.getItemAtPosition(1)).message);

			main.onBackPressed();
			waitFor("the channels again", () -> Main.getCurrentBackStack() == channels);
			main.findViewById(R.id.h_gchannel_control).performClick();
			waitFor("the channel by its title", () -> Main.getCurrentBackStack() instanceof GChannelController);
			View controller = Main.getCurrentBackStack().getView();
			((EditText) controller.findViewById(R.id.gchannel_title)).setText("busan");
			// Moving by the title "busan" joins channel 2 (1801 then 1661), and Mina is removed
			// from channel 1, which drops back to two members.
			controller.findViewById(R.id.gchannel_move).performClick();
			waitFor("Busan joined (1801, 1661)", () -> Main.getCurrentBackStack() instanceof GChannelRoom && GChannelManager.getChannel() == 2);
			assertEquals(new JSONArray().put("leo@example.com").put("mina@example.com").toString(), server.store.channels.get(2L).getJSONArray("members").toString());
			assertEquals(2, server.store.channels.get(1L).getJSONArray("members").length());

			main.onBackPressed();
			// The list checks the joined channel's row, position 1 for channel 2; gchannel_0
			// leaves the channel, which unchecks the row and removes Mina on the server.
			waitFor("the channels again", () -> Main.getCurrentBackStack() == channels && list.isItemChecked(1));
			channels.getView().findViewById(R.id.gchannel_0).performClick();
			waitFor("the channel left", () -> GChannelManager.getChannel() == 0 && !list.isItemChecked(1));
			assertEquals(new JSONArray().put("leo@example.com").toString(), server.store.channels.get(2L).getJSONArray("members").toString());
		}
	}

	/** A video in the gallery, made by ffmpeg from a lavfi source, as MyProfileTest records one. */
	static File video(int seconds, int width, int height) throws Exception {
		// Every call writes to the same Camera/chosen.mp4 under the app's DCIM directory, creating
		// the parent first.
		File video = new File(ImageManager.DIRECTORY_DCIM, "Camera/chosen.mp4");
		video.getParentFile().mkdirs();
		// ffmpeg must be on the PATH. testsrc gives the picture at 10 frames a second and sine the
		// sound, and -shortest ends at the shorter stream. Output and errors are discarded so that
		// a full pipe cannot block the process.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=rate=10:duration=" + seconds + ":size=" + width + "x" + height,
				"-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest", "-pix_fmt", "yuv420p", "-preset", "ultrafast", video.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A non-zero exit fails the test here rather than later, when the file is read.
		assertEquals(0, ffmpeg.waitFor());
		return video;
	}

	/** The chat room with that member, opened from its profile (MemberList, then Profile's chat button). */
	static View room(Main main, String email) throws Exception {
		// The current back-stack screen must hold the nearby grid, as the screen shown right after
		// sign-in does.
		GridView members = (GridView) Main.getCurrentBackStack().getView().findViewById(R.id.nearby);
		// Waits until the member appears, then looks the position up again, because the lambda's
		// result is not kept.
		waitFor("the member list", () -> position(members, email) >= 0);
		int position = position(members, email);
		members.performItemClick(null, position, position);
		waitFor("the profile", () -> Main.getCurrentBackStack() instanceof Profile);
		View profile = Main.getCurrentBackStack().getView();
		profile.findViewById(R.id.chatting).performClick();
		waitFor("the chat room", () -> Main.getCurrentBackStack() instanceof ChatRoom);
		return Main.getCurrentBackStack().getView();
	}

	private static int position(GridView members, String email) {
		// The null-adapter check sits in the loop condition, so an unfilled grid gives -1; items
		// that are not TomsMember are skipped.
		for (int i = 0; members.getAdapter() != null && i < members.getCount(); i++) {
			if (members.getItemAtPosition(i) instanceof TomsMember && email.equals(((TomsMember) members.getItemAtPosition(i)).email))
				return i;
		}
		return -1;
	}

	/** The sticker page shown once it holds that sticker. */
	static GridView waitForPage(View room, String sticker) throws Exception {
		// The page view is looked up again on each poll, so a view set up after the wait began is
		// still found.
		waitFor("the page of " + sticker, () -> {
			GridView page = (GridView) room.findViewById(R.id.sticker_package);
			return page != null && page.getAdapter() != null && page.getCount() > 0 && sticker.equals(page.getItemAtPosition(0));
		});
		return (GridView) room.findViewById(R.id.sticker_package);
	}

	/** The row of that position on screen, or null. */
	static View row(ListView list, int position) {
		// Child indexes count from the first visible row: with first visible position 1, position
		// 3 is child 2, and a position off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static boolean drawn(View view, int id) {
		// Only a BitmapDrawable counts as drawn; a null or other drawable fails.
		return ((PhotoView) view.findViewById(id)).getDrawable() instanceof BitmapDrawable;
	}

	static int count(String query, String id) {
		// Try-with-resources closes the cursor; only the row count is used.
		try (Cursor cursor = TomsManager.getDB().rawQuery(query, new String[] { id })) {
			return cursor.getCount();
		}
	}

	/** The first notice of that type the other member's app got, or null. */
	static JSONObject notice(Client client, int type) {
		// Notices are scanned in the order the client recorded them, and the first match's body is
		// returned, not the wrapper with its type.
		for (JSONObject notice : client.notices) {
			if (notice.optInt("type") == type)
				return notice.optJSONObject("body");
		}
		return null;
	}

	static Button badge(ListView menu, String name) {
		// Backend.entry finds the menu entry by name, and the badge is looked up under that
		// entry's parent row.
		return (Button) ((View) Backend.entry((Main) menu.getContext(), name).getParent()).findViewById(R.id.menu_badge);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

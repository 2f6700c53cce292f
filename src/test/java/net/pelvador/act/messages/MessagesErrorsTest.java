/*
 * Robolectric tests of the messaging rules and their errors: a message sent while Mina was signed
 * out, sends the room refuses or the server rejects, sticker packages kept for premium or VIP, a
 * full channel and a write ban, an unknown channel title, and a video download cut short. Every
 * test but the last signs in through main(...), drives the room or channel screens, and waits on
 * toasts, rows, the back stack and the store. setUp also clears GChannelManager's channel state
 * and Kai's chat handler. The download test runs its own HTTP server on a loopback socket instead.
 */
package net.pelvador.act.messages;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static net.pelvador.act.messages.MessagesTest.badge;
import static net.pelvador.act.messages.MessagesTest.count;
import static net.pelvador.act.messages.MessagesTest.room;
import static net.pelvador.act.messages.MessagesTest.row;
import static net.pelvador.act.messages.MessagesTest.text;
import static net.pelvador.act.messages.MessagesTest.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.Client;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.msg.ChatManager;
import net.pelvador.msg.GChannelManager;
import net.pelvador.msg.Msg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** The rules and error paths of messages, stickers and channels. */
@RunWith(RobolectricTestRunner.class)
public class MessagesErrorsTest {

	/**
	 * The store, read to check what reached the server, and edited to add blocks and channel
	 * members.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// Runs before each test on a reset store.
		server = Backend.reset();
		// What the app's new process starts with: no channel, no room open
		GChannelManager.setChannel(0);
		GChannelManager.channelMsgs.clear();
		// Kai's is the room that the send and sticker tests open.
		ChatManager.removeHandler("kai@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void messageThatCameWhileAwayIsPulledAtSignIn() throws Exception {
		// Kai sends before Mina's Main exists, and his client is closed before she signs in.
		try (Client kai = new Client("kai@example.com", "kai-pass-1")) {
			kai.request(1241, new JSONObject().put("EM", "mina@example.com").put("MT", "T").put("MS", "Are you there?"));
		}
		Main main = main("mina@example.com", "mina-pass-1").get();
		ListView menu = (ListView) main.findViewById(R.id.menu);
		// At sign-in the waiting message is pulled and counted on the ChatList menu badge.
		waitFor("the message counted", () -> "1".equals(badge(menu, "ChatList").getText().toString()));
		ListView rooms = (ListView) open(main, "ChatList").getView().findViewById(R.id.list);
		waitFor("Kai's room", () -> rooms.getChildCount() == 1);
		assertEquals("Are you there?", text(rooms.getChildAt(0), R.id.msg_message));
		// Showing the message leads the store to mark it delivered.
		waitFor("the message told delivered", () -> server.store.messages.get(0).optBoolean("delivered"));
	}

	@Test
	public void emptyHastyRefusedAndEarlyAttachedMessagesAreNotSent() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		View room = room(main, "kai@example.com");
		// The block is added after the room is open, so the room still opens and only the send
		// fails on the server.
		server.store.member("kai@example.com").data.put("blocked", new JSONObject().put("mina@example.com", 1));
		ListView messages = (ListView) room.findViewById(R.id.list);
		EditText text = (EditText) room.findViewById(R.id.message);

		// An empty message is refused in the room with err_chat_msg_null.
		room.findViewById(R.id.send).performClick();
		assertEquals(main.getString(R.string.err_chat_msg_null), ShadowToast.getTextOfLatestToast());
		// Attaching a photo here is refused with err_chat_attach.
		room.findViewById(R.id.attach).performClick();
		room.findViewById(R.id.attach_photo).performClick();
		assertEquals(main.getString(R.string.err_chat_attach), ShadowToast.getTextOfLatestToast());

		// Two sends in quick succession: the second is refused with err_gchannel_send_in_second,
		// so only "Hello?" goes out.
		text.setText("Hello?");
		room.findViewById(R.id.send).performClick();
		text.setText("Hello again?");
		room.findViewById(R.id.send).performClick();
		assertEquals(main.getString(R.string.err_gchannel_send_in_second), ShadowToast.getTextOfLatestToast());
		// Kai blocked Mina: the server refuses (1242 RT 2000), told in the room
		waitFor("the refusal", () -> messages.getCount() == 2 && row(messages, 1) != null && row(messages, 1).findViewById(R.id.msg_error).getVisibility() == View.VISIBLE);
		// The refused row shows err_gchannel_send and holds a Msg of TYPE_ERROR.
		assertEquals(main.getString(R.string.err_gchannel_send), text(row(messages, 1), R.id.msg_error));
		assertEquals(Msg.TYPE_ERROR, ((Msg) messages.getItemAtPosition(1)).type);
		// Nothing reached the server's messages, while the local toms_msg table keeps "Hello?"
		// with RESULT_FAILED.
		assertEquals(0, server.store.messages.size());
		assertEquals("the refused message kept as failed", 1, count("select * from toms_msg where result = " + Msg.RESULT_FAILED + " and msg = ?", "Hello?"));
	}

	@Test
	public void premiumOpensPremiumStickersAndOnlyVipTheVipOnes() throws Exception {
		// Hana signs in; she has premium but is not VIP.
		Main main = main("hana@example.com", "hana-pass-1").get();
		View room = room(main, "kai@example.com");
		room.findViewById(R.id.chat_sticker).performClick();
		GridView icons = (GridView) room.findViewById(R.id.sticker_icons);
		waitFor("the packages", () -> icons.getCount() == 4);

		// Package 2 (party) opens for premium: its first sticker shows in the preview, tagged with
		// its path.
		icons.performItemClick(null, 2, 2);
		GridView party = waitForPage(room, "party/cake.png");
		party.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, room.findViewById(R.id.chat_preview).getVisibility());
		assertEquals("party/cake.png", room.findViewById(R.id.chat_preview).getTag());

		// Package 3 (gold) is VIP: picking its sticker opens BillingItems instead.
		icons.performItemClick(null, 3, 3);
		waitForPage(room, "gold/crown.png").performItemClick(null, 0, 0);
		waitFor("the VIP offer", () -> Main.getCurrentBackStack() instanceof BillingItems);
	}

	@Test
	public void fullChannelIsForPremiumAndABannedMemberCannotWrite() throws Exception {
		// Channel 2 is filled with generated members up to CHANNEL_MEMBER_MAX_COUNT; the later
		// assert of 100 shows it is full.
		JSONArray members = server.store.channels.get(2L).getJSONArray("members");
		for (int i = members.length(); i < GChannelManager.CHANNEL_MEMBER_MAX_COUNT; i++)
			members.put("member" + i + "@example.com");
		ActivityController<Main> mainController = main("theo@example.com", "theo-pass-1");
		Main main = mainController.get();
		GChannelList channels = (GChannelList) open(main, "GChannelList");
		ListView list = (ListView) channels.getView().findViewById(R.id.list);
		waitFor("the channels", () -> list.getCount() == 3);

		// Row 1 is the full channel; Theo, without premium, gets the premium alert instead of
		// joining.
		list.performItemClick(null, 1, 1);
		waitFor("the premium offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitFor("the premium items", () -> Main.getCurrentBackStack() instanceof BillingItems);
		// Still 100: Theo was not added.
		assertEquals(100, members.length());
		main.onBackPressed();
		waitFor("the channels again", () -> Main.getCurrentBackStack() == channels);

		// Theo joins Seoul, where he is banned from writing (1682 RT 4001)
		list.performItemClick(null, 0, 0);
		// Row 0 joins channel 1.
		waitFor("Seoul joined", () -> Main.getCurrentBackStack() instanceof GChannelRoom && GChannelManager.getChannel() == 1);
		View room = Main.getCurrentBackStack().getView();
		long opened = System.currentTimeMillis();
		// The send comes more than a second after the room opened, so the only refusal checked
		// here is the ban.
		waitFor("a second since the room opened", () -> System.currentTimeMillis() - opened > 1000);
		((EditText) room.findViewById(R.id.message)).setText("Hi all");
		room.findViewById(R.id.send).performClick();
		waitFor("the ban told", () -> main.getString(R.string.err_gchannel_banned).equals(ShadowToast.getTextOfLatestToast()));

		// Hana, with premium, goes in
		mainController.pause().stop().destroy();
		Main hana = main("hana@example.com", "hana-pass-1").get();
		ListView list2 = (ListView) open(hana, "GChannelList").getView().findViewById(R.id.list);
		waitFor("the channels", () -> list2.getCount() == 3);
		list2.performItemClick(null, 1, 1);
		waitFor("Busan joined", () -> Main.getCurrentBackStack() instanceof GChannelRoom && GChannelManager.getChannel() == 2);
		// 101: Hana joins past the limit of 100 that stopped Theo.
		assertEquals(101, members.length());
	}

	@Test
	public void channelTitleMustBeGivenAndKnown() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		GChannelList channels = (GChannelList) open(main, "GChannelList");
		// The header button opens GChannelController over the channel list.
		main.findViewById(R.id.h_gchannel_control).performClick();
		waitFor("the channel by its title", () -> Main.getCurrentBackStack() instanceof GChannelController);
		View controller = Main.getCurrentBackStack().getView();
		// Moving with no title is refused with err_gchannel_title.
		controller.findViewById(R.id.gchannel_move).performClick();
		assertEquals(main.getString(R.string.err_gchannel_title), ShadowToast.getTextOfLatestToast());
		((EditText) controller.findViewById(R.id.gchannel_title)).setText("Jeju");
		controller.findViewById(R.id.gchannel_move).performClick();
		waitFor("the unknown title told (1802 RT 2000)", () -> main.getString(R.string.err_gchannel_join).equals(ShadowToast.getTextOfLatestToast()));
		// The refused move leaves the controller on top and no channel joined (0).
		assertTrue(Main.getCurrentBackStack() instanceof GChannelController);
		assertEquals(0, GChannelManager.getChannel());
		controller.findViewById(R.id.gchannel_close).performClick();
		// Closing returns to the same GChannelList fragment.
		waitFor("the channels again", () -> Main.getCurrentBackStack() == channels);
	}

	/** A received video is downloaded before it plays; one whose download broke off must be fetched anew, not played in part. */
	@Test
	public void aVideoWhoseDownloadBreaksOffLeavesNoPartOfIt() throws Exception {
		// Port 0 lets the system pick a free port; the socket listens on loopback with a backlog
		// of 1 for the single request.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					// Only the request line is read before the answer.
					new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					// The chunk-size line "400" is hexadecimal, 1024 bytes, but only 512 are
					// written before the socket closes, so the body ends mid-chunk.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
					client.getOutputStream().write(new byte[512]);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			// The cut body must end the download with IOException.
			assertThrows(IOException.class, () -> TomsUtil.download("broken.mp4", "http://localhost:" + server.getLocalPort() + "/broken.mp4"));
		}
		// No partial broken.mp4 may be left under DCIM/Pelvador.
		assertFalse(new File(ImageManager.DIRECTORY_DCIM, "Pelvador/broken.mp4").exists());
	}
}

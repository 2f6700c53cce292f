/*
 * Robolectric tests of the meetings' refusals and notices, each run against a StubServer whose
 * store the test seeds before Mina signs in through Backend.main. Screens are reached through
 * Main's back stack and the shared helpers of MeetingsTest (info, text, type, map, here).
 * Asynchronous steps are awaited with Backend.waitFor before anything is asserted. Each test
 * checks both the screen or toast and what the store kept, so a refused action must leave the
 * store as it was. Where notices are checked, a second member signs in as a Client.
 */
package net.pelvador.act.meetings;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static net.pelvador.act.meetings.MeetingsTest.here;
import static net.pelvador.act.meetings.MeetingsTest.info;
import static net.pelvador.act.meetings.MeetingsTest.map;
import static net.pelvador.act.meetings.MeetingsTest.text;
import static net.pelvador.act.meetings.MeetingsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.util.Calendar;

import net.pelvador.Backend;
import net.pelvador.Client;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.app.TomsManager;
import net.pelvador.gps.PlacesApi;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Store;
import stub.server.StubServer;

/** The rules and refusals the meetings' jobs rest on, and the notices of a meeting to those concerned. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsErrorsTest {

	/**
	 * Fresh for each test from Backend.reset; its store holds the seeded meetings and members that
	 * the assertions read back.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// Comes before the statics below, so each test starts from the seeded store, which holds
		// four meetings, as the counts asserted below show.
		server = Backend.reset();
		// What the app's new process starts with
		TomsManager.location = null;
		PlacesApi.setMyLocation(null);
		// The meetings list sets this static once it learns when Mina's own light meeting ends.
		// aSecondLightMeetingWaitsForTheFirstToEnd waits for it to leave 0, so a value left from
		// an earlier test would let that wait pass too early.
		GFenceLightEditor.lastExpireTime = 0;
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void joiningAFullMeetingIsUndoneWithItsError() throws Exception {
		// Caps meeting 1 at one place while it already has one member, so Mina's join must be
		// refused. info(main, 3) below opens meeting 1 because the newest-first list is [4, 3, 2,
		// 1].
		server.store.meetings.get(1L).put("PL", 1);
		Main main = main("mina@example.com", "mina-pass-1").get();
		GFenceInfo info = info(main, 3);
		CheckedTextView join = info.getView().findViewById(R.id.join);
		join.performClick();
		// Cancel on this dialog still leads on to the join attempt, since the refusal toast is
		// awaited next.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancel).performClick();
		String error = main.getString(R.string.err_gfence_join);
		waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the checked state is rolled back, and the count stays at the one
		// member the store still holds.
		assertFalse(join.isChecked());
		assertEquals("1", text(info, R.id.member_count));
		assertEquals(1, server.store.meetings.get(1L).getJSONArray("members").length());
	}

	@Test
	public void aLightMeetingTellsWhoWasDeclinedAndRefusesAskingOnceItsHostAcceptedOne() throws Exception {
		// Meeting 4 is a light meeting with Mina recorded as declined, so opening it must show the
		// rejected message and hide the join button.
		server.store.meetings.get(4L).put("members", new JSONArray().put(new JSONObject().put("EM", "mina@example.com").put("PF", 0).put("state", "declined")));
		// Meeting 5 is parsed from meeting 4's JSON text, so changing its id and members leaves
		// meeting 4's object untouched; Jun is already accepted there.
		server.store.meetings.put(5L, new JSONObject(server.store.meetings.get(4L).toString()).put("FI", 5)
				.put("members", new JSONArray().put(new JSONObject().put("EM", "jun@example.com").put("PF", 0).put("state", "accepted"))));
		Main main = main("mina@example.com", "mina-pass-1").get();
		GFenceList list = (GFenceList) open(main, "GFenceList");
		AdapterView<?> rows = list.getView().findViewById(R.id.gfence_list);
		// Five rows: the four seeded meetings plus meeting 5.
		waitFor("the meetings", () -> rows.getCount() == 5);

		// Rows are found by meeting id, not by position, because the order comes from the server's
		// sort.
		rows.performItemClick(null, MeetingsTest.ids(rows).indexOf(4L), 1);
		waitFor("the light meeting", () -> Main.getCurrentBackStack() instanceof GFenceLightInfo);
		TomsFragment declined = Main.getCurrentBackStack();
		waitFor("the host's answer", () -> text(declined, R.id.gfence_msg).equals(main.getString(R.string.gfence_light_rejected)));
		assertEquals(View.GONE, declined.getView().findViewById(R.id.gfence_join).getVisibility());
		declined.getView().findViewById(R.id.gfence_close).performClick();
		waitFor("the list again", () -> Main.getCurrentBackStack() == list);

		rows.performItemClick(null, MeetingsTest.ids(rows).indexOf(5L), 1);
		waitFor("the other light meeting", () -> Main.getCurrentBackStack() instanceof GFenceLightInfo);
		TomsFragment taken = Main.getCurrentBackStack();
		waitFor("its details", () -> text(taken, R.id.gfence_msg).equals(main.getString(R.string.gfence_light_join)));
		// With one member already accepted, asking to join meeting 5 is refused: the button stays
		// visible and the store still lists only Jun.
		taken.getView().findViewById(R.id.gfence_join).performClick();
		String error = main.getString(R.string.err_gfence_join);
		waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, taken.getView().findViewById(R.id.gfence_join).getVisibility());
		assertEquals(1, server.store.meetings.get(5L).getJSONArray("members").length());
	}

	@Test
	public void aMeetingIsSavedOnlyWithinTheEditorsRulesAndPlacesAreSearchedByPremiumMembersAlone() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		open(main, "GFenceList");
		main.gfenceCreate.performClick();
		waitFor("the editor", () -> Main.getCurrentBackStack() instanceof GFenceEditor);
		GFenceEditor editor = (GFenceEditor) Main.getCurrentBackStack();
		// A member count of 0 is raised to 1 on the spot, with its own toast, before any save.
		type(editor, R.id.user_count, "0");
		assertEquals("1", text(editor, R.id.user_count));
		assertEquals(main.getString(R.string.err_gfence_member_count), ShadowToast.getTextOfLatestToast());

		// Save checks the subject first and then the place. Each refusal is read from the latest
		// toast, so the order of these steps matters.
		main.gfenceSave.performClick();
		assertEquals(main.getString(R.string.err_gfence_subject), ShadowToast.getTextOfLatestToast());
		type(editor, R.id.subject, "Night run");
		main.gfenceSave.performClick();
		assertEquals(main.getString(R.string.err_gfence_place), ShadowToast.getTextOfLatestToast());

		String date = text(editor, R.id.date);
		editor.getView().findViewById(R.id.date).performClick();
		DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Yesterday's date, set on the picker and confirmed, must be refused.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		day.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so that the work queued by the date confirm, including showing the
		// time picker, is done before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.err_gfence_date), ShadowToast.getTextOfLatestToast());
		// The refused date leaves the field with the text it had before the picker opened.
		assertEquals(date, text(editor, R.id.date));
		ShadowDialog.getLatestDialog().dismiss();

		// Mina is not premium here, so the place button asks her to go to the shop instead of
		// opening the place search as in MeetingsTest's premium test. OK leads to BillingItems.
		editor.getView().findViewById(R.id.place).performClick();
		assertEquals(main.getString(R.string.msg_members_map), message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitFor("the shop", () -> Main.getCurrentBackStack() instanceof BillingItems);
		// None of the refused saves reached the server: the store still has its four seeded
		// meetings.
		assertEquals(4, server.store.meetings.size());
	}

	@Test
	public void aSecondLightMeetingWaitsForTheFirstToEnd() throws Exception {
		// Mina already has light meeting 5 (FT "T") with its ST 1800 s, that is 30 minutes, past
		// the store's current time.
		server.store.meetings.put(5L, new JSONObject().put("FI", 5).put("FT", "T").put("EM", "mina@example.com").put("PL", 1)
				.put("ST", Store.now() + 1800).put("LA", 37.5663).put("LO", 126.9779).put("AR", "Jung-gu, Seoul"));
		here(37.5663, 126.9779);
		Main main = main("mina@example.com", "mina-pass-1").get();
		GFenceList list = (GFenceList) open(main, "GFenceList");
		// Opening the list sets lastExpireTime from Mina's light meeting, and the create attempt
		// below must come after that.
		waitFor("the end of my light meeting", () -> GFenceLightEditor.lastExpireTime > 0);
		list.getView().findViewById(R.id.gfence_light).performClick();
		waitFor("the light editor", () -> Main.getCurrentBackStack() instanceof GFenceLightEditor);
		TomsFragment editor = Main.getCurrentBackStack();
		waitFor("the address here", () -> "Jung-gu, Seoul".equals(text(editor, R.id.gfence_place)));
		editor.getView().findViewById(R.id.gfence_create).performClick();
		// The toast gives the time left. The pattern takes 29 or 30 minutes because the 1800 s can
		// shrink by the time the message is built. The store must still hold five meetings.
		assertTrue(ShadowToast.getTextOfLatestToast().matches(main.getString(R.string.err_gfence_light_create, "(0 h 29|0 h 30) min")));
		assertEquals(5, server.store.meetings.size());
	}

	@Test
	public void thoseConcernedAreToldOfAMeetingOnlineOrAtTheirNextSignIn() throws Exception {
		// Mina is placed near City Hall. The meeting Sora creates later at Gyeongbokgung lies
		// about 0.013 degrees of latitude north of here, roughly 1.5 km.
		here(37.5665, 126.9780);
		Main main = main("mina@example.com", "mina-pass-1").get();
		// Sora signs in as a separate client whose notices list collects what the server pushes to
		// her; try-with-resources closes her session at the end.
		try (Client sora = new Client("sora@example.com", "sora-pass-1")) {
			GFenceInfo info = info(main, 3);
			// Mina joins meeting 1 (row 3) and confirms. Sora gets exactly one notice for it,
			// carrying the meeting id in FI and Mina's nickname in NN.
			info.getView().findViewById(R.id.join).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
			waitFor("Sora told of my joining", () -> sora.notices.size() == 1);
			assertEquals(2051, sora.notices.get(0).getInt("type"));
			assertEquals(1, sora.notices.get(0).getJSONObject("body").getInt("FI"));
			assertEquals("Mina", sora.notices.get(0).getJSONObject("body").getString("NN"));

			// Sora sends back a copy of meeting 1 with a new TT. Mina, now online and a member,
			// sees newGFenceCount and the badge rise. Jun, the member who is not signed in, has
			// the change kept under NG in his news for his next sign-in.
			JSONObject change = new JSONObject(server.store.meetings.get(1L).toString()).put("TT", "Board games and pizza");
			assertEquals(0, sora.request(1531, change).getInt("RT"));
			waitFor("me told of the change", () -> TomsManager.newGFenceCount == 1);
			assertEquals(View.VISIBLE, main.findViewById(R.id.h_badge).getVisibility());
			assertEquals(1, server.store.member("jun@example.com").news().getInt("NG"));

			main.onBackPressed();
			waitFor("the list again", () -> Main.getCurrentBackStack() instanceof GFenceList);
			Main.getCurrentBackStack().getView().findViewById(R.id.gfence_sort_map).performClick();
			waitFor("the map", () -> Main.getCurrentBackStack() instanceof GMap);
			GoogleMap map = map(Main.getCurrentBackStack(), R.id.gfence_map);
			// The four seeded meetings near Mina are on the map before Sora creates the next one.
			waitFor("the meetings near me", () -> map.getMarkers().size() == 4);
			JSONObject nearby = new JSONObject().put("TT", "Chess in the park").put("ST", Store.now() + 86400).put("PL", 2).put("EA", 1)
					.put("LA", 37.5796).put("LO", 126.9770).put("AR", "Gyeongbokgung Palace").put("FT", "N");
			// The new meeting gets id 5, the one after the four seeded meetings. Mina's count
			// rising to 2 shows she was told of it. Sora's notices stay at one, so neither her
			// change nor her new meeting came back to her.
			assertEquals(5, sora.request(1481, nearby).getInt("FI"));
			waitFor("me told of the meeting near me", () -> TomsManager.newGFenceCount == 2);
			assertEquals(1, sora.notices.size());
		}
	}

	/**
	 * Reads the message text of one of the app's alert dialogs through its alert_message view.
	 */
	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
	}
}

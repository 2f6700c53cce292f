/*
 * Robolectric tests that walk the meetings screens from Main's menu against a StubServer. Each
 * test seeds server.store, signs Mina in through Backend.main and drives the screens by clicks and
 * typed text. Each asynchronous result is awaited with Backend.waitFor before the screen and the
 * store are both checked. Screens are followed through Main.getCurrentBackStack(), whose top
 * fragment changes as each list, editor, info or map screen opens. The static helpers at the end
 * are shared with MeetingsErrorsTest in the same package: opening a meeting, laying out a list
 * row, typing, reading ids and text, placing the device and getting a map.
 */
package net.pelvador.act.meetings;

import static net.pelvador.Backend.deliver;
import static net.pelvador.Backend.main;
import static net.pelvador.Backend.next;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.pelvador.Backend;
import net.pelvador.Client;
import net.pelvador.R;
import net.pelvador.act.Intro;
import net.pelvador.act.Main;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings.SettingKey;
import net.pelvador.gps.GFence;
import net.pelvador.gps.GFenceComment;
import net.pelvador.gps.PlacesApi;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Store;
import stub.server.StubServer;

/** The meetings' jobs from Main's menu, signed in through the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

	/**
	 * Replaced in setUp for every test; the tests seed it before signing in and read it back to
	 * check what each action stored.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// Gives a fresh stub server whose store has the four seeded meetings; changes made by one
		// test do not carry into the next.
		server = Backend.reset();
		// What the app's new process starts with
		TomsManager.location = null;
		PlacesApi.setMyLocation(null);
		// Static set by the meetings list from Mina's own light meeting. Left nonzero, it would
		// change how the light editor behaves in a later test.
		GFenceLightEditor.lastExpireTime = 0;
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void meetingsAreListedInThePickedOrderUnderThePremiumOnes() throws Exception {
		// Gives meeting 3 two joined members, so it leads when the list is sorted by members.
		server.store.meetings.get(3L).put("members", new JSONArray().put(joined("jun@example.com")).put(joined("sora@example.com")));
		Main main = main("mina@example.com", "mina-pass-1").get();
		GFenceList list = (GFenceList) open(main, "GFenceList");
		AdapterView<?> rows = list.getView().findViewById(R.id.gfence_list), featured = list.getView().findViewById(R.id.gfence_featured_list);
		// Newest first is the default order: ids 4, 3, 2, 1.
		waitFor("the newest first", () -> ids(rows).equals(Arrays.asList(4L, 3L, 2L, 1L)));
		waitFor("the premium meeting on top", () -> featured.getCount() > 0);
		// The featured list above the rows holds the premium meeting, meeting 2, which is the only
		// row left once the premium sort is picked in
		// aSortPickedWhileAnotherIsLoadingListsItsMeetingsAlone.
		assertEquals("Photo walk in Bukchon", ((GFence) featured.getItemAtPosition(0)).title);

		((ViewGroup) list.getView().findViewById(R.id.gfence_sort)).getChildAt(1).performClick();
		// The second sort option orders by members: meeting 3, with its two seeded members, leads,
		// then 1, 4 and 2.
		waitFor("the most members first", () -> ids(rows).equals(Arrays.asList(3L, 1L, 4L, 2L)));
		assertEquals(main.getString(R.string.label_gfence_sort_popular), text(list, R.id.gfence_sort_text));
	}

	@Test
	public void meetingsNearMeAreOnTheMapAndOneOpens() throws Exception {
		// Meeting 5 lies at Haeundae in Busan, about 2.4 degrees of latitude south of the location
		// set below. The map is expected to show only the four Seoul meetings, without it.
		server.store.meetings.put(5L, new JSONObject().put("FI", 5).put("FT", "N").put("EM", "sora@example.com").put("TT", "Beach volleyball")
				.put("ST", Store.now() + 3600).put("PL", 12).put("LA", 35.1587).put("LO", 129.1604).put("AR", "Haeundae Beach"));
		here(37.5665, 126.9780);
		Main main = main("mina@example.com", "mina-pass-1").get();
		GFenceList list = (GFenceList) open(main, "GFenceList");
		list.getView().findViewById(R.id.gfence_sort_map).performClick();
		waitFor("the map", () -> Main.getCurrentBackStack() instanceof GMap);
		GoogleMap map = map(Main.getCurrentBackStack(), R.id.gfence_map);
		waitFor("the four meetings of Seoul", () -> map.getMarkers().size() == 4);
		// The camera is centred on the device's location set by here().
		assertEquals(37.5665, map.getCameraPosition().target.latitude, 1e-9);

		// Keeps the last marker titled Cafe Namsan; clicking its info window opens that marker's
		// meeting.
		Marker cafe = null;
		for (Marker marker : map.getMarkers())
			cafe = "Cafe Namsan".equals(marker.getTitle()) ? marker : cafe;
		map.clickInfoWindow(cafe);
		waitFor("the meeting", () -> Main.getCurrentBackStack() instanceof GFenceInfo);
		TomsFragment info = Main.getCurrentBackStack();
		waitFor("its details", () -> "Coffee and sketching".equals(text(info, R.id.subject)));
	}

	@Test
	public void aPremiumMemberCreatesAMeetingAtAPlaceFoundBySearchAndEditsItLater() throws Exception {
		// The PT entry, with a time 86400 s (one day) past the store's clock, makes Mina premium
		// here. The place button then opens the search instead of the shop seen in
		// MeetingsErrorsTest.
		server.store.member("mina@example.com").data.put("PT", "1|" + (Store.now() + 86400));
		here(37.5665, 126.9780);
		Main main = main("mina@example.com", "mina-pass-1").get();
		open(main, "GFenceList");
		main.gfenceCreate.performClick();
		waitFor("the editor", () -> Main.getCurrentBackStack() instanceof GFenceEditor);
		GFenceEditor editor = (GFenceEditor) Main.getCurrentBackStack();
		type(editor, R.id.subject, "Sketching by the river");
		type(editor, R.id.desc, "Bring a pad.");
		type(editor, R.id.user_count, "6");
		editor.getView().findViewById(R.id.date).performClick();
		// Five days ahead at 19:30, so the date passes the editor's check that refuses past dates.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, 5);
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the date confirm's queued work run, so the time picker is the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(19, 30);
		timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		editor.getView().findViewById(R.id.place).performClick();
		waitFor("the place search", () -> Main.getCurrentBackStack() instanceof GFencePlaceSearch);
		TomsFragment search = Main.getCurrentBackStack();
		type(search, R.id.keyword, "cafe");
		search.getView().findViewById(R.id.search_place).performClick();
		AdapterView<?> places = search.getView().findViewById(R.id.list);
		// Two cafes match the keyword, nearest to the device first. Cafe Namsan comes first, and
		// the second, Cafe Riverside, is picked.
		waitFor("the cafes, nearest first", () -> places.getCount() == 2);
		assertEquals("Cafe Namsan", ((PlacesApi.LocationItem) places.getItemAtPosition(0)).name);
		places.performItemClick(places.getChildAt(1), 1, 1);
		// On the search screen the same save button confirms the picked place and returns to the
		// editor.
		main.gfenceSave.performClick();
		waitFor("the editor again", () -> Main.getCurrentBackStack() == editor);
		assertEquals("Cafe Riverside", text(editor, R.id.place));
		((ViewGroup) editor.getView().findViewById(R.id.noti)).getChildAt(0).performClick();

		// Save creates meeting 5, the next id after the four seeded ones, and opens its info
		// screen.
		main.gfenceSave.performClick();
		waitFor("the new meeting", () -> Main.getCurrentBackStack() instanceof GFenceInfo);
		JSONObject meeting = server.store.meetings.get(5L);
		assertEquals("Sketching by the river", meeting.getString("TT"));
		assertEquals(6, meeting.getInt("PL"));
		// EA is 1 because the first noti option was picked before saving.
		assertEquals(1, meeting.getInt("EA"));
		// LA is Cafe Riverside's latitude from the search result, not the device's.
		assertEquals(37.5284, meeting.getDouble("LA"), 1e-9);
		Calendar saved = Calendar.getInstance();
		// ST is stored in seconds, hence the times 1000. Only the day of the year and the hour are
		// compared with the picked 19:30.
		saved.setTimeInMillis(meeting.getLong("ST") * 1000);
		assertEquals(date.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
		assertEquals(19, saved.get(Calendar.HOUR_OF_DAY));
		TomsFragment info = Main.getCurrentBackStack();
		waitFor("its details", () -> "Sketching by the river".equals(text(info, R.id.subject)));

		// gfenceEdit reopens the editor filled from the meeting. Only the subject changes, and the
		// place (AR) must survive the save.
		main.gfenceEdit.performClick();
		waitFor("the editor of the meeting", () -> Main.getCurrentBackStack() instanceof GFenceEditor);
		GFenceEditor edit = (GFenceEditor) Main.getCurrentBackStack();
		waitFor("its subject", () -> "Sketching by the river".equals(text(edit, R.id.subject)));
		type(edit, R.id.subject, "Sketching at the park");
		main.gfenceSave.performClick();
		// The save returns to the same info fragment, refreshed with the new subject.
		waitFor("the changed meeting", () -> Main.getCurrentBackStack() == info && "Sketching at the park".equals(text(info, R.id.subject)));
		assertEquals("Sketching at the park", server.store.meetings.get(5L).getString("TT"));
		assertEquals("Cafe Riverside", server.store.meetings.get(5L).getString("AR"));
	}

	@Test
	public void aMeetingShowsItsDetailsAndMapIsJoinedAndLeftAndItsHostDeletesOne() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		// Row 3 of the newest-first list [4, 3, 2, 1] is meeting 1; Main's title shows Sora while
		// it is open.
		GFenceInfo info = info(main, 3);
		assertEquals("Board games after work", text(info, R.id.subject));
		assertEquals("City Hall", text(info, R.id.place));
		assertEquals("1", text(info, R.id.member_count));
		assertEquals("1", text(info, R.id.comment_count));
		assertEquals("Sora", ((TextView) main.findViewById(R.id.title)).getText().toString());
		GoogleMap map = map(info, R.id.gfence_info_map);
		waitFor("its place on the map", () -> map.getMarkers().size() == 1);
		assertEquals(126.9779, map.getMarkers().get(0).getPosition().longitude, 1e-9);
		// Tapping the small map opens GFenceMap with the same single place.
		map.clickMap(map.getMarkers().get(0).getPosition());
		waitFor("the larger map", () -> Main.getCurrentBackStack() instanceof GFenceMap);
		GoogleMap large = map(Main.getCurrentBackStack(), R.id.gfence_map);
		waitFor("the place on it", () -> large.getMarkers().size() == 1 && "City Hall".equals(large.getMarkers().get(0).getTitle()));
		main.onBackPressed();
		waitFor("the meeting again", () -> Main.getCurrentBackStack() == info);

		CheckedTextView join = info.getView().findViewById(R.id.join);
		// Joining asks through a dialog; OK records Mina as the second member, with PF 1.
		join.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitFor("my joining", () -> "2".equals(text(info, R.id.member_count)));
		assertTrue(join.isChecked());
		assertEquals(1, server.store.meetings.get(1L).getJSONArray("members").getJSONObject(1).getInt("PF"));
		// A second tap leaves at once, with no dialog, and the store is back to one member.
		join.performClick();
		waitFor("my leaving", () -> "1".equals(text(info, R.id.member_count)));
		assertFalse(join.isChecked());
		assertEquals(1, server.store.meetings.get(1L).getJSONArray("members").length());
		main.onBackPressed();
		waitFor("the list again", () -> Main.getCurrentBackStack() instanceof GFenceList);
		AdapterView<?> rows = Main.getCurrentBackStack().getView().findViewById(R.id.gfence_list);

		// Row 1 is meeting 3, Mina's own. As host she sees the delete button and no join button.
		rows.performItemClick(null, 1, 1);
		waitFor("my meeting and its host's buttons", () -> Main.getCurrentBackStack() instanceof GFenceInfo && main.gfenceDelete.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, Main.getCurrentBackStack().getView().findViewById(R.id.join).getVisibility());
		main.gfenceDelete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		// rows is the same list view read earlier, so its ids show the list refreshed without
		// meeting 3.
		waitFor("the list without it", () -> Main.getCurrentBackStack() instanceof GFenceList && ids(rows).equals(Arrays.asList(4L, 2L, 1L)));
		assertEquals(main.getString(R.string.msg_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(server.store.meetings.containsKey(3L));
	}

	@Test
	public void aMeetingsMembersAndCommentsAreReadAndMyCommentIsPostedAndDeleted() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		GFenceInfo info = info(main, 3);
		// The members screen shows one member, Jun, matching the count of 1 on the info screen.
		info.getView().findViewById(R.id.member_count_bg).performClick();
		waitFor("its members", () -> Main.getCurrentBackStack() instanceof GFenceMembers);
		TomsFragment members = Main.getCurrentBackStack();
		AdapterView<?> grid = members.getView().findViewById(R.id.list);
		waitFor("Jun in the grid", () -> grid.getCount() == 1);
		assertEquals("Jun", ((TomsMember) grid.getItemAtPosition(0)).nickname);
		assertEquals(main.getString(R.string.gfence_member_count, 1), text(members, R.id.user_count));
		members.getView().findViewById(R.id.back).performClick();
		waitFor("the meeting again", () -> Main.getCurrentBackStack() == info);

		info.getView().findViewById(R.id.comment_count_bg).performClick();
		waitFor("its comments", () -> Main.getCurrentBackStack() instanceof GFenceComments);
		TomsFragment comments = Main.getCurrentBackStack();
		ListView list = comments.getView().findViewById(R.id.list);
		waitFor("Sora's comment", () -> list.getCount() == 1);
		// Sora's comment has no delete button for Mina; row() lays the list out so that the row
		// view exists.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.delete).getVisibility());
		type(comments, R.id.input, "I'll bring chess.");
		comments.getView().findViewById(R.id.submit).performClick();
		// The new comment is shown first, while the store appends it after Sora's, at index 1.
		waitFor("my comment on top", () -> list.getCount() == 2 && ((GFenceComment) list.getItemAtPosition(0)).content.equals("I'll bring chess."));
		assertEquals(main.getString(R.string.gfence_comments_count, 2), text(comments, R.id.comment_count));
		assertEquals("mina@example.com", server.store.meetings.get(1L).getJSONArray("comments").getJSONObject(1).getString("EM"));

		// Mina's own comment at row 0 has a working delete button; both the list and the store
		// drop back to one comment.
		row(list, 0).findViewById(R.id.delete).performClick();
		waitFor("my comment gone", () -> text(comments, R.id.comment_count).equals(main.getString(R.string.gfence_comments_count, 1)));
		assertEquals(1, list.getCount());
		assertEquals(1, server.store.meetings.get(1L).getJSONArray("comments").length());
		comments.getView().findViewById(R.id.back).performClick();
		waitFor("the meeting again", () -> Main.getCurrentBackStack() == info);
		assertEquals("1", text(info, R.id.comment_count));
	}

	@Test
	public void aSortPickedWhileAnotherIsLoadingListsItsMeetingsAlone() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		GFenceList list = (GFenceList) open(main, "GFenceList");
		AdapterView<?> rows = list.getView().findViewById(R.id.gfence_list);
		ViewGroup sort = list.getView().findViewById(R.id.gfence_sort);
		// Two sort options are picked back to back, the second before the first's result is in.
		// The list must end with the premium sort's meeting 2 alone, not the members-sorted rows.
		sort.getChildAt(1).performClick();
		sort.getChildAt(3).performClick();
		waitFor("the premium meeting alone", () -> ids(rows).equals(Arrays.asList(2L)));
	}

	@Test
	public void aTappedNoticeOfACommentOpensTheMeetingsComments() throws Exception {
		// Intro signs in with these stored credentials; the waitFor below watches
		// TomsManager.signedIn.
		TomsManager.getSettings().set(SettingKey.Email, "mina@example.com");
		TomsManager.getSettings().set(SettingKey.Password, "mina-pass-1");
		// What the notice 2061 of a comment on meeting 1 opens
		Intent tapped = new Intent(RuntimeEnvironment.getApplication(), Intro.class)
				.putExtra("position", "GFenceList").putExtra("id", 1L).putExtra("type", 2061);
		// setup() takes Intro through create, start and resume with the tapped intent.
		ActivityController<Intro> intro = Robolectric.buildActivity(Intro.class, tapped).setup();
		waitFor("sign-in", TomsManager::signedIn);
		// deliver and next from Backend carry on from Intro to Main, which must open meeting 1's
		// comments straight away.
		deliver(intro);
		next(Main.class);
		waitFor("its comments", () -> Main.getCurrentBackStack() instanceof GFenceComments);
		ListView comments = Main.getCurrentBackStack().getView().findViewById(R.id.list);
		waitFor("Sora's comment", () -> comments.getCount() == 1);
	}

	@Test
	public void aLightMeetingIsMadeHereOthersAskToJoinAndItsHostAcceptsOne() throws Exception {
		// The device location for the light meeting: the editor turns it into the address Jung-gu,
		// Seoul, and the store keeps its latitude.
		here(37.5658, 126.9751);
		Main main = main("mina@example.com", "mina-pass-1").get();
		GFenceList list = (GFenceList) open(main, "GFenceList");
		AdapterView<?> rows = list.getView().findViewById(R.id.gfence_list);
		waitFor("the meetings", () -> rows.getCount() == 4);
		// Row 0 is meeting 4, the newest, Sora's light meeting.
		rows.performItemClick(null, 0, 1);
		waitFor("Sora's light meeting", () -> Main.getCurrentBackStack() instanceof GFenceLightInfo);
		TomsFragment light = Main.getCurrentBackStack();
		waitFor("its details", () -> text(light, R.id.gfence_msg).equals(main.getString(R.string.gfence_light_join)));
		// Asking to join records Mina in meeting 4 with the state asked, not joined, and shows the
		// joined view.
		light.getView().findViewById(R.id.gfence_join).performClick();
		waitFor("my asking", () -> light.getView().findViewById(R.id.gfence_joined).getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.gfence_light_joined), text(light, R.id.gfence_msg));
		assertEquals("asked", server.store.meetings.get(4L).getJSONArray("members").getJSONObject(0).getString("state"));
		light.getView().findViewById(R.id.gfence_close).performClick();
		waitFor("the list again", () -> Main.getCurrentBackStack() == list);

		list.getView().findViewById(R.id.gfence_light).performClick();
		waitFor("the light editor", () -> Main.getCurrentBackStack() instanceof GFenceLightEditor);
		TomsFragment editor = Main.getCurrentBackStack();
		waitFor("the address here", () -> "Jung-gu, Seoul".equals(text(editor, R.id.gfence_place)));
		// Creating returns to the list switched to Mina's own meetings, with the new meeting 5
		// among them.
		editor.getView().findViewById(R.id.gfence_create).performClick();
		waitFor("my meetings", () -> Main.getCurrentBackStack() == list && ids(rows).contains(5L));
		assertEquals(main.getString(R.string.label_gfence_sort_mine), text(list, R.id.gfence_sort_text));
		JSONObject mine = server.store.meetings.get(5L);
		assertEquals("T", mine.getString("FT"));
		assertEquals(37.5658, mine.getDouble("LA"), 1e-9);

		try (Client sora = new Client("sora@example.com", "sora-pass-1")) {
			// Sora and then Jun each ask to join meeting 5 with a request carrying FI 5 and get RT
			// 0 back.
			assertEquals(0, sora.request(1461, new JSONObject().put("FI", 5).put("EF", 1).put("PF", 0)).getInt("RT"));
		}
		// Jun's member record is set to active first; his request then goes through like Sora's.
		server.store.member("jun@example.com").data.put("state", "active");
		try (Client jun = new Client("jun@example.com", "jun-pass-1")) {
			assertEquals(0, jun.request(1461, new JSONObject().put("FI", 5).put("EF", 1).put("PF", 0)).getInt("RT"));
		}
		// Opening her own light meeting shows Mina the list of who asked instead of its info.
		rows.performItemClick(null, ids(rows).indexOf(5L), 1);
		waitFor("who asked", () -> Main.getCurrentBackStack() instanceof GFenceLightMembers);
		TomsFragment members = Main.getCurrentBackStack();
		ListView asked = members.getView().findViewById(R.id.gfence_list);
		waitFor("Sora and Jun", () -> asked.getCount() == 2);
		// Row 1 is Jun, the second to ask; rejecting and confirming removes him from the list.
		row(asked, 1).findViewById(R.id.gfence_reject).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitFor("Sora alone", () -> asked.getCount() == 1);
		// Accepting Sora opens the chat list, found by its class name. The store then records Sora
		// as accepted and Jun as declined.
		row(asked, 0).findViewById(R.id.gfence_accept).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitFor("the chats", () -> Main.getCurrentBackStack().getClass().getSimpleName().equals("ChatList"));
		assertEquals("accepted", mine.getJSONArray("members").getJSONObject(0).getString("state"));
		assertEquals("declined", mine.getJSONArray("members").getJSONObject(1).getString("state"));
	}

	/** Main's list of meetings, then the meeting at that row, with its details shown. */
	static GFenceInfo info(Main main, int row) throws Exception {
		GFenceList list = (GFenceList) open(main, "GFenceList");
		AdapterView<?> rows = list.getView().findViewById(R.id.gfence_list);
		// Waits for more rows than the index, so the click below has a row to hit.
		waitFor("the meetings", () -> rows.getCount() > row);
		rows.performItemClick(null, row, 1);
		waitFor("the meeting", () -> Main.getCurrentBackStack() instanceof GFenceInfo);
		GFenceInfo info = (GFenceInfo) Main.getCurrentBackStack();
		// A non-empty subject shows that the details have come back from the server.
		waitFor("its details", () -> !text(info, R.id.subject).isEmpty());
		return info;
	}

	/**
	 * Returns the view for an adapter position, or null when that position has no laid-out child.
	 */
	static View row(ListView list, int position) {
		// Robolectric runs no layout pass, so measuring the list and laying it out by hand at 480
		// by 2000 pixels makes it create its row views.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		// Children are indexed from the first visible position; with the list at the top, position
		// 1 is child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Sets the text directly, with no key events. Text watchers still fire, as the member count
	 * correction in MeetingsErrorsTest shows.
	 */
	static void type(TomsFragment screen, int id, String text) {
		((TextView) screen.getView().findViewById(id)).setText(text);
	}

	/**
	 * A member entry as the store keeps it: email, PF 1 and the state joined.
	 */
	static JSONObject joined(String email) throws Exception {
		return new JSONObject().put("EM", email).put("PF", 1).put("state", "joined");
	}

	/**
	 * The rows' meeting ids in the order shown; each item must be a GFence for the cast to
	 * succeed.
	 */
	static List<Long> ids(AdapterView<?> rows) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < rows.getCount(); i++)
			ids.add(((GFence) rows.getItemAtPosition(i)).id);
		return ids;
	}

	/**
	 * Reads a TextView's current text as a String; the view must exist on that screen.
	 */
	static String text(TomsFragment screen, int id) {
		return ((TextView) screen.getView().findViewById(id)).getText().toString();
	}

	/** The device's location, as its GPS gives it. */
	static void here(double latitude, double longitude) {
		// Enables the GPS provider on the shadow LocationManager and sets its last known fix,
		// stamped with the current time.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** The map the screen shows in that container, as the map fragment hands it out. */
	static GoogleMap map(TomsFragment screen, int container) throws Exception {
		View box = screen.getView().findViewById(container);
		// One-slot array, so the lambda and the map callback can set the result.
		GoogleMap[] map = new GoogleMap[1];
		waitFor("the map's view", () -> {
			for (Fragment fragment : screen.getFragmentManager().getFragments()) {
				// Takes only the MapFragment whose view sits directly in the given container, so
				// the right map is picked when the fragment manager holds others.
				if (fragment instanceof MapFragment && fragment.getView() != null && fragment.getView().getParent() == box)
					((MapFragment) fragment).getMapAsync(ready -> map[0] = ready);
			}
			// Idles the main looper so the getMapAsync callback runs; waitFor repeats this until
			// the map is set.
			shadowOf(Looper.getMainLooper()).idle();
			return map[0] != null;
		});
		return map[0];
	}
}

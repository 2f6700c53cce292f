/*
 * Robolectric tests of the members' screens reached from Main, each run on a store reset in setUp
 * with Mina signed in through main(...). Most tests edit the store first, then tap views and check
 * lists, titles, toasts or the store through waitFor conditions rather than asserting straight
 * after a click. The static helpers at the end are shared with MembersRulesTest: they find the
 * current screen through Main.getCurrentBackStack and run the main looper before reading rows.
 * TokyoGeocoder replaces the device's geocoder for the map test.
 */
package net.pelvador.act.members;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.pelvador.Backend;
import net.pelvador.Client;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsFlipper;
import net.pelvador.obj.TomsFragment;
import net.pelvador.obj.TomsSelect;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.Member;
import stub.server.Store;
import stub.server.StubServer;

/** The members' screens from Main, signed in as Mina with the seeded members on the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

	/**
	 * The store, edited directly before sign-in and read afterwards to check what the app sent.
	 */
	private StubServer server;
	private Member mina;

	@Before
	public void setUp() throws Exception {
		// Runs before each test; the returned server's store is what the test edits and checks.
		server = Backend.reset();
		mina = server.store.member("mina@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void membersNearMeSortedFilteredAndPagedWithTheFilterKept() throws Exception {
		// Twenty extra members share one longitude, member i at latitude 37.6 + i × 0.01: Far 1 at
		// 37.61, Far 20 at 37.80, each 0.01 further than the one before.
		for (int i = 1; i <= 20; i++)
			server.store.add(new Member(new JSONObject().put("EM", "far" + i + "@example.com").put("NN", "Far " + i)
					.put("latitude", 37.6 + i * 0.01).put("longitude", 126.9779)));
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		GridView grid = (GridView) main.get().findViewById(R.id.nearby);
		((RadioGroup) main.get().findViewById(R.id.quicksearch_sort)).getChildAt(1).performClick();
		// 27 members exist, but the first page holds 20; Yuna in third place shows the distance
		// order has arrived.
		waitFor("the nearest members", () -> names(grid).size() == 20 && names(grid).get(2).equals("Yuna"));
		assertEquals(Arrays.asList("Mina", "Kai", "Yuna", "Far 1"), names(grid).subList(0, 4));
		// child(...) lays out row 1, Kai, before his distance is read.
		assertEquals("1 km", text(child(grid, 1), R.id.member_distance));

		// The next page is asked for only by a drag at the end; see scrollToEnd.
		scrollToEnd(grid);
		// 20 + 7 = 27: the second page brings the last seven, ending with Leo, Hana and Theo.
		waitFor("the next page", () -> names(grid).size() == 27);
		assertEquals(Arrays.asList("Leo", "Hana", "Theo"), names(grid).subList(24, 27));

		// Option 0 of the header popup is QuickSearch; MemberSearch is option 1.
		TomsFragment quickSearch = searchOption(main.get(), 0, QuickSearch.class);
		View filter = quickSearch.getView();
		((EditText) filter.findViewById(R.id.search_weight_max)).setText("60");
		filter.findViewById(R.id.search_body).findViewWithTag("Slim").performClick();
		filter.findViewById(R.id.search_body).findViewWithTag("Normal").performClick();
		filter.findViewById(R.id.search_persist).performClick();
		filter.findViewById(R.id.search).performClick();
		waitFor("the filtered members", () -> names(grid).equals(Arrays.asList("Mina", "Yuna", "Sora")));

		main.pause().stop().destroy();
		GridView again = (GridView) main("mina@example.com", "mina-pass-1").get().findViewById(R.id.nearby);
		// The same three members come back after the new start, so the kept filter applies, though
		// in another order than under the sort picked above.
		waitFor("the filtered members after a new start", () -> names(again).equals(Arrays.asList("Mina", "Sora", "Yuna")));
	}

	@Test
	public void memberFoundByNicknameOpensTheProfile() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		View search = searchOption(main.get(), 1, MemberSearch.class).getView();
		((EditText) search.findViewById(R.id.keyword)).setText("O");
		search.findViewById(R.id.search_member).performClick();
		ListView list = (ListView) search.findViewById(R.id.list);
		waitFor("the members found", () -> names(list).equals(Arrays.asList("Leo", "Sora", "Theo")));

		tap(list, 1);
		waitFor("Sora's profile", () -> title(main.get()).equals("Sora"));
		// Opening the profile records Mina in Sora's visitors on the server.
		assertTrue(server.store.member("sora@example.com").data.getJSONObject("visitors").has("mina@example.com"));
	}

	@Test
	@Config(shadows = MembersTest.TokyoGeocoder.class)
	public void membersAroundMeAndAroundAPointPickedOnTheMap() throws Exception {
		// Busan becomes the device's last known GPS fix, the position the map uses for "around
		// me".
		Location busan = new Location(LocationManager.GPS_PROVIDER);
		busan.setLatitude(35.1796);
		busan.setLongitude(129.0756);
		busan.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, busan);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		GridView grid = (GridView) main.get().findViewById(R.id.nearby);

		main.get().findViewById(R.id.h_members_map).performClick();
		// Opening the map sends that position: Mina's stored latitude becomes 35.1796.
		waitFor("the map around me", () -> Main.getCurrentBackStack() instanceof QuickSearchMap && mina.data.optDouble("latitude") == 35.1796);
		QuickSearchMap map = (QuickSearchMap) Main.getCurrentBackStack();
		// The map's click listener is read from private fields by reflection and called directly
		// in place of a tap on the map.
		GoogleMap.OnMapClickListener click = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "map"), "mapClickListener");
		click.onMapClick(new LatLng(35.6595, 139.7005));
		// Reads the fragment's selectedPosition field; the test takes 0 to mean the tapped point
		// was accepted.
		waitFor("the picked point", () -> (int) ReflectionHelpers.getField(map, "selectedPosition") == 0);
		map.getView().findViewById(R.id.map_view_members).performClick();
		// Distances now run from the picked point, so Hana, 4 km from it, follows Mina.
		waitFor("the members around that point", () -> names(grid).size() == 7 && names(grid).get(1).equals("Hana"));
		assertEquals(Arrays.asList("Mina", "Hana", "Leo"), names(grid).subList(0, 3));
		assertEquals("4 km", text(child(grid, 1), R.id.member_distance));
	}

	@Test
	public void profileWithItsPhotosSelfieAndVideo() throws Exception {
		// Giving Mina a selfie (SF) lets her open Sora's selfie, which
		// withoutAnOwnSelfieTheSelfieFilterAndSelfiesPointToMyProfile redirects to MyProfile
		// instead.
		mina.data.put("SF", "mina.png");
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		GridView grid = (GridView) main.get().findViewById(R.id.nearby);
		waitFor("the members", () -> names(grid).size() == 7);
		tap(grid, names(grid).indexOf("Sora"));
		waitFor("Sora's profile", () -> title(main.get()).equals("Sora"));
		View profile = Main.getCurrentBackStack().getView();
		assertEquals("Film photographer. Ask me about cameras.", text(profile, R.id.profile_description));
		// Read on Sora's own profile: her description, her distance and a photo count of 3.
		assertEquals("8 km", text(profile, R.id.profile_distance));
		assertEquals("3", text(profile, R.id.profile_photo_count));
		assertTrue(server.store.member("sora@example.com").data.getJSONObject("visitors").has("mina@example.com"));

		profile.findViewById(R.id.profile_photo).performClick();
		View photos = opened(ProfilePhotos.class).getView();
		((TomsFlipper) photos.findViewById(R.id.profile_photos)).showNext();
		// One showNext moves to the second of Sora's three photos.
		assertEquals("2/3", text(photos, R.id.profile_photos_count));
		back(main.get(), Profile.class);

		profile.findViewById(R.id.profile_selfie).performClick();
		PhotoView selfie = (PhotoView) opened(ProfileSelfie.class).getView().findViewById(R.id.profile_photo);
		// The selfie arrives later: the wait needs the tag to end with Sora's selfie name and a
		// 240-pixel-wide bitmap to be in place.
		waitFor("Sora's selfie", () -> selfie.getTag() != null && selfie.getTag().toString().endsWith("_sora_selfie")
				&& selfie.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) selfie.getDrawable()).getBitmap().getWidth() == 240);
		back(main.get(), Profile.class);

		profile.findViewById(R.id.profile_video_thumb).performClick();
		VideoView video = (VideoView) opened(ProfileVideo.class).getView().findViewById(R.id.profile_video);
		waitFor("the video", () -> shadowOf(video).getVideoURIString() != null);
		// The VideoView plays from getProfileVideoPath for Sora's sora.mp4, with its last argument
		// false.
		assertEquals(ImageManager.getProfileVideoPath("sora@example.com", "sora.mp4", false), shadowOf(video).getVideoURIString());
	}

	@Test
	public void profileOfAMemberWithoutPhotos() throws Exception {
		// Without PL, Yuna has no photo list: the count shows 0, and the profile still fills its
		// recommendees grid.
		server.store.member("yuna@example.com").data.remove("PL");
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		View profile = openProfile(main.get(), "Yuna").getView();
		assertEquals("0", text(profile, R.id.profile_photo_count));
		assertTrue(((GridView) profile.findViewById(R.id.profile_recommendees)).getAdapter() != null);
	}

	@Test
	public void contactAddedListedAndRemoved() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		openProfile(main.get(), "Yuna").getView().findViewById(R.id.like).performClick();
		String added = main.get().getString(R.string.msg_contact_added);
		waitFor("the contact added", () -> added.equals(ShadowToast.getTextOfLatestToast()));
		// The like reaches both sides: Mina's contacts hold Yuna, and Yuna's news counts 1 under
		// N1.
		assertTrue(mina.data.getJSONObject("contacts").has("yuna@example.com"));
		assertEquals(1, server.store.member("yuna@example.com").news().getInt("N1"));

		ListView contacts2 = (ListView) open(main.get(), "Contacts2").getView().findViewById(R.id.list);
		// Contacts2 lists the members Mina added, with Yuna before Kai.
		waitFor("the members I added", () -> names(contacts2).equals(Arrays.asList("Yuna", "Kai")));
		contacts2.getOnItemLongClickListener().onItemLongClick(contacts2, contacts2.getChildAt(0), 0, 0);
		// Item 0 of the long-press menu removes the contact.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("the contact removed", () -> names(contacts2).equals(Arrays.asList("Kai")));
		assertEquals(main.get().getString(R.string.msg_contact_removed), ShadowToast.getTextOfLatestToast());
		assertFalse(mina.data.getJSONObject("contacts").has("yuna@example.com"));

		ListView contacts3 = (ListView) open(main.get(), "Contacts3").getView().findViewById(R.id.list);
		waitFor("the members who added me too", () -> names(contacts3).equals(Arrays.asList("Kai")));

		// For a free account, Contacts1 shows the guide and hides the list;
		// premiumSeesWhoAddedThemAndAllPhotos covers the other case.
		View contacts1 = open(main.get(), "Contacts1").getView();
		waitFor("the free account's guide", () -> contacts1.findViewById(R.id.guide).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, contacts1.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void footerBelowMyLikesPressedAndTapped() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		TomsFragment likes = open(main.get(), "Contacts2");
		ListView list = (ListView) likes.getView().findViewById(R.id.list);
		waitFor("the members I added", () -> names(list).equals(Arrays.asList("Kai")));
		// The footer is the adapter's last position; names(...) leaves it out, so the wait above
		// sees Kai alone.
		int footer = list.getCount() - 1;
		list.getOnItemLongClickListener().onItemLongClick(list, child(list, footer), footer, footer);
		tap(list, footer);
		// Neither a long press nor a tap on the footer opens anything: the same fragment stays on
		// top.
		assertTrue(Main.getCurrentBackStack() == likes);
	}

	@Test
	public void memberBlockedWithAReason() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		openProfile(main.get(), "Kai").getView().findViewById(R.id.spam).performClick();
		View blocking = opened(ProfileBlocking.class).getView();
		ListView reasons = (ListView) blocking.findViewById(R.id.reasons);
		// Reason row 1 is picked and check_block ticked; the block button needs that tick (see
		// blockingNeedsTheConfirmationAndHidesBothWays).
		reasons.performItemClick(reasons.getChildAt(1), 1, 1);
		blocking.findViewById(R.id.check_block).performClick();
		blocking.findViewById(R.id.block).performClick();

		waitFor("the member list", () -> Main.getCurrentBackStack() instanceof MemberList);
		assertEquals(main.get().getString(R.string.msg_profile_blocked), ShadowToast.getTextOfLatestToast());
		// With reason row 1 picked, the value stored for Kai under blocked is 2.
		assertEquals(2, mina.data.getJSONObject("blocked").getInt("kai@example.com"));
		GridView grid = (GridView) main.get().findViewById(R.id.nearby);
		// The grid reloads without Kai: six of the seven.
		waitFor("the members but Kai", () -> names(grid).equals(Arrays.asList("Mina", "Sora", "Leo", "Hana", "Theo", "Yuna")));
	}

	@Test
	public void visitorsListedAsTheyComeAndOneDeleted() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		try (Client kai = new Client("kai@example.com", "kai-pass-1")) {
			// Kai's client asks for Mina's profile by EM; the reply carries her nickname, and the
			// visit is told to Mina's app.
			assertEquals("Mina", kai.request(1071, new JSONObject().put("EM", "mina@example.com")).getString("NN"));
		}
		// Counted on Mina's side once the visit is told.
		waitFor("the new visitor told", () -> TomsManager.newVisitorCount == 1);

		ListView list = (ListView) open(main.get(), "Visitors").getView().findViewById(R.id.list);
		waitFor("my visitors", () -> names(list).equals(Arrays.asList("Kai", "Yuna", "Leo")));
		// Opening Visitors resets the count to 0.
		assertEquals(0, TomsManager.newVisitorCount);
		// Visit times are kept in seconds; multiplying by 1000 gives the milliseconds formatTime
		// takes, here for Yuna's row.
		assertEquals(TomsUtil.formatTime("yyyy.M.d H:mm", 1735800000 * 1000L), text(list.getChildAt(1), R.id.member_visit_date));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		// Item 0 deletes the visitor: the list shrinks to Kai and Leo, and Mina's stored visitors
		// drop Yuna.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("the visitor deleted", () -> names(list).equals(Arrays.asList("Kai", "Leo")));
		assertFalse(mina.data.getJSONObject("visitors").has("yuna@example.com"));
	}

	@Test
	public void weeklyStarsRankedWithTheirMoves() throws Exception {
		// Store.now is in seconds; weekBefore is seven days of 86400 seconds earlier.
		long now = Store.now(), weekBefore = now - 7 * 86400;
		// contacts(a).put(b, t) records a adding b at t. This week's adds give Sora 3 (Kai, Yuna,
		// Leo), Kai 2 (Sora, Theo), Hana 1 (Leo) and Yuna 1 (Theo); the week before gives Yuna 2
		// (Kai, Leo) and Hana 1 (Kai). That matches the asserts below: Sora new, Hana 2nd to 3rd
		// (-1), Yuna 1st to 4th (-3).
		contacts("kai@example.com").put("sora@example.com", now).put("yuna@example.com", weekBefore).put("hana@example.com", weekBefore);
		contacts("yuna@example.com").put("sora@example.com", now);
		contacts("leo@example.com").put("sora@example.com", now).put("yuna@example.com", weekBefore).put("hana@example.com", now);
		contacts("sora@example.com").put("kai@example.com", now);
		contacts("theo@example.com").put("kai@example.com", now).put("yuna@example.com", now);
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		main.get().findViewById(R.id.weeklystar).performClick();
		View stars = opened(WeeklyStar.class).getView();
		ListView list = (ListView) stars.findViewById(R.id.list);
		// Two rows: the top three in a grid at row 0, and the fourth star at row 1.
		waitFor("the stars", () -> list.getCount() == 2 && list.getChildCount() > 0);
		// Row 1 is built straight from the adapter, since it may not be laid out on screen.
		View fourth = list.getAdapter().getView(1, null, list);

		GridView top = (GridView) list.getChildAt(0).findViewById(R.id.member_list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Sora", "Kai", "Hana"), names(top));
		assertEquals("new", text(top.getChildAt(0), R.id.member_rank_diff));
		assertEquals("-1", text(top.getChildAt(2), R.id.member_rank_diff));
		assertEquals("Yuna", text(fourth, R.id.member_name));
		assertEquals("4", text(fourth, R.id.member_rank));
		assertEquals("-3", text(fourth, R.id.member_rank_diff));
		// Monday 00:00 UTC of this week; the period ends one second before the next Monday, at
		// monday + 7 × 86400 - 1.
		long monday = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
		assertEquals(TomsUtil.formatTime("yyyy.MM.dd", monday * 1000) + "~" + TomsUtil.formatTime("yyyy.MM.dd", (monday + 7 * 86400 - 1) * 1000), text(stars, R.id.period));

		tap(top, 0);
		waitFor("the star's profile", () -> title(main.get()).equals("Sora"));
		back(main.get(), WeeklyStar.class);
		// Going back from the profile restores WeeklyStar's own title.
		assertEquals(main.get().getString(R.string.title_weeklystar), title(main.get()));
	}

	/** The device's geocoder, which names every point a place in Tokyo. */
	@Implements(Geocoder.class)
	public static class TokyoGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setThoroughfare("Dogenzaka");
			address.setSubThoroughfare("2");
			address.setAddressLine(0, "2 Dogenzaka, Shibuya, Tokyo");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Creates an empty contacts object when the member has none, and returns the object held
	 * inside the member's data, so puts on it change the store itself.
	 */
	private JSONObject contacts(String email) throws Exception {
		Member member = server.store.member(email);
		if (!member.data.has("contacts"))
			member.data.put("contacts", new JSONObject());
		return member.data.getJSONObject("contacts");
	}

	/** The member's row tapped in the member list (popular sort), and the profile it opens. */
	static TomsFragment openProfile(Main main, String nickname) throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.nearby);
		// Waits for the nickname first, so indexOf below does not return -1.
		waitFor("the members", () -> names(grid).contains(nickname));
		tap(grid, names(grid).indexOf(nickname));
		waitFor(nickname + "'s profile", () -> title(main).equals(nickname));
		return Main.getCurrentBackStack();
	}

	/** An option of the search popup in Main's header (R.menu.members_search), and the screen it opens. */
	static TomsFragment searchOption(Main main, int position, Class<?> screen) throws Exception {
		main.findViewById(R.id.h_members_search).performClick();
		// The popup is a TomsSelect dialog; in these tests position 0 opens QuickSearch and
		// position 1 opens MemberSearch.
		ListView options = ((TomsSelect) ShadowDialog.getLatestDialog()).getListView();
		options.performItemClick(options.getChildAt(position), position, position);
		return opened(screen);
	}

	static TomsFragment opened(Class<?> screen) throws Exception {
		// Returns only once the top of Main's back stack is an instance of screen.
		waitFor("the screen " + screen.getSimpleName(), () -> screen.isInstance(Main.getCurrentBackStack()));
		return Main.getCurrentBackStack();
	}

	static void back(Main main, Class<?> screen) throws Exception {
		// Back is pressed, then the wait runs until the screen below is on top.
		main.onBackPressed();
		opened(screen);
	}

	/** The nicknames of the list's members, footers left out. */
	static List<String> names(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		// A list with no adapter gives an empty list; the adapter is read again on each turn.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Rows whose item is not a TomsMember, such as footers, are skipped.
			if (item instanceof TomsMember)
				names.add(((TomsMember) item).nickname);
		}
		return names;
	}

	static void tap(AdapterView<?> list, int position) {
		// The view passed is the laid-out row from child(...), which is null for a row off screen.
		list.performItemClick(child(list, position), position, position);
	}

	/** The row's view, once laid out. */
	static View child(AdapterView<?> list, int position) {
		// Runs pending layout on the main looper so the rows exist.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts from the first visible row: with row 20 first visible, position 24 is
		// child 4.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String title(Main main) {
		return ((TextView) main.findViewById(R.id.title)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The grid shown at its last row, then dragged a little as a finger does: the list asks for its next page. */
	static void scrollToEnd(GridView grid) {
		// Jumps to the last row and lays the grid out before the drag.
		grid.setSelection(grid.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		long time = SystemClock.uptimeMillis();
		// The drag starts at the grid's centre.
		int x = grid.getWidth() / 2, y = grid.getHeight() / 2;
		// Down, a 60-pixel move and up, 10 ms apart: a short drag at the end of the grid.
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x, y + 60, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, y + 60, 0));
	}
}

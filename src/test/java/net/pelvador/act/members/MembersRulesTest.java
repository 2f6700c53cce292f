/*
 * Robolectric tests that sign Mina in to Main on a store reset before every test, and check where
 * the members' screens refuse, redirect or narrow: the selfie filter, free against premium photos
 * and likers, notices another signed-in client receives, members gone or blocked, the map's place
 * search, the quick toggles and a filter not kept. Each test first edits the store through server
 * or mina, then calls main(...), then drives views and waits on conditions with waitFor. It
 * borrows MembersTest's helpers for opening profiles, the search popup and reading lists.
 * Backend.end in tearDown pairs with Backend.reset in setUp.
 */
package net.pelvador.act.members;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static net.pelvador.act.members.MembersTest.back;
import static net.pelvador.act.members.MembersTest.names;
import static net.pelvador.act.members.MembersTest.openProfile;
import static net.pelvador.act.members.MembersTest.opened;
import static net.pelvador.act.members.MembersTest.searchOption;
import static net.pelvador.act.members.MembersTest.tap;
import static net.pelvador.act.members.MembersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.Arrays;

import net.pelvador.Backend;
import net.pelvador.Client;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.account.MyProfile;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.act.billing.BillingSelfAD;
import net.pelvador.obj.TomsFlipper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Member;
import stub.server.StubServer;

/** The rules and branches the members' jobs rest on: selfies, premium, the server's notices, filters and errors. */
@RunWith(RobolectricTestRunner.class)
public class MembersRulesTest {

	/**
	 * The store every test edits directly, both before signing in and while a screen is open, as
	 * aMemberGoneSinceIsUnknown does.
	 */
	private StubServer server;
	/**
	 * Mina's stored record; a test that changes it before main(...) signs in with that data, as
	 * the premium and visitors tests do.
	 */
	private Member mina;

	@Before
	public void setUp() throws Exception {
		// Runs before every test; the returned server's store is the one the test edits and
		// checks.
		server = Backend.reset();
		mina = server.store.member("mina@example.com");
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void withoutAnOwnSelfieTheSelfieFilterAndSelfiesPointToMyProfile() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		CheckBox selfies = (CheckBox) main.get().findViewById(R.id.quicksearch_selfie);
		// Mina's record has no SF here, so the click is refused: the box stays unchecked and the
		// alert read below shows msg_members_selfie.
		selfies.performClick();
		assertFalse(selfies.isChecked());
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(main.get().getString(R.string.msg_members_selfie), text(alert.getWindow().getDecorView(), R.id.alert_message));
		// Dismissed so it is no longer showing when the profile's selfie raises its own alert.
		alert.dismiss();

		View profile = openProfile(main.get(), "Sora").getView();
		// Without her own selfie, Sora's selfie is covered by this layer, and tapping it raises an
		// alert whose OK leads to MyProfile.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_selfie_layer).getVisibility());
		profile.findViewById(R.id.profile_selfie).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		opened(MyProfile.class);
	}

	@Test
	public void aFreeAccountSeesTheFirstPhotoOnly() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		openProfile(main.get(), "Kai").getView().findViewById(R.id.profile_photo).performClick();
		TomsFlipper photos = (TomsFlipper) opened(ProfilePhotos.class).getView().findViewById(R.id.profile_photos);
		// A free account cannot pass the first photo: the flip opens BillingItems instead, and the
		// flipper stays on child 0.
		photos.showNext();
		opened(BillingItems.class);
		assertEquals(0, photos.getDisplayedChild());
	}

	@Test
	public void premiumSeesWhoAddedThemAndAllPhotos() throws Exception {
		// Set before sign-in, this PT value is what makes Mina premium in this test; the visible
		// list and hidden guide below depend on it.
		mina.data.put("PT", "1|4102444800");
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		View contacts1 = open(main.get(), "Contacts1").getView();
		ListView list = (ListView) contacts1.findViewById(R.id.list);
		waitFor("the members who added me", () -> names(list).equals(Arrays.asList("Sora", "Kai")));
		// A free account gets the guide instead, as contactAddedListedAndRemoved shows.
		assertEquals(View.GONE, contacts1.findViewById(R.id.guide).getVisibility());

		tap(list, 1);
		waitFor("Kai's profile", () -> MembersTest.title(main.get()).equals("Kai"));
		Main.getCurrentBackStack().getView().findViewById(R.id.profile_photo).performClick();
		View photos = opened(ProfilePhotos.class).getView();
		((TomsFlipper) photos.findViewById(R.id.profile_photos)).showNext();
		// With premium the flip is allowed: one showNext moves from photo 1 to photo 2 of Kai's 2.
		assertEquals("2/2", text(photos, R.id.profile_photos_count));
	}

	@Test
	public void aVisitAndAnAddAreToldToThatMemberAndAnAddBackToo() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		// Sora's client is signed in before the profile opens so each notice below, read by its
		// number, reaches it; try-with-resources closes it at the end.
		try (Client sora = new Client("sora@example.com", "sora-pass-1")) {
			View profile = openProfile(main.get(), "Sora").getView();
			// Opening the profile is itself a visit, told to Sora with Mina's EM.
			assertEquals("mina@example.com", sora.notice(2011).getString("EM"));
			// One like sends Sora two notices, one carrying Mina's NN and one her EM.
			profile.findViewById(R.id.like).performClick();
			assertEquals("Mina", sora.notice(2021).getString("NN"));
			assertEquals("mina@example.com", sora.notice(2031).getString("EM"));
			waitFor("the like", () -> profile.findViewById(R.id.like).isSelected());

			// A second click takes the like back: the toast, the cleared button, Mina's contacts
			// without Sora and Sora's news at length 0 all follow.
			profile.findViewById(R.id.like).performClick();
			String removed = main.get().getString(R.string.msg_contact_removed);
			waitFor("the like taken back", () -> removed.equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(profile.findViewById(R.id.like).isSelected());
			assertFalse(mina.data.getJSONObject("contacts").has("sora@example.com"));
			assertEquals(0, server.store.member("sora@example.com").news().length());
		}
	}

	@Test
	public void aMemberGoneSinceIsUnknown() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		ListView visitors = (ListView) open(main.get(), "Visitors").getView().findViewById(R.id.list);
		waitFor("my visitors", () -> names(visitors).equals(Arrays.asList("Yuna", "Leo")));
		// Yuna is removed from the store after her row is shown, so tapping it asks for a member
		// the server no longer has.
		server.store.members.remove("yuna@example.com");
		tap(visitors, 0);
		String unknown = main.get().getString(R.string.err_member_unknown);
		waitFor("the unknown member", () -> unknown.equals(ShadowToast.getTextOfLatestToast()));
		// The failed open leaves Visitors on top; no profile is pushed.
		opened(Visitors.class);
	}

	@Test
	public void theLastVisitorDeletedLeavesTheAdvertOfMyProfile() throws Exception {
		// With Yuna gone before sign-in, Leo is Mina's only visitor, so one delete empties the
		// list.
		mina.data.getJSONObject("visitors").remove("yuna@example.com");
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		View screen = open(main.get(), "Visitors").getView();
		ListView visitors = (ListView) screen.findViewById(R.id.list);
		waitFor("my visitor", () -> names(visitors).equals(Arrays.asList("Leo")));
		visitors.getOnItemLongClickListener().onItemLongClick(visitors, visitors.getChildAt(0), 0, 0);
		// Item 0 of the long-press menu is the delete, as in
		// visitorsListedAsTheyComeAndOneDeleted.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("no visitors", () -> screen.findViewById(R.id.no_visitors).getVisibility() == View.VISIBLE);
		// The empty list is hidden and no_visitors shown, whose billing button offers
		// BillingSelfAD.
		assertEquals(View.GONE, visitors.getVisibility());
		screen.findViewById(R.id.billing).performClick();
		opened(BillingSelfAD.class);
	}

	@Test
	public void blockingNeedsTheConfirmationAndHidesBothWays() throws Exception {
		// Sora has blocked Mina; the search below must leave Sora out even though her nickname
		// matches "o".
		server.store.member("sora@example.com").data.put("blocked", new JSONObject().put("mina@example.com", 1));
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		openProfile(main.get(), "Kai").getView().findViewById(R.id.spam).performClick();
		// The block button with check_block unticked is refused with a toast, and Mina's data
		// gains no blocked entry.
		opened(ProfileBlocking.class).getView().findViewById(R.id.block).performClick();
		assertEquals(main.get().getString(R.string.err_profile_blocking_unchecked), ShadowToast.getTextOfLatestToast());
		assertFalse(mina.data.has("blocked"));

		// Back twice to reach the member list, whose header holds the search popup.
		back(main.get(), Profile.class);
		back(main.get(), MemberList.class);
		View search = searchOption(main.get(), 1, MemberSearch.class).getView();
		((EditText) search.findViewById(R.id.keyword)).setText("o");
		search.findViewById(R.id.search_member).performClick();
		ListView found = (ListView) search.findViewById(R.id.list);
		// The same search found Leo, Sora and Theo in memberFoundByNicknameOpensTheProfile; Sora's
		// block on Mina hides her here.
		waitFor("the members found", () -> names(found).equals(Arrays.asList("Leo", "Theo")));
	}

	@Test
	public void theMapNeedsAPointAndItsPlaceSearchPremium() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		main.get().findViewById(R.id.h_members_map).performClick();
		View map = opened(QuickSearchMap.class).getView();
		// Asking for members before any point is picked on the map is refused with
		// err_members_map_search.
		map.findViewById(R.id.map_view_members).performClick();
		assertEquals(main.get().getString(R.string.err_members_map_search), ShadowToast.getTextOfLatestToast());

		((EditText) map.findViewById(R.id.map_keyword)).setText("Seoul Station");
		// A place search by keyword needs premium: the alert's OK opens BillingItems for free
		// Mina.
		map.findViewById(R.id.map_search).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		opened(BillingItems.class);
	}

	@Test
	public void quickTogglesAndCountryNarrowTheMembers() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		GridView grid = (GridView) main.get().findViewById(R.id.nearby);
		// All seven seeded members, Mina included, before any toggle.
		waitFor("the members", () -> names(grid).size() == 7);
		// Kai's client is signed in only while the online box is first ticked, so Mina and Kai are
		// the online ones; it is closed before the next click.
		try (Client kai = new Client("kai@example.com", "kai-pass-1")) {
			toggle(main.get(), R.id.quicksearch_online, grid, "Mina", "Kai");
		}
		// The second click unticks the box and all seven return; the video box below works the
		// same way.
		toggle(main.get(), R.id.quicksearch_online, grid, "Mina", "Kai", "Sora", "Leo", "Hana", "Theo", "Yuna");
		toggle(main.get(), R.id.quicksearch_video, grid, "Mina", "Sora");
		toggle(main.get(), R.id.quicksearch_video, grid, "Mina", "Kai", "Sora", "Leo", "Hana", "Theo", "Yuna");

		// The earth button opens the country list; row 2 is the one the wait names Japan, leaving
		// Mina and Hana.
		main.get().findViewById(R.id.country_earth).performClick();
		tap((ListView) main.get().findViewById(R.id.country_list), 2);
		waitFor("the members in Japan", () -> names(grid).equals(Arrays.asList("Mina", "Hana")));
	}

	/** A quick-search box clicked, and the members it leaves (a list asked for while another is on its way gets both). */
	private static void toggle(Main main, int box, GridView grid, String... members) throws Exception {
		main.findViewById(box).performClick();
		// The wait compares the whole list in order, so it passes only once the grid holds just
		// these members, with any page still loading already arrived.
		waitFor("the members " + Arrays.toString(members), () -> names(grid).equals(Arrays.asList(members)));
	}

	@Test
	public void aFilterNotAskedToBeKeptGoesWithTheApp() throws Exception {
		ActivityController<Main> main = main("mina@example.com", "mina-pass-1");
		GridView grid = (GridView) main.get().findViewById(R.id.nearby);
		waitFor("the members", () -> names(grid).size() == 7);
		View filter = searchOption(main.get(), 0, QuickSearch.class).getView();
		// Bear is ticked without search_persist, unlike in
		// membersNearMeSortedFilteredAndPagedWithTheFilterKept, so this filter lasts only until
		// the app goes.
		filter.findViewById(R.id.search_body).findViewWithTag("Bear").performClick();
		filter.findViewById(R.id.search).performClick();
		waitFor("the filtered members", () -> names(grid).equals(Arrays.asList("Mina", "Leo")));

		// The activity is destroyed and Mina signs in again, as on a new start of the app.
		main.pause().stop().destroy();
		main = main("mina@example.com", "mina-pass-1");
		GridView again = (GridView) main.get().findViewById(R.id.nearby);
		waitFor("all members", () -> names(again).size() == 7);
		View reopened = searchOption(main.get(), 0, QuickSearch.class).getView();
		// Lets the reopened QuickSearch bind its boxes before Bear is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(((CheckBox) reopened.findViewById(R.id.search_body).findViewWithTag("Bear")).isChecked());
	}
}

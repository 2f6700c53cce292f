package net.pelvador.ad;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.function.Predicate;

import kr.co.priretec.remonsdk.AdActivity;
import kr.co.priretec.remonsdk.AdView;
import kr.co.priretec.remonsdk.common.AdConstant.ADState;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.ad.InterstitialPelvador;
import net.pelvador.act.ad.InterstitialSWAShopping;
import net.pelvador.obj.PhotoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Store;
import stub.server.StubServer;

/** The ads of a signed-in Main: the ad network's banner and popup from its stand-in, the app's own popup and the shopping screen. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void theBannerShowsTheAdNetworksAdToAMemberWithoutPremiumUnderTheListScreens() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		ViewGroup banner = main.findViewById(R.id.banner);
		AdView ad = (AdView) banner.getChildAt(0);
		waitFor("the banner's ad", () -> ad.getState() == ADState.AdLoaded);
		assertEquals(View.VISIBLE, banner.getVisibility());
		View image = find(ad, view -> view.getBackground() instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) image.getBackground()).getBitmap();
		assertEquals(320, bitmap.getWidth());
		assertEquals(Color.rgb(46, 160, 67), bitmap.getPixel(10, 10));
		assertEquals(1, server.store.ads.getJSONArray("ads").getJSONObject(0).getInt("served"));

		image.performClick();
		assertEquals("http://garden.example/spring", Backend.nextStarted().getDataString());
		open(main, "MyProfile");
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void theBannersLinkKeepsItsWholeQuery() throws Exception {
		server.store.ads.getJSONArray("ads").getJSONObject(0).put("link", "http://garden.example/spring?from=pelvador&place=banner");
		Main main = main("mina@example.com", "mina-pass-1").get();
		AdView ad = (AdView) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0);
		waitFor("the banner's ad", () -> ad.getState() == ADState.AdLoaded);
		find(ad, view -> view.getBackground() instanceof BitmapDrawable).performClick();
		assertEquals("http://garden.example/spring?from=pelvador&place=banner", Backend.nextStarted().getDataString());
	}

	@Test
	public void aPremiumMemberSeesNoBanner() throws Exception {
		server.store.member("mina@example.com").data.put("PT", "1|" + (Store.now() + 86400));
		Main main = main("mina@example.com", "mina-pass-1").get();
		assertEquals(View.GONE, main.findViewById(R.id.banner).getVisibility());
	}

	@Test
	public void theAdNetworksPopupOpensAtStartAndCloses() throws Exception {
		server.store.ads.getJSONArray("ads").put(new JSONObject().put("size", "320x480").put("image", "ad/banner_green.png").put("link", "http://garden.example/summer"));
		main("mina@example.com", "mina-pass-1");
		AdActivity popup = Backend.next(AdActivity.class).get();
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) find(popup.getWindow().getDecorView(), ImageView.class::isInstance)).getDrawable()).getBitmap();
		assertEquals(320, bitmap.getWidth());
		assertFalse(popup.isFinishing());
		find(popup.getWindow().getDecorView(), Button.class::isInstance).performClick();
		assertTrue(popup.isFinishing());
	}

	@Test
	public void theAppsOwnPopupOpensAtStartAndItsLinkOnATap() throws Exception {
		server.store.config.put("popupAd", "0");
		main("mina@example.com", "mina-pass-1");
		InterstitialPelvador popup = Backend.next(InterstitialPelvador.class).get();
		PhotoView image = popup.findViewById(R.id.ad1);
		waitFor("its image", () -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(Color.rgb(240, 140, 30), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10));
		image.performClick();
		assertEquals("http://www.company.example/events/summer", Backend.nextStarted().getDataString());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void shoppingOpensFromTheMenuAndCloses() throws Exception {
		Main main = main("mina@example.com", "mina-pass-1").get();
		Backend.entry(main, "Shopping").performClick();
		InterstitialSWAShopping shopping = Backend.next(InterstitialSWAShopping.class).get();
		assertEquals(1, ((ViewGroup) shopping.findViewById(R.id.swa)).getChildCount());
		find(shopping.getWindow().getDecorView(), Button.class::isInstance).performClick();
		assertTrue(shopping.isFinishing());
	}

	/** The first of the view and its children that matches. */
	static View find(View view, Predicate<View> match) {
		if (match.test(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null)
				return found;
		}
		return null;
	}
}

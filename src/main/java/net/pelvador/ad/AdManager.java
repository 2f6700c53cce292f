package net.pelvador.ad;

import android.app.Activity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.priretec.remonsdk.AdInterstitial;
import kr.co.priretec.remonsdk.AdListener;
import kr.co.priretec.remonsdk.AdView;
import kr.co.priretec.remonsdk.common.AdConstant.ADErrorCode;
import kr.co.priretec.remonsdk.common.AdURL;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.ad.InterstitialPelvador;
import net.pelvador.act.ad.InterstitialSWAShopping;
import net.pelvador.act.board.FreeBoard;
import net.pelvador.act.meetings.GFenceList;
import net.pelvador.act.members.Contacts1;
import net.pelvador.act.members.Contacts2;
import net.pelvador.act.members.Contacts3;
import net.pelvador.act.members.MemberList;
import net.pelvador.act.members.Visitors;
import net.pelvador.act.members.WeeklyStar;
import net.pelvador.act.messages.ChatList;
import net.pelvador.act.messages.GChannelList;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;

/**
 * Main's ads: the banner at the bottom of the menu screens, the popup at start-up and the
 * shopping screen.
 */
public class AdManager {

	/**
	 * The fragments under which Main shows the banner: the menu's list screens. Profiles, rooms,
	 * editors and full-screen pages go without.
	 */
	public static final Collection<Class<?>> AD_FRAGMENTS = Arrays.<Class<?>>asList(MemberList.class,
			GFenceList.class, GChannelList.class, ChatList.class, Visitors.class, Contacts1.class,
			Contacts2.class, Contacts3.class, WeeklyStar.class, FreeBoard.class);

	/**
	 * The app's own ads: link opened on a click → image shown. InterstitialPelvador picks one by its
	 * position, so the order is kept.
	 */
	public static final Map<String, String> PELVADOR_ADS = new LinkedHashMap<String, String>();

	/**
	 * Decimal position in PELVADOR_ADS of the ad shown as the start-up popup. Unset, the popup
	 * comes from the ad network.
	 */
	public static String POPUP_AD = null;

	private Main activity;
	private AdView banner;
	private AdInterstitial popup;
	private boolean bannerShown = false;
	private boolean bannerRequested = false;
	private final AdListener listener = new AdListener();

	public AdManager(Main activity) {
		this.activity = activity;
		AdURL.networkServer = activity.getString(R.string.ad_server);
		listener.OnAdFailedListener = new AdListener.OnAdFailedListener() {
			@Override
			public void OnAdFailed(ADErrorCode errorCode, String message) {
				log(".OnAdFailed : " + errorCode + ", " + message);
			}
		};
	}

	public static boolean isAdActivity(Activity activity) {
		return activity instanceof InterstitialPelvador || activity instanceof InterstitialSWAShopping;
	}

	public static void goShopping(Main activity) {
		activity.goActivity(InterstitialSWAShopping.class);
	}

	/**
	 * Adds the ad network's banner into Main's banner layout. Ads are requested once it is first
	 * shown.
	 */
	public void initBanners(LinearLayout layout) {
		banner = new AdView(activity);
		banner.setcId(activity.getString(R.string.admob_id));
		banner.setAdListener(listener);
		layout.addView(banner, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void showBanner() {
		if (banner == null || bannerShown)
			return;

		bannerShown = true;
		if (bannerRequested) {
			banner.onResume();
		} else {
			bannerRequested = true;
			banner.requestAd();
		}
	}

	/**
	 * A hidden banner stops refreshing until it is shown again.
	 */
	public void hideBanner() {
		if (banner != null && bannerShown)
			banner.onPause();
		bannerShown = false;
	}

	/**
	 * The start-up popup: the app's own ad when the server named one in POPUP_AD, otherwise the ad
	 * network's interstitial.
	 */
	public void initInterstitials() {
		if (!TomsUtil.isNullOrEmpty(POPUP_AD) && !PELVADOR_ADS.isEmpty()) {
			log(".initInterstitials : " + POPUP_AD);
			activity.goActivity(InterstitialPelvador.class);
		} else {
			popup = new AdInterstitial(activity, listener);
			popup.setcId(activity.getString(R.string.tad_id_pop));
			popup.requestAd();
		}
	}

	public void onResume() {
		if (banner != null && bannerShown)
			banner.onResume();
	}

	public void onPause() {
		if (banner != null && bannerShown)
			banner.onPause();
	}

	public void onDestroy() {
		if (banner != null)
			banner.stopAd();
		banner = null;
		popup = null;
	}

	private static void log(String message) {
		if (TomsManager.showLogs) TomsLog.log(AdManager.class, message);
	}
}

/*
 * Fragment that hosts the sticker bar: a horizontal row of package icons above a container where a
 * StickerPackage child fragment shows the chosen package. Sticker data is a JSON object cached in
 * settings with an "ST" timestamp and a "PL" package list, loaded into the static STICKERS and
 * requested again via SesData when "ST" is missing or newer than STICKERS_TIME. setStickerPackages
 * turns "PL" into the icon list, puts an empty entry first for recents, and fills
 * packageRestricted from package types and the user's VIP or premium status. StickerPackage reads
 * the static fields for data, recents, thumb width and height. Recents are loaded from settings in
 * onCreateView and saved back in onDetach.
 */
package net.pelvador.act.messages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import net.pelvador.R;
import net.pelvador.adpt.StickerIconAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.HScrollView;
import net.pelvador.obj.TomsSubFragment;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Stickers extends TomsSubFragment {

	private ViewPager pager;
	private GridView icons;
	/**
	 * The container where setStickerPage places StickerPackage. setPagerHeight gives it the same
	 * height as the pager.
	 */
	private LinearLayout pager2;
	private HScrollView iconsScroll;
	private ImageView arrowLeft, arrowRight;
	private TabAdapter adapter;
	private StickerIconAdapter iconAdapter;
	/**
	 * Visible width of the icon strip. computeIconScroll compares it with the grid width to decide
	 * which arrows to show.
	 */
	private int iconsScrollWidth = 0;

	public static JSONObject STICKERS;
	public static int STICKERS_RECENT_MAX = 12;
	/**
	 * Capacity is fixed at 12 and the front holds the newest entry. Adding beyond capacity fails,
	 * which is why callers trim or remove the last entry first.
	 */
	public static LinkedBlockingDeque<String> STICKERS_RECENT = new LinkedBlockingDeque<String>(STICKERS_RECENT_MAX);
	private List<String> stickerPackages = new ArrayList<String>();
	/**
	 * Ids of packages the user may not use. They still appear in the bar, but tapping them leads
	 * to billing.
	 */
	public static Set<String> packageRestricted = new HashSet<String>();
	public static long STICKERS_TIME = 0;
	
	/**
	 * Static and computed only while still below 1, so it is set once per process. height, by
	 * contrast, is recomputed on every call.
	 */
	public static int STICKER_THUMB_WIDTH = 0;
	public static int height = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.chat_stickers, container, false);
		// Rotation follows the sensor while the bar is shown and is set back to USER in onDetach.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		pager2 = (LinearLayout)view.findViewById(R.id.sticker_packages2);
		pager = (ViewPager)view.findViewById(R.id.sticker_packages);
		icons = (GridView)view.findViewById(R.id.sticker_icons);
		iconsScroll = (HScrollView)view.findViewById(R.id.sticker_icons_scroll);
		arrowLeft = (ImageView)view.findViewById(R.id.sticker_icons_left);
		arrowRight = (ImageView)view.findViewById(R.id.sticker_icons_right);
		// setPagerHeight runs before getStickers because setStickerPackages calls
		// computeIconScroll, which needs iconsScrollWidth. The child grid also needs height.
		setPagerHeight();
		getRecents();
		getStickers();
		iconsScroll.setOnScrollChangedListener(new HScrollView.OnScrollChangedListener() {
			
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				computeIconScroll(l);
			}
			
		});
		return view;
	}

	@Override
	public void onDetach() { 
		super.onDetach();
		// Saves the recent list that StickerPackage has been reordering.
		setRecents();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
			// Only below Android N is the child fragment removed here.
			removeChildFragment(R.id.sticker_packages2);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setPagerHeight();
		if(adapter!=null) adapter.notifyDataSetChanged();
		// Arrows are recomputed because iconsScrollWidth may have changed with the new display
		// width.
		computeIconScroll(iconsScroll.getScrollX());
	}
	
	private Stickers getThis() {
		return this;
	}

	private void getRecents() {
		STICKERS_RECENT.clear();
		List<String> recents = TomsManager.getSettings().getStringArray(TomsSettings.SettingKey.StickersRecent);
		// Trimmed to the first 12 because addAll beyond the deque's capacity would throw. For
		// example, 15 stored entries keep the first 12.
		if(recents.size()>STICKERS_RECENT_MAX) {
			recents = recents.subList(0,STICKERS_RECENT_MAX);
		}
		STICKERS_RECENT.addAll(recents);
	}

	private void setRecents() {
		// Stored front to back, so the newest entries come first and survive the trimming in
		// getRecents.
		TomsManager.getSettings().setStringArray(TomsSettings.SettingKey.StickersRecent,new ArrayList<String>(STICKERS_RECENT));
	}

	private void getStickers() {
		try {
			// Unreadable or empty settings fall back to an empty object, which has no "ST" and so
			// triggers a request.
			STICKERS = new JSONObject(TomsManager.getSettings().get(TomsSettings.SettingKey.Stickers));
		}
		catch(Exception e) {
			STICKERS = new JSONObject();
		}
		try {
			if(STICKERS.has("ST")) {
				// A request is made when "ST" exceeds STICKERS_TIME. STICKERS_TIME
				// starts at 0, so the first check in a process always requests.
				if(STICKERS.getLong("ST")>STICKERS_TIME) {
					reqStickers();
				}
				else { 
					setStickerPackages();
				}
			}
			else {
				reqStickers();
			}
		}
		catch(Exception e) {
			// A non-numeric "ST" ends here silently, and the bar is not built.
			return;
		}
	}
	
	private void setStickers() {
		TomsManager.getSettings().set(TomsSettings.SettingKey.Stickers,STICKERS.toString());
	}

	/**
	 * The response comes back through handler, which rebuilds the bar.
	 */
	private void reqStickers() {
		SesData data = new SesData(SesData.REQ_CODE_STICKERS);
		data.setHandler(handler);
		TomsManager.sendData(data);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			log(".handler : " + msg);
			try {
				SesData data = (SesData) msg.obj;
				// Other message codes are ignored.
				if(msg.what==SesData.RES_CODE_STICKERS) {
					// The order is: replace the cache, delete stored sticker images, persist, then
					// rebuild the bar. Exceptions are logged.
					STICKERS = data.getBody();
					TomsManager.getImageManager().deleteStickers();
					setStickers();
					setStickerPackages();
				}
			}
			catch (Exception e) {
				log(".handler",e);
			}
		}
	};

	private void setPagerHeight() {
		int orientation = TomsUtil.getOrientation(context);
		log(".setPagerHeight : "+orientation);
		if(orientation!=Configuration.ORIENTATION_PORTRAIT) {
			// The thumb width is computed once and then reused. It is a quarter of the narrow
			// screen side, taken as the height in landscape and the width in portrait. Height
			// follows STICKER_WIDTH:STICKER_HEIGHT (370:320), multiplied before dividing so integer math keeps precision:
			// 185 px wide gives 160 px high.
			if(STICKER_THUMB_WIDTH<1) STICKER_THUMB_WIDTH = (TomsUtil.getDisplayHeight(context)-pager.getPaddingLeft()-pager.getPaddingRight())/4;
			height = STICKER_THUMB_WIDTH * ImageManager.STICKER_HEIGHT / ImageManager.STICKER_WIDTH;
		}
		else {
			if(STICKER_THUMB_WIDTH<1) STICKER_THUMB_WIDTH = (TomsUtil.getDisplayWidth(context)-pager.getPaddingLeft()-pager.getPaddingRight())/4;
			// Portrait shows two rows plus vertical spacing. With the ratio above, a 185 px thumb
			// gives 2*160 = 320 px plus the spacing.
			height = (STICKER_THUMB_WIDTH *2 * ImageManager.STICKER_HEIGHT / ImageManager.STICKER_WIDTH) + TomsUtil.getDimenPixel(context,R.dimen.sticker_spacing_v);
		}
		// Both containers get the pager's top and bottom padding, so the child area matches the
		// pager.
		pager.getLayoutParams().height = height + pager.getPaddingTop() + pager.getPaddingBottom();
		pager2.getLayoutParams().height = height + pager.getPaddingTop() + pager.getPaddingBottom();
		// Always uses the display width, whatever the orientation.
		iconsScrollWidth = TomsUtil.getDisplayWidth(context) - iconsScroll.getPaddingLeft() - iconsScroll.getPaddingRight() + 1;
	}
	
	private void computeIconScroll(int scrollPos) {
		int gridWidth = icons.getMeasuredWidth();
		// Before the grid is measured, width falls back to package count times icon width. For
		// example, 8*120 = 960 against a 721 px strip gives scrollMax 239: at scroll 0 only the
		// right arrow shows, and at 239 only the left.
		if(gridWidth==0) gridWidth = stickerPackages.size()*iconAdapter.getItemWidth();
		if(iconsScrollWidth>=gridWidth) {
			//no need for scrolling
			arrowLeft.setVisibility(View.GONE);
			arrowRight.setVisibility(View.GONE);
		}
		else {
			if(scrollPos>0) {
				arrowLeft.setVisibility(View.VISIBLE);
			}
			else {
				arrowLeft.setVisibility(View.GONE);
			}
			int scrollMax = gridWidth - iconsScrollWidth;
			log(".computeIconScroll : "+scrollPos+","+scrollMax);
			if(scrollPos<scrollMax) {
				arrowRight.setVisibility(View.VISIBLE);
			}
			else {
				arrowRight.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Each page is a new StickerPackage built with its position and this fragment as target.
	 */
	private class TabAdapter extends FragmentStatePagerAdapter {
		public TabAdapter(FragmentManager fm) {
	    	super(fm);
	    }
	    @Override
	    public Fragment getItem(int position) {
	    	Fragment fragment = new Fragment();
	    	Bundle args = new Bundle();
	    	args.putInt("position", position);
	    	fragment = Fragment.instantiate(context,StickerPackage.class.getName(),args);
	    	fragment.setTargetFragment(getThis(),1);
	    	return fragment;
	    }
		@Override
		public int getCount() {
			return stickerPackages.size();
		}
	}
	
	private ViewPager.OnPageChangeListener pageChange = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// If the selected icon lies past either edge of the visible strip, the strip scrolls
			// by 1.5 icon widths. For example, with 120 px icons, position 6 ends at 840 > 721, so
			// it scrolls right by 180.
			icons.setItemChecked(position, true);
			int iconEnd = iconAdapter.getItemWidth() * (position+1);
			int iconStart = iconAdapter.getItemWidth() * position;
			if(iconEnd>(iconsScrollWidth+iconsScroll.getScrollX())) {
				iconsScroll.smoothScrollBy(Math.round(iconAdapter.getItemWidth()*1.5f), 0);
			}
			else if(iconStart<iconsScroll.getScrollX()) {
				iconsScroll.smoothScrollBy(-Math.round(iconAdapter.getItemWidth()*1.5f), 0);
			}
			onPackageSelected(position);
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	private AdapterView.OnItemClickListener iconClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			log(".onItemClick : " + position);
			// Replaces the child fragment in the container with the tapped package.
			setStickerPage(position);
			onPackageSelected(position);
		}
	};
	
	private void onPackageSelected(int position) {
	}
	
	/**
	 * Position 0 is recents, and n ≥ 1 is "PL" entry n-1, matching the order of stickerPackages.
	 */
	private void setStickerPage(int packagePos) {
		Bundle args = new Bundle();
		args.putInt("position", packagePos);
		addChildFragment(R.id.sticker_packages2, StickerPackage.class,args);
	}
	
	/**
	 * Both moves stay within 0 to size-1 and do nothing before the view exists.
	 */
	public void prev() {
		if(pager!=null) {
			if(pager.getCurrentItem()>0) {
				pager.setCurrentItem(pager.getCurrentItem()-1);
			}
		}
	}
	
	public void next() {
		if(pager!=null) {
			if(pager.getCurrentItem()<(stickerPackages.size()-1)) {
				pager.setCurrentItem(pager.getCurrentItem()+1);
			}
		}
	}
	
	@SuppressLint("DefaultLocale")
	private void setStickerPackages() {
		log(".setStickerPackages");
		try {
			// Recording "ST" first means a later getStickers with the same data skips the request.
			// A missing "ST" throws, and the exception is logged.
			STICKERS_TIME = STICKERS.getLong("ST"); 
			stickerPackages.clear();
			// The placeholder keeps indexes aligned, so list index n maps to "PL" entry n-1.
			stickerPackages.add(""); //recents
			packageRestricted.clear();
			JSONArray packages = STICKERS.getJSONArray("PL");
			for(int i=0;i<packages.length();i++) {
				JSONObject pkg = packages.getJSONObject(i);
				String type = pkg.getString("PT");
				if(type!=null) {
					// "V" packages need VIP and "P" packages need premium. Any other type is never
					// restricted.
					if(type.equals("V") && !TomsManager.vip()) {
						packageRestricted.add(pkg.getString("PI")); 
					}
					if(type.equals("P") && !TomsManager.premium()) {
						packageRestricted.add(pkg.getString("PI")); 
					}
				}
				stickerPackages.add(pkg.getString("PI"));
			}
			
			// The bar opens on the recent page.
			setStickerPage(0);
			
			iconAdapter = new StickerIconAdapter(activity,stickerPackages);
			icons.setAdapter(iconAdapter);
			// One column per package, with the width set to icon width times count, so all icons
			// sit in a single row inside the horizontal scroll view.
			icons.setNumColumns(stickerPackages.size());
			icons.setOnItemClickListener(iconClick);
			icons.setItemChecked(0, true);
			icons.setColumnWidth(iconAdapter.getItemWidth());
			icons.getLayoutParams().width = iconAdapter.getItemWidth() * stickerPackages.size();
			computeIconScroll(iconsScroll.getScrollX());
			
		}
		catch(Exception e) {
			log(".setStickerPackages",e);
		}
	}
	
	/**
	 * Takes a 1-based page position. Position 0, out-of-range positions and any other failure all
	 * return null.
	 */
	public static String getPackageId(int pos) {
		try {
			return STICKERS.getJSONArray("PL").getJSONObject(pos-1).getString("PI");
		}
		catch(Exception e) {}
		return null;
	}
	
}

/*
 * Builds the app's side navigation menu from a menu resource and turns taps on it into screen
 * changes in the attached Main activity. Top-level items go in a list through NaviAdapter, and any
 * submenu is shown as a grid inside its parent row through NaviAdapter2. Both adapters select
 * items by condensed title and call setPosition, which opens a link or shop for two special names
 * and otherwise looks the title up in activityClasses and calls Main.goMenu. The activity, both
 * adapters and the cached profile thumbnail are static, so notifyMenuChanged and the thumbnail
 * callback can reach them without a fragment instance; onAttach must run before init because init
 * reads the activity.
 */
package net.pelvador.act;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.pelvador.R;
import net.pelvador.act.account.MyProfile;
import net.pelvador.act.board.FreeBoard;
import net.pelvador.act.entertainments.IdealMatch;
import net.pelvador.act.entertainments.Webtoon;
import net.pelvador.act.meetings.GFenceList;
import net.pelvador.act.members.Contacts1;
import net.pelvador.act.members.Contacts2;
import net.pelvador.act.members.Contacts3;
import net.pelvador.act.members.MemberList;
import net.pelvador.act.members.Visitors;
import net.pelvador.act.members.WeeklyStar;
import net.pelvador.act.messages.ChatList;
import net.pelvador.act.messages.GChannelList;
import net.pelvador.act.settings.Settings;
import net.pelvador.act.settings.StealthMode;
import net.pelvador.act.shop.BigDeal;
import net.pelvador.ad.AdManager;
import net.pelvador.adpt.MenuAdapter;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;

public class Navigation extends Fragment {
	public static final String MENU_POSITION_MYPROFILE = "MyProfile";
	public static final String MENU_POSITION_MEMBERS_NEARBY = "MemberList";
	public static final String MENU_POSITION_GFENCES = "GFenceList";
	public static final String MENU_POSITION_GCHAT = "GChannelList";
	public static final String MENU_POSITION_MESSAGES = "ChatList";
	public static final String MENU_POSITION_IDEAL_MATCH = "IdealMatch";
	public static final String MENU_POSITION_VISITORS = "Visitors";
	public static final String MENU_POSITION_CONTACTS1 = "Contacts1";
	public static final String MENU_POSITION_CONTACTS2 = "Contacts2";
	public static final String MENU_POSITION_CONTACTS3 = "Contacts3";
	public static final String MENU_POSITION_SETTINGS = "Settings";
	public static final String MENU_POSITION_WEBTOON = "Webtoon";
	public static final String MENU_POSITION_DEAL = "BigDeal";
	public static final String MENU_POSITION_WEEKLYSTAR = "WeeklyStar";
	public static final String MENU_POSITION_COUPONS = "GCouponList";
	public static final String MENU_POSITION_FREEBOARD = "FreeBoard";
	public static final String MENU_POSITION_SAFETALK = "SafetalkList";
	public static final String MENU_POSITION_SHOPPING = "Shopping";

	/**
	 * Set in onAttach and cleared in onDetach, so static callers check it for null before using
	 * it.
	 */
	private static Main activity;
	private static NaviAdapter adapter;
	/**
	 * Replaced each time a row with a submenu is bound, so it always refers to the grid adapter of
	 * the most recently bound submenu row.
	 */
	private static NaviAdapter2 adapter2;

	private ListView list;
	/**
	 * A menu entry navigates only when its condensed title equals the simple name of one of the
	 * classes put here by init.
	 */
	private static HashMap<String, Class<?>> activityClasses = new HashMap<String, Class<?>>();
	/**
	 * Maps each condensed title to its position in the flattened menu, where each submenu's items
	 * follow their parent; with item 0 plain and item 1 holding two subitems, the positions are 0,
	 * 1, 2 and 3.
	 */
	private static HashMap<String, Integer> activityIndexes = new HashMap<String, Integer>();
	private static BitmapDrawable myThumb;
	/**
	 * getView runs again and again for the profile row, so this flag keeps a second load from
	 * starting while one is still running.
	 */
	private static boolean loadingThumb;

	@Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);
		activity = (Main)_activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The activity and the top-level adapter are dropped. setPosition then logs instead of navigating until
		// onCreateView builds a new one.
		adapter = null;
		activity = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.menu, container, false);

		// When Main is not active, the inflated layout is returned without a list adapter, and the
		// static adapter keeps whatever value it had.
		if (Main.active) {
			list = (ListView)v.findViewById(R.id.menu);
			init();
			list.setAdapter(adapter);
		}

		return v;
	}

	public void init() {
		Menu menu = MenuAdapter.getMenuInstance(activity.getBaseContext());
		getActivity().getMenuInflater().inflate(R.menu.menu, menu);

		adapter = new NaviAdapter(activity.getBaseContext(), R.layout.menu_item, menu);

		// Titles are collected depth-first, parents before their subitems, to match the flattening
		// that activityIndexes records.
		ArrayList<String> titles = new ArrayList<String>();

		for (int i=0; i<menu.size(); i++) {
			titles.add(menu.getItem(i).getTitleCondensed().toString());

			if (menu.getItem(i).hasSubMenu()) {
				SubMenu menu2 = menu.getItem(i).getSubMenu(); 

				for (int i2=0; i2<menu2.size(); i2++) {
					titles.add(menu2.getItem(i2).getTitleCondensed().toString());
				}
			}
		}

		@SuppressWarnings("rawtypes")
		Class[] classes = {MyProfile.class, MemberList.class, GFenceList.class, GChannelList.class, ChatList.class, IdealMatch.class, MyProfile.class,
			Visitors.class, Contacts1.class, Contacts2.class, Contacts3.class, Settings.class, Webtoon.class, BigDeal.class, WeeklyStar.class, FreeBoard.class};
		// The maps are static, so calling init again overwrites the same keys instead of adding
		// new entries.
		for (int i=0; i<classes.length; i++) {
			activityClasses.put(classes[i].getSimpleName(), classes[i]);
		}

		for (int i=0; i<titles.size(); i++) {
			activityIndexes.put(titles.get(i), i);
		}
	}

	private class NaviAdapter extends MenuAdapter {
		protected Context context;
		/**
		 * Empty at first, so no row matches and none is drawn selected until setPosition or update
		 * sets a title.
		 */
		protected String selectedName = "";

		public NaviAdapter(Context context, int layout, Menu menu) {
			super(context, layout, menu);
			this.context = context;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListItemViewHolder holder;

			if (view == null) {
				view = inflater.inflate(layout, parent, false);
				holder = new ListItemViewHolder();
				holder.button = (Button)view.findViewById(R.id.menu_item);
				holder.badge = (Button)view.findViewById(R.id.menu_badge);
				holder.level = (ImageView)view.findViewById(R.id.menu_level);
				holder.ghost = (ImageView)view.findViewById(R.id.menu_ghost);
				holder.menu2 = (GridView)view.findViewById(R.id.menu_2);

				// The text button navigates through setPosition with its tag, while the ghost icon
				// goes to the fragment's own listener.
				holder.button.setOnClickListener(clickListener);
				holder.ghost.setOnClickListener(click);
				view.setTag(holder);
			} else {
				holder = (ListItemViewHolder)view.getTag();
			}

			MenuItem menu = getItem(position);
			String name = menu.getTitleCondensed().toString();

			// Recycled rows may still show the level icon or grid from an earlier row, so both are
			// hidden before this row decides whether it needs them.
			holder.level.setVisibility(View.GONE);
			holder.menu2.setVisibility(View.GONE);

			// The profile row shows the cached thumbnail, or starts loading one and is redrawn
			// when the load completes.
			if (menu.getItemId() == R.id.navi0) {
				if (myThumb != null) {
					holder.button.setCompoundDrawablesWithIntrinsicBounds(myThumb, null, null, null);
				} else {
					loadMyThumb(holder.button);
				}

				if (TomsManager.me.level > 0) {
					holder.level.setVisibility(View.VISIBLE);
					// The level plus 100, minus its first digit, gives a two-digit suffix for
					// levels 1 to 99: level 7 gives "107", then "07".
					holder.level.setImageResource(context.getResources().getIdentifier("a003_001_myprofile_icon" + Integer.toString(TomsManager.me.level + 100).substring(1), "drawable",  context.getPackageName()));
				}

				((View)holder.button.getParent()).setBackgroundColor(Color.parseColor("#3c3c3c"));
			} else {
				holder.button.setCompoundDrawablesWithIntrinsicBounds(menu.getIcon(), null, null, null);
				((View)holder.button.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			}

			if (menu.hasSubMenu()) {
				// A fresh grid adapter is made on every bind and copies the current selection, so
				// the grid highlights the same title as the list.
				adapter2 = new NaviAdapter2(context, R.layout.menu_item2, menu.getSubMenu());
				adapter2.selectedName = selectedName;
				holder.menu2.setVisibility(View.VISIBLE);
				holder.menu2.setAdapter(adapter2);
			}

			holder.button.setText(menu.getTitle());
			holder.button.setTag(name);
			holder.button.setSelected(selectedName.equals(name));

			setBadge(name, holder.badge);

			// The ghost icon appears only in the first row and is drawn selected only when ghost
			// mode is on and vip() is true.
			holder.ghost.setVisibility((position == 0 ? View.VISIBLE : View.GONE));
			holder.ghost.setSelected(TomsManager.me.ghostMode && TomsManager.vip());

			return view;
		}

		protected class ListItemViewHolder {
			Button button;
			Button badge;
			ImageView level;
			ImageView ghost;
			GridView menu2;
			View hDivider;
		}

		protected View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = v.getTag().toString();
				setPosition(name);
			}
		};

		public void setPosition(String name) {
			setPosition(name, null);
		}

		/**
		 * Two names skip selection entirely: the deal opens a browser intent and shopping goes to
		 * AdManager. Every other name becomes the selection.
		 */
		public void setPosition(String name, Bundle extras) {
			Navigation.log(".setPosition : "+ name);

			if (name.equals(MENU_POSITION_DEAL)) {
				Intent deal = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example?TOKEN="+ TomsManager.WEB_TOKEN));

				try {
					// Below API 20 the intent is pinned to Chrome if it is installed; if the check
					// throws, the intent still goes to the default handler.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
						if (TomsUtil.installed(context, "com.android.chrome")) {
							deal.setPackage("com.android.chrome");
						}
					}
				} catch (Exception e) {
					
				}

				activity.startActivity(deal);
			} else if (name.equals(MENU_POSITION_SHOPPING)) {
				AdManager.goShopping(activity);
			} else {
				// The selection is stored even when no class is mapped, so the row highlights
				// without the screen changing.
				this.selectedName = name;

				if (name != null && activityClasses.get(name) != null) {
					activity.goMenu(activityClasses.get(name), extras);
				}

				notifyDataSetChanged();

				// Each adapter pushes the new selection to the other kind through update. A
				// top-level click refreshes the latest grid, and a grid click refreshes the
				// top-level list.
				if (adapter2 != null && !this.getClass().getSimpleName().equals("NaviAdapter2")) {
					adapter2.update(name);
				}

				if (adapter != null && !this.getClass().getSimpleName().equals("NaviAdapter")) {
					adapter.update(name);
				}
			}
		}

		/**
		 * Only stores the selection and redraws, without navigating or notifying the other
		 * adapter, so the two adapters never call each other in a loop.
		 */
		protected void update(String name) {
			Navigation.log(".update : "+ name);

			this.selectedName = name;
			notifyDataSetChanged();
		}

		/**
		 * Messages, visitors and contacts 1 and 3 show their count, so three new messages show
		 * "3". GFences and ideal match only make the badge visible. A zero count or any other name
		 * hides it.
		 */
		protected void setBadge(String name, Button button) {
			if (name.equals(MENU_POSITION_MESSAGES)) {
				if (TomsManager.newMessageCount > 0) {
					button.setVisibility(View.VISIBLE);
					button.setText(Integer.toString(TomsManager.newMessageCount));
					return;
				}
			} else if (name.equals(MENU_POSITION_VISITORS)) {
				if (TomsManager.newVisitorCount > 0) {
					button.setVisibility(View.VISIBLE);
					button.setText(Integer.toString(TomsManager.newVisitorCount));
					return;
				}
			} else if (name.equals(MENU_POSITION_CONTACTS1)) {
				if (TomsManager.newContact1Count > 0) {
					button.setVisibility(View.VISIBLE);
					button.setText(Integer.toString(TomsManager.newContact1Count));
					return;
				}
			} else if (name.equals(MENU_POSITION_CONTACTS3)) {
				if (TomsManager.newContact3Count > 0) {
					button.setVisibility(View.VISIBLE);
					button.setText(Integer.toString(TomsManager.newContact3Count));
					return;
				}
			} else if (name.equals(MENU_POSITION_GFENCES)) {
				if (TomsManager.newGFenceCount > 0) {
					button.setVisibility(View.VISIBLE);
					return;
				}
			} else if (name.equals(MENU_POSITION_IDEAL_MATCH)) {
				if (TomsManager.newIdealMatch > 0) {
					button.setVisibility(View.VISIBLE);
					return;
				}
			}

			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws submenu items as grid cells with the icon above the text, reusing the parent's click,
	 * selection and badge logic.
	 */
	private class NaviAdapter2 extends NaviAdapter {
		public NaviAdapter2(Context context, int layout, Menu menu) {
			super(context, layout, menu);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListItemViewHolder holder;

			if (view == null) {
				view = inflater.inflate(layout, parent, false);
				holder = new ListItemViewHolder();
				holder.button = (Button)view.findViewById(R.id.menu_item);
				holder.badge = (Button)view.findViewById(R.id.menu_badge);

				holder.button.setOnClickListener(clickListener);

				holder.hDivider = view.findViewById(R.id.menu_divider);
				view.setTag(holder);
			} else {
				holder = (ListItemViewHolder)view.getTag();
			}

			MenuItem menu = getItem(position);
			String name = menu.getTitleCondensed().toString();

			holder.button.setCompoundDrawablesWithIntrinsicBounds(null, menu.getIcon(), null, null);
			holder.button.setText(menu.getTitle());
			holder.button.setTag(name);
			holder.button.setSelected(selectedName.equals(name));

			// Hides the divider on every third cell (positions 2, 5, 8 and so on).
			if (position % 3 == 2) {
				holder.hDivider.setVisibility(View.GONE);
			} else {
				holder.hDivider.setVisibility(View.VISIBLE);
			}

			setBadge(name, holder.badge);

		      holder.badge.setBackgroundResource(R.drawable.a000_icon20);
		      int padding = TomsUtil.getDimenPixel(context, R.dimen.menu_drawable_padding);

			if (name.equals("Webtoon")) {
				holder.button.setText(null);
				// The Webtoon cell loses its text, and its icon gets twice the padding as negative
				// spacing; a padding of 8 pixels gives -16.
				holder.button.setCompoundDrawablePadding(-padding * 2);
			} else {
				holder.button.setCompoundDrawablePadding(padding);
				holder.button.setBackgroundDrawable(null);
			}
			
			return view;
		}
	}

	public void setPosition(String name) {
		setPosition(name, null);
	}

	/**
	 * Goes through the static top-level adapter, so after onDetach, or before any view is built,
	 * it only logs.
	 */
	public void setPosition(String name, Bundle extras) {
		if (adapter != null) {
			adapter.setPosition(name, extras);
		} else {
			log(".setPosition : adapter is null");
		}
	}

	/**
	 * Returns -1 only for a null name; any other name gives whatever activityIndexes holds for it.
	 */
	protected Integer getActivityIndex(String name) {
		Integer result = -1;

		if (name != null) {
			result = activityIndexes.get(name);
		}

		return result;
	}

	/**
	 * Clearing the cached thumbnail makes the next bind of the profile row load it again, which
	 * picks up a changed photo.
	 */
	public static void notifyMenuChanged() {
		myThumb = null;

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (activity != null) {
			activity.setBadge();
		}
	}

	private void loadMyThumb(final Button button) {
		if (loadingThumb) {
			return;
		}
		loadingThumb = true;

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;

				// Any failure leaves the bitmap null, so no thumbnail is cached and a later bind
				// tries again.
				try {
					int size = TomsUtil.getDimenPixel(activity, R.dimen.pixel_40);
					bitmap = TomsManager.getImageManager().getProfileThumb(TomsManager.me.email, TomsManager.me.photo, size, 0);
				} catch (Exception e) {

				}
	
				return bitmap;
			}

			@Override
			public void onPostExecute(Bitmap bitmap) {
				// Reset before the checks, so a failed or discarded load does not block the next
				// attempt.
				loadingThumb = false;

				if (bitmap != null && button != null && activity != null) {
					myThumb = new BitmapDrawable(activity.getResources(), bitmap);
					DisplayMetrics metrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Targeting the display density scales the thumbnail to match the screen
					// instead of the bitmap's default density.
					myThumb.setTargetDensity(metrics);
					// The profile row picks up the cached thumbnail when it rebinds.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}.execute();
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.menu_ghost) {
				activity.goMenu(StealthMode.class);
			}
		}
	};

	/**
	 * Logs only when showLogs is set, while the two-argument form logs every time.
	 */
	protected static void log(String message) {
		if (TomsManager.showLogs) TomsLog.log(Navigation.class, message);
	}

	@SuppressWarnings("unused")
    protected static void log(String message, Throwable e) {
		TomsLog.log(Navigation.class, message, e);
	}
}

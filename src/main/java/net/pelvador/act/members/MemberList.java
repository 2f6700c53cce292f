/*
 * Shows a paged grid of members fetched from the session server, with quick-search toggles, a sort
 * radio group, a country picker, a today's-match banner and a group-channel preview. Every filter
 * change funnels into refreshMembers, which resets the paging counters and calls reqMembers. The
 * reply arrives on handler, which appends members to the adapter and advances count. The adapter's
 * slide listener asks for the next page or a full reload. count and batchCount together gate
 * paging, so scrolling does not send a second page request while one is still pending.
 */
package net.pelvador.act.members;

import android.Manifest.permission;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

import net.pelvador.R;
import net.pelvador.act.MainLayer;
import net.pelvador.act.billing.BillingSelfAD;
import net.pelvador.act.meetings.GFenceInfo;
import net.pelvador.act.messages.GChannelRoom;
import net.pelvador.ad.EventManager;
import net.pelvador.adpt.MemberAdapter;
import net.pelvador.adpt.MenuAdapter;
import net.pelvador.adpt.TomsListAdapter;
import net.pelvador.app.MemberFilter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.msg.GChannelManager;
import net.pelvador.msg.Msg;
import net.pelvador.net.SesData;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberList extends TomsFragment {
	
	/**
	 * Static, so it outlives this fragment; it is read when the view is built, and the banner
	 * click clears it so a rebuilt view no longer shows the match.
	 */
	public static TomsMember todaysMember;
	
	private final int TAB_POPULAR = 0;
	private final int TAB_NEAR = 1;
	private final int REQ_MEMBER_COUNT = 20; // Request 20 members at a time
	/**
	 * Recomputed by getThumbWidth from the screen orientation; THUMB_PX_SIZE is the thumbnail edge
	 * derived from it.
	 */
	private int NUM_COLUMNS = 4;
	private int THUMB_PX_SIZE;
	
	private Menu countries;
	private MenuAdapter adapter2;
	private MemberAdapter adapter;
	
	private GridView list; 
	
	private RelativeLayout todaysMatch, quicksearchCountry;
	private PhotoView todaysMatchPhoto;
	private ImageView todaysMatchLogo;
	private Animation fadein, fadeout;
	private CheckBox quicksearchOnline, quicksearchVideo, quicksearchSelfie;
	private RadioGroup quicksearchSort;
	private LinearLayout weeklystar;
	private ImageView weeklystarClose;
	
	/**
	 * Members received since the last refresh; it is also sent as the start offset SC, so it
	 * doubles as the paging cursor, and a value of 0 marks that the next reply is the first page.
	 */
	private Integer count = 0;
	private int batchCount = 0; // Number of batches of data that have been requested
	private boolean searchOnline = false;
	private boolean searchVideo = false;
	private boolean searchSelfie = false;
	private boolean searchFlag = false;
	/**
	 * Sort code taken from the tag of the checked radio in quicksearchSort; it is sent as ST and
	 * compared with the ST echoed in replies.
	 */
	private String searchSort = "P";
	/**
	 * Condensed title of the chosen country menu item; it is sent as CC only when non-empty.
	 */
	private String searchCountry = "";
	/**
	 * Position given to refreshMembers(MarkerOptions); it is sent as LA/LO and handed back to
	 * QuickSearchMap as "position".
	 */
	private MarkerOptions searchLocation = null;
	
	private ImageView progress;
	
	private LinearLayout countryPop;
	private ImageButton countryEarth, countryClose;
	private ListView countryList;
	
	private View gchannelBg;
	private TextView gchannelName, gchannelMsg;
	
	private TomsSettings settings;
	private MemberFilter filter;
	
	private TomsAlert alertSelfie, tooltip;
	
	/**
	 * Set in onDestroy so that onDetachChild stops re-registering handler with GChannelManager
	 * after teardown.
	 */
	private boolean detached = false;
	
	// Animation end listener
	private Animation.AnimationListener inListener = new Animation.AnimationListener() {

		// Each fade-in end starts the fade-out and outListener does the reverse, so the logo
		// pulses for as long as the banner is shown; onCreateView starts the loop with
		// setAnimation(fadeout).
		@Override
		public void onAnimationEnd(Animation animation) {
			todaysMatchLogo.setAnimation(fadeout);
			fadeout.start();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
		
	};
	
	private Animation.AnimationListener outListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			todaysMatchLogo.setAnimation(fadein);
			fadein.start();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
		
	};
	
	// OnClickListener
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener is shared by the checkboxes, banners, country popup, map button and
			// alertSelfie's positive button, with each case keyed by view id; every quick-search
			// toggle restarts paging through refreshMembers.
			switch(v.getId()) {
			case R.id.quicksearch_online:
				searchOnline = ((CheckBox)v).isChecked();
				refreshMembers();
				break;
			case R.id.quicksearch_video:
				searchVideo = ((CheckBox)v).isChecked();
				refreshMembers();
				break;
			case R.id.quicksearch_selfie:
				// Selfie filtering is refused while the user has no selfie: the box is unchecked
				// again, searchSelfie keeps its old value, and the alert offers MyProfile instead.
				if(TomsUtil.isNullOrEmpty(TomsManager.me.selfie)) {
					((CheckBox)v).setChecked(false);
					alertSelfie.show();
				} else {
					searchSelfie = ((CheckBox)v).isChecked();
					refreshMembers();
				}
				break;
			case R.id.todays_match:
				// Opening today's match clears the static todaysMember and swaps the banner for
				// the country bar, so the match is offered only once.
				if(todaysMember != null) {
					final Bundle b = new Bundle();
					b.putString("email", todaysMember.email);
					goFragment(Profile.class, b);
					todaysMember = null;
					todaysMatch.setVisibility(View.GONE);
					quicksearchCountry.setVisibility(View.VISIBLE);
					
				}
				break;
			case R.id.h_members_map:
				goQuickSearchMap();
				break;
			case R.id.gchannel_bg:				
				Bundle b = new Bundle();
				b.putLong("id", GChannelManager.getChannel());
				goFragment(GChannelRoom.class, b);
				break;
			case R.id.weeklystar:
				goFragment(WeeklyStar.class);
				weeklystar.setVisibility(View.GONE);
				break;
			case R.id.weeklystar_close:
				weeklystar.setVisibility(View.GONE);
				break;
			// onCreateView gives alertSelfie this listener as its positive listener, so this case
			// closes that alert.
			case R.id.alert_ok:
				alertSelfie.dismiss();
				activity.goMenu("MyProfile");
				break;
			case R.id.country_earth:
				if (countryPop.isShown()) {
					countryPop.setVisibility(View.GONE);
				} else {
					countryPop.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.country_close:
				countryPop.setVisibility(View.GONE);
				break;
			case R.id.ad_me:				
				goFragment(BillingSelfAD.class);
				break;
			}
		}
		
	};
	
	private AdapterView.OnItemClickListener countryClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,
				long id)
		{
			// The condensed title of the tapped menu item serves as the country code;
			// refreshMembers also hides the popup again.
			MenuItem mi = countries.getItem(pos);				
			searchCountry = mi.getTitleCondensed().toString();
			refreshMembers();
		}
	};
	
	// Item click listener
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			TomsMember mem = (TomsMember)parent.getItemAtPosition(pos);
			Bundle b = new Bundle();
			b.putString("email", mem.email);
			
			// Ad rows (M) open billing, and F and G rows open the fence with targetId. The user's own
			// row goes to MyProfile rather than Profile.
			if(mem.type.equals("M")) {
				goFragment(BillingSelfAD.class);
			} else if (mem.type.equals("F")) {
				b.putLong("id", mem.targetId);
				goFragment(GFenceInfo.class, b);
			} else if (mem.type.equals("G")) {
				b.putLong("id", mem.targetId);
				goFragment(GFenceInfo.class, b);
			} else if (mem.email.equals(TomsManager.me.email)) {
				activity.goMenu("MyProfile");
			} else {
				goFragment(Profile.class, b);
			}
			
		}
		
	};
	
	// Tab change listener
	private RadioGroup.OnCheckedChangeListener tab = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup g, int id) {			
			if(g.getId() == R.id.quicksearch_sort) {
				// The sort code is the tag of the newly checked radio, so every radio in the group
				// needs a tag; the performClick calls in onCreateView and
				// refreshMembers(MarkerOptions) reload through here.
				searchSort = g.findViewById(id).getTag().toString();
				refreshMembers();
			}
		}
		
	};
	
	/**
	 * The adapter calls list() when more rows are wanted and refresh() for a full reload, and
	 * getListView hands it the grid.
	 */
	private TomsListAdapter.OnSlideListener slide = new TomsListAdapter.OnSlideListener() {

		@Override
		public void list() {
			reqMembers();
		}

		@Override
		public void refresh() {
			refreshMembers();
		}

		@Override
		public AbsListView getListView() {
			return list;
		}
		
	};
	
	private PhotoView.OnLoadListener photoLoad = new PhotoView.OnLoadListener() {

		@Override
		public void OnLoad(PhotoView view, Bitmap bitmap, Object tag) {
			// The bitmap is blurred into the view only while the view still carries the tag it was
			// loaded for, so a grid cell rebound to another member is not given this photo.
			if(view != null && view.getTag() != null) {
				if(tag != null && view.getTag().toString().equals(tag.toString())) {
					if(bitmap != null) {
						if(view != null && view.getTag() != null) {
							if(tag != null && view.getTag().toString().equals(tag.toString())) {									
								Blurry.with(context).from(bitmap).into(view);	
							} else bitmap.recycle();
						}
					}
				}
			}
		}
		
	};
	
	// Message handler
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message m) {
			// The spinner is dismissed for every message, channel messages included.
			dismissProgress();
			
			try {
				if(m.what == SesData.RES_CODE_MEMBERS_NEARBY) {	
					log(".handler : " + m);
					SesData data = (SesData)m.obj;
					
					// RT 0 is the success code; any other code leaves the rows as they are but
					// still hides the progress layer.
					if (data.getRT() == 0) {
						// Ignore responses for a sort order that is no longer selected
						if(data.has("ST") && data.getBodyString("ST").equals(searchSort) == false) {
							return;
						}
						
						// count is 0 only for the first page after refreshMembers, so the old rows
						// are cleared here rather than at request time and stay visible until the
						// reply arrives.
						if(count == 0) {
							adapter.clear();
							
							// Enable photo blur effect
							if(searchSort.equals("S") && TomsUtil.isNullOrEmpty(TomsManager.me.selfie))
								adapter.setOnPhotoLoadListener(photoLoad);
							else adapter.setOnPhotoLoadListener(null);
						}
						
						// Add new members to end of list
						JSONArray members = data.getBodyArray("ML");
		
						if(members != null && members.length() > 0) {
							for (int i = 0; i < members.length(); i++) {
								JSONObject json = members.getJSONObject(i);
								// EM is the member's email, which serves as its identity; fromData
								// fills in the remaining fields.
								TomsMember mem = new TomsMember(json.getString("EM"));
								mem.fromData(json);
								adapter.add(mem);							
								count += 1;
							}
							
							// These are equal only on a first page: count 0 plus 20 rows gives 20
							// == 20, so the grid jumps to the top just after a refresh but not
							// while paging.
							if(count == members.length()) {
								list.smoothScrollToPosition(0);
							}
							
							adapter.notifyDataSetChanged();
						} 
					}
					
					progress.clearAnimation();
					((View) progress.getParent()).setVisibility(View.GONE);
				} else if(m.what == SesData.RES_CODE_GCHANNEL_MSG_RECEIVE) {					
					// Channel messages reach this same handler because onCreateView registers it
					// with GChannelManager.
					Msg msg = (Msg)m.obj;
					setChannelMsg(msg);
				}
			} catch(Exception e) { log(".handler : ", e); }
		}
		
	};
	
	// Inflate view
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup parent) {
		View v = inflater.inflate(R.layout.members_nearby, parent, true);
		
		setTitle(R.string.title_members);
		
		settings = TomsManager.getSettings();
		
		alertSelfie = new TomsAlert(activity, R.layout.toms_alert_2);
		alertSelfie.setTitle(R.string.msg_members_selfie_title);
		alertSelfie.setMessage(R.string.msg_members_selfie);
		alertSelfie.setPositiveButtonText(R.string.btn_myprofile_selfie);
		alertSelfie.setOnPositiveListener(click);
		
		tooltip = new TomsAlert(activity, R.layout.tooltip);
		
		// Show the pending tooltip once, at the top of the screen
		if(TomsUtil.isNullOrEmpty(TomsManager.tooltipContent) == false) {
			WindowManager.LayoutParams wmlp = tooltip.getWindow().getAttributes();
			wmlp.gravity = Gravity.TOP;
			tooltip.getWindow().setAttributes(wmlp);		
			
			tooltip.setTitle(TomsManager.tooltipTitle);
			tooltip.setMessage(TomsManager.tooltipContent);
			tooltip.show();
			// Cleared after showing, so the tooltip does not reappear when the view is rebuilt.
			TomsManager.tooltipContent = null;
		}
		
		progress = (ImageView)v.findViewById(R.id.progress);
		
		// Prepare group list to display nearby members
		list = (GridView)v.findViewById(R.id.nearby);
		todaysMatch = (RelativeLayout)v.findViewById(R.id.todays_match);
		todaysMatchPhoto = (PhotoView)v.findViewById(R.id.todays_match_photo);
		todaysMatchLogo = (ImageView)v.findViewById(R.id.todays_match_photo_1);
		quicksearchOnline = (CheckBox)v.findViewById(R.id.quicksearch_online);
		quicksearchVideo = (CheckBox)v.findViewById(R.id.quicksearch_video);
		quicksearchSelfie = (CheckBox)v.findViewById(R.id.quicksearch_selfie);
		quicksearchSort = (RadioGroup)v.findViewById(R.id.quicksearch_sort);
		gchannelBg = v.findViewById(R.id.gchannel_bg);
		gchannelName = (TextView)v.findViewById(R.id.gchannel_name);
		gchannelMsg = (TextView)v.findViewById(R.id.gchannel_msg);
		weeklystar = (LinearLayout)v.findViewById(R.id.weeklystar);
		weeklystarClose = (ImageView)v.findViewById(R.id.weeklystar_close);
		quicksearchCountry = (RelativeLayout)v.findViewById(R.id.quicksearch_country);
		
		// Set click listeners
		list.setOnItemClickListener(itemClick);
		quicksearchOnline.setOnClickListener(click);
		quicksearchVideo.setOnClickListener(click);
		quicksearchSelfie.setOnClickListener(click);
		todaysMatch.setOnClickListener(click);
		// The map button belongs to the activity, not to this layout.
		activity.membersMap.setOnClickListener(click);
		quicksearchSort.setOnCheckedChangeListener(tab);
		gchannelBg.setOnClickListener(click);
		weeklystar.setOnClickListener(click);
		weeklystarClose.setOnClickListener(click);
		
		// This must run before any refresh, because refreshMembers hides countryPop.
		initCountry(v);
		
		// Initialize adapter for group list to display nearby members
		adapter = new MemberAdapter(activity, null);

		// This needs both list and adapter set, since it changes the grid columns and the
		// adapter's thumbnail size.
		getThumbWidth();
		
		adapter.setOnSlideListener(slide);
		list.setAdapter(adapter);
		
		// Set channel message listener
		GChannelManager.setReceiver(handler, getClass());
		
		// With no channel, the preview is hidden, and toggleGChannel(false) also stores false in
		// the GchannelPopup setting.
		if(GChannelManager.getChannel() == 0)
			toggleGChannel(false);
		
		// Loading the saved filter before the first sort click makes it part of the very first
		// request.
		if(settings.getBoolean(TomsSettings.SettingKey.PersistSearchFilter))
			loadSearchFilter2();
			
		setChannelMsg(null);
		
		// Select the first sort tab
		quicksearchSort.getChildAt(0).performClick();
		
		// Add today's match
		if(todaysMember != null) {
			TomsManager.getImageManager().getProfileThumb(todaysMember.email, 
					todaysMember.photo, todaysMatchPhoto, 
					TomsUtil.getDimenPixel(context, R.dimen.pixel_164), 
					TomsUtil.getDimenPixel(context, R.dimen.pixel_100));
			todaysMatch.setVisibility(View.VISIBLE);
			
			// The animations are created only when a match is shown, so the fade listeners run
			// only while the banner is visible.
			fadeout = AnimationUtils.loadAnimation(context, R.anim.todays_match_out);
			fadein = AnimationUtils.loadAnimation(context, R.anim.todays_match_in);
			fadeout.setAnimationListener(outListener);
			fadein.setAnimationListener(inListener);
			todaysMatchLogo.setAnimation(fadeout);
		} else quicksearchCountry.setVisibility(View.VISIBLE);
		
		Bundle b = getArguments();
		
		// Arguments carrying an email open that profile straight away; otherwise a positive
		// mainEvent opens MainLayer.
		if(b != null && b.containsKey("email")) {
			goFragment(Profile.class, b);
		} else {
			if(EventManager.mainEvent > 0)
				goFragment(MainLayer.class);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDetachChild checks detached, so once this has run it cannot re-register the handler.
		GChannelManager.setReceiver(null, getClass());
		detached =  true;
		if(alertSelfie != null) alertSelfie.dismiss();
		if(tooltip != null) tooltip.dismiss();
	}
	
	@Override
	public void onDetachChild() {
		super.onDetachChild();
		// Coming back from a child fragment re-registers handler for channel messages and
		// refreshes the preview from the stored messages.
		if(detached == false) GChannelManager.setReceiver(handler, getClass());
		setChannelMsg(null);
	}
	
	@Override
	public void onConfigurationChanged(Configuration cfg) {
		super.onConfigurationChanged(cfg);
		
		// An orientation change alters the column count and thumbnail size, so both are recomputed
		// and the grid is laid out again.
		getThumbWidth();
		list.requestLayout();
	}
	
	@Override
	public void onPermissionsResult(ArrayList<String> permissionResult, ArrayList<String> deniedList) {
		log(".onPermissionsResult");
		
		// The map opens only when none of the requested permissions was denied.
		if (deniedList.size() == 0) {
			goQuickSearchMap();
		}
	}
	
	private void getThumbWidth() {
		// Landscape shows 7 columns, portrait 4
		if (TomsUtil.getDisplayHeight(context) <  TomsUtil.getDisplayWidth(context)) NUM_COLUMNS = 7;
		else NUM_COLUMNS = 4;
		
		list.setNumColumns(NUM_COLUMNS);		
		
		int width = TomsUtil.getDisplayWidth(context);
		int pad = TomsUtil.getDimenPixel(context, R.dimen.pixel_5) * (NUM_COLUMNS + 1);
		// The spacing is one pixel_5 gap per column plus one. For example, if pixel_5 is 5 px in
		// portrait on a 1080 px screen, pad = 25 and the result is floor(1055 / 4) = 263.
		THUMB_PX_SIZE = (int)Math.round(Math.floor(1f * (width - pad) / NUM_COLUMNS));
		
		adapter.setThumbCfg(THUMB_PX_SIZE, false);
	}
	
	/**
	 * Copies the saved filter settings into a new MemberFilter; reqMembers leaves any null field
	 * out of the request.
	 */
	private void loadSearchFilter2() {
		log(".loadSearchFilter");
		filter = new MemberFilter();
		filter.age = settings.get(TomsSettings.SettingKey.Age);
		filter.weight = settings.get(TomsSettings.SettingKey.Weight);
		filter.height = settings.get(TomsSettings.SettingKey.Height);
		filter.bodyType = settings.get(TomsSettings.SettingKey.BodyType);
		filter.position = settings.get(TomsSettings.SettingKey.SexualPreference);
		filter.purpose = settings.get(TomsSettings.SettingKey.Purpose);
		filter.persist = settings.getBoolean(TomsSettings.SettingKey.PersistSearchFilter);
	}
	
	/**
	 * Reloads the saved filter, restarts paging and sets searchFlag, which changes the arguments
	 * that toggleQuickSearch passes to QuickSearch.
	 */
	public void loadSearchFilter() {
		loadSearchFilter2();
		refreshMembers();
		searchFlag = true;
	}
	
	private void toggleGChannel(boolean enabled) {	
		// With no channel, the whole preview container is hidden, whatever the value of enabled.
		if(GChannelManager.getChannel() == 0) 
			((View)gchannelBg.getParent()).setVisibility(View.GONE);
		
		if(enabled) {
			gchannelName.setVisibility(View.VISIBLE);
			gchannelMsg.setVisibility(View.VISIBLE);
			gchannelBg.setVisibility(View.VISIBLE);
		} else {
			gchannelBg.setVisibility(View.GONE);
			gchannelName.setVisibility(View.GONE);
			gchannelMsg.setVisibility(View.GONE);
		}
		
		// The chosen state is persisted as the GchannelPopup setting.
		TomsManager.getSettings().set(TomsSettings.SettingKey.GchannelPopup, enabled);
	}
	
	/**
	 * With null, this falls back to the newest stored channel message by recursing once. If no
	 * messages are stored, only the name is cleared and the message text is left as it was.
	 */
	private void setChannelMsg(Msg msg) {
		gchannelName.setText("");
		
		// 마지막으로 받은 메세지가 없으면 메세지 루프에서 한개를 뽑아 설정
		if(msg == null) {
			if(GChannelManager.channelMsgs.size() > 0) {
				msg = GChannelManager.channelMsgs.get(GChannelManager.channelMsgs.size() - 1);
				setChannelMsg(msg);
			}
		} else {
			if(msg.sender != null)
				gchannelName.setText(msg.sender.nickname);
			
			// Sticker messages, of type "S", show a fixed label instead of their body.
			if(msg.msgType.equals("S"))
				gchannelMsg.setText(TomsUtil.getString(R.string.chat_msg_sticker));
			else gchannelMsg.setText(msg.message);
		}
		
		if(msg != null) {
			if(msg.type == Msg.TYPE_PUSH) {
				gchannelMsg.setTextColor(context.getResources().getColor(R.color.txt_gchannel_layer_2));
			} else {
				gchannelMsg.setTextColor(context.getResources().getColor(R.color.txt_gchannel_layer_1));
			}
		}
	}
	
	private void initCountry(View v) {
		countryEarth = (ImageButton)v.findViewById(R.id.country_earth);
		countryList = (ListView)v.findViewById(R.id.country_list);
		countryPop = (LinearLayout)v.findViewById(R.id.country_pop);
		countryClose = (ImageButton)v.findViewById(R.id.country_close);
		countryEarth.setOnClickListener(click);
		countryClose.setOnClickListener(click);
		
		// The countries come from a menu resource, and countryClick indexes this same Menu by the
		// tapped position.
		countries = MenuAdapter.getMenu(activity, R.menu.members_country);
		adapter2 = new MenuAdapter(context, R.layout.members_country_item, countries);
		
		countryList.setAdapter(adapter2);
		countryList.setOnItemClickListener(countryClick);
	}
	
	private int getBatchCount() {		
		// Pages received so far, rounded up: 0 members gives 0, 20 gives 1, 25 gives 2.
		return (int)Math.ceil(1f * count / REQ_MEMBER_COUNT);
	}
	
	/**
	 * Requests the page that starts at count, but only when batchCount equals the pages received,
	 * which means no request is still pending.
	 */
	private void reqMembers() {
		// Skip while the previously requested batch has not arrived yet
		if (batchCount != getBatchCount()) return;
		
		// SC is the start offset, the number of members already held, and RC is the page size.
		SesData data = new SesData(SesData.REQ_CODE_MEMBERS_NEARBY);
		data.putBodyVal("SC", count);
		data.putBodyVal("RC", REQ_MEMBER_COUNT);	
		data.putBodyVal("ST", searchSort);
		
		// These filters are sent only when switched on, and the filter fields only when non-null.
		if(searchOnline) data.putBodyVal("CF", 1);
		if(searchVideo) data.putBodyVal("VE", 1);
		if(searchSelfie) data.putBodyVal("SE", 1);
		
		if(filter != null) {
			if(filter.age != null) data.putBodyVal("AG", filter.age);
			if(filter.weight != null) data.putBodyVal("WT", filter.weight);
			if(filter.height != null) data.putBodyVal("HT", filter.height);
			
			if(filter.bodyType != null) data.putBodyVal("BT", filter.bodyType);
			if(filter.position != null) data.putBodyVal("PS", filter.position);
			if(filter.purpose != null) data.putBodyVal("LF", filter.purpose);
		}
		
		if(searchLocation != null) {
			data.putBodyVal("LA", searchLocation.getPosition().latitude);
			data.putBodyVal("LO", searchLocation.getPosition().longitude);
		}
		
		if(!TomsUtil.isNullOrEmpty(searchCountry)) {
			data.putBodyVal("CC", searchCountry);
		}
		
		data.setHandler(handler);
		TomsManager.sendData(data);
		
		log(".reqMembers : " + data);
		
		// Marks one more page as pending. After a send at count 20, batchCount becomes 2. A reply
		// of 5 rows gives count 25, which rounds to 2 and allows the next page; an empty reply
		// leaves 1, which is not 2, so paging stops until a refresh.
		batchCount = getBatchCount() + 1;
	}
	
	private void refreshMembers() {
		log(".refreshNearby");
		// Resetting both counters reopens the gate in reqMembers and makes the next reply clear
		// the adapter.
		count = 0;
		batchCount = 0;
		
		((View) progress.getParent()).setVisibility(View.VISIBLE);
		progress.startAnimation(adapter.getSpinner());
		
		reqMembers();
		
		// The country bar shows only under sort "P" when no today's-match banner is pending.
		quicksearchCountry.setVisibility(((todaysMember == null && searchSort.equals("P")) ? View.VISIBLE : View.GONE));
		
		countryPop.setVisibility(View.GONE);
	}
	
	public void refreshMembers(MarkerOptions location) {
		searchLocation = location;
		
	    // A null location, or sort "N" already selected, reloads directly. Otherwise the second
	    // sort radio is clicked and the tab listener performs the reload with the new sort.
	    if (location == null || searchSort.equals("N")){
	    	refreshMembers();		
	    } else {			    		
	    	quicksearchSort.getChildAt(1).performClick();		
		}
	}
	
	public void toggleQuickSearch() {
		// QuickSearch receives flag=false until loadSearchFilter has set searchFlag; after that it
		// is opened without arguments.
		if (searchFlag == false) {
			Bundle b = new Bundle();
			b.putBoolean("flag", searchFlag);
			goFragment(QuickSearch.class, b);
		} else {
			goFragment(QuickSearch.class);	
		}		
	}	
	
	private void goQuickSearchMap() {
		String []permissions = {
			 permission.ACCESS_COARSE_LOCATION,
			 permission.ACCESS_FINE_LOCATION,		 		 
		};
		
		// The map opens at once when requestPermissions returns false; otherwise
		// onPermissionsResult calls back here once nothing was denied.
		if (TomsUtil.requestPermissions(activity, permissions) == false) {
			Bundle b = null;
			if (searchLocation != null) {
				b = new Bundle();
				b.putParcelable("position", searchLocation);
			}
			goFragment(QuickSearchMap.class, b);
		}
	}
	
}

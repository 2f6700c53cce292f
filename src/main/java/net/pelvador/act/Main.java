/*
 * Runs the app's main screen: a sliding ScrollerLinearLayout that holds a navigation fragment and
 * a content area where fragments are swapped in. A static backStack list, which fragments fill
 * through addBackStack and removeBackStack, tracks the fragments on screen. Back presses, activity
 * results, permission results and goFragment all go to the top entry of that list, and setHeader
 * shows or hides title-bar buttons by the type of the fragment passed in. onCreate builds the
 * search popup and billing, then init binds the views once and sends the launch intent through
 * setMenu to the navigation. Purchases start in buy, and their results come back to one Handler.
 */
package net.pelvador.act;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.act.account.MyProfile;
import net.pelvador.act.account.MyProfileCamera;
import net.pelvador.act.board.FreeBoard;
import net.pelvador.act.board.FreeBoardEditor;
import net.pelvador.act.board.FreeBoardPost;
import net.pelvador.act.entertainments.HeartAlert;
import net.pelvador.act.meetings.GFenceEditor;
import net.pelvador.act.meetings.GFenceList;
import net.pelvador.act.meetings.GFencePlaceSearch;
import net.pelvador.act.meetings.GMap;
import net.pelvador.act.members.MemberList;
import net.pelvador.act.members.MemberSearch;
import net.pelvador.act.members.Profile;
import net.pelvador.act.members.ProfileVideo;
import net.pelvador.act.messages.ChatRoom;
import net.pelvador.act.messages.GChannelController;
import net.pelvador.act.messages.GChannelList;
import net.pelvador.act.messages.MsgAttachView;
import net.pelvador.act.shop.BigDeal;
import net.pelvador.ad.AdManager;
import net.pelvador.adpt.MenuAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.bill.BillManagerG;
import net.pelvador.bill.google.Purchase;
import net.pelvador.msg.PushManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.ScrollerLinearLayout;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsFragment;
import net.pelvador.obj.TomsSelect;

public class Main extends TomsActivity {

    /**
     * Static, and set in onCreate to the newest instance, so the static helpers and the popup
     * setup all use the same Context.
     */
    private static Context context;

    private FragmentManager manager;

    /**
     * Static, so it is shared by every instance. Index 0 is the root menu fragment and the last
     * index is the top of the stack.
     */
    private static ArrayList<TomsFragment> backStack = new ArrayList<>();

    /**
     * visible is true between onResume and onPause, and active is true from onCreate until
     * onDestroy.
     */
    public static boolean visible=false;
    public static boolean active=false;
    /**
     * Holds the time of the last first back press; it starts at 0. finish sets it to -1, and after
     * that onBackPressed never exits and finish does nothing.
     */
    private long backpressTime = 0;
    private final int BACKPRESS_TIMEOUT = 2000;

    private LinearLayout main_layout;
    private ScrollerLinearLayout main;
    private Navigation navigation;
    private RelativeLayout titleBar;
    private TextView title, badge;
    public ImageButton gfenceEdit, gfenceCreate, gfenceDelete,
            gfenceLightDelete, gfenceHost, profileEdit, profileGfence;
    public Button gfenceSave;
    // GChannel
    private Button gchannelChange;
    // Members
    public ImageButton membersMap;
    private CheckBox membersSearch;
    // Board
    public ImageView boardMy, boardSearch;
    public TextView boardPostReport, boardPostEdit, boardPostDelete;
    public Button boardPostSave;

    private LinearLayout banner;

    private GestureDetector gDetector;

    private Intent intent;
    /**
     * Name of the navigation entry to show. setMenu sets it from intent extras, goMenu sets it to
     * a class's simple name, and the billing handler sets it before a reload.
     */
    private String MENU_POSITION = "MemberList";

    private AdManager adManager;

    private TomsSelect searchOptions;

    /**
     * Unchecks the search toggle when the popup closes, so the next tap on the checkbox checks it
     * again and onClick reopens the popup.
     */
    private DialogInterface.OnDismissListener optionsDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            membersSearch.setChecked(false);
        }
    };

    /**
     * Position 0 toggles quick search, but only when a MemberList is on top; position 1 opens
     * MemberSearch. Any other position only closes the popup.
     */
    private AdapterView.OnItemClickListener optionClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    if (getCurrentBackStack() instanceof MemberList) {
                        ((MemberList) getCurrentBackStack()).toggleQuickSearch();
                    }
                    break;
                case 1:
                    goFragment(MemberSearch.class);
                    break;
            }
            searchOptions.dismiss();
        }
    };

    // Billing
    private BillManagerG billGoogle;

	/**
	 * Inflates into main_layout instead of replacing the whole window, so init must already have
	 * bound main_layout. An id of 0 or less is ignored. onCreate calls super.setContentView for
	 * the real frame.
	 */
	@Override
	public void setContentView(int layoutResID) {
        if (layoutResID > 0) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View contentView = inflater.inflate(layoutResID, null);
            main_layout.addView(contentView);
        }
	}

    /**
     * active is set before super.onCreate, so code that runs inside the parent's onCreate already
     * sees it as true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        active=true;
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.main);
        context = this;

        intent = getIntent();

        adManager = new AdManager(this);

        // Anchors the popup at the top right, offset inward by the pixel_4 dimension horizontally
        // and the pixel_55 dimension vertically.
        searchOptions = new TomsSelect(this, R.layout.members_search_options, MenuAdapter.getMenu(this, R.menu.members_search));
        WindowManager.LayoutParams lp = searchOptions.getWindow().getAttributes();
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.x = TomsUtil.getDimenPixel(context, R.dimen.pixel_4);
        lp.y = TomsUtil.getDimenPixel(context, R.dimen.pixel_55);
        searchOptions.setOnDismissListener(optionsDismiss);
        searchOptions.setOnItemClickListener(optionClick);

        // Purchase Google
        billGoogle = new BillManagerG(this);

        // The notice opens only when a notice URL is set, its expire time has passed, and
        // MENU_POSITION is still MemberList after init has routed the intent.
        init();
        if (TomsUtil.isNullOrEmpty(TomsManager.noticeUrl) == false && TomsManager.noticeExpireTime <= System.currentTimeMillis() && MENU_POSITION.equals("MemberList"))
            goActivity(Notice.class);
        showPopBanner();

    }

    /**
     * The manager == null guard makes this run only once per instance. Views must be bound before
     * initBanners and setMenu, because setMenu uses navigation.
     */
    private void init() {
        log(".init");

        if (manager == null) {
            manager = getFragmentManager();
            navigation = (Navigation) manager.findFragmentById(R.id.navigation);
            main = (ScrollerLinearLayout) findViewById(R.id.main);
            main_layout = (LinearLayout) findViewById(R.id.main_layout);
            title = (TextView) findViewById(R.id.title);
            titleBar = (RelativeLayout) findViewById(R.id.title_bar);
            badge = (TextView) findViewById(R.id.h_badge);
            banner = (LinearLayout) findViewById(R.id.banner);

            profileEdit = (ImageButton) findViewById(R.id.h_profile_edit);
            profileGfence = (ImageButton) findViewById(R.id.h_profile_gfence);
            gfenceHost = (ImageButton) findViewById(R.id.h_gfence_host);
            gfenceCreate = (ImageButton) findViewById(R.id.h_gfence_create);
            gfenceSave = (Button) findViewById(R.id.h_gfence_save);
            gfenceDelete = (ImageButton) findViewById(R.id.h_gfence_delete);
            gfenceLightDelete = (ImageButton) findViewById(R.id.h_gfence_light_delete);
            gfenceEdit = (ImageButton) findViewById(R.id.h_gfence_edit);
            gchannelChange = (Button) findViewById(R.id.h_gchannel_control);
            membersSearch = (CheckBox) findViewById(R.id.h_members_search);
            membersMap = (ImageButton) findViewById(R.id.h_members_map);
            boardMy = (ImageView) findViewById(R.id.h_board_my);
            boardSearch = (ImageView) findViewById(R.id.h_board_search);
            boardPostReport = (TextView) findViewById(R.id.h_board_report);
            boardPostEdit = (TextView) findViewById(R.id.h_board_edit);
            boardPostDelete = (TextView) findViewById(R.id.h_board_delete);
            boardPostSave = (Button) findViewById(R.id.h_board_save);

            adManager.initBanners(banner);

            // A horizontal fling faster than 1000 in either direction is checked. Only a leftward
            // one closes the menu: velocityX -1500 calls scrollLeft and returns true, while +1500
            // returns false.
            gDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (Math.abs(velocityX) > 1000) {
                        log(".onFling");
                        if (velocityX < 0) {
                            main.scrollLeft();
                            return true;
                        }
                    }
                    return false;
                }
            });

            setMenu();
            setBadge();
            PushManager.register(this);

            adManager.showBanner();
        }
    }

    /**
     * The stored intent is replaced only when the new one has extras. An intent without extras
     * keeps the current screen and does not re-route.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            this.intent = intent;
            setMenu();
        }
    }

    @Override
    protected void onResume() {
        log(".onResume : "+passcodeLock);
        visible=true;

        PushManager.removeNotiBar(this);

        // Users who are not signed in go to the intro, and the passcode lock is skipped for them.
        // buy clears passcodeLock, so returning from the store does not ask for the passcode.
        if (TomsManager.signedIn() == false) {
            intro2();
        } else if (passcodeLock) {
            showPasscodeLock();
        }

        super.onResume();
        adManager.onResume();
    }

    @Override
    protected void onPause() {
        adManager.onPause();
        super.onPause();
        visible=false;
    }

    /**
     * Billing is released after super.onDestroy. TomsManager.finish runs last, after the
     * notification bar is cleared.
     */
    @Override
    protected void onDestroy() {
        active=false;
        adManager.onDestroy();
        super.onDestroy();

        // Billing
        billGoogle.destroy();

        PushManager.removeNotiBar(this);
        TomsManager.finish();
    }

    /**
     * Returns true without adding any items, so only items supplied elsewhere can reach
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        switch (menu.getItemId()) {
            // Item id 101093 opens QueryView; every other id goes to the parent.
            case 101093:
                goActivity(QueryView.class);
                return true;
        }
        return super.onOptionsItemSelected(menu);
    }

    /**
     * The top fragment gets the first chance to handle the press. If more than one fragment is
     * stacked, the top one finishes. If the lone fragment is not a MemberList, navigation goes to
     * MemberList. Otherwise a double press exits: a first press at 10000 ms stores the time and
     * shows a toast; a second at 11500 ms (1500 < 2000) exits; a second at 12500 ms restarts the
     * timer instead.
     */
    @Override
    public void onBackPressed() {
        int top = backStack.size();

        log(".onBackPressed : "+top);

        if (top > 0) {
            TomsFragment fragment = backStack.get(top - 1);
            if (fragment.onBackPressed()) {
                return;
            }

            if (top > 1) {
                fragment.finish();
                return;
            } else if (backStack.get(0) instanceof MemberList == false) {
                navigation.setPosition("MemberList");
                return;
            }
        }

        if (backpressTime > -1) {
            if (System.currentTimeMillis() - backpressTime < BACKPRESS_TIMEOUT) {
                super.onBackPressed();
            } else {
                backpressTime = System.currentTimeMillis();
                toast(R.string.msg_backpressed);
            }
        }
    }

    /**
     * main.init resets the scroller. If the content was hidden (menu open), slide opens the menu
     * again so the slide state survives rotation. Landscape always hides the banner.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        boolean visible = main.isVisible();
        main.init();
        if (visible == false) slide();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            hideBanner();
        else
            showBanner();
    }

    /**
     * Handles clicks for the header views. The search popup opens only when the tap checks the
     * box; unchecking is done by optionsDismiss.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.h_menu:
                slide();
                break;
            case R.id.h_gchannel_control:
                goFragment(GChannelController.class);
                break;
            case R.id.h_members_search:
                if (membersSearch.isChecked()) {
                    searchOptions.show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        log(".onActivityResult : requestCode=" + requestCode + ", resultCode=" + resultCode);

        // buy shows a progress dialog, so it is closed on every result, including results that do
        // not come from billing.
        dismissProgress();

        // A call result while a ChatRoom is on top reloads its messages and returns before the
        // billing helper sees the result.
        if (requestCode == TomsActivity.REQUEST_CALL) {
            int top = backStack.size();
            if (top > 0) {
                TomsFragment fragment = backStack.get(top - 1);
                if (fragment instanceof ChatRoom) {
                    ((ChatRoom) fragment).reloadMsgs();
                    return;
                }
            }
        }

        // Google Billing
        if (!billGoogle.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            log(".onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Only the top fragment gets the result. When the stack is empty the result is dropped.
     */
    @Override
	protected void onPermissionsResult(ArrayList<String> permissions, ArrayList<String> grantResults) {
        int top = backStack.size();
        if (top > 0) {
            TomsFragment fragment = backStack.get(top - 1);
            fragment.onPermissionsResult(permissions, grantResults);
        }
    }

	/**
	 * Flings are watched only while main is scrolled to a negative X. A fling the detector
	 * consumes never reaches the child views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
        if (main.getScrollX() < 0) {
            if (gDetector.onTouchEvent(me)) {
                return true;
            }
        }
		return super.dispatchTouchEvent(me);
	}

    /**
     * Does not call super.finish. The first call sets backpressTime to -1 and hands off to exit;
     * any later call does nothing.
     */
    @Override
    public void finish() {
        log(".finish : "+backpressTime);
        if (backpressTime > -1) {
            backpressTime = -1;
            exit();
        }
    }

    private void slide() {
        // The keyboard is hidden before sliding, so it is not left over the menu.
        hideKeyboards();
        main.scroll();
    }

	/**
	 * The int version also hides the profile gfence button. The String version ignores a null or
	 * empty title and leaves that button alone.
	 */
	@Override
	public void setTitle(int resid) {
		if (title != null) title.setText(getString(resid));
         profileGfence.setVisibility(View.GONE);
	}

	public void setTitle(String title) {
        if (TomsUtil.isNullOrEmpty(title) == false)
		    if (this.title != null) this.title.setText(title);
	}

	public void setBadge() {
		// Shows the badge when the six counters add up to more than zero; for example, counts
		// 0,0,2,0,0,0 give 2, so "N" is shown.
		if (TomsManager.newContact1Count+TomsManager.newContact3Count+TomsManager.newVisitorCount+TomsManager.newMessageCount+TomsManager.newGFenceCount+TomsManager.newIdealMatch > 0) {
			badge.setText("N");
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
	}

    /**
     * An exception in any step is only logged, and the steps after it, including showBanner, are
     * skipped. The fragment must not be null.
     */
    public void setHeader(TomsFragment fragment) {
        try {
            // Members
            if (fragment instanceof MemberList) {
                membersSearch.setVisibility(View.VISIBLE);
                membersMap.setVisibility(View.VISIBLE);
            } else {
                membersSearch.setVisibility(View.GONE);
                membersMap.setVisibility(View.GONE);
            }

            // Profile
            profileEdit.setVisibility(View.GONE);

            // GFence
            if (fragment instanceof GFenceList || fragment instanceof GMap) {
                gfenceCreate.setVisibility(View.VISIBLE);
            } else {
                gfenceCreate.setVisibility(View.GONE);
            }
            if (fragment instanceof GFenceEditor || fragment instanceof GFencePlaceSearch) {
                gfenceSave.setVisibility(View.VISIBLE);
            } else {
                gfenceSave.setVisibility(View.GONE);
            }

            // GChannel
            if (fragment instanceof GChannelList) {
                gchannelChange.setVisibility(View.VISIBLE);
            } else {
                gchannelChange.setVisibility(View.GONE);
            }

            // GChannel Items
            profileGfence.setVisibility(View.GONE);
            gfenceEdit.setVisibility(View.GONE);
            gfenceDelete.setVisibility(View.GONE);
            gfenceLightDelete.setVisibility(View.GONE);
            gfenceHost.setVisibility(View.GONE);

            // Title bar
            if (fragment.getClass().getName().indexOf("IdealMatch")>-1 || fragment instanceof HeartAlert ||
                    fragment instanceof MsgAttachView || fragment instanceof ProfileVideo
                    || fragment instanceof BigDeal || fragment instanceof MyProfileCamera)
                titleBar.setVisibility(View.GONE);
            else
                titleBar.setVisibility(View.VISIBLE);

            // Board
            boardMy.setVisibility(fragment instanceof FreeBoard ? View.VISIBLE : View.GONE);
            boardSearch.setVisibility(fragment instanceof FreeBoard ? View.VISIBLE : View.GONE);
            boardPostReport.setVisibility(fragment instanceof FreeBoardPost ? View.VISIBLE : View.GONE);
            boardPostEdit.setVisibility(fragment instanceof FreeBoardPost ? View.VISIBLE : View.GONE);
            boardPostDelete.setVisibility(fragment instanceof FreeBoardPost ? View.VISIBLE : View.GONE);
            boardPostSave.setVisibility(fragment instanceof FreeBoardEditor ? View.VISIBLE : View.GONE);

            showBanner();
        } catch (Exception e) {
            log(".setHeader : "+e.toString());
        }
    }

    /**
     * An extra is chosen in this order: room_id first, then email without image, then position. If
     * none is present, MENU_POSITION keeps its value. A null bundle calls setPosition without
     * arguments.
     */
    private void setMenu(Bundle bundle) {
        if (intent.hasExtra("room_id")) {
            MENU_POSITION = "ChatList";
        } else if (intent.hasExtra("email") && intent.hasExtra("image") == false) {
            MENU_POSITION = "SafetalkList";
        } else if (intent.hasExtra("position")) {
            MENU_POSITION = bundle.getString("position");
        }

        log(".setMenu : "+MENU_POSITION);

        if (bundle != null) {
            navigation.setPosition(MENU_POSITION, bundle);
        } else {
            navigation.setPosition(MENU_POSITION);
        }
    }

    private void setMenu() {
        final Bundle bundle = intent.getExtras();
        // While the activity is paused, a background task polls paused until it turns false.
        // onPostExecute then applies the menu on the UI thread and closes the progress dialog it
        // opened. The result is ignored, so the menu is applied even after an exception.
        if (paused) {
            showProgress();

            // wait in the background until the activity is resumed, then apply the menu
            new AsyncTask<Object, Void, Boolean>() {
                Bundle bundle;

                @Override
                protected Boolean doInBackground(Object... params) {
                    try {
                        bundle = (Bundle) params[0];
                        while (paused) {}
                    } catch (Exception e) {
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    dismissProgress();
                    setMenu(bundle);
                }
            } .execute(bundle);
        } else {
            setMenu(bundle);
        }
    }

    protected void goMenu(Class<?> clazz) {
        goMenu(clazz, null);
    }

	/**
	 * Clears the current top fragment, records the class's simple name, replaces the content of
	 * main_layout with a new instance, and closes the menu by scrolling main left.
	 */
	protected void goMenu(Class<?> clazz, Bundle args) {
        if (backStack.size() > 0) {
            backStack.get(backStack.size() - 1).clear();
        }

        MENU_POSITION = clazz.getSimpleName();

        Fragment fragment = Fragment.instantiate(getBaseContext(), clazz.getName(), args);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.main_layout, fragment);
        transaction.commit();
        main.scrollLeft();
	}

    public void goMenu(String position) {
        navigation.setPosition(position);
    }

    /**
     * Reopens the root fragment's type. The stack must not be empty, or get(0) throws.
     */
    public void goCurrentMenu() {
        goMenu(backStack.get(0).getClass());
    }

    public void goFragment(Class<?> clazz) {
        goFragment(clazz, null);
    }

    /**
     * Goes through the top fragment's own goFragment. With an empty stack nothing happens.
     */
    public void goFragment(Class<?> clazz, Bundle args) {
        if (backStack != null) {
            log(".goFragment : "+backStack.size());
            if (backStack.size() > 0) {
                backStack.get(backStack.size() - 1).goFragment(clazz, args);
            }
        }
    }

    public void addBackStack(TomsFragment fragment) {
        backStack.add(fragment);
    }

    public void removeBackStack(TomsFragment fragment) {
        backStack.remove(fragment);
    }

    public void removeBackStacks() {
        backStack.clear();
    }

    public boolean containBackStack(TomsFragment fragment) {
        return backStack.contains(fragment);
    }

    /**
     * Returns null when the stack is empty; callers such as showBanner treat null as a valid case.
     */
    public static TomsFragment getCurrentBackStack() {
        int top = backStack.size();
        if (top < 1) return null;
        return backStack.get(top - 1);
    }

    private void hideBanner() {
        adManager.hideBanner();
        banner.setVisibility(View.GONE);
    }

    /**
     * Premium level 1 hides the banner. Otherwise the banner shows when no fragment is stacked or
     * when the top fragment's class is listed in AD_FRAGMENTS.
     */
    private void showBanner() {
        if (TomsManager.premium() && TomsManager.premiumLevel == 1) {
            hideBanner();
        } else {
            TomsFragment fragment = getCurrentBackStack();
            if (fragment == null || AdManager.AD_FRAGMENTS.contains(fragment.getClass())) {
                adManager.showBanner();
                banner.setVisibility(View.VISIBLE);
            } else {
                hideBanner();
            }
        }
    }

    private void showPopBanner() {
        adManager.initInterstitials();
    }

    // Google Billing
    private final Handler handler = new Handler() {
    	// For what 9102, the SKU at billingItems index 11 goes to GFenceEditor.bought, and only if
    	// one is on top. Any other SKU sends request 1221 with the SKU, original JSON and
    	// signature, and the reply comes back to this same handler. The SKU at index 10 also
    	// resets MENU_POSITION to MemberList. For what 1222, a result code of 0 stores both expiry
    	// times, each multiplied by 1000, and reapplies the navigation; any other code shows a
    	// billing-failure toast.
    	@Override
        public void handleMessage(Message msg) {
            dismissProgress();
            if (msg != null) {
                log(".handler : "+msg);
                if (msg.what == 1222) {
                    SesData data = (SesData) msg.obj;
                    if (data.getRT() == 0) {
                        try {
                            TomsManager.me.premiumExpireTime = data.getBodyLong("PT") * 1000;
                            TomsManager.me.vipExpireTime = data.getBodyLong("VT") * 1000;

                            navigation.setPosition(MENU_POSITION);
                        } catch (Exception e) {
                            log2(".handler : " + e.toString());
                        }
                    } else {
                        log2(".handler : " + data);
                        toast(R.string.err_billing_fail);
                    }
                } else if (msg.what == 9102) {
                    if (msg.obj == null) {
                        toast(R.string.err_billing_fail);
                    } else {
                        Purchase purchase = (Purchase) msg.obj;
                        if (purchase != null) {
                            if (purchase.getSku().equals(TomsManager.billingItems.get(11).productId)) {
                                if (getCurrentBackStack() instanceof GFenceEditor) {
                                    ((GFenceEditor) getCurrentBackStack()).bought(purchase);
                                }
                            } else {
                                SesData data = new SesData(1221);
                                data.putBodyVal("PI", purchase.getSku());
                                data.putBodyVal("RD", purchase.getOriginalJson());
                                data.putBodyVal("ED", purchase.getSignature());

                                data.setHandler(handler);
                                if (purchase.getSku().equals(TomsManager.billingItems.get(10).productId)) {
                                    MENU_POSITION = "MemberList";
                                }

                                TomsManager.sendData(data);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The position must be within billingItems. passcodeLock is cleared before the store opens, so
     * onResume does not lock the screen afterward. On an exception it logs, shows a toast and
     * calls itself again with the same position.
     */
    public void buy(int position) {
        log(".buy : "+position);
        try {
            if (TomsManager.billingItems.size() > 0 && TomsManager.billingItems.size() > position) {
                showProgress();
                String sku = TomsManager.billingItems.get(position).productId;
                passcodeLock = false;
                billGoogle.buy(sku, handler);
            } else {
                toast(R.string.err_billing_no_items);
            }
        } catch (Exception e) {
            log(".buy", e);
            toast("error! try to restart");
            buy(position);
        }
    }

    public void goProfile(String email) {
        Bundle bundle = new Bundle();
        bundle.putString("email", email);

        // A Profile on top is removed from the list only. The next goFragment then goes through
        // the fragment beneath it, so profiles do not pile up.
        TomsFragment fragment=getCurrentBackStack();
        if (fragment instanceof Profile) {
            removeBackStack(fragment);
        }

        // Your own email opens MyProfile as a menu; any other email opens Profile with the email
        // as its argument.
        if (email.equals(TomsManager.me.email)) {
            goMenu(MyProfile.class);
        } else {
            goFragment(Profile.class, bundle);
        }
    }
}

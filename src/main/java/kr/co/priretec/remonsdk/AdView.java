/*
 * Shows banner ads inside this RelativeLayout, downloads them from the ad server and replaces them
 * on a timer. requestAd checks permission, client id and visibility, then loadAd builds the
 * request URL and obtains an advertising id, either stored by RemonUtil or looked up by
 * AndroidAdIdTask, before sendRequest issues the GET whose replies go to NetworkHandler. Image ads
 * then pass through contentHandler and imageHandler to a bitmap, while HTML ads load into an
 * AdWebView whose client calls showAd once the page finishes. showAd and displayAd move the shown
 * ad into the "before" slot, animate both containers and restart the refresh timer, whose ticks
 * reach reloadHandler and call loadAd again; failures start a retry timer on the same handler. The
 * now/before view fields, adRunning and the two timers are shared with NetworkHandler and the task
 * classes, and stopAd releases all of them for good.
 */
package kr.co.priretec.remonsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.priretec.remonsdk.common.AdConstant.ADErrorCode;
import kr.co.priretec.remonsdk.common.AdConstant.ADState;
import kr.co.priretec.remonsdk.common.AdConstant.ADType;
import kr.co.priretec.remonsdk.common.AdConstant.AccountType;
import kr.co.priretec.remonsdk.common.AdConstant.AnimationType;
import kr.co.priretec.remonsdk.common.AdConstant.LandingType;
import kr.co.priretec.remonsdk.common.AdContentData;
import kr.co.priretec.remonsdk.common.AdInfo;
import kr.co.priretec.remonsdk.common.AdURL;
import kr.co.priretec.remonsdk.common.AdUserData;
import kr.co.priretec.remonsdk.network.RemonHttpConnection;
import kr.co.priretec.remonsdk.receiver.RemonInstallReceiver;
import kr.co.priretec.remonsdk.util.AdStateUtil;
import kr.co.priretec.remonsdk.util.Log;
import kr.co.priretec.remonsdk.util.RemonUtil;

@SuppressLint("HandlerLeak")
public class AdView extends RelativeLayout {

    /**
     * Shared as the log tag by AndroidAdIdTask, HtmlAdWebViewClient and NetworkHandler, which all
     * log through AdView.TAG.
     */
    static final String TAG = "AdView";

    private Handler unusedHandler;

    /**
     * 광고 컨테이너 뷰
     */
    RelativeLayout adContainer;
    /**
     * 현재 광고 컨테이너
     */
    RelativeLayout nowContainer;
    /**
     * 이전 광고 컨테이너
     */
    RelativeLayout beforeContainer;

    /**
     * 광고의 최상위 레이아웃
     */
    private RelativeLayout rootLayout;
    /**
     * 현재 광고 레이아웃
     */
    private RelativeLayout nowAdLayout;
    /**
     * 이전 광고 레이아웃
     */
    private RelativeLayout beforeAdLayout;
    /**
     * 현재 광고 데이터가 HTML인 웹 뷰
     */
    AdWebView nowAdWebView;
    /**
     * 이전 광고 데이터가 HTML인 웹 뷰
     */
    private AdWebView beforeAdWebView;

    /**
     * 이용약관 표시 레이아웃
     */
    private TermsView termsView;

    /**
     * 광고 컨테이너를 동적으로 생성 할 때 사용
     */
    Context context;

    /**
     * 광고 계정 타입
     */
    private AccountType accountType = AccountType.RSENSE_AD;
    /**
     * RemonSDK Client Id
     */
    private String clientId;
    /**
     * 광고 이미지 크기 타입
     */
    ADType adType;
    /**
     * 광고 갱신 주기
     * 기본 값은 30
     */
    private int refreshInterval = 30;
    /**
     * 광고 요청을 위한 RemonSDK Client Id, 이용약관여부
     */
    private AdUserData userData;
    /**
     * 광고 요청시 사용자 부가 정보
     */
    private AdInfo adInfo;
    /**
     * 광고 표시 여부 VISIBLE : 광고 표시, ELSE : 광고 표시 하지 않음
     */
    private int adVisibility;

    /**
     * 광고 갱신을 위한 타이머 (Refresh Timer)
     */
    private AdTimer refreshTimer;
    /**
     * 광고 요청 시 실패에 대한 재시도를 위한 타이머 (Retry Timer)
     */
    AdTimer retryTimer;

    /**
     * 광고 요청 중 상태 여부 (광고 요청 중 : TRUE)
     */
    boolean adRunning;

    /**
     * 광고 응답 Data XML parser
     */
    ArrayList<AdContentData> contentList;
    /**
     * 광고 응답 Data XML parser
     */
    AdContentData contentData;

    /**
     * 광고 배경 색 (String 타입:XML,Layout에 값 설정 시)
     */
    private String backgroundColor;
    /**
     * 현재 광고의 배경 색
     */
    String currentBgColor;
    /**
     * 이전 광고의 배경 색
     */
    String previousBgColor;
    /**
     * 이용약관 출력 허용여부 true:광고에 이용약관 출력, false:광고에 이용약관 출력 안함
     */
    private boolean termsAllowed = true;

    /**
     * 광고 이미지 Bitmap
     */
    private Bitmap adBitmap;

    /**
     * 광고 이미지 레퍼런스
     */
    private Drawable adDrawable;

    /**
     * 광고 이미지 또는 HTML 광고의 전화걸기 링크 true = 전화걸기, false = 웹페이지 연결
     */
    boolean telLink;
    /**
     * 광고 이미지 또는 HTML 광고의 전화연결 Url
     */
    String linkAdTel;
    /**
     * 광고 이미지 또는 HTML 광고의 사이트 Url
     */
    String linkAdUrl;

    /**
     * 이용약관 활성화 여부 true : 이용약관 표시, false : 이용약관 미표시
     */
    private boolean termsEnabled;

    /**
     * TERMS
     */
    private final static String TERMS_URL =
            "http://www.adsvendor.example/sdk/info/agreement_txt.html";

    /**
     * 광고 요청 & 로딩 & 창닫기 & 리프레시 상태 관리
     */
    private AdStateUtil stateUtil;

    /**
     * 사용자 나이, 성별 정보
     */
    private int age;
    /**
     * Age and gender only come from XML attributes; loadAd copies them into a new AdInfo only when
     * no AdInfo has been set, so a value passed to setAdInfo replaces both.
     */
    private String gender;

    /**
     * CPI 설치 리시버
     */
    RemonInstallReceiver installReceiver;

    /**
     * 광고 exposure 애니메이션 타입 정보
     */
    private AnimationType animationType = AnimationType.FADE;
    /**
     * 이전 광고 데이터 이미지 레퍼런스
     */
    private WeakReference<Drawable> beforeDrawableRef;
    /**
     * 현재 광고 데이터 이미지 레퍼런스
     */
    private WeakReference<Drawable> nowDrawableRef;
    /**
     * 이전 광고 웹뷰 체크
     */
    private boolean beforeIsWebView;
    /**
     * 현재 광고 웹뷰 체크
     */
    boolean nowIsWebView;

    /**
     * showAd() Pre & Post 태스크 재개 체크
     */
    private boolean resumePending;

    /**
     * CPI 광고 정보
     */
    String pkgName;
    /**
     * Together with pkgName these are copied from every successful reply by NetworkHandler, so
     * they may be reset to null by a later ad; handleAdClick treats the ad as an app-install ad
     * only when all four are non-null.
     */
    String appKey;
    String adNum;
    String sizeCode;

    /**
     * 광고 레이아웃 크기 설정 여부
     */
    boolean needsLayoutSize = true;

    /**
     * 현재 광고 Animation
     */
    private Animation nowAnimation;
    /**
     * 광고의 각종 이벤트 및 상태 정보를 위한 이벤트 리스너
     */
    private AdListener listener;

    /**
     * Attached to nowAdLayout by initLayout and by displayAd for image ads; displayAd removes it
     * while an HTML ad is shown, so taps then reach the WebView instead.
     */
    private OnClickListener adClickListener = new OnClickListener() {

        public void onClick(View v) {

            // The app's click callback fires first, before handleAdClick registers any install
            // receiver or opens the landing page.
            if (listener != null && listener.OnAdClickedListener != null) {
                listener.OnAdClickedListener.OnClickedAd();
            }

            handleAdClick();
        }
    };    //onClick

    private OnClickListener termsClickListener = new OnClickListener() {

        public void onClick(View v) {

            // Opens the fixed terms page through RemonUtil.Landing; this path uses no landing type
            // and no app-install flag.
            RemonUtil.Landing(context, TERMS_URL);
        }
    };

    /**
     * animation 등 애니메이션이 끝났을 때 이전 뷰를 제거하기 위한 리스너
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        // Only the incoming ad's animation carries this listener (see applyAnimation), so this
        // runs once per swap, after the new ad is fully shown, and empties the outgoing slot.
        public void onAnimationEnd(Animation animation) {

            Log.getInstance().e(TAG, "onAnimationEnd");
            if (beforeAdLayout != null) {
                // The outgoing image is removed from beforeAdLayout first, then its child views
                // are detached one by one.
                RemonUtil.removeImage(beforeAdLayout);

                Log.getInstance()
                        .e(TAG, "onAnimationEnd beforeAdLayout.getChildCount() : " + beforeAdLayout.getChildCount());
                int i = 0;
                while (i < beforeAdLayout.getChildCount()) {
                    View v = beforeAdLayout.getChildAt(i);
                    beforeAdLayout.removeView(v);

                    // Only the previous HTML ad's WebView has its cache cleared, the WebView cache
                    // folder wiped through clearCacheDir and is then destroyed; other children are
                    // just detached.
                    if (v.equals(beforeAdWebView)) {
                        beforeAdWebView.clearCache(true);
                        beforeAdWebView.getSettings().setCacheMode(
                                WebSettings.LOAD_NO_CACHE);
                        beforeAdWebView.destroyDrawingCache();

                        clearCacheDir(null);
                        beforeAdWebView.destroy();

                        Log.getInstance().e(TAG, "onAnimationEnd beforeAdWebView equals v");
                    } else {
                        Log.getInstance().e(TAG, "onAnimationEnd - not");
                    }

                    // Drops the finished animation and its listener reference; applyAnimation
                    // attaches a fresh listener to the next incoming animation.
                    if (nowAnimation != null) {
                        nowAnimation.setAnimationListener(null);
                        nowAnimation = null;
                    }

                    i++;
                }
            }
        }
    };

    /**
     * 광고 정보 요청 결과를 처리
     */
    private Handler networkHandler = new NetworkHandler(this);

    /**
     * 광고 이미지 URL 요청을 위한 핸들러
     */
    Handler contentHandler = new Handler() {
        // what == 1 is posted by NetworkHandler with the image URL of an image ad; the download
        // starts only while imageHandler still exists, and clearHandlers sets it to null.
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                String imgUrl = (String) msg.obj;
                if (imageHandler != null) {
                    updateState(ADState.AdImageRequest);

                    Log.getInstance().e(TAG, "url : " + imgUrl);
                    // Uri.encode keeps the listed characters as they are, so the scheme, path,
                    // query separators and existing percent escapes survive while other unsafe
                    // characters are escaped; for example a space in "a b.png" becomes
                    // "a%20b.png".
                    String encoded = Uri.encode(imgUrl, "_:?/%&=");
                    RemonHttpConnection hc = new RemonHttpConnection(imageHandler);
                    hc.bitmap(encoded);
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * 광고 이미지 URL 이미지 다운로드 처리를 위한 핸들러
     */
    Handler imageHandler = new Handler() {

        // Receives the DID_START, DID_SUCCEED and DID_ERROR messages of the bitmap download
        // started by contentHandler.
        public void handleMessage(Message msg) {
            Exception err = null;
            switch (msg.what) {
                case RemonHttpConnection.DID_START:
                    Log.getInstance().d(TAG, "imageHandler DID_START");
                    // A new download makes the parsed reply list stale; contentData still holds
                    // the ad being shown.
                    contentList = null;
                    break;
                case RemonHttpConnection.DID_SUCCEED:
                    Log.getInstance().d(TAG, "imageHandler DID_SUCCEED");
                    updateState(ADState.AdImageRequestSuccess);
                    // The bitmap is wrapped in a BitmapDrawable and kept strongly in adDrawable,
                    // while nowDrawableRef only holds a weak reference that displayAd hands to
                    // RemonUtil.setImage.
                    adBitmap = ((Bitmap) msg.obj);
                    if (adBitmap != null && imageHandler != null) {
                        adDrawable =
                                new BitmapDrawable(getResources(), adBitmap);

                        if (nowDrawableRef != null) {
                            nowDrawableRef = null;
                        }
                        nowDrawableRef =
                                new WeakReference<Drawable>(adDrawable);

                        // adContainer and nowAdLayout become null after releaseViews, which runs
                        // on detach and in stopAd; an image that arrives after that is reported as
                        // INVALID_AD_LAYOUT and the timers are paused instead of shown.
                        if (adContainer != null && nowAdLayout != null) {
                            //현재 광고가 이미지 광고
                            createTermsView();

                            // Must be set before showAd so that displayAd takes the image branch
                            // and ShowAdTask moves nowDrawableRef, not the WebView, into the
                            // before slot.
                            nowIsWebView = false;

                            try {
                                showAd();
                            } catch (Exception e) {
                                Log.getInstance().e(TAG, "showAd Exception : " + e.toString());
                            }
                        } else {
                            updateStateWithError(ADState.AdError, ADErrorCode.INVALID_AD_LAYOUT);
                            onPause();
                        }
                    } else {
                        // A null bitmap is treated as a display error: both timers are dropped and
                        // a retry is scheduled.
                        updateStateWithError(ADState.AdError, ADErrorCode.SHOW_AD_ERROR);
                        stopRefreshTimer();
                        stopRetryTimer();
                        // adRunning is false after stopAd, so a stopped view never schedules a
                        // retry from here.
                        if (adRunning) {
                            startRetryTimer();
                        }
                    }
                    break;
                case RemonHttpConnection.DID_ERROR:
                    Log.getInstance().d(TAG, "imageHandler DID_ERROR");
                    err = (Exception) msg.obj;
                    updateStateWithErrorMsg(ADState.AdError,
                            ADErrorCode.CONNECTION_ERROR, err.toString());
                    stopRefreshTimer();
                    stopRetryTimer();
                    // Same rule as a null bitmap: a failed download ends the refresh cycle and,
                    // while running, falls back to the retry timer.
                    if (adRunning) {
                        startRetryTimer();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Timer 실행을 위한 스레드에 대한 핸들링을 위한 Handler
     */
    Handler reloadHandler = new Handler() {

        // Both refreshTimer and retryTimer are started with this handler, so a refresh tick and a
        // retry tick both report AdReLoaded and start a whole new request through loadAd.
        public void handleMessage(Message msg) {

            int id = msg.what;

            if (id == AdTimer.SEND_TIMER_MESSAGE_ID) {
                updateState(ADState.AdReLoaded);
                loadAd();
            }

            super.handleMessage(msg);
        }

    };

    // 참조를 보관하지 않는 재로딩 핸들러
    {
        new Handler() {

            public void handleMessage(Message msg) {

                int id = msg.what;

                if (id == 1) {

                    updateState(ADState.AdReLoaded);
                    loadAd();
                }

                super.handleMessage(msg);
            }
        };
    }

    // >>>>>> 생성자 --------------------------------------------------

    public AdView(Context context) {
        super(context);

        initLayout(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read before initLayout, so cId, background, refreshInterval, terms,
        // sdkLog, gender and age from the layout file are in place; the one-argument constructor
        // keeps the field defaults and relies on the setters.
        parseAttributes(attrs);

        initLayout(context);
    }    //AdView()

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        parseAttributes(attrs);

        initLayout(context);
    }

    // <<<<< 생성자 --------------------------------------------------

    // >>>>>> 백그라운드색상, 클라이언트 ID, 타임아웃 등의 값 처리 --------------------------------------------------

    private void parseAttributes(AttributeSet attrs) {
        // Attributes are matched by name only, whatever namespace they use; unknown names are
        // ignored.
        int cnt = attrs.getAttributeCount();
        String name;
        for (int i = 0; i < cnt; i++) {
            name = attrs.getAttributeName(i);
            if (name.equals("cId")) {
                clientId = attrs.getAttributeValue(i);
            } else if (name.equals("background")) {
                backgroundColor = attrs.getAttributeValue(i);
            } else if (name.equals("refreshInterval")) {
                // A value that is not an integer keeps the default of 30; a missing or invalid age
                // becomes 0.
                refreshInterval = attrs.getAttributeIntValue(i, 30);
            } else if (name.equals("terms")) {
                termsEnabled = attrs.getAttributeBooleanValue(i, false);
            } else if (name.equals("sdkLog")) {
                // The log setting goes to AdStateUtil, which getStateUtil creates on first use.
                getStateUtil().setSDKLog(attrs.getAttributeValue(i));
            } else if (name.equals("gender")) {
                gender = attrs.getAttributeValue(i);
            } else if (name.equals("age")) {
                age = attrs.getAttributeIntValue(i, 0);
            }
        }    //for cnt
    }    //parseAttributes

    // <<<<< Paremeter 처리 --------------------------------------------------

    // >>>>>> 기본값 셋팅 및 최상위 레이아웃 모드 설정 --------------------------------------------------

    private boolean initLayout(Context context) {

        logVersion();

        // The application context is kept when there is one, so the view holds the application
        // rather than the Activity; the given context is kept only when it has no application
        // context.
        if (context != null) {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                this.context = context;
            } else {
                this.context = appContext;
            }
        }

        // Only a null context gets here; the method then returns before any child layout is built.
        if (this.context == null) {
            updateStateWithError(ADState.AdError, ADErrorCode.INVALID_CONTEXT);
            return false;
        }

        // The tree is this view, then adContainer, then nowContainer and beforeContainer, each
        // holding one ad layout. beforeContainer is added second, so RelativeLayout draws it over
        // nowContainer and the outgoing ad animates above the incoming one.
        this.rootLayout = this;
        RelativeLayout.LayoutParams rlp =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rlp);

        //광고 컨테이너
        this.adContainer = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams rlp3 =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        adContainer.setLayoutParams(rlp3);
        rootLayout.addView(adContainer);

        //현재 광고 컨테이너
        this.nowContainer = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams rlp4 =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nowContainer.setLayoutParams(rlp4);
        adContainer.addView(nowContainer);

        //이전 광고 컨테이너
        this.beforeContainer = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams rlp5 =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        beforeContainer.setLayoutParams(rlp5);
        adContainer.addView(beforeContainer);

        //현재 광고 레이아웃
        this.nowAdLayout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams rlp2 =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nowAdLayout.setLayoutParams(rlp2);
        nowContainer.addView(nowAdLayout);
        // Only nowAdLayout gets a click listener; beforeAdLayout has none, so the outgoing ad
        // ignores taps.
        nowAdLayout.setOnClickListener(adClickListener);

        //이전 광고 레이아웃
        this.beforeAdLayout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams rlp6 =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        beforeAdLayout.setLayoutParams(rlp6);

        beforeContainer.addView(beforeAdLayout);

        try {
            // Loads the AsyncTask class while the view is being constructed, on the thread that
            // builds it; a failure is only logged.
            Class.forName("android.os.AsyncTask");
        } catch (Exception e) {
            Log.getInstance().e(TAG, "Exception : " + e.toString());
        }

        return true;
    }    //initLayout

    // <<<<< 기본값 셋팅 및 최상위 레이아웃 모드 설정 --------------------------------------------------

    /**
     * 광고 클릭 처리 (CPI 광고는 설치 리시버 등록 후 랜딩)
     */
    private void handleAdClick() {

        // Does nothing after stopAd, which sets context to null.
        if (context != null) {
            boolean isCpiAd = false;    //기본적으로는 Not CPI.
            // All four app-install fields must be set. Any earlier receiver is unregistered before
            // a new one is registered, so at most one receiver registered here stays active,
            // configured with the latest ad's key, package, number and size code.
            if (pkgName != null && appKey != null && adNum != null && sizeCode != null) {
                Log.getInstance()
                        .i(TAG, "########## CPI Ad Click ##########" + "\npkgname : " + pkgName + "\nkey : "
                                + appKey + "\nadNum : " + adNum + "\nsizeCode : " + sizeCode);

                if (installReceiver != null) {
                    try {
                        context.unregisterReceiver(installReceiver);
                        installReceiver = null;
                    } catch (Exception e) {
                        Log.getInstance().e(TAG, "installReceiver unregisterReceiver Exception : "
                                + e.toString());
                    }
                }

                installReceiver = new RemonInstallReceiver();
                installReceiver.setAppKey(appKey);
                installReceiver.setPkgName(pkgName);
                installReceiver.setAdNum(adNum);
                installReceiver.setSizeCode(sizeCode);

                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                // Package broadcasts carry a package: URI, so without this data scheme the filter
                // would not match ACTION_PACKAGE_ADDED at all.
                packageFilter.addDataScheme("package");

                context.registerReceiver(installReceiver, packageFilter);

                isCpiAd = true;
            }
            // telLink chooses the phone link. If telLink is true but linkAdTel is null, the last
            // branch still opens linkAdUrl when it is non-empty; if both links are null nothing
            // opens.
            if (telLink && linkAdTel != null) {
                //전화 연결
                RemonUtil.Landing(context, linkAdTel, LandingType.TEL, isCpiAd);
            } else if (!telLink && linkAdUrl != null) {
                //웹 연결
                RemonUtil.Landing(context, linkAdUrl, LandingType.ELSE, isCpiAd);
                Log.getInstance().d(TAG, "linkAdUrl : " + linkAdUrl);
            } else if (linkAdUrl != null && linkAdUrl.length() > 0) {
                RemonUtil.Landing(context, linkAdUrl, LandingType.ELSE, isCpiAd);
            }
        }
    }    //handleAdClick

    // >>>>>> public 메소드 --------------------------------------------------

    /**
     * 광고 요청 처리를 위한 public 메소드
     */
    public void requestAd() {

        // 광고 유효성 검사
        updateState(ADState.AdValidCheck);

        // Checks run in this order and each failure reports its own error code and returns without
        // starting the request.
        if (!RemonUtil.CheckValidPermission(context)) {
            updateStateWithError(ADState.AdError, ADErrorCode.PERMISSION_DENIED_ERROR);
            return;
        }

        // An empty client id counts as missing.
        if (clientId == null || clientId.equals("")) {
            updateStateWithError(ADState.AdError, ADErrorCode.INVALID_CLIENT_ID);
            return;
        }

        //화면에 보여질 때만 광고 요청 처리 함.
        switch (adVisibility) {
            case VISIBLE:
                loadAd();
                break;
            default:
                onPause();
                break;
        }
    }

    /**
     * Shared entry point for the first request and for every refresh or retry tick arriving
     * through reloadHandler.
     */
    private void loadAd() {

        //광고 주기적인 갱신을 위한 변수
        adRunning = true;
        updateState(ADState.AdWillLoaded);

        // A null base URL for the account type ends with INVALID_AD_URL while adRunning stays
        // true.
        String url = AdURL.getUrl(accountType);
        if (url == null) {
            updateStateWithError(ADState.AdError, ADErrorCode.INVALID_AD_URL);
            return;
        }

        //사용자 정보
        String openApi = "";
        if (userData != null) {
            userData = null;
        }

        // A new AdUserData is built for each request from the current client id and terms flag;
        // the AdInfo is built from age and gender only once and then reused.
        userData = new AdUserData();
        userData.setcId(this.clientId);
        userData.setTerms(termsEnabled);
        if (adInfo == null) {
            adInfo = new AdInfo();
            adInfo.setAge(this.age);
            adInfo.setGender(this.gender);
        }
        userData.setAdInfo(adInfo);
        // AdURL.getParam adds the user parameters to the base URL; the uuid parameter is added
        // later by sendRequest.
        openApi = AdURL.getParam(userData, context);
        url += openApi;
        openApi = null;

        if (context == null) {
            updateStateWithError(ADState.AdError, ADErrorCode.INVALID_CONTEXT);
        } else {
            // A stored advertising id is sent at once; otherwise AndroidAdIdTask looks it up on a
            // worker thread, stores it and calls sendRequest itself, so the request is sent later.
            final String uuid = RemonUtil.getAndroidAdId(context);
            Log.getInstance().e(TAG, "getUUID uuid : " + uuid);
            if (uuid == null || uuid.equals("")) {
                AndroidAdIdTask task = new AndroidAdIdTask(this, url);
                // From API 11 the thread pool executor is chosen explicitly so the lookup runs in
                // parallel with other AsyncTasks such as ShowAdTask.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            } else {
                sendRequest(url, uuid);
            }

        }    //context null check

        // Only the finished URL is needed past this point, so the per-request user data is
        // dropped.
        this.userData = null;
    }    //loadAd

    /**
     * Runs the same advertising-id lookup as the end of loadAd for a URL that is already built.
     */
    private void requestWithAdId(String url) {

        if (context == null) {
            updateStateWithError(ADState.AdError, ADErrorCode.INVALID_CONTEXT);
        } else {
            final String uuid = RemonUtil.getAndroidAdId(context);
            Log.getInstance().e(TAG, "getUUID uuid : " + uuid);
            if (uuid == null || uuid.equals("")) {
                AndroidAdIdTask task = new AndroidAdIdTask(this, url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            } else {
                sendRequest(url, uuid);
            }
        }
    }

    /**
     * Called from loadAd and from AndroidAdIdTask.onPostExecute. Appends "&uuid=" and the id, for
     * example base URL plus "&uuid=abc", and sends a GET whose start, success and error messages
     * go to networkHandler; after clearHandlers nothing is sent.
     */
    void sendRequest(String url, String uuid) {

        if (networkHandler != null) {
            uuid = "&uuid=" + uuid;

            url += uuid;

            RemonHttpConnection hc = new RemonHttpConnection(networkHandler);
            hc.get(url);
        }
        Log.getInstance().d(TAG, "url : " + url);
    }

    // TERMS
    private void createTermsView() {

        if (!termsAllowed) {
            return;
        }

        // The badge is created once and reused by later image ads; displayAd removes it and sets
        // the field to null when an HTML ad is shown, so the next image ad builds it again.
        if (termsView == null) {
            termsView = new TermsView(context);

            RelativeLayout.LayoutParams tvlp =
                    new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, adContainer.getId());
            tvlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, adContainer.getId());
            termsView.setLayoutParams(tvlp);

            nowAdLayout.addView(termsView);

            // The badge takes its own taps and opens the terms page instead of the ad's link.
            termsView.setOnClickListener(termsClickListener);

            Log.getInstance().e(TAG, "createTermsView");
        } else {
            Log.getInstance().e(TAG, "termsView is not null");
        }
    }    //createTermsView

    /**
     * Empties a directory tree, by default the WebView folder inside the app cache directory,
     * deleting files and recursing into subfolders; the folders themselves are kept. Any exception
     * inside the loop, including listFiles returning null for a missing folder, ends the walk
     * silently.
     */
    void clearCacheDir(File dir) {
        if (dir == null) {
            dir = new File(context.getCacheDir(), "WebView");
        }

        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        try {
            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory()) {
                    clearCacheDir(files[i]);
                } else {
                    files[i].delete();
                }
            }
            return;
        } catch (Exception e) {
            // 캐시 삭제 실패는 무시
        }
    }    //clearCacheDir

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Turning to landscape clears the outgoing container's background and empties
        // beforeAdLayout, leaving only the current ad.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            beforeContainer.setBackgroundColor(0);

            if (beforeAdLayout != null) {
                Log.getInstance().d(TAG, "beforeAdLayout.getChildCount() : " + beforeAdLayout.getChildCount());
                RemonUtil.removeImage(beforeAdLayout);

                int i = 0;
                while (i < beforeAdLayout.getChildCount()) {
                    View v = beforeAdLayout.getChildAt(i);
                    beforeAdLayout.removeView(v);
                    ((WebView) v).destroy();

                    i++;
                }
            }
        }
    }

    /**
     * 광고 표시 여부 반환
     */
    @Override
    public int getVisibility() {

        // Returns the value last given to setVisibility rather than the View's own flag; requestAd
        // branches on this value.
        return adVisibility;
    }

    /**
     * 광고 표시 여부 설정
     */
    @Override
    public void setVisibility(int vis) {

        // The value is stored before the View's visibility changes, so requestAd reads the same
        // value the app set.
        adVisibility = vis;
        super.setVisibility(vis);
    }

    /**
     * 광고 중지 및 자원 해제
     */
    public void stopAd() {
        // Final teardown: timers, handlers, views, listeners, the install receiver and the context
        // are all released, so this view can't be used for ads again.
        updateState(ADState.AdStop);
        AdURL.stop();

        // adRunning is cleared first, so a late network or image callback that still arrives does
        // not start a retry timer.
        adRunning = false;

        stopRefreshTimer();
        stopRetryTimer();
        clearHandlers();
        releaseViews();

        adClickListener = null;
        termsClickListener = null;
        animationListener = null;

        // A receiver is only registered after an app-install ad was clicked; unregistering
        // failures are logged and ignored.
        if (installReceiver != null) {
            try {
                context.unregisterReceiver(installReceiver);
                installReceiver = null;
            } catch (Exception e) {
                Log.getInstance().e(TAG, "Exception : " + e.toString());
            }
        }

        animationType = null;
        beforeDrawableRef = null;
        nowDrawableRef = null;
        clientId = null;
        context = null;
        contentList = null;
        contentData = null;
        backgroundColor = null;
        currentBgColor = null;
        previousBgColor = null;
        accountType = null;
        adType = null;
        userData = null;
        adInfo = null;
        linkAdTel = null;
        linkAdUrl = null;
        adVisibility = 0;
        nowAnimation = null;
        pkgName = null;
        appKey = null;
        adNum = null;
        sizeCode = null;

        // The final state is reported while the listener is still registered with AdStateUtil, and
        // only then is it removed.
        updateState(ADState.AdDetroy);
        setAdListener(null);
    }    //stopAd

    /**
     * adview onPause() Thread 중지
     */
    public void onPause() {
        // Timers are paused, not stopped, so onResume can continue them; only WebViews that are
        // shown are paused.
        updateState(ADState.AdPause);

        if (refreshTimer != null) {
            refreshTimer.pause();
        }
        if (retryTimer != null) {
            retryTimer.pause();
        }

        if (nowAdWebView != null && nowAdWebView.isShown()) {
            nowAdWebView.onPause();
        }
        if (beforeAdWebView != null && beforeAdWebView.isShown()) {
            beforeAdWebView.onPause();
        }
    }

    /**
     * adview onPause()에서 처리된 Thread 중지 재시작
     */
    public void onResume() {
        if (retryTimer != null) {
            retryTimer.resume();
        }

        // resumePending is set by ShowAdTask when an ad arrived while the refresh timer was
        // paused. showAd runs displayAd at once, which replaces the refresh timer, so the resume
        // below acts on the new timer.
        if (resumePending) {
            showAd();
        }
        updateState(ADState.AdResume);

        if (refreshTimer != null) {
            refreshTimer.resume();
        }

        if (nowAdWebView != null && nowAdWebView.isShown()) {
            nowAdWebView.onResume();
        }
        if (beforeAdWebView != null && beforeAdWebView.isShown()) {
            beforeAdWebView.onResume();
        }
    }

    // >>>>>> private 메소드 --------------------------------------------------
    final void showAd() {

        class ShowAdTask extends AsyncTask {

            private AdView adView;

            ShowAdTask(AdView av) {
                super();

                adView = av;
            }

            protected void onPreExecute() {

                Log.getInstance().i(TAG, "---------- ShowAd onPreExecute ----------");

                // While the refresh timer is paused, for example after onPause, the ad is not
                // shown: the task is cancelled, which skips onPostExecute, and resumePending makes
                // onResume show it. Without a refresh timer, as for the first ad, it is shown at
                // once.
                if (resumePending || refreshTimer == null) {
                    displayAd();
                } else {
                    if (refreshTimer.isPause()) {
                        resumePending = true;
                        this.cancel(true);
                    } else {
                        displayAd();
                    }
                }

                super.onPreExecute();
            }

            protected Object doInBackground(Object... params) {

                Log.getInstance().i(TAG, "---------- ShowAd doInBackground ----------");
                return null;
            }

            protected void onPostExecute(Object result) {

                Log.getInstance().i(TAG, "---------- ShowAd onPostExecute ----------");

                // Only the field for the shown ad's kind is replaced; beforeIsWebView records
                // which of beforeAdWebView or beforeDrawableRef displayAd should use next.
                if (nowIsWebView) {
                    beforeAdWebView = nowAdWebView;
                    beforeIsWebView = true;
                } else {
                    beforeDrawableRef = nowDrawableRef;
                    beforeIsWebView = false;
                }

                // Clears the pending flag once the ad has been shown.
                resumePending = false;

                updateState(ADState.AdLoaded);

                super.onPostExecute(result);
            }

        }

        // The task runs on the thread pool from API 11; before that plain execute is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ShowAdTask task = new ShowAdTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ShowAdTask(this).execute();
        }
    }    //showAd

    private void displayAd() {

        Log.getInstance().i(TAG, "---------- Show Ad ----------");
        Log.getInstance().d(TAG, "nowAdIsWebView : " + nowIsWebView);
        Log.getInstance().d(TAG, "beforeAdIsWebView : " + beforeIsWebView);

        //animationType이 null이면 FADE로 설정
        if (animationType == null) {
            animationType = AnimationType.FADE;
        }
        if (animationType != null) {

            // Makes the outgoing slot visible again if it was hidden, before it gets the previous
            // ad.
            if (beforeAdLayout != null && beforeAdLayout.getVisibility() == INVISIBLE) {
                beforeAdLayout.setVisibility(VISIBLE);
            }

            if (nowAdLayout != null) {
                //이전 광고 제거
                Log.getInstance().d(TAG, "nowAdLayout.getChildCount() : " + nowAdLayout.getChildCount());

                // The old image is cleared from nowAdLayout, and the previous WebView is detached
                // if it is still there, because a view can have only one parent and it is about to
                // be added to beforeAdLayout.
                RemonUtil.removeImage(nowAdLayout);

                int i = 0;
                while (i < nowAdLayout.getChildCount()) {
                    if (nowAdLayout.getChildAt(i).equals(beforeAdWebView)) {
                        Log.getInstance().d(TAG, "nowAdLayout remove beforeAdWebView");
                        nowAdLayout.removeView(beforeAdWebView);
                    }

                    i++;
                }
            }    //nowAdLayout Check

            if (nowIsWebView) {

                // Removes the terms badge and its listener; the next image ad creates it again
                // through createTermsView.
                if (termsView != null) {
                    //현재 로딩된 HTML 광고에는 이용약관을 표시하지 않음
                    RemonUtil.removeImage(termsView);
                    termsView.setOnClickListener(null);
                    nowAdLayout.removeView(termsView);
                    termsView = null;
                }

                // The previous ad is redrawn in the outgoing slot, as its WebView or from its weak
                // drawable reference, so it can animate out while the new ad animates in.
                if (beforeIsWebView) {
                    if (beforeAdLayout != null) {
                        beforeAdLayout.addView(beforeAdWebView);
                    }
                } else {
                    if (beforeAdLayout != null && beforeDrawableRef != null) {
                        RemonUtil.setImage(context, beforeAdLayout, adType, beforeDrawableRef);
                    }
                }

                // The new WebView goes into nowAdLayout and the layout's click listener is
                // removed, so the page takes the taps and HtmlAdWebViewClient opens its links.
                nowAdLayout.addView(nowAdWebView);

                nowAdLayout.setOnClickListener(null);
            } else {
                if (beforeIsWebView) {
                    if (beforeAdLayout != null) {
                        beforeAdLayout.addView(beforeAdWebView);
                    }
                } else {
                    if (beforeAdLayout != null && beforeDrawableRef != null) {
                        RemonUtil.setImage(context, beforeAdLayout, adType, beforeDrawableRef);
                    }
                }

                //무조건 현재 광고 레이아웃에 setImage

                RemonUtil.setImage(context, nowAdLayout, adType, nowDrawableRef);

                // Image ads take taps on the whole layout through adClickListener.
                nowAdLayout.setOnClickListener(adClickListener);
            }    //nowIsWebView check
            // Each container gets its own ad's color from the reply, with the configured
            // backgroundColor passed as the second value to RemonUtil.setBackgroundColor.
            RemonUtil.setBackgroundColor(beforeContainer, previousBgColor, backgroundColor);
            RemonUtil.setBackgroundColor(nowContainer, currentBgColor, backgroundColor);

            // Both containers animate together, the outgoing one out and the incoming one in; the
            // end of the incoming animation clears the outgoing slot.
            applyAnimation(beforeContainer);
            applyAnimation(nowContainer);
        }    //AnimationType null check

        updateState(ADState.AdLoaded);

        // The refresh timer is replaced after each shown ad, so the interval counts from display:
        // with refreshInterval 30, the next loadAd fires 30 timer units after this ad appears, not
        // after its request.
        stopRefreshTimer();

        // No timer is started after stopAd (adRunning false) or once clearHandlers has run.
        if (adRunning && reloadHandler != null) {

            if (refreshTimer != null) {
                refreshTimer.stop();
                refreshTimer = null;
            }

            refreshTimer = new AdTimer();
            refreshTimer.start(refreshInterval, reloadHandler);
            Log.getInstance().i(TAG, "---------- Refresh Timer Start ----------");
        }    //refresh Timer check

    }    //displayAd

    /**
     * 광고 Exposure 애니메이션 처리
     *
     * @param v 애니메이션을 적용할 컨테이너
     */
    private void applyAnimation(View v) {

        Log.getInstance().d(TAG, animationType.toString());

        Animation ani = null;
        int duration = 500;
        if (animationType != null) {

            // SLIDE_LTOR uses fractions of the parent: the incoming ad moves from -1.0 (one width
            // to the left) to 0 and the outgoing one from 0 to 1.0; the other slides use
            // adContainer's size in pixels at this moment.
            if (animationType == AnimationType.SLIDE_LTOR) {
                if (v == nowContainer) {
                    ani = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f);
                } else {
                    ani = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f);
                }
            } else if (animationType == AnimationType.SLIDE_RTOL) {
                if (v == nowContainer) {
                    // For example, with a container 720 pixels wide the incoming ad starts at x =
                    // 720 and the outgoing one ends at x = -720.
                    ani = new TranslateAnimation(adContainer.getWidth(), 0.0f, 0.0f, 0.0f);
                } else {
                    ani = new TranslateAnimation(0.0f, -adContainer.getWidth(), 0.0f, 0.0f);
                }
            } else if (animationType == AnimationType.SLIDE_TTOB) {
                if (v == nowContainer) {
                    ani = new TranslateAnimation(0.0f, 0.0f, -adContainer.getHeight(), 0.0f);
                } else {
                    ani = new TranslateAnimation(0.0f, 0.0f, 0.0f, adContainer.getHeight());
                }
            } else if (animationType == AnimationType.SLIDE_BTOT) {
                if (v == nowContainer) {
                    ani = new TranslateAnimation(0.0f, 0.0f, adContainer.getHeight(), 0.0f);
                } else {
                    ani = new TranslateAnimation(0.0f, 0.0f, 0.0f, -adContainer.getHeight());
                }
            } else if (animationType == AnimationType.FADE) {
                if (v == nowContainer) {
                    ani = new AlphaAnimation(0, 1);
                } else {
                    ani = new AlphaAnimation(1, 0);
                }
                duration = 1000;
            }
        }

        if (ani == null) {
            return;
        }
        // fillAfter keeps the end state, so the outgoing ad stays transparent or off-screen until
        // onAnimationEnd removes it.
        ani.setFillAfter(true);
        ani.setDuration(duration);
        v.setAnimation(ani);

        // Only the incoming animation gets the listener, so the cleanup in onAnimationEnd runs
        // once per swap.
        if (v == nowContainer) {
            nowAnimation = ani;
            nowAnimation.setAnimationListener(animationListener);
        }
    }

    private static void logVersion() {

        android.util.Log.i(TAG, "SDK Ver : 1.4.1, Build Date : 2015.12.09");
    }

    // <<<<< private 메소드 --------------------------------------------------


    void startRetryTimer() {

        // Any running retry timer is replaced; retries reach reloadHandler just as refreshes do,
        // so a retry is a whole new loadAd after an interval of 15.
        stopRetryTimer();
        if (reloadHandler != null) {
            retryTimer = new AdTimer();
            retryTimer.start(15, reloadHandler, true);
        }
    }    //startRetryTimer

    /**
     * The timer is dropped as well as stopped, so onPause and onResume find nothing to pause or
     * resume until displayAd creates a new one.
     */
    final void stopRefreshTimer() {

        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
    }

    final void stopRetryTimer() {

        if (retryTimer != null) {
            retryTimer.stop();
            retryTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        Log.getInstance().i(TAG, "---------- onDetachedFromWindow ----------");

        // After detaching, adContainer and nowAdLayout are null, so an image reply that arrives
        // later ends in imageHandler's INVALID_AD_LAYOUT branch.
        releaseViews();
        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() throws Throwable {

        Log.getInstance().i(TAG, "---------- AdView finalize ----------");
        clearHandlers();
        super.finalize();
    }

    /**
     * Sets the four handler fields to null; messages already queued still reach those handler
     * objects, but sendRequest, contentHandler, startRetryTimer and displayAd check these fields
     * and start nothing new.
     */
    private void clearHandlers() {
        if (networkHandler != null) {
            networkHandler = null;
        }

        if (contentHandler != null) {
            contentHandler = null;
        }

        if (imageHandler != null) {
            imageHandler = null;
        }

        if (reloadHandler != null) {
            reloadHandler = null;
        }
    }

    private void releaseViews() {

        // Guarded by rootLayout, so a second call, such as stopAd after a detach, only clears the
        // image fields. Otherwise the tree is taken apart from the inside out: listeners off,
        // images removed, the terms badge and WebViews destroyed, then each layout detached and
        // its field set to null.
        if (rootLayout != null) {
            if (adContainer != null) {
                adContainer.setOnClickListener(null);
                if (nowContainer != null) {
                    if (nowAdLayout != null) {
                        nowAdLayout.setOnClickListener(null);

                        RemonUtil.removeImage(nowAdLayout);

                        if (termsView != null) {
                            RemonUtil.removeImage(termsView);
                            termsView.setOnClickListener(null);
                            nowAdLayout.removeView(termsView);
                            termsView = null;
                        }

                        if (nowAdWebView != null) {
                            int i = 0;
                            while (i < nowAdLayout.getChildCount()) {
                                View v = nowAdLayout.getChildAt(i);

                                if (v.equals(nowAdWebView)) {
                                    nowAdLayout.removeView(nowAdWebView);

                                    nowAdWebView.destroy();
                                    nowAdWebView = null;
                                }

                                i++;
                            }
                        }

                        nowContainer.removeView(nowAdLayout);
                        nowAdLayout = null;
                    }
                    adContainer.removeView(nowContainer);
                    nowContainer = null;
                }

                if (beforeContainer != null) {
                    if (beforeAdLayout != null) {
                        beforeAdLayout.setOnClickListener(null);

                        RemonUtil.removeImage(beforeAdLayout);

                        if (beforeAdWebView != null) {
                            int i = 0;
                            while (i < beforeAdLayout.getChildCount()) {
                                View v = beforeAdLayout.getChildAt(i);

                                if (v.equals(beforeAdWebView)) {
                                    beforeAdLayout.removeView(beforeAdWebView);

                                    beforeAdWebView.destroy();
                                    beforeAdWebView = null;
                                }

                                i++;
                            }
                        }

                        beforeContainer.removeView(beforeAdLayout);
                        beforeAdLayout = null;
                    }
                    adContainer.removeView(beforeContainer);
                    beforeContainer = null;
                }
            }

            rootLayout.removeView(adContainer);
            adContainer = null;
            rootLayout = null;
        }    //rootlayout null

        // Only the strong references to the current image are dropped here.
        if (adDrawable != null) {
            adDrawable = null;
        }

        if (adBitmap != null) {
            adBitmap = null;
        }
    }    //releaseViews


    /**
     * 상태값 관리 유틸을 사용 하기 위한 instance 생성 메소드
     *
     * @return 상태값 관리 유틸
     */
    private AdStateUtil getStateUtil() {
        // Created on first use by a state update, a log setting or a listener call, whichever
        // comes first.
        if (stateUtil == null) {
            stateUtil = new AdStateUtil();
        }

        return stateUtil;
    }

    /**
     * 상태값 관리 유틸 상태값 변경 및 상태값 이벤트 전달을 위한 메소드
     *
     * @param state 변경 상태값
     */
    void updateState(ADState state) {

        // 상태값 관리
        getStateUtil().setState(state);

        Log.getInstance().d(TAG, "ADState : " + state);
    }

    /**
     * 에러에서 상태값 변경 및 상태값 이벤트 전달을 위한 메소드
     *
     * @param state   변경 상태값
     * @param errCode 에러코드
     */
    void updateStateWithError(ADState state, ADErrorCode errCode) {

        // 상태값 관리
        getStateUtil().setState(state, errCode);

        Log.getInstance().e(TAG, "ADState : " + state + "\nADErrorCode : " + errCode);
    }    // updateStateWithError

    /**
     * 에러에서 상태값 변경 및 상태값 이벤트 전달을 위한 메소드
     *
     * @param state     변경 상태값
     * @param errorCode 에러코드
     * @param errorMsg  에러메시지
     */
    void updateStateWithErrorMsg(ADState state, ADErrorCode errorCode, String errorMsg) {

        // 상태값 관리
        getStateUtil().setState(state, errorCode, errorMsg);

        Log.getInstance().e(TAG,
                "ADState : " + state + "\nADErrorCode : " + errorCode + "\nErrorMsg : " + errorMsg);
    }

    /**
     * 상태값 반환 메소드
     *
     * @return 상태값
     */
    public ADState getState() {

        // Reads the last state stored in AdStateUtil; NetworkHandler checks it for AdPause before
        // scheduling a retry.
        return getStateUtil().getState();
    }


    // >>>>>> property --------------------------------------------------
    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * RemonSDK Client ID
     */
    public String getcId() {

        return clientId;
    }

    /**
     * RemonSDK Client ID 설정
     */
    public void setcId(String cId) {
        this.clientId = cId;
    }

    /**
     * Refresh Interval 반환(폴링 시간)
     */
    public int getRefreshInterval() {

        return refreshInterval;
    }

    /**
     * Refresh Interval 설정(폴링 시간)
     */
    public void setRefreshInterval(int refreshInterval) {
        // Takes effect the next time displayAd creates the refresh timer; a timer already running
        // keeps its old interval.
        this.refreshInterval = refreshInterval;
    }

    /**
     * 배경 색 반환
     */
    public String getBackgroundColor() {

        return backgroundColor;
    }

    /**
     * 배경 색 설정
     */
    public void setBackgroundColor(String backgroundColor) {
        // This String overload sits beside View.setBackgroundColor(int); displayAd passes the
        // value to RemonUtil for both containers each time an ad is shown.
        this.backgroundColor = backgroundColor;
    }

    /**
     * 이용약관 사용 여부
     *
     * @return true : 사용, false : 사용안함
     */
    public boolean isTerms() {

        return termsEnabled;
    }

    /**
     * 이용약관 설정
     *
     * @param termsEnabled true : 사용, false : 사용안함
     */
    public void setTerms(boolean termsEnabled) {
        // Sent with the next request through AdUserData.
        this.termsEnabled = termsEnabled;
    }

    /**
     * 부가정보
     *
     * @return (AdInfo 참조)
     */
    public AdInfo getAdInfo() {

        return adInfo;
    }

    /**
     * 부가정보
     *
     * @param adInfo (AdInfo 참조)
     */
    public void setAdInfo(AdInfo adInfo) {
        // When set before the first request, age and gender from XML attributes are not used,
        // because loadAd builds its own AdInfo only when this is null.
        this.adInfo = adInfo;
    }

    /**
     * 광고 Exposure(노출) 애니메이션 타입 설정 (null이면 AnimationType.FADE)
     */
    public void setAnimationType(AnimationType animationType) {

        if (animationType == null) {
            this.animationType = AnimationType.FADE;
        } else {
            this.animationType = animationType;
        }
    }

    /**
     * SDK 로그 설정
     *
     * @param sdkLog 로그 설정값
     */
    public void setSDKLog(String sdkLog) {
        getStateUtil().setSDKLog(sdkLog);
    }

    public AdListener getAdListener() {

        return listener;
    }

    public void setAdListener(AdListener listener) {
        // The listener is also passed to AdStateUtil, which receives every state change, while the
        // click callback is read straight from this field by adClickListener.
        this.listener = listener;
        getStateUtil().setAdListener(listener);
    }
    // <<<<< property --------------------------------------------------
}    //AdView

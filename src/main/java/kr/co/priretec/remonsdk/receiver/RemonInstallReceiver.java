/*
 * Reports an install of one configured package to a remote tracker. The host sets the expected
 * package name, app key, ad number and size code through the setters. When an ACTION_PACKAGE_ADDED
 * broadcast names that package, the receiver reads the installed app's meta-data and requires its
 * app key to match. It then gathers the app version, advertising id and device values from
 * RemonUtil and RemonDeviceUtil and builds a JSON body. The body is POSTed synchronously, and the
 * reply's ResultCode is only logged.
 */
package kr.co.priretec.remonsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import kr.co.priretec.remonsdk.util.Log;
import kr.co.priretec.remonsdk.util.RemonDeviceUtil;
import kr.co.priretec.remonsdk.util.RemonUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class RemonInstallReceiver extends BroadcastReceiver {
    private static final String APP_KEY_META_KEY = "remontracker_app_key";
    private static final String MARKET_INFO_META_KEY = "remontracker_market_info";
    /**
     * Values the broadcast is compared against. They must be set before a broadcast arrives: while
     * pkgName is null no install matches, so nothing is sent.
     */
    private String appKey = null;
    private String pkgName = null;
    /**
     * Copied verbatim into actioninfo. A value that was never set is written as the text null.
     */
    private String adNum = null;
    private String sizeCode = null;

    private static final String LOG_TAG = "RemonInstallReceiver";

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAdNum(String adNum) {
        this.adNum = adNum;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    /**
     * Maps a free-text market name from meta-data to a one-character code for marketinfo. Null,
     * blank after trimming, or the text "null" give "0"; recognised keywords give "1" to "6";
     * anything else gives "7".
     */
    private static String getMarketCode(String market) {
        if (market == null) {
            return "0";
        }

        market = market.trim();
        if (market.length() == 0) {
            return "0";
        }

        // The caller builds the argument with String.valueOf, so a missing meta-data entry arrives
        // as the four letters "null" and must map to "0" like an absent value.
        if ("null".equals(market)) {
            return "0";
        }

        // Checks run in this fixed order and are case-insensitive substring matches, so the first
        // keyword found anywhere in the text decides the code; text containing two keywords gets
        // the earlier one's code.
        if (market.equalsIgnoreCase("google") || market.matches("(?i).*google.*")) {        // 1:Google
            return "1";
        } else if (market.equalsIgnoreCase("tstore") || market.matches("(?i).*tstore.*")) {    // 2:tstore
            return "2";
        } else if (market.equalsIgnoreCase("olleh") || market.matches("(?i).*olleh.*")) {    // 3:olleh
            return "3";
        } else if (market.equalsIgnoreCase("uplus") || market.matches("(?i).*uplus.*")) {    // 4:U+
            return "4";
        } else if (market.equalsIgnoreCase("samsung") || market.matches("(?i).*samsung.*")) {    // 5:samsung
            return "5";
        } else if (market.equalsIgnoreCase("pantech") || market.matches("(?i).*pantech.*")) {    // 6:PantechMarket
            return "6";
        }
        else {                                        // 7:etc
            return "7";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // android.content.Intent.ACTION_PACKAGE_ADDED

        String installPkgName = "";
        String key = "";
        String marketType = "";

        String result = "";

        if (intent == null || context == null) {
            return;
        }

        // Other actions delivered to this receiver are ignored.
        if (!Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(intent.getAction())) {
            return;
        }

        Log.getInstance().d(LOG_TAG, "ACTION_PACKAGE_ADDED");

        try {
            // The data URI has the form package:<name>, so the scheme-specific part is the package
            // name. A missing URI throws here, and the catch just logs and returns.
            installPkgName = intent.getData().getSchemeSpecificPart();
            if (installPkgName == null) {
                return;
            }
        } catch (Exception e) {
            Log.getInstance().e(LOG_TAG, "Exception : " + e.toString());
            return;
        }

        // Installs of any other package fall through silently.
        if (installPkgName.equals(pkgName)) {
            try {
                Log.getInstance().d(LOG_TAG, "installPkgName equals pkgName");

                // Any exception from here on is caught by the outer catch and only logged. That
                // includes a not-found package, an app with no meta-data bundle, or an appKey that
                // was never set.
                final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(installPkgName, PackageManager.GET_META_DATA);
                if (ai != null) {
                    // String.valueOf turns an absent entry into "null", which then fails the
                    // comparison unless appKey is literally "null".
                    key = String.valueOf(ai.metaData.get(APP_KEY_META_KEY));
                    Log.getInstance().d(LOG_TAG, "appkey : " + appKey);
                    Log.getInstance().d(LOG_TAG, "key : " + key);

                    if (appKey.equals(key)) {
                        Log.getInstance().e(LOG_TAG, "key equals appkey");

                        marketType = String.valueOf(ai.metaData.get(MARKET_INFO_META_KEY));
                        marketType = getMarketCode(marketType);

                        String param = "";
                        PackageManager packageManager = context.getPackageManager();
                        String installPkgVersion = null;

                        try {
                            // pkgName equals installPkgName at this point. If the lookup fails,
                            // the version stays null and is sent as the text null.
                            PackageInfo info = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                            installPkgVersion = info.versionName;
                        } catch (Exception e) {
                            installPkgVersion = null;
                        }

                        String uuid = RemonUtil.getAndroidAdId(context);

                        // Without an advertising id the install is not reported at all.
                        if (uuid == null) {
                            return;
                        }

                        // The action type is the fixed marker Base64-encoded, then URL-encoded, so
                        // it can sit inside the JSON string.
                        String actionType = RemonUtil.getURLEncode(RemonUtil.getBase64encode("remonsdk_appinstall"));

                        param = "";
                        // The body is assembled by concatenation into three objects: appinfo,
                        // deviceinfo and actioninfo. Each value is placed between quotes as
                        // returned, and a null becomes the quoted text null.
                        param += "{\"appinfo\":{";
                        param += "\"appkey\":\"" + key + "\"" + ", ";                        /* app key */
                        param += "\"appversion\":\"" + installPkgVersion + "\"" + ", ";    /* app version */
                        param += "\"trackerversion\":\"" + "0" + "\"" + ", ";            /* tracker version */
                        param += "\"marketinfo\":\"" + marketType + "\"" + ", ";        /* market type */
                        param += "\"uuid\":\"" + uuid + "\"" + ", ";                    /* advertising id */
                        param += "\"pkgname\":\"" + installPkgName + "\"";    /* pkg name */
                        param += "},";

                        param += "\"deviceinfo\":{";
                        param += "\"res\":\"" + RemonDeviceUtil.getDeviceScreenSizeToString(context) + "\"" + ", ";    /* screen resolution */
                        param += "\"osver\":\"" + RemonDeviceUtil.getDeviceAndroidVersion() + "\"" + ", ";    /* android version */
                        param += "\"carriercode\":\"" + RemonDeviceUtil.getNetworkOperator(context) + "\"" + ", ";        /* carrier */
                        param += "\"devicefactor\":\"" + RemonDeviceUtil.getDeviceManufacturer() + "\"" + ", ";                /* device factor */
                        param += "\"language\":\"" + Locale.getDefault().getLanguage() + "\"" + ", ";    /* language */
                        param += "\"contrycode\":\"" + RemonDeviceUtil.getNetworkCountryIso(context) + "\"" + ", "; /* country */
                        param += "\"ostype\":\"" + RemonDeviceUtil.getDeviceOS() + "\"";        /* os type */
                        param += "},";

                        param += "\"actioninfo\":{";
                        param += "\"type\":\"" + actionType + "\"" + ", ";    /* install type */
                        param += "\"adnum\":\"" + adNum + "\"" + ", ";              /* ad num */
                        // This is the simple class name of whichever Context delivered the
                        // broadcast, not an activity chosen by the host.
                        param += "\"activityname\":\"" + context.getClass().getSimpleName() + "\"" + ", ";    /* activity name */
                        param += "\"testmode\":\"" + "0" + "\"" + ", ";                /* testmode */
                        param += "\"sizecode\":\"" + sizeCode + "\"";
                        param += "}";
                        param += "}";

                        Log.getInstance().d(LOG_TAG, "Request data : " + param);

                        // Relaxes the thread policy for the current thread so StrictMode does not
                        // reject the blocking network call below on API levels above 9.
                        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                        }

                        HttpClient httpClient = new DefaultHttpClient();
                        // The connect and read timeouts are each 2000 ms. A timeout throws into
                        // the catch below, so the install is logged as an exception and not
                        // retried.
                        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 2000);
                        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 2000);

                        try {
                            HttpPost httpsPost = new HttpPost("https://tracker.example/tracker.html");
                            // The entity uses the library's default charset and content type.
                            StringEntity se = new StringEntity(param);

                            httpsPost.setEntity(se);
                            HttpResponse httpResponse = httpClient.execute(httpsPost);

                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(httpResponse.getEntity().getContent(), "utf-8"));

                            String line = null;
                            String resultCode = "";

                            // Lines are joined with no separator into result, which starts empty,
                            // then trimmed before parsing.
                            while ((line = reader.readLine()) != null) {
                                result += line;
                            }
                            reader.close();
                            result = result.trim();
                            Log.getInstance().d(LOG_TAG, "Install Request result : " + result);
                            JSONObject object = new JSONObject(result);
                            // A body that is not JSON, or that lacks ResultCode, throws
                            // JSONException into the catch. The code is only logged and does not
                            // change any state.
                            resultCode = object.getString("ResultCode");

                            android.util.Log.d(LOG_TAG, "Install resultCode : " + resultCode);

                        } catch (Exception e) {
                            Log.getInstance().e(LOG_TAG, "Exception : " + e.toString());
                        } finally {
                            // Runs on success and on failure, releasing the client's connections
                            // for this one-off request.
                            httpClient.getConnectionManager().shutdown();
                        }
                    } else {
                        Log.getInstance().e(LOG_TAG, "key != appkey");
                    }
                } else {
                    Log.getInstance().e(LOG_TAG, "invalid ai");
                }
            } catch (Exception e) {
                Log.getInstance().e(LOG_TAG, "Exception : " + e.toString());
            }
        }
    }
}

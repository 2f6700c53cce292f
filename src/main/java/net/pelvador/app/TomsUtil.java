/*
 * Static helpers shared across the app: text checks, unit and time formatting, device and locale
 * lookups, media and file paths, downloads, server error messages, and runtime permission checks.
 * None of the methods keep state between calls. getString, getStatusBarHeight, both getVideoPath
 * methods, isKorea and permissionsToString take their Context from TomsManager.getContext(), so
 * that context must be set before they run. Only getStatusBarHeight checks it for null. The
 * permission methods build on one another: requestPermissions calls getDeniedPermissions, and
 * hasPermission wraps hasPermissions.
 */
package net.pelvador.app;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvador.R;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsActivity;

public class TomsUtil {

    /**
     * Eight runtime permissions in one array, in a form that can be passed straight to
     * getDeniedPermissions, hasPermissions or requestPermissions.
     */
    public static final String [] PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Whitespace counts as empty, so "  " returns true just as null and "" do.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Works like the String overload on the editable's text: null or all-whitespace content gives
     * true.
     */
    public static boolean isNullOrEmpty(Editable editable) {
        if(editable == null) {
            return true;
        }

        String value = editable.toString().trim();

        if(value == null || value.trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blocks the calling thread. Zero or negative values return at once, and an interruption just
     * ends the sleep early.
     */
    public static void delay(long delayMillis) {
        if(delayMillis > 0) {
            try {
                Thread.sleep(delayMillis);
            } catch (Exception exception) {}
        }
    }

    /**
     * Turns the time of day into a number. For example, 13:05:07.042 formats as "130507042" and
     * parses to 130507042. The largest value, 235959999, still fits in an int, and leading zeros
     * drop out before midnight plus one hour.
     */
    public static int getTimeRandom() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmssSSS");
        return Integer.valueOf(simpleDateFormat.format(new Date()));
    }

    public static int getDisplayWidth(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public static int getDisplayHeight(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    /**
     * Returns 0 in three cases: no context, an extra-large screen, or no "status_bar_height" dimen
     * on the platform. getIdentifier returns 0 when the dimen is not found, which the resourceId >
     * 0 check relies on.
     */
    public static int getStatusBarHeight() {
        Context context = TomsManager.getContext();

        if(context != null) {
            int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            int statusBarHeight = 0;

            if(screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

                if(resourceId > 0) {
                    statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                }
            }

            return statusBarHeight;
        } else {
            return 0;
        }
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel. At density 1.5, 15dp gives 22.5 +
     * 0.5 = 23 px.
     */
    public static int dip2Pixel(Context context, double dip) {
        double scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }

    /**
     * Roughly reverses dip2Pixel: 23 px at density 1.5 gives (23 - 0.5) / 1.5 = 15, and the cast
     * truncates any remainder.
     */
    public static int pixel2Dip(Context context, double pixel) {
        double scale = context.getResources().getDisplayMetrics().density;
        return (int) ((pixel - 0.5f) / scale);
    }

    public static int getDimenPixel(Context context, int dimenResourceId) {
        return context.getResources().getDimensionPixelSize(dimenResourceId);
    }

    /**
     * Takes a distance in metres. Above 1000 it uses whole kilometres by integer division, so 1500
     * gives "1 km". Exactly 1000 gives "1000 m", and 0 or negative gives "? km".
     */
    public static String getDistanceString(long distance) {
        if(distance > 1000) {
            return distance / 1000 + " km";
        } else if(distance < 1) {
            return "? km";
        }

        return distance + " m";
    }

    /**
     * Takes milliseconds. For example, 3725000 ms is 3725 s, which gives 1 hour, then 125 s gives
     * 2 minutes and 5 seconds, so "1:02:05". Under an hour the hour part is left out, as in
     * "02:05".
     */
    public static String getDurationString(long duration) {
        duration = duration / 1000;
        int hour = (int) Math.floor(duration / 3600);
        duration %= 3600;

        int minute = (int) Math.floor(duration / 60);
        int second = (int) (duration % 60);

        String string = hour > 0 ? hour + ":" : "";

        // Adding 100 and dropping the first digit pads each part to two digits: 2 becomes "102"
        // and then "02".
        return string + Long.toString(minute + 100).substring(1) + ":" +  Long.toString(second + 100).substring(1);
    }

    /**
     * Formats the resource string with args through the shared context; there is no null check on
     * that context.
     */
    public static String getString(int resourceId, Object ...args) {
        return TomsManager.getContext().getString(resourceId, args);
    }

    /**
     * Hashes the platform-default byte encoding of value. It returns "" only if the MD5 algorithm
     * is unavailable.
     */
    public static String MD5(String value) {
        MessageDigest messageDigest;

        try{
            messageDigest = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
            return "";
        }

        byte[] bytes;

        bytes = value.getBytes();
        messageDigest.update(bytes, 0, bytes.length);
        bytes = messageDigest.digest();

        StringBuffer stringBuffer = new StringBuffer();

        for(int i = 0; i < bytes.length; i++) {
            // Adding 0x100 makes every byte three hex digits, and substring(1) drops the leading
            // 1. For example, 0x0a gives "10a" and then "0a", so the 16 digest bytes always give
            // 32 lowercase characters.
            stringBuffer.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
        }

        return stringBuffer.toString();
    }

    /**
     * Uses the default locale. An invalid pattern returns null instead of throwing.
     */
    public static String formatTime(String format, long time) {
        try{
            return new SimpleDateFormat(format).format(time);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns a chat-style label, measured from the start of today: a short date for anything more
     * than seven days before midnight, a weekday name from then up to yesterday's midnight, the
     * "yesterday" string for yesterday, and an AM/PM marker with 24-hour time for today or later.
     */
    public static String formatTime(Context context, long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Calendar calendarTarget = Calendar.getInstance();
        calendarTarget.setTimeInMillis(time);

        Calendar calendarTime = Calendar.getInstance();
        Calendar calendarYesterday = Calendar.getInstance();
        Calendar calendarLastweek = Calendar.getInstance();

        // 오늘 0시로 맞추기
        try {
            // Formatting and parsing through "yyyyMMdd" drops the time of day, which moves
            // calendarTime to today's midnight. If parsing failed, it would keep the current time.
            calendarTime.setTime(formatter.parse(formatter.format(calendarTime.getTime())));
        } catch (Exception exception) {

        }

        // 어제 구하기
        calendarYesterday.setTime(calendarTime.getTime());
        calendarYesterday.add(Calendar.DAY_OF_MONTH, -1);

        // 지난주 구하기
        calendarLastweek.setTime(calendarTime.getTime());
        calendarLastweek.add(Calendar.DAY_OF_MONTH, -7);

        // The checks go from oldest to newest, so each branch only sees times after the cut-offs
        // before it. For example, with now on a Wednesday, Monday 10:00 is not before last
        // Wednesday's midnight but is before Tuesday's midnight, so it shows as the weekday name.
        if (calendarTarget.before(calendarLastweek) == true ) {
            return new SimpleDateFormat("yy.MM.dd").format(calendarTarget.getTime());
        } else if(calendarTarget.before(calendarYesterday) == true) {
            return new SimpleDateFormat("EEEE").format(calendarTarget.getTime());
        } else if(calendarTarget.before(calendarTime) == true) {
            return getString(R.string.yesterday);
        } else {
            return new SimpleDateFormat("a HH:mm").format(calendarTarget.getTime());
        }
    }

    /**
     * Returns 0 when the pattern or the text fails to parse, which matches the epoch in
     * milliseconds.
     */
    public static long parseTime(String format, String time) {
        try {
            return new SimpleDateFormat(format).parse(time).getTime();
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Capitalises only the first character. "jOHN" becomes "John" and "a" becomes "A", while null
     * or blank input gives a single quote. The blank check trims, but the name itself is not
     * trimmed, so a leading space stays first.
     */
    public static String formatStringName(String name) {
        if(isNullOrEmpty(name) == false) {
            if(name.length() > 1) {
                name = name.toLowerCase();
                name = name.substring(0, 1).toUpperCase() + name.substring(1);
            } else {
                name = name.toUpperCase();
            }
        } else {
            name = "'";
        }

        return name;
    }


    public static boolean checkEmail(String email) {
        boolean isEmail = false;

        // find() accepts a match anywhere in the string, so "write to a@bc today" returns true.
        // After the @ at least two characters are needed, the first a letter or digit.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9\\-_]+[a-zA-Z0-9\\-\\._]*@[a-zA-Z0-9]+[a-zA-Z0-9\\-\\._]+");
        Matcher matcher = pattern.matcher(email);

        if(matcher.find()) {
            isEmail = true;
        }

        return isEmail;
    }

    /**
     * Joins three device identifiers into a UUID string. Concatenating with "" turns null values
     * into "null", so it never throws on them. androidId's hash fills the high 64 bits, and the
     * device ID and serial hashes fill the low bits, so the same inputs always give the same UUID.
     */
    @RequiresPermission(allOf = {Manifest.permission.READ_PHONE_STATE})
    public static String getUUID (Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice = "" + telephonyManager.getDeviceId();
        final String tmSerial = "" + Build.SERIAL;
        final String androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        UUID uuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());

        return uuid.toString();
    }

    /**
     * Prefers the mobile network's country and falls back to the default locale's country when the
     * network value is blank or the lookup throws. Both come back in upper case.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String countryCode = "";

        try {
            countryCode =  telephonyManager.getNetworkCountryIso().toUpperCase();
        } catch (Exception exception) {
        }

        if(TomsUtil.isNullOrEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry().toUpperCase();
        }

        return countryCode;
    }

    /**
     * Maps SesData result codes to localised messages, and several codes share one message. For
     * example, a failed upload and a failed transfer both give err_file_upload_failed. Codes not
     * listed give null.
     */
    public static String getErrorMsg(int errorCode) {
        String msg;

        switch(errorCode) {
            case SesData.RESULT_TIMEOUT: msg = getString(R.string.err_timeout); break;

            case SesData.RESULT_SUSPENDED_BLOCKED_PHOTO: msg = getString(R.string.err_signin_blocked_photo); break;
            case SesData.RESULT_SUSPENDED_SPAM: msg = getString(R.string.err_signin_spam); break;
            case SesData.RESULT_SUSPENDED_PLAGIARISM: msg = getString(R.string.err_signin_plagiarism); break;
            case SesData.RESULT_SUSPENDED_UNDERAGE: msg = getString(R.string.err_signin_underage); break;
            case SesData.RESULT_SUSPENDED_VIOLATIONS: msg = getString(R.string.err_signin_violations); break;
            case SesData.RESULT_SUSPENDED_ILLEAGAL_ACCESS: msg = getString(R.string.err_signin_illegal_access); break;
            case SesData.RESULT_SUSPENDED_PROSTITUTION: msg = getString(R.string.err_signin_prostitution); break;

            case SesData.RESULT_DUPLICATED_EMAIL: msg = getString(R.string.err_signup_email_duplicated); break;
            case SesData.RESULT_INVALID_INVITE_CODE: msg = getString(R.string.err_signup_invitecode); break;
            case SesData.RESULT_UNKNOWN_EMAIL: msg = getString(R.string.err_signin_email_unknown); break;
            case SesData.RESULT_INVALID_PASSWORD: msg = getString(R.string.err_signin_password); break;
            case SesData.RESULT_SUSPENDED_USER: msg = getString(R.string.err_signin_email_suspended); break;

            case SesData.RESULT_DEVICE_BLOCKED: msg = getString(R.string.err_signup_device_blocked); break;
            case SesData.RESULT_INVALID_EMAIL: msg = getString(R.string.err_signup_email_invalid); break;

            case SesData.RESULT_UNKNOWN_USER: msg = getString(R.string.err_signin_email_unknown); break;

            case SesData.RESULT_INSUFFICIENT_HEART: msg = getString(R.string.err_ideal_match_heart); break;

            case SesData.RESULT_FILE_UPLOAD_FAILED:
            case SesData.RESULT_FILE_TRANSFER_FAILED: msg = getString(R.string.err_file_upload_failed); break;
            case SesData.RESULT_FILE_PARAMETER_REQUIRED:
            case SesData.RESULT_FILE_INVALID_PASSWORD: msg = getString(R.string.err_parameter_required); break;
            case SesData.RESULT_FILE_INVALID_FORMAT: msg = getString(R.string.err_file_invalid_format); break;
            case SesData.RESULT_FILE_SIZE_EXCEEDED: msg = getString(R.string.err_file_size_exceeded); break;

            default: msg = null; break;
        }

        return msg;
    }

    public static void toastError(Context context, int errorCode) {
        String msg = getErrorMsg(errorCode);

        // When no message matches, the toast shows the raw code instead, as in "ERROR 42".
        Toast.makeText(context, isNullOrEmpty(msg) ? "ERROR " + errorCode : msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty or non-numeric text, including decimals such as "3.5", gives 0.
     */
    public static int getInt(EditText editText) {
        int value = 0;

        try {
            value = Integer.parseInt(editText.getText().toString());
        } catch (Exception exception) {
        }

        return value;
    }

    public static double getDouble(EditText editText) {
        double value = 0;

        try {
            // Rounds to two decimal places. For example, "3.14159" gives 314.159, which rounds to
            // 314 and divides to 3.14. Text that does not parse gives 0.
            value = (double)(Math.round(Double.parseDouble(editText.getText().toString()) * 100)) / 100;
        } catch (Exception exception) {
        }

        return value;
    }

    /**
     * Uses the same two-place rounding as the EditText overload: 2.675 * 100 is rounded and
     * divided by 100.0.
     */
    public static double getDouble(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * Shows the system chooser with title as its heading, so the user picks which app receives the
     * plain text.
     */
    public static void shareText(Context context, String contents, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_TEXT, contents);
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * extension is given without a dot, since the dot is added here.
     */
    public static File getFileTempPath(String extension) {
        int count = 1;
        File directory = ImageManager.DIRECTORY_DCIM;
        File file = new File(directory, "/Pelvador/pelvador_temp." + extension);

        // The first free name wins: pelvador_temp.ext, then pelvador_temp_1.ext, pelvador_temp_2.ext and
        // so on. Only the parent directory is created. The returned file does not exist yet, so
        // two calls before anything is written return the same name.
        while (file.exists() == true) {
            file = new File(directory, "/Pelvador/pelvador_temp_" + count + "." + extension);

            count++;
        }

        if(file.getParentFile().exists() == false) {
            file.getParentFile().mkdirs();
        }

        return file;
    }

    /**
     * Swaps a media content Uri for the file path in its DATA column. The path comes back parsed
     * as a Uri, and the input Uri comes back unchanged when the query returns no cursor.
     */
    public static Uri getVideoPath(Uri uriVideo)
    {
        String[] proj = { MediaStore.Video.Media.DATA };
        Cursor cursor = TomsManager.getContext().getContentResolver().query(uriVideo, proj, null, null, null);

        if(cursor != null) {
            cursor.moveToFirst();
            String path = cursor.getString(0);
            cursor.close();

            return Uri.parse(path);
        }

        return uriVideo;
    }

    /**
     * Looks up a file path in the external video store and returns a content Uri such as
     * EXTERNAL_CONTENT_URI with the row ID appended. When no row matches or the query throws, it
     * logs the failure and returns null.
     */
    public static Uri getVideoPath(String path) {
        Uri uri = null;

        try {
            String[] projection = {MediaStore.Video.VideoColumns._ID};
            // path is bound as the LIKE pattern with no wildcards added, so the path must match
            // the stored DATA value as a whole.
            Cursor cursor = TomsManager.getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.DATA + " LIKE ?", new String[]{path}, null);

            if (cursor.moveToFirst()) {
                long vidId = cursor.getLong(0);

                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vidId);
            }

            cursor.close();
        } catch(Exception exception) {
            TomsLog.log(TomsUtil.class, ".getVideoPath : ", exception);
        }

        return uri;
    }

    /**
     * Saves to the app's DCIM subfolder under fileName. An existing file of that name is returned
     * at once without contacting the server, so a different URL with the same file name gets the
     * cached copy.
     */
    public static File download(String fileName, String path) throws Exception {
        File directory = new File(ImageManager.DIRECTORY_DCIM, "/Pelvador/");

        if(directory.exists() == false) {
            directory.mkdirs();
        }

        File file = new File(directory, fileName);

        if(file.exists()) {
            return file;
        }

        URL url = new URL(path);
        // A download that fails leaves no part of the file behind, or it would be taken as complete later.
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(url.openStream());
             FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            byte [] data = new byte[1024];
            int count;

            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream, writing
            // only the count actually read.
            while ((count = bufferedInputStream.read(data, 0, 1024)) != -1) {
                fileOutputStream.write(data, 0, count);
            }
        } catch (Exception e) {
            file.delete();
            throw e;
        }

        return file;
    }

    /**
     * uri is a package name and is trimmed first. getPackageInfo throws NameNotFoundException when
     * the package is not installed, which leaves install false.
     */
    public static boolean installed(Context context, String uri) {
        PackageManager packageManager = context.getPackageManager();

        boolean install = false;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(uri.trim(), PackageManager.GET_META_DATA);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            String title = "" + applicationInfo.loadDescription(packageManager); // 설치 유무 확인.

            install = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return install;
    }

    /**
     * Compares the current display sides, so a square display counts as portrait. It returns
     * Configuration's portrait or landscape constant and never 0.
     */
    public static int getOrientation(Context context) {
        // 0 : undefined
        // 1 : portrait
        // 2 : landscape
        if(TomsUtil.getDisplayHeight(context) < TomsUtil.getDisplayWidth(context) ) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    // 국내 여부 확인
    public static boolean isKorea() {
        // A blank network country, such as with no network registered, also counts as domestic.
        // Otherwise the upper-cased ISO code must equal Korea's country code.
        TelephonyManager telephonyManager = (TelephonyManager) TomsManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        return TomsUtil.isNullOrEmpty(telephonyManager.getNetworkCountryIso()) == true ||
                telephonyManager.getNetworkCountryIso().toUpperCase().equals(Locale.KOREA.getCountry().toUpperCase());
    }

    public static String encrypt(String value) {
        return value;
    }

    public static String decrypt(String value) {
        return value;
    }

    /**
     * Keeps the input order and any duplicates. An empty input gives an empty list.
     */
    public static ArrayList<String> getDeniedPermissions(TomsActivity activity, String[] permissions) {
        ArrayList<String> deniedPermissions = new ArrayList<String>();

        for(String permission : permissions) {
            if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        return deniedPermissions;
    }

    /**
     * Stops at the first permission not granted. An empty array returns true.
     */
    public static boolean hasPermissions(TomsActivity activity, String[] permissions) {
        for(String permission : permissions) {
            if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasPermission(TomsActivity activity, String permission) {
        return hasPermissions(activity, new String[] {permission});
    }

    /**
     * Returns true only when a request was started: API 23 or later and at least one permission
     * denied. It then asks for the whole array, not just the denied ones, and the result reaches
     * the activity with TomsActivity.REQUEST_PERMISSION. The activity's passcodeLock flag is
     * cleared before the system dialog opens.
     */
    public static boolean requestPermissions(TomsActivity activity, String[] permissions) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getDeniedPermissions(activity, permissions).size() > 0) {
                activity.passcodeLock = false;

                ActivityCompat.requestPermissions(activity, permissions, TomsActivity.REQUEST_PERMISSION);

                return true;
            }
        }

        return false;
    }

    /**
     * Converts the list to an array and defers to the array overload.
     */
    public static boolean requestPermissions(TomsActivity activity, ArrayList<String> permissionList) {
        return requestPermissions(activity, permissionList.toArray(new String[] {}));
    }

    /**
     * Builds a comma-separated list of permission group labels, each group named once. For
     * example, coarse and fine location plus camera give two labels.
     */
    public static String permissionsToString(String[] permissions) {
        PackageManager packageManager = TomsManager.getContext().getPackageManager();

        StringBuffer stringBuffer = new StringBuffer();
        ArrayList<String> groupList = new ArrayList<>();

        try {
            for(int i = 0; i < permissions.length; i++) {
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissions[i], 0);
                String groupString = permissionInfo.group;

                if(groupList.contains(groupString) == false) {
                    // The first entry is never skipped, because groupList starts empty, so a
                    // separator comes before every later label that is added.
                    if(i != 0) {
                        stringBuffer.append(", ");
                    }

                    stringBuffer.append(packageManager.getPermissionGroupInfo(groupString, 0).loadLabel(packageManager));

                    groupList.add(groupString);
                }
            }
        } catch (Exception exception) {
        }

        return stringBuffer.toString();
    }
}

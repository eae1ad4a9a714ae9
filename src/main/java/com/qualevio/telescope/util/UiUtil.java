/*
 * Static helpers shared by the screens: unit conversion, the app storage root, bitmap decoding and
 * saving, runtime permission checks, channel and install-age lookups, agreement links in text,
 * last-known location, and coordinate and pressure formatting. getSdPath is the base for
 * saveBitmap's folder. The permission helpers pair a request here with hasAllPermissionsGranted in
 * the caller's result callback, which sees PERMISSIONS_REQUEST_CODE when the request came from
 * checkAndRequestPermission. getChannelName decides which pages setTextClick links to.
 */
package com.qualevio.telescope.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.ui.SimpleWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UiUtil {
    public static final int PERMISSIONS_REQUEST_CODE = 1024;
    /**
     * Two days in milliseconds (2 × 86,400,000), compared with the time since first install in
     * isMoreTwoDay.
     */
    public static final long TWO_DAYS = 172800000L;

    private static final String USER_AGREEMENT = "《用户协议》";
    private static final String PRIVACY_POLICY = "《隐私政策》";

    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds instead of truncating for positive values: 3 dp at
        // density 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dp(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        // Uses scaledDensity, so the result follows the user's font-size setting as well as the
        // screen density.
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    // 应用的存储目录（外部 files 目录，不可用时为内部 files 目录），不带结尾的 /
    public static String getSdPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable; falling back to the
        // internal files directory still hands callers a path.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isStringNull(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isListNull(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static void clearBmp(Bitmap bitmap) {
        BitmapUtil.clearBmp(bitmap);
    }

    public static boolean isBitmapNotNull(Bitmap bitmap) {
        return BitmapUtil.isBitmapNotNull(bitmap);
    }

    public static Bitmap getBitmap(String path) {
        return BitmapUtil.getBitmap(path);
    }

    /**
     * Decodes with a power-of-two inSampleSize so the result is at most maxW x maxH (no limit when
     * either is not positive). null if the file can't be decoded.
     */
    public static Bitmap getBitmap(String path, int maxW, int maxH) {
        // A missing path or anything that is not a regular file returns before any decoding.
        if (isStringNull(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass, with inJustDecodeBounds set, only fills outWidth and outHeight; no
        // pixels are allocated.
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        // A failed bounds pass leaves a non-positive size, which means BitmapFactory cannot read
        // the file.
        if (width <= 0 || height <= 0) {
            return null;
        }
        int sample = 1;
        if (maxW > 0 && maxH > 0) {
            // 按向上取整估算缩小后的尺寸
            while ((width + sample - 1) / sample > maxW || (height + sample - 1) / sample > maxH) {
                // Example: 4000 x 3000 into 1080 x 1920 tries 2 (2000 wide, still too wide), then
                // 4 (1000 x 750), which fits.
                sample *= 2;
            }
        }
        // The second pass decodes pixels with the same options object, now carrying the chosen
        // sample size.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    // 保存拍摄的 JPEG 到 telescope/camera，返回路径，失败时为 null
    public static String saveBitmap(byte[] jpeg) {
        // getSdPath has no trailing slash, hence the leading one here.
        String folder = getSdPath(Myapp.mContext) + "/telescope/camera/";
        FileUtil.mkDirs(folder);
        // Locale.US keeps the digits ASCII whatever the device locale; the name has one-second
        // resolution.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(folder, name);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(jpeg);
            fos.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean initPermission(Activity activity, String permission) {
        // Requests with code 0; use the three-argument form when the result callback must tell
        // requests apart.
        return initPermission(activity, permission, 0);
    }

    // 已有权限返回 true，否则以 requestCode 申请并返回 false
    public static boolean initPermission(Activity activity, String permission, int requestCode) {
        if (havePermission(activity, permission)) {
            return true;
        }
        // The answer arrives later in the Activity's permission result callback, not through this
        // return value.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    // 全部已授予返回 true，否则以 PERMISSIONS_REQUEST_CODE 申请缺少的权限并返回 false
    public static boolean checkAndRequestPermission(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        // A null array leaves missing empty, so it counts as all granted and nothing is requested.
        if (permissions != null) {
            for (String permission : permissions) {
                if (!havePermission(activity, permission)) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Only the missing permissions are requested, so the callback's grantResults cover just
        // those.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]),
                PERMISSIONS_REQUEST_CODE);
        return false;
    }

    public static boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty result array, which the platform delivers when the request is interrupted,
        // counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean havePermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // 清单中 <application> 的 meta-data UMENG_CHANNEL，没有时为 null
    public static String getChannelName(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled in.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                Object value = info.metaData.get("UMENG_CHANNEL");
                if (value != null) {
                    // toString lets a numeric meta-data value come back as text as well.
                    return value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 安装超过两天
    public static boolean isMoreTwoDay() {
        Context context = Myapp.mContext;
        // Before the application context is set the check answers false instead of failing.
        if (context == null) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info == null || info.firstInstallTime <= 0) {
                return false;
            }
            // True only once strictly more than TWO_DAYS have passed since firstInstallTime.
            return System.currentTimeMillis() - info.firstInstallTime > TWO_DAYS;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes every 《用户协议》 and 《隐私政策》 in the TextView's text a link that opens SimpleWebView
     * with the matching page for this channel.
     */
    public static void setTextClick(final Context context, TextView textView) {
        CharSequence text = textView.getText();
        // Empty text has nothing to link, and the TextView is left untouched.
        if (text == null || text.length() == 0) {
            return;
        }
        String channel = getChannelName(context);
        String userUrl = "http://telescope.example/ql/telescope_user.html";
        String secretUrl = "http://telescope.example/ql/telescope_secret.html";
        // The channel picks the pages: one value swaps both pages, another swaps only the user
        // agreement, and any other value, null included, keeps the defaults.
        if ("huawei".equals(channel)) {
            userUrl = "http://telescope.example/ql/telescope_user_partner.html";
            secretUrl = "http://telescope.example/ql/telescope_secret_partner.html";
        } else if ("vivo".equals(channel)) {
            userUrl = "http://telescope.example/ql/telescope_user_vivo.html";
        }
        // The SpannableString holds the same characters as str, so indexes found in str line up
        // with span.
        SpannableString span = new SpannableString(text);
        String str = text.toString();
        addLinks(context, span, str, USER_AGREEMENT, userUrl);
        addLinks(context, span, str, PRIVACY_POLICY, secretUrl);
        textView.setText(span);
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void addLinks(final Context context, SpannableString span, String str, String word,
                                 final String url) {
        int start = str.indexOf(word);
        // Covers every occurrence; searching again from the end of the last match skips overlaps
        // and stops when indexOf gives -1.
        while (start >= 0) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the link from spreading onto text later inserted at
            // either end.
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, SimpleWebView.class);
                    intent.putExtra("url", url);
                    // Starting an activity from a non-Activity context needs
                    // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
            }, start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = str.indexOf(word, start + word.length());
        }
    }

    // 所有定位源中最新的一次已知位置；没有或无权限时为 null
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        // getAllProviders lists providers whether enabled or not, so each is asked for its last
        // fix.
        List<String> providers = manager.getAllProviders();
        if (providers == null) {
            return null;
        }
        for (String provider : providers) {
            Location location = null;
            // Errors are caught per provider, so one failure does not stop the others from being
            // checked.
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                // 无定位权限
            } catch (IllegalArgumentException e) {
                // 该定位源不存在
            }
            // The newest fix time wins; on equal times the provider seen first stays.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    // 度分秒，例如 39.9042,false -> 39°54′15″N
    public static String convertToSexagesimal(double num, boolean isLongitude) {
        double abs = Math.abs(num);
        // 先换成整秒再拆分，避免浮点误差把 15″ 算成 14″
        long totalSeconds = (long) Math.floor(abs * 3600 + 1e-6);
        // Example: 39.9042 × 3600 = 143655.12, floored to 143655 s, gives 39° (140400 s), and the
        // 3255 s left give 54′ and 15″.
        long degree = totalSeconds / 3600;
        long minute = (totalSeconds % 3600) / 60;
        long second = totalSeconds % 60;
        String suffix;
        if (isLongitude) {
            // The sign picks the hemisphere letter; zero counts as east or north.
            suffix = num < 0 ? "W" : "E";
        } else {
            suffix = num < 0 ? "S" : "N";
        }
        return degree + "°" + minute + "′" + second + "″" + suffix;
    }

    // 按气压高度公式估算该海拔的气压，例如 0 -> "101.3kPa"
    public static String getAtmos(double altitudeMetres) {
        // Example: 1000 m gives base 0.97744; raised to 5.25588 and times 101.325 that is about
        // 89.9 kPa.
        double base = 1 - 2.25577e-5 * altitudeMetres;
        // Above about 44,330 m base is no longer positive, and the result is 0.0kPa instead of the
        // NaN pow would give.
        double pressure = base > 0 ? 101.325 * Math.pow(base, 5.25588) : 0;
        return String.format(Locale.US, "%.1fkPa", pressure);
    }
}

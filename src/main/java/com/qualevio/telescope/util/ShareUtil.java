/*
 * Sends an image file or a text to one of two messaging apps through an ACTION_SEND intent pinned
 * to that app's package. Images travel as a FileProvider content Uri with a read grant. Every path
 * ends in startShare, which shows a toast instead of starting anything when no installed activity
 * handles the intent.
 */
package com.qualevio.telescope.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.qualevio.telescope.R;

import java.io.File;

/**
 * 分享图片或文字到 QQ、微信
 */
public class ShareUtil {
    private static final String AUTHORITY = "com.qualevio.telescope.fileprovider";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static void shareForQQ(Activity activity, String imgPath) {
        shareImage(activity, imgPath, QQ_PACKAGE);
    }

    public static void shareForWechat(Activity activity, String imgPath) {
        shareImage(activity, imgPath, WECHAT_PACKAGE);
    }

    public static void shareForQQText(Activity activity, String text) {
        shareText(activity, text, QQ_PACKAGE);
    }

    public static void shareForWechatText(Activity activity, String text) {
        shareText(activity, text, WECHAT_PACKAGE);
    }

    private static void shareImage(Activity activity, String imgPath, String packageName) {
        // The file must lie under a path the FileProvider with this authority is set up to share,
        // or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, new File(imgPath));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content Uri without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Pinning the package makes resolveActivity match only that app, so the toast appears
        // whenever it is not installed.
        intent.setPackage(packageName);
        startShare(activity, intent);
    }

    private static void shareText(Activity activity, String text, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(packageName);
        startShare(activity, intent);
    }

    // 目标应用未安装时提示
    private static void startShare(Activity activity, Intent intent) {
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, R.string.share_no_app, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startActivity(intent);
    }
}

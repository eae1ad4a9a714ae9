/*
 * Keeps a remotely configured array of ad switch values in adChange. downladActionSwitch loads the
 * locally saved copy first, then downloads a fresh file into the storage directory and re-reads it
 * on success. readAdChangeFile replaces the array only when the file's first line splits on "|"
 * into at least five fields, so a missing, empty or short file leaves the current values.
 * getADChange parses one entry as an int: for a line "1|0|2|0|0", getADChange(2) returns 2, and
 * with the defaults getADChange(0) returns -2.
 */
package com.qualevio.telescope.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.util.DownloadUtil;
import com.qualevio.telescope.util.UiUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class AdChangeFileUtil {
    public static final String AD_URL_DETAIL = "http://files.example/telescope/telescope_change_ad.txt";

    public static final String DISMISS_FILE = ".symadfile4";

    /**
     * Defaults used until a valid file is read; the array is replaced as a whole, never edited in
     * place.
     */
    public static String[] adChange = new String[]{"-2", "0", "0", "0", "0"};

    /**
     * Returns 0 when pos is beyond the array length or the entry is not a number, for example "x".
     */
    public static int getADChange(int pos) {
        int adchange = 0;
        if (adChange != null && adChange.length > pos) {
            try {
                adchange = Integer.parseInt(adChange[pos]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return adchange;
    }

    public static void downladActionSwitch() {
        // Reading first lets a copy saved by an earlier run take effect at once, before the
        // download completes.
        readAdChangeFile();

        String savePath = getSdPath(Myapp.mContext);
        DownloadUtil downloadUtil = new DownloadUtil();// 文件下载工具类
        downloadUtil.download(AD_URL_DETAIL,
                savePath, DISMISS_FILE, new DownloadUtil.OnDownloadListener() {

                    @Override
                    public void onDownloadSuccess(File file) {
                        Log.i("xcf", "--------onDownloadSuccess--------");
                        readAdChangeFile();
                    }

                    @Override
                    public void onDownloading(int progress) {

                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                    }

                });
    }

    public static void readAdChangeFile() {

        File file = new File(getSdPath(Myapp.mContext),
                DISMISS_FILE);

        BufferedReader reader = null;
        try {

            reader = new BufferedReader(new FileReader(file));

            String str = reader.readLine();

            if (!UiUtil.isStringNull(str)) {
                // The pipe is escaped because split takes a regex, in which a bare "|" is an empty
                // alternation that would split between every character.
                String[] tempStrs = str.split("\\|");
                if (tempStrs != null && tempStrs.length >= 5) {
                    adChange = tempStrs;
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Uses the app's external Downloads files directory when external storage is mounted or not
     * removable, otherwise the internal cache directory; the download and the read both go through
     * this, so they use the same location.
     */
    private static String getSdPath(Context context) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !isExternalStorageRemovable()) {
            cachePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } else {
            cachePath = context.getCacheDir().getAbsolutePath();
        }

        return cachePath;
    }

    @SuppressLint("NewApi")
    private static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= 9) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }
}

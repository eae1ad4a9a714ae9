/*
 * Turns ad display on or off from a remotely hosted one-line text file. downladActionSwitch first
 * reads any copy already saved in the directory from UiUtil.getSdPath, then downloads a fresh copy
 * to the same file name and reads it again on success. The first line read is kept in the shared
 * static isShow, which isShowAd checks.
 */
package com.qualevio.telescope.ad;

import android.util.Log;

import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.util.DownloadUtil;
import com.qualevio.telescope.util.UiUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

//做一个按钮文件远程控制广告展示与不展示
public class AdShowFileUtil {

    public static final String AD_CONTROL_URL = "http://config.example/telescope/telescope_contrl_show.txt";
    public static final String AD_CONTROL_FILENAME = ".symconf_tl";
    /**
     * Stays null until a read succeeds, and keeps its last value when a later read fails.
     */
    public static String isShow;

    public static boolean isShowAd() {
        // Only the exact text "1" turns ads on, so null, "0" or " 1" all give false.
        if (!UiUtil.isStringNull(isShow) && "1".equals(isShow)) {
            return true;
        } else {
            return false;
        }
    }

    public static void downladActionSwitch() {
        // Reads the saved copy first so that an earlier run's setting applies before this download
        // reports back.
        readAdChangeFile();
        String dirName = UiUtil.getSdPath(Myapp.mContext);
        DownloadUtil downloadUtil = new DownloadUtil();
        downloadUtil.download(AD_CONTROL_URL, dirName,AD_CONTROL_FILENAME, new DownloadUtil.OnDownloadListener() {
            public void onDownloadSuccess(File file) {
                Log.i("xcf", "--------onDownloadSuccess--------");
                readAdChangeFile();
            }

            public void onDownloading(int progress) {
            }

            // On failure isShow keeps whatever the earlier read produced.
            public void onDownloadFailed(Exception e) {
            }
        });
    }

    public static void readAdChangeFile() {
        BufferedReader mReader = null;
        try {
            File file = new File(UiUtil.getSdPath(Myapp.mContext),AD_CONTROL_FILENAME);
            mReader = new BufferedReader(new FileReader(file));
            // Only the first line counts, and an empty file yields null, which isShowAd treats as
            // off.
            isShow = mReader.readLine();
            Log.i("xcf", "isShow:" + isShow);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (NumberFormatException e) {
            e.printStackTrace();
        }finally {
            if (mReader != null) {
                try {
                    mReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}

/*
 * Downloads a one-line control file into the directory from UiUtil.getSdPath and keeps its first
 * line in limitDate. downladActionSwitch reads any saved copy first, then starts the download and
 * reads the file again once it succeeds. Reading stores the line as raw text without checking its
 * format, and a failed read leaves limitDate unchanged.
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

/**
 * ad失效时间控制
 */
public class AdControlFileUtil {
    public static final String AD_CONTROL_URL = "http://files.example/telescope/telescope_contrl_ad5.txt";

    public static final String AD_CONTROL_FILENAME = ".symconf_telescope";

    /**
     * Null until a read succeeds; an empty file also gives null, because readLine returns null at
     * end of file.
     */
    public static String limitDate;

    public static void downladActionSwitch() {
        readAdChangeFile();

        String savePath = UiUtil.getSdPath(Myapp.mContext);
        DownloadUtil downloadUtil = new DownloadUtil();// 文件下载工具类
        downloadUtil.download(AD_CONTROL_URL,
                savePath, AD_CONTROL_FILENAME, new DownloadUtil.OnDownloadListener() {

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
        File file = new File(UiUtil.getSdPath(Myapp.mContext),
                AD_CONTROL_FILENAME);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String str = reader.readLine();
            // Stored as plain text with no parsing, so callers that compare it as a date must
            // handle null or unexpected content themselves.
            limitDate = str;
            Log.i("xcf", "limitDate:" + limitDate);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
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
}

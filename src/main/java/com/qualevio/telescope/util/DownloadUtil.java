/*
 * Downloads a URL to a file on a new background thread per call. fetch writes into a temporary
 * file in the target folder and reports progress as it reads. If the data is complete it renames
 * the temp file to the target name. Any exception reaches onDownloadFailed, and success reaches
 * onDownloadSuccess. Calls share no state, so each one has its own temp file.
 */
package com.qualevio.telescope.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载工具类。下载在后台线程进行，回调也在该线程上。
 */
public class DownloadUtil {
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 10 * 1000;

    /**
     * Downloads url into a temporary file in saveDir and then renames it over saveDir/fileName,
     * so a failed download leaves an earlier copy of the file untouched.
     */
    public void download(final String url, final String saveDir, final String fileName,
                         final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file;
                try {
                    file = fetch(url, saveDir, fileName, listener);
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onDownloadFailed(e);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onDownloadSuccess(file);
                }
            }
        }).start();
    }

    private static File fetch(String url, String saveDir, String fileName,
                              OnDownloadListener listener) throws IOException {
        File dir = new File(saveDir);
        // The folder is created when missing. If it can't be created, the download fails before
        // any connection is made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create folder " + saveDir);
        }
        File target = new File(dir, fileName);
        File temp = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            // Any non-2xx status fails the download, and the temp file has not been created yet.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // This is -1 when the server sends no length. In that case no progress is reported and
            // the completeness check below is skipped.
            long total = conn.getContentLength();

            // The temp file is created in the target folder itself, so the final rename stays
            // within one directory.
            temp = File.createTempFile(".dl_", ".tmp", dir);
            is = new BufferedInputStream(conn.getInputStream());
            os = new FileOutputStream(temp);
            byte[] buf = new byte[8192];
            long sum = 0;
            int lastProgress = -1;
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                sum += len;
                if (total > 0 && listener != null) {
                    // Progress is reported only when the whole percentage changes. For example,
                    // with a total of 20000 bytes, the first 8192-byte read reports 40.
                    int progress = (int) Math.min(100, sum * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        listener.onDownloading(progress);
                    }
                }
            }
            // 连接中断时流也会正常结束，长度不足即为失败
            if (total > 0 && sum < total) {
                throw new IOException("incomplete download: " + sum + " of " + total + " bytes");
            }
            os.flush();
            os.close();
            // Clearing os after closing keeps the finally block from closing it again.
            os = null;

            // 整体替换旧文件
            if (!temp.renameTo(target)) {
                throw new IOException("cannot move download to " + target);
            }
            // Clearing temp after the rename stops the finally block from deleting the file that
            // now has the target name.
            temp = null;
            return target;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
            if (conn != null) {
                conn.disconnect();
            }
            // Any failure before the rename leaves temp set, so the partial file is deleted here.
            if (temp != null) {
                temp.delete();
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public interface OnDownloadListener {
        // 下载成功，file 为保存后的文件
        void onDownloadSuccess(File file);

        // 下载进度 0..100（服务器给出长度时）
        void onDownloading(int progress);

        // 下载失败
        void onDownloadFailed(Exception e);
    }
}

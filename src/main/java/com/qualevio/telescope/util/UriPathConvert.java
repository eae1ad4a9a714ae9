/*
 * Turns a picked Uri into a file path the app can open. File Uris and Uris without a scheme give
 * their path directly. Content Uris first try the MediaStore data column, then fall back to
 * copying the stream into the cache directory. Any other scheme yields null.
 */
package com.qualevio.telescope.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把选图返回的 Uri 转成可读的文件路径
 */
public class UriPathConvert {

    /**
     * file: the Uri's path. content: the MediaStore _data path when it names a readable file,
     * else a copy of the content in the cache folder. null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is treated as a bare path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        String path = queryDataColumn(context, uri);
        if (path != null) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String queryDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Asks only for the DATA column; a provider without it either throws or has no such
            // column, and both end in null here.
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        // The column can name a file that is gone or unreadable to this app, so
                        // only a readable regular file is returned; otherwise the copy fallback
                        // runs.
                        if (file.isFile() && file.canRead()) {
                            return path;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the cursor is released on every path, including exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        // A millisecond timestamp gives each pick its own file; nothing here removes these copies
        // later.
        File out = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis());
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            if (is == null) {
                return null;
            }
            OutputStream os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            is.close();
            os.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written copy, so a failed pick leaves nothing behind in the cache.
            out.delete();
            return null;
        }
    }
}

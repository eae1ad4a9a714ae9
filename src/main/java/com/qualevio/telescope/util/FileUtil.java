/*
 * File helpers: deleting a folder tree, creating folders and giving the fixed path for the OCR
 * photo. None of them report failure, because the results of delete and mkdirs are ignored.
 */
package com.qualevio.telescope.util;

import android.content.Context;

import java.io.File;

public class FileUtil {

    // 删除文件夹及其中的全部内容，不存在时不做任何事
    public static void deleteFolder(String path) {
        // A null or empty path does nothing. A path to a plain file deletes just that file.
        if (path == null || path.length() == 0) {
            return;
        }
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // listFiles returns null when the folder can't be listed. The folder delete below then
            // fails quietly if it still has contents.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // Children are deleted first, because a folder must be empty before it can be deleted.
        file.delete();
    }

    public static void mkDirs(String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        File dir = new File(path);
        // An existing path is left as it is, even if it is a file and not a folder.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * The file the OCR camera capture is written to: files/images/ocr.jpg, which the FileProvider
     * shares. Its folder is created here.
     */
    public static File getSaveFile(Context context) {
        File file = new File(context.getFilesDir(), "images/ocr.jpg");
        File parent = file.getParentFile();
        // Only the images folder is created here. The file itself is left for the camera to write.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }
}

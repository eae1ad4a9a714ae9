/*
 * Callback that hands over the path of a captured photo.
 */
package com.qualevio.telescope.minterface;

/**
 * 实时画面拍照后，照片路径交给文字识别
 */
public interface RealOcrCallback {
    void ocrPath(String path);
}

/*
 * Mirrors camera frames in NV21 layout, a full-size Y plane followed by height/2 rows of
 * interleaved V and U bytes, by swapping bytes in place without a second buffer.
 */
package com.qualevio.telescope.util;

public class YUVUtil {

    /**
     * Mirrors an NV21 frame left to right in place: every Y row is reversed, and in every VU row
     * the V/U pairs change order while each pair keeps its byte order.
     */
    public static void mirrorNV21(byte[] data, int width, int height) {
        if (data == null || width <= 0 || height <= 0) {
            return;
        }
        int ySize = width * height;
        // Frames shorter than the Y plane plus the VU rows are left untouched.
        if (data.length < ySize + (height / 2) * width) {
            return;
        }
        byte temp;
        // Y 平面
        for (int row = 0; row < height; row++) {
            int left = row * width;
            int right = left + width - 1;
            while (left < right) {
                temp = data[left];
                data[left] = data[right];
                data[right] = temp;
                left++;
                right--;
            }
        }
        // VU 交错平面，按两字节一组交换
        int pairs = width / 2;
        for (int row = 0; row < height / 2; row++) {
            int left = ySize + row * width;
            // right starts at the last V byte of the row: width 4 has 2 pairs, so right = left +
            // 2, and [V0 U0 V1 U1] becomes [V1 U1 V0 U0].
            int right = left + (pairs - 1) * 2;
            while (left < right) {
                temp = data[left];
                data[left] = data[right];
                data[right] = temp;
                temp = data[left + 1];
                data[left + 1] = data[right + 1];
                data[right + 1] = temp;
                left += 2;
                right -= 2;
            }
        }
    }
}

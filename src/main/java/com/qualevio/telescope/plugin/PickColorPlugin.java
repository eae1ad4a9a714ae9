/*
 * Holds the callback type for reporting a picked color as an int.
 */
package com.qualevio.telescope.plugin;

/**
 * 取色插件
 */
public class PickColorPlugin {

    public interface PickColorCallback {
        void pickColor(int color);
    }
}

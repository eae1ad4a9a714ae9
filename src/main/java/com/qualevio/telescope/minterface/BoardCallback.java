/*
 * Callback that reports the chosen frame by its position.
 */
package com.qualevio.telescope.minterface;

/**
 * 镜框选择回调
 */
public interface BoardCallback {
    void setBoard(int pos);
}

/*
 * Callback that passes one integer progress value to its implementer.
 */
package com.qualevio.telescope.minterface;

public interface ProgressInterface {
    void setValue(int value);
}

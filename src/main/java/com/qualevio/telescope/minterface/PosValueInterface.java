/*
 * Callback that passes one integer value to its implementer.
 */
package com.qualevio.telescope.minterface;

public interface PosValueInterface {
    void setValue(int value);
}

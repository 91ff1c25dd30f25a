/*
 * Callback that reports a soft keyboard height with the current orientation.
 */
package com.fenritix.maunzi.maunzilabmob.util;

public interface KeyboardHeightListener {
        void onKeyboardHeightChanged(int height, int orientation);
    }

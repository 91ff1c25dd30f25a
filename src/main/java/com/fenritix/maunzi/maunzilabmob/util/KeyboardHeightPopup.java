/*
 * Measures the soft keyboard height through an invisible popup window and passes it to a listener.
 * The constructor builds a zero-width, full-height popup that resizes for the input method and
 * adds a global layout listener to its content. Each layout pass runs updateKeyboardHeight, which
 * subtracts the visible frame's bottom from the display height and forwards the result with the
 * orientation. showPopup needs the activity's content view attached to a window, and dismissPopup
 * drops the listener before dismissing.
 */
package com.fenritix.maunzi.maunzilabmob.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.fenritix.maunzi.maunzilabmob.R;

public class KeyboardHeightPopup extends PopupWindow {
        private View anchorView;
        private View contentView;
        private Activity activity;
        public KeyboardHeightListener listener;
        private int portraitKeyboardHeight;
        private int landscapeKeyboardHeight;

        public KeyboardHeightPopup(Activity activity) {
            super(activity);
            this.activity = activity;
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = layoutInflater.inflate(R.layout.popupwindow, null, false);
            setContentView(this.contentView);
            // Resize mode and INPUT_METHOD_NEEDED let the keyboard shrink this popup's visible
            // frame, which is what updateKeyboardHeight measures.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            setInputMethodMode(INPUT_METHOD_NEEDED);
            // The activity's content root serves as anchor; showPopup waits until it has a window
            // token.
            anchorView = activity.findViewById(android.R.id.content);
            // Zero width keeps the popup invisible. The full height makes the frame span the
            // screen height.
            setWidth(0);
            setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (contentView != null) {
                        updateKeyboardHeight();
                    }
                }
            });
        }

        private int getOrientation() {
            return activity.getResources().getConfiguration().orientation;
        }

        /**
         * With a display height of 1920 and a visible frame bottom of 1200, 720 is reported; 0
         * means no keyboard. Only non-zero heights are cached per orientation, so each field keeps
         * the last shown keyboard's height.
         */
        private void updateKeyboardHeight() {
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            Rect rect = new Rect();
            contentView.getWindowVisibleDisplayFrame(rect);
            int orientation = getOrientation();
            int keyboardHeight = point.y - rect.bottom;
            if (keyboardHeight == 0) {
                keyboardHeight = 0;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                portraitKeyboardHeight = keyboardHeight;
            } else {
                landscapeKeyboardHeight = keyboardHeight;
            }
            notifyKeyboardHeightChanged(keyboardHeight, orientation);
        }

        private void notifyKeyboardHeightChanged(int height, int orientation) {
            if (listener != null) {
                listener.onKeyboardHeightChanged(height, orientation);
            }
        }

        public void dismissPopup() {
            // The listener is cleared first so layout passes during or after dismissal report
            // nothing.
            listener = null;
            dismiss();
        }

        public void setKeyboardHeightListener(KeyboardHeightListener keyboardHeightListener) {
            listener = keyboardHeightListener;
        }

        public void showPopup() {
            // Showing twice or before the anchor is attached to a window is skipped; the
            // transparent background keeps the popup from drawing anything.
            if (!isShowing() && anchorView.getWindowToken() != null) {
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
            }
        }
    }

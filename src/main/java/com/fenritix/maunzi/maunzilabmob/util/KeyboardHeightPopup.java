package com.fenritix.maunzi.maunzilabmob.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.fenritix.maunzi.maunzilabmob.R;

/**
 * An invisible popup that resizes with the soft keyboard. The gap below its visible frame is taken
 * as the keyboard height.
 */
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
            @SuppressLint("WrongConstant") LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService("layout_inflater");
            contentView = layoutInflater.inflate(R.layout.popupwindow, null, false);
            setContentView(this.contentView);
            setSoftInputMode(21);
            setInputMethodMode(1);
            anchorView = activity.findViewById(android.R.id.content);
            // Zero width keeps the popup invisible. Height -1 is MATCH_PARENT, so the frame spans
            // the screen height.
            setWidth(0);
            setHeight(-1);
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

        private void updateKeyboardHeight() {
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            Rect rect = new Rect();
            contentView.getWindowVisibleDisplayFrame(rect);
            int orientation = getOrientation();
            // Screen height minus the visible frame's bottom: 2000 − 1200 = 800. Zero means the
            // keyboard is hidden.
            int i = point.y - rect.bottom;
            // A zero height leaves the stored per-orientation heights unchanged, but is still
            // reported to the listener.
            if (i == 0) {
                i = 0;
            } else if (orientation == 1) {
                portraitKeyboardHeight = i;
            } else {
                landscapeKeyboardHeight = i;
            }
            notifyKeyboardHeightChanged(i, orientation);
        }

        private void notifyKeyboardHeightChanged(int i, int i2) {
            KeyboardHeightListener keyboardHeightListener = listener;
            if (keyboardHeightListener != null) {
                keyboardHeightListener.onKeyboardHeightChanged(i, i2);
            }
        }

        public void dismissPopup() {
            // The listener is cleared before dismissing, so no later layout pass reaches it.
            listener = null;
            dismiss();
        }

        public void setKeyboardHeightListener(KeyboardHeightListener keyboardHeightListener) {
            listener = keyboardHeightListener;
        }

        public void showPopup() {
            // showAtLocation needs the anchor's window token. Before the anchor is attached, this
            // call does nothing and must be repeated.
            if (!isShowing() && anchorView.getWindowToken() != null) {
                setBackgroundDrawable(new ColorDrawable(0));
                showAtLocation(anchorView, 0, 0, 0);
            }
        }
    }

/*
 * An EditText that shows a clear icon at its right end and empties its text when that icon is
 * tapped. The view registers itself as its own touch listener and keeps any listener set from
 * outside in a separate field. Touches on the icon are consumed; every other touch goes to that
 * stored listener.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.fenritix.maunzi.maunzilabmob.R;

public class ProjectTitleEditText extends AppCompatEditText implements View.OnTouchListener {

    private Drawable clearIcon;
    private OnTouchListener userTouchListener;

    public ProjectTitleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClearIcon();
    }
    void setupClearIcon() {
        Drawable tmpIcon = ContextCompat.getDrawable(getContext(), R.drawable.btn_delete_title);
        clearIcon = DrawableCompat.wrap(tmpIcon);
        // Tinting with the text color list makes the icon follow the field's text color in each
        // state.
        DrawableCompat.setTintList(clearIcon, getTextColors());

        int size = getResources().getDimensionPixelSize(R.dimen.title_edit_text_clear);
        clearIcon.setBounds(0, 0, size, size);
        clearIcon.setVisible(true, false);

        setCompoundDrawables(null, null, clearIcon, null);
        // Calls super directly, since the overridden setOnTouchListener would only store the
        // listener.
        super.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The icon zone starts at width minus right padding minus icon width: with width 600,
        // padding 20 and icon 48, x must exceed 532.
        int x = (int) event.getX();

        // 오른쪽 지우기 아이콘 영역을 터치하면 입력 내용을 지운다
        if (clearIcon.isVisible() && x > getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {

            // The text is cleared only on ACTION_UP, while the down and move events are still
            // consumed so the field does not react to them.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setError(null);
                setText("");
            }
            return true;
        }
        // Returning false when no outside listener is set lets the EditText handle focus and
        // cursor placement itself.
        return userTouchListener != null && userTouchListener.onTouch(v, event);

    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Stores the listener instead of replacing this view as the touch listener, so the clear
        // icon keeps working.
        userTouchListener = l;
    }

}

/*
 * A layout that holds a ProjectTitleEditText and a confirm button for entering a project title.
 * Pressing the keyboard's Done action hides the keyboard; tapping the confirm button sends the
 * trimmed text, or defaultTitle when the text is blank, to the registered OnTitleConfirmListener.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;

/**
 * 프로젝트 타이틀 입력창
 */
public class ProjectTitleView extends LinearLayout {

    public interface OnTitleConfirmListener {
        void onConfirm(boolean success, String title);
    }

    OnTitleConfirmListener listener;

    ProjectTitleEditText titleEdit;

    /**
     * Returned as the title when the trimmed input is empty.
     */
    String defaultTitle = "";
    public ProjectTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot false and then calling addView adds the layout as this
        // view's only child.
        View v = inflater.inflate(R.layout.view_project_title, this, false);
        addView(v);

        titleEdit = (ProjectTitleEditText) findViewById(R.id.tv_project_title_edit);
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_MASK_ACTION keeps only the action part of actionId and drops flag bits.
                // Returning false still lets the default Done handling run.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                }
                return false;
            }
        });
        // setListener must be called before this button is tapped, because the click handler calls
        // listener without a null check.
        findViewById(R.id.btn_back).setOnClickListener(new ConfirmClickListener());
        Typeface custom_font_anton = Typeface.createFromAsset(getContext().getAssets(), "Anton-Regular.ttf");
        TextView tv = (TextView) findViewById(R.id.tv_edit_project_name);
        tv.setTypeface(custom_font_anton);

    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);

    }

    public void setListener(OnTitleConfirmListener listener) {
        this.listener = listener;
    }

    void showKeyboard() {
        // Focus is requested first so that showSoftInput targets the title field.
        titleEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(titleEdit, InputMethodManager.SHOW_FORCED);
    }

    private class ConfirmClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_back) {
                // Trims before the empty check, so "  Run  " is sent as "Run" and "   " is sent as
                // defaultTitle.
                listener.onConfirm(true,
                        titleEdit.getText().toString().trim().equalsIgnoreCase("")?defaultTitle:titleEdit.getText().toString().trim());
            }
        }
    }

}

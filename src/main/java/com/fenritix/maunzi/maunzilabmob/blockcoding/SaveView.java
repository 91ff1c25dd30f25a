/*
 * Container that inflates the save layout into itself when built from XML and adds no behaviour of
 * its own.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.fenritix.maunzi.maunzilabmob.R;

public class SaveView extends RelativeLayout {

    public SaveView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initViews(context);
    }

    void initViews(Context context) {
        inflate(context, R.layout.view_save, this);
    }
}

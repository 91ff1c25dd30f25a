/*
 * A RelativeLayout wrapping one TextView from an inflated layout, which shows a line of code
 * passed in as HTML.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;

@SuppressLint("AppCompatCustomView")
public class CodeTextView extends RelativeLayout {
    TextView textView;

    public CodeTextView(Context context) {
        super(context);
        initView(context);
    }

    public void initView(Context context){
        View.inflate(context, R.layout.view_coding_view_code_text, this);
        // The layout must contain a TextView with id txt; setTxt relies on this lookup, which the
        // constructor runs.
        textView = (TextView)findViewById(R.id.txt);
    }

    /**
     * Renders the markup through Html.fromHtml, choosing the overload by API level.
     */
    public void setTxt(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)); // for 24 api and more
        } else {
            textView.setText(Html.fromHtml(html));  // or for older api
        }
    }
}

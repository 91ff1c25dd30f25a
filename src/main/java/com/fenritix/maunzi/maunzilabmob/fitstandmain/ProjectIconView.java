/*
 * A compound view that shows ten avatar drawables in a grid and reports the chosen one to a
 * listener. setupViews inflates the layout, fills iconIds and attaches IconAdapter. setImageId
 * records the pick in the static selectedIndex, and tapping back hands iconIds[selectedIndex] to
 * the listener.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;

public class ProjectIconView extends LinearLayout {
    GridView iconGrid;
    OnIconSelectedListener listener;
    /**
     * Static, so every instance shares one selection; -1 means none has been set yet.
     */
    static int selectedIndex = -1;
    /**
     * Replaced in setupViews. The index is the avatar number minus one, so avt_03 sits at index 2.
     */
    int[] iconIds = new int[10];

    public ProjectIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }


    private void setupViews() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates against this view to get layout params but does not attach it; it is added
        // explicitly below.
        View v = inflater.inflate(R.layout.view_project_icon, this, false);

        addView(v);

        iconIds = new int[] {
                R.drawable.avt_01,
                R.drawable.avt_02,
                R.drawable.avt_03,
                R.drawable.avt_04,
                R.drawable.avt_05,
                R.drawable.avt_06,
                R.drawable.avt_07,
                R.drawable.avt_08,
                R.drawable.avt_09,
                R.drawable.avt_10
        };

        iconGrid = (GridView) findViewById(R.id.gridv_icon);
        IconAdapter iconAdapter = new IconAdapter(getContext(), iconIds);
        iconGrid.setAdapter(iconAdapter);

        findViewById(R.id.btn_back).setOnClickListener(new BackClickListener());

        Typeface type = Typeface.createFromAsset(getContext().getAssets(), "Anton-Regular.ttf");
        TextView tv = (TextView) findViewById(R.id.tv_edit_project_icon);
        tv.setTypeface(type);
    }

    public void setOnIconSelectedListener(OnIconSelectedListener listener) {
        this.listener = listener;
    }

    void setImageId(int id) {
        // Takes a 1-based id: setImageId(3) stores 2, which selects avt_03.
        selectedIndex = id - 1;

        for (int i = 0; i < iconIds.length; i++) {
            ((IconAdapter) iconGrid.getAdapter()).highlightSelected(i);
            ((IconAdapter) iconGrid.getAdapter()).notifyDataSetInvalidated();
        }
    }

    private class BackClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // This listener is attached only to btn_back, so ok is always true and the icon sent
            // is iconIds[selectedIndex]. Before back is tapped, that index must be between 0 and 9
            // and the listener must already be set.
            listener.onIconChosen(
                    v.getId() == R.id.btn_back,
                    (v.getId() == R.id.btn_back) ? iconIds[selectedIndex] : iconIds[0]
            );
        }
    }

    public interface OnIconSelectedListener {
        public void onIconChosen(boolean ok, int resId);
    }
}

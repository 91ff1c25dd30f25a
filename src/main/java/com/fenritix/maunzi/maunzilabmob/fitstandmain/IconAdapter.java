/*
 * Feeds an array of drawable ids to a list or grid as clickable icons. A click stores the position
 * in the static ProjectIconView.selectedIndex and redraws every row, so that only the matching
 * icon gets the highlight background.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenritix.maunzi.maunzilabmob.R;

/**
 * ProjectIconView 에서 사용할 프로젝트 아이템 별 아이콘 리스팅 어댑터
 *
 */
class IconAdapter  extends BaseAdapter {

    int[] iconIds;
    LayoutInflater inflater;
    Context context;

    public IconAdapter(Context context, int[] iconIds) {
        this.context = context;
        this.iconIds = iconIds;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return iconIds.length;
    }

    @Override
    public Object getItem(int position) {
        return iconIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the icon bound most recently in getView; highlightSelected styles this view, so it
     * must run right after binding.
     */
    ImageView iconView;

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view==null) {
            // Recycled rows are reused as they are; only new rows are inflated.
            view = inflater.inflate(R.layout.row_project_icon, null);
        }

        iconView = (ImageView) view.findViewById(R.id.iv_project_icon);
        iconView.setImageResource(iconIds[position]);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is static and shared, and notifyDataSetChanged rebinds every row,
                // which clears the old highlight.
                ProjectIconView.selectedIndex = position;
                notifyDataSetChanged();
            }
        });

        highlightSelected(position);
        return view;
    }

    /**
     * The selected position gets the rounded background; every other position is reset to
     * transparent, since a recycled row may still carry the highlight.
     */
    void highlightSelected(int position) {
        if( ProjectIconView.selectedIndex == position ) {
            iconView.setBackgroundResource(R.drawable.roundbox_bg_full_lb);
        } else {
            iconView.setBackgroundResource(android.R.color.transparent);
        }
    }
}

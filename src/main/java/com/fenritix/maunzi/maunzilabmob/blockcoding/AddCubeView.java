/*
 * A horizontal-or-vertical picker tile that shows one cube type as an icon button with a caption
 * and reports taps on that button. The view inflates its button and caption once at construction.
 * setAddBlockView then fills both from the type string and wires the tap to the listener set
 * through setListener.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;

public class AddCubeView extends LinearLayout {

    Button button;
    TextView label;
    /**
     * Receives the type string on each tap. It is read at click time, so it may be set before or
     * after setAddBlockView but must be non-null before the first tap.
     */
    AddBlockListener listener;

    public AddCubeView(Context context) {
        super(context);
        initViews();
    }

    void initViews() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.view_add_cubes, this);
        button = (Button) findViewById(R.id.btn_add_cubes);
        label = (TextView) findViewById(R.id.tv_add_cubes);
    }

    public void setListener(AddBlockListener listener) {
        this.listener = listener;
    }

    /**
     * Picks the icon and caption from five fixed type strings. A string that matches none, for
     * example "sensor", keeps the layout's default icon and text but is still tagged and made
     * clickable. A null type throws, because a switch on a String dereferences it.
     */
    void setAddBlockView(final String type) {
        switch (type) {
            case "cannon":
                button.setBackgroundResource(R.drawable.icon_cuberail_cannon_n);
                label.setText("cannon cube");
                break;

            case "rotation":
                button.setBackgroundResource(R.drawable.icon_cuberail_rotation_n);
                label.setText("rotation cube");
                break;

            case "angle":
                button.setBackgroundResource(R.drawable.icon_cuberail_angle_n);
                label.setText("angle cube");
                break;

            case "motor":
                button.setBackgroundResource(R.drawable.icon_cuberail_motor_n);
                label.setText("motor cube");
                break;

            case "lighting":
                button.setBackgroundResource(R.drawable.icon_cuberail_lighting_n);
                label.setText("lighting cube");
                break;
        }

        // The tag holds the raw type string on the view, so code holding the view can read which
        // cube it offers without keeping its own mapping.
        setTag(type);

        // The final type is captured by the anonymous listener, so each tile reports the type it
        // was built for. Calling this method again replaces the click listener.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBlockSelected(type);
            }
        });
    }

    public interface AddBlockListener{
        public void onBlockSelected(String blockType);
    }
}

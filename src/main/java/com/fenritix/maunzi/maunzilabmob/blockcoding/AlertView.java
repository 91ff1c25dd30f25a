/*
 * Shows an inflated alert panel with an image, a title, a subtitle, a background colour and up to
 * three buttons, and reports which button was tapped. The constructor inflates the layout and
 * wires the buttons. Callers then fill it with setAlert, setButtonTexts and setButtonVisibility
 * and register an AlertActionListener, which receives "left", "right" or "center" for the matching
 * button.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;

public class AlertView extends RelativeLayout{

    /**
     * Receives every button click; onClick calls it without a check, so it must be set through
     * setListener before any button is tapped.
     */
    AlertActionListener listener;

    public AlertView(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);

        setupButtons();
    }

    private void setupButtons(){

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added as the single child below; the findViewById calls
        // search this subtree, so they must come after addView.
        View v = inflater.inflate(R.layout.view_alert, this, false);

        addView(v);

        final Button leftButton = findViewById(R.id.btn_alter_left);
        final Button rightButton = findViewById(R.id.btn_alter_right);
        final Button centerButton = findViewById(R.id.btn_alter_center);

        // Each button gets its own listener instance, but all share one handler that tells the
        // buttons apart by view id.
        leftButton.setOnClickListener(new ButtonClickListener());
        rightButton.setOnClickListener(new ButtonClickListener());
        centerButton.setOnClickListener(new ButtonClickListener());

    }

    public void setListener(AlertActionListener listener){
        this.listener = listener;
    }

    public void setAlert(int imgResId, String title, String txt, int backgroundColor){

        ImageView alertImg = findViewById(R.id.iv_alert);
        TextView alertTitle = findViewById(R.id.tv_alert_title);
        TextView alertTxt = findViewById(R.id.tv_alert_subtitle);

        alertImg.setImageResource(imgResId);
        alertTitle.setText(title);
        alertTxt.setText(txt);

        // The colour goes on this outer view, behind the inflated panel.
        this.setBackgroundColor(backgroundColor);
    }

    /**
     * Each argument takes a View visibility constant such as View.VISIBLE or View.GONE, for the
     * left, right and center button in that order.
     */
    public void setButtonVisibility(int leftVisibility, int rightVisibility, int centerVisibility){

        final Button leftButton = findViewById(R.id.btn_alter_left);
        final Button rightButton = findViewById(R.id.btn_alter_right);
        final Button centerButton = findViewById(R.id.btn_alter_center);

        leftButton.setVisibility(leftVisibility);
        rightButton.setVisibility(rightVisibility);
        centerButton.setVisibility(centerVisibility);
    }

    public void setButtonTexts(String leftButtonTxt, String rightButtonTxt, String centerButtonTxt){

        final Button leftButton = findViewById(R.id.btn_alter_left);
        final Button rightButton = findViewById(R.id.btn_alter_right);
        final Button centerButton = findViewById(R.id.btn_alter_center);

        leftButton.setText(leftButtonTxt);
        rightButton.setText(rightButtonTxt);
        centerButton.setText(centerButtonTxt);

    }

    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            String action = "";
            // Maps the clicked view's id to an action name; any other id leaves the name as an
            // empty string, which is still passed to the listener.
            switch (v.getId()) {
                case R.id.btn_alter_left: action = "left";  break;
                case R.id.btn_alter_right:{
                    action = "right";
                }
                break;
                case R.id.btn_alter_center:{
                    action = "center";
                }
                break;
                default:break;
            }

            listener.onAction(action);

        }
    }

    public interface AlertActionListener {
        void onAction(String actionButton);
    }
}

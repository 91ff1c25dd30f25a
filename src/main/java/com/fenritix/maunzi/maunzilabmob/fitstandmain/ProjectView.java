/*
 * A list item that shows one project's image, title, cube count and time, and switches between a
 * read-only title and an edit mode with delete and change-image controls. bind fills the views,
 * showTitleText and showTitleEdit toggle the two modes, and clicks on the edit controls go to the
 * ProjectActionListener given to setListener. Each callback gets a project index taken from this
 * view's own id, so the view's id must be set to the index plus 110000.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;

public class ProjectView extends LinearLayout {
    ImageView projectImage;
    TextView titleEditText, titleText, cubeCountText, timeText;
    RelativeLayout editLayout;
    Button deleteButton, changeImageButton;
    /**
     * Stays -1 until bind stores the resource drawn as the project image.
     */
    int imageResId = -1;

    ProjectActionListener listener;

    public ProjectView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.view_project, this);
        projectImage = (ImageView) findViewById(R.id.iv_project);

        titleEditText = (TextView) findViewById(R.id.tv_project_title_edit);
        titleText = (TextView) findViewById(R.id.tv_project_title_show);
        cubeCountText = (TextView) findViewById(R.id.tv_project_cube_count);
        timeText = (TextView) findViewById(R.id.tv_project_time);


        // The monospace font is loaded from assets for each new view and used only for the two
        // numeric fields.
        Typeface digitFont = Typeface.createFromAsset(getContext().getAssets(), "ShareTechMono-Regular.ttf");
        cubeCountText.setTypeface(digitFont);
        timeText.setTypeface(digitFont);

        editLayout = (RelativeLayout)findViewById(R.id.lay_edit);
        deleteButton = (Button)findViewById(R.id.btn_project_del);
        changeImageButton = (Button)findViewById(R.id.btn_project_img_change);

        // Each control gets its own handler instance, but the handler keeps no state, so all of
        // them behave the same.
        deleteButton.setOnClickListener(new ClickHandler());
        changeImageButton.setOnClickListener(new ClickHandler());
        titleEditText.setOnClickListener(new ClickHandler());

        ((ImageView) findViewById(R.id.img_project_new)).setVisibility(INVISIBLE);

    }

    /**
     * Read-only mode hides the title line, the edit controls and the editable title, then shows
     * the plain title.
     */
    void showTitleText() {
        ((LinearLayout)findViewById(R.id.view_project_title_line)).setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.INVISIBLE);
        titleEditText.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.VISIBLE);
    }

    void showTitleEdit() {
        ((LinearLayout)findViewById(R.id.view_project_title_line)).setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.VISIBLE);
        titleEditText.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.INVISIBLE);
    }

    public void setListener(ProjectActionListener listener) {
        this.listener = listener;
    }

    /**
     * Both title views get the same text, so switching modes shows no change of title. The time
     * gets an "s" suffix, so "12.5" shows as "12.5s". The title line and edit controls are hidden,
     * but the visibility of the two title views is left as it was.
     */
    void bind(int imageResId, String title, String cubeCount, String time) {
        this.imageResId = imageResId;
        projectImage.setBackgroundResource(imageResId);
        titleEditText.setText(title);
        titleText.setText(title);
        cubeCountText.setText(cubeCount);
        timeText.setText(time+"s");
        ((LinearLayout)findViewById(R.id.view_project_title_line)).setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.INVISIBLE);
    }

    class ClickHandler implements OnClickListener {

        @Override
        public void onClick(View view) {
            // The project index is the view id minus the 110000 id offset
            switch(view.getId()) {
                case R.id.tv_project_title_edit :
                    // setListener must have been called before any click arrives here. With a view
                    // id of 110003 the index passed is 3.
                    listener.onTitleEdit(getId() - 110000);
                    break;

                case R.id.btn_project_img_change :
                    listener.onImageChange(getId() - 110000);
                    break;

                case R.id.btn_project_del :
                    // Sends the title currently in the editable view along with the index.
                    listener.onDelete(titleEditText.getText().toString(), getId() - 110000);
                    break;
            }
        }
    }
    public interface ProjectActionListener {
        void onTitleEdit(int projectId);
        void onImageChange(int projectId);
        void onDelete(String title, int projectId);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or INVISIBLE.
     */
    void setNewImageVisible(int visible) {
        ((ImageView) findViewById(R.id.img_project_new)).setVisibility(visible);
    }
}

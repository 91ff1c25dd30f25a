/*
 * Shows the user's saved projects as a horizontal row of cards and lets the user add, open,
 * rename, re-icon and delete them. Titles and icon resource names live in two SharedPreferences
 * strings, "MyProject" and "MyProject_Icon", where every entry ends with the same separator. An
 * entry's index is the project's position, and a per-project settings string is stored under that
 * index as its key. reloadProjectList rebuilds every card from these strings; each edit path
 * writes the strings back and then calls it again. A long press enters edit mode, a card callback
 * opens one of three overlays and records selectedPosition, and the overlay's close callback hides
 * it and saves at that index.
 */
package com.fenritix.maunzi.maunzilabmob.fitstandmain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.blockcoding.AlertView;
import com.fenritix.maunzi.maunzilabmob.blockcoding.BlockCodingActivity;
import com.fenritix.maunzi.maunzilabmob.util.ActivityRef;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/************************************************
 메인 화면 액티비티
 ************************************************/
public class ProjectListActivity extends BaseActivity {

    /**
     * Assigned in onCreate after the first reloadProjectList call; onImageChange reads icon data
     * through it, which only happens after onCreate has finished.
     */
    SharedPreferences prefs;
    LinearLayout menuLayout;
    ImageButton settingButton;
    Button editOkButton;
    /**
     * True from a long press on a card until the edit-OK button is pressed; while true, add and
     * open clicks are ignored.
     */
    boolean editMode;
    /**
     * Index into the separator-delimited lists, carried from a selection callback to the overlay
     * callback that saves or deletes.
     */
    int selectedPosition = -1;
    AlertView alertView;
    ProjectIconView iconView;
    ProjectTitleView titleView;
    /**
     * Set to this activity in onCreate, so the cast to Activity in the permission dialog's
     * positive button always holds.
     */
    Context activityContext;

    // region Permission Action
    private ActivityRef permissionHelper;

    /**
     * Asks once for consent to the permission policy, and the answer is stored under
     * "permission_chk_pop". Because the dialog cannot be cancelled, the user must choose. A
     * positive answer stores true, so onCreate skips the dialog on later launches, and then runs
     * the GPS and background location checks. A negative answer stores false and closes the
     * activity, so the dialog appears again on the next launch.
     */
    private void showPermissionDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
        alertDialog.setMessage(R.string.permission_policy_pop_text).setTitle(R.string.permission_policy_pop_title)
                .setPositiveButton(R.string.pop_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //각각의 권한에 대해 동의함
                        SharedPreferences.Editor editor = getPrefs().edit();
                        editor.putBoolean("permission_chk_pop", true);
                        editor.apply();
                        checkGpsEnabled();

                        checkBackgroundLocation((Activity) ProjectListActivity.this.activityContext);
                    }
                })
                .setNegativeButton(R.string.pop_finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = getPrefs().edit();
                        editor.putBoolean("permission_chk_pop", false);
                        editor.apply();
                        finish();
                    }
                }).setCancelable(false).show();

    }

    /**
     * Only logs. A result is reported when its request code matches this activity's requestCode
     * field, and no result changes any state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MaunziLogger.logDebug("onActivityResult requestCode:" + requestCode);
        if (requestCode == this.requestCode) {
            MaunziLogger.logDebug("BACKGROUND_LOCATION OK");
        }
    }

    // endregion

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; it always goes through the exit confirmation.
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Starting from the decor view applies the custom font to every view in the window.
        setCustomFont((ViewGroup) getWindow().getDecorView());

        //퍼미션 권한 체크
        this.permissionHelper = new ActivityRef(this);
        activityContext = this;

        //----------------------------------------------------------------------------------------------------
        // 화면 초기화
        //----------------------------------------------------------------------------------------------------
        this.editMode = false;
        this.menuLayout = (LinearLayout) findViewById(R.id.lay_menu);
        this.alertView = (AlertView) findViewById(R.id.lay_project_alert);
        this.alertView.setVisibility(View.INVISIBLE);
        this.editOkButton = (Button) findViewById(R.id.btn_edit_ok);
        this.editOkButton.setVisibility(View.INVISIBLE);
        //----------------------------------------------------------------------------------------------------
        this.settingButton = (ImageButton) findViewById(R.id.btn_setting);
        this.settingButton.setOnClickListener(new SettingClickListener());
        this.settingButton.setVisibility(View.VISIBLE);
        this.iconView = (ProjectIconView) findViewById(R.id.lay_project_img_icon);
        this.iconView.setVisibility(View.INVISIBLE);
        this.titleView = (ProjectTitleView) findViewById(R.id.lay_project_title);
        this.titleView.setVisibility(View.INVISIBLE);

        //----------------------------------------------------------------------------------------------------
        // 모달 클릭 리스너
        //----------------------------------------------------------------------------------------------------
        Button buttonAdd = (Button) findViewById(R.id.btn_project_add);
        buttonAdd.setOnClickListener(new ProjectClickListener());
        this.editOkButton.setOnClickListener(new ProjectClickListener());
        // The listeners are created before the first reloadProjectList call because every card is
        // handed selectionListener while it is built.
        this.selectionListener = new ProjectSelectionListener();
        this.alertListener = new AlertActionListener();
        this.iconListener = new IconEditListener();
        this.titleListener = new TitleEditListener();
        //----------------------------------------------------------------------------------------------------
        reloadProjectList(View.INVISIBLE, false);
        this.alertView.setListener(this.alertListener);
        this.iconView.setOnIconSelectedListener(this.iconListener);
        this.titleView.setListener(this.titleListener);

        // Same preferences file (package name, private mode) that the other methods open locally,
        // so this field sees the same project lists.
        prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // False both on a first launch and after the user chose to finish, so in either case the
        // dialog is shown.
        boolean user_permission_check = getPrefs().getBoolean("permission_chk_pop", false);

        if (user_permission_check) {
            checkGpsEnabled();
            checkBackgroundLocation(this);

        } else { // 첫 실행하는 경우 팝업 표시
            showPermissionDialog();
        }

    }

    //----------------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        if (this.titleView != null) {
            // Closes the soft keyboard if the title editor left it open when the screen goes to
            // the background.
            this.titleView.hideKeyboard();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds on every return to the screen, so projects changed in the block coding screen
        // are shown fresh.
        reloadProjectList(View.VISIBLE, false);
        hideSystemUi();
        // Read again on each resume so that a language change made while away is picked up.
        currentLocale = getCurrentLocale(this);

        MaunziLogger.logDebug("getCurrentLocale:"+currentLocale);

    }

    //----------------------------------------------------------------------------------------------------

    public void showExitDialog() {

        // One listener serves both buttons. Only the positive button calls finishTask; the
        // negative button just lets the dialog close.
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int buttonClicked) {
                if (buttonClicked == DialogInterface.BUTTON_POSITIVE) {
                    finishTask();
                }
            }

        };

        new AlertDialog.Builder(ProjectListActivity.this).setMessage(getResources().getString(R.string.leave_app)).setPositiveButton("Yes", l)
                .setNegativeButton("No", l).show();
    }

    /**
     * True only when the delete alert, icon picker and title editor are all hidden. The card
     * callbacks check it so that only one overlay opens at a time.
     */
    boolean isNoAlertShown() {
        if (this.alertView.getVisibility() != View.VISIBLE && this.iconView.getVisibility() != View.VISIBLE
                && this.titleView.getVisibility() != View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the entry at selectedPosition in the list stored under fieldName, then writes the
     * list back. Example: "A"+sep+"B"+sep is cut to "A"+sep+"B", which splits to [A, B]. With
     * position 1 and title "C", it is rebuilt as "A"+sep+"C"+sep. The stored string must contain
     * at least one separator, because otherwise lastIndexOf returns -1 and substring(0, -1)
     * throws.
     */
    void saveProjectField(String fieldName, String title) {
        MaunziLogger.logDebugWithTag("TEST", "currentPos : " + selectedPosition);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String projectsString = prefs.getString(fieldName, "");
        // Both lists end every entry with the separator. The final one is cut off and the empty
        // slots of deleted projects are kept, so both lists keep the same length.
        // selectedPosition must come from a selection callback first, because -1 throws here.
        String entries[] = projectsString.substring(0, projectsString.lastIndexOf("/_15984254_I_Z_N_U_A_m")).split("/_15984254_I_Z_N_U_A_m", -1);
        entries[selectedPosition] = title;
        projectsString = "";
        // Puts the separator back after every entry, including the last, to keep the format that
        // reloadProjectList and the add path expect.
        for (String item : entries) {
            projectsString += item + "/_15984254_I_Z_N_U_A_m";
        }
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(fieldName, projectsString);
        // commit writes synchronously, so the reload right after it reads the new value.
        ed.commit();
        reloadProjectList(View.VISIBLE, false);
    }

    Locale currentLocale;
    ProjectSelectionListener selectionListener;
    AlertActionListener alertListener;
    IconEditListener iconListener;
    TitleEditListener titleListener;

    /**
     * Returns the user's top-priority locale. From API 24 the configuration holds a LocaleList,
     * and entry 0 comes first. Older versions expose a single locale field instead.
     */
    Locale getCurrentLocale(Context context) {
        int currentApiVersion = Build.VERSION.SDK_INT;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (currentApiVersion >= Build.VERSION_CODES.N) {
            android.os.LocaleList locales = configuration.getLocales();
            Locale locale = locales.get(0);
            return locale;
        } else {
            return configuration.locale;
        }
    }


    /**
     * Removes every card and builds one for each non-empty title. It walks from the last index
     * down, so the newest project, which is appended last, is added first. Example:
     * "A"+sep+sep+"C"+sep splits to [A, "", C]. It builds C with id 110002, skips the blank at
     * index 1, then builds A with id 110000. editIconVisivility is applied to each card's edit
     * layout. animate plays the add animation only on the card at the last index.
     */
    void reloadProjectList(int editIconVisivility, boolean animate) {
        this.menuLayout.removeAllViews();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String[] data = prefs.getString("MyProject", "").split("/_15984254_I_Z_N_U_A_m");
        String[] iconData = prefs.getString("MyProject_Icon", "").split("/_15984254_I_Z_N_U_A_m");

        LinearLayout.LayoutParams cardParams = null;
        String titleString, cubeNum, time;

        int count = data.length;
        // Converts dp to pixels using the screen density, and the cast truncates. At density 2.0
        // this gives 86, 40 and 240 pixels.
        int yMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());

        //기본 정보가 채워진 프로젝트들을 만든다.
        int lastIndex = count - 1;
        for (int i = lastIndex; i > -1; i--) {
            // A blank entry is a deleted project. Its slot stays in the list so that later
            // indices, card ids and settings keys do not shift.
            if (data[i].equals("")) continue;

            cardParams = new LinearLayout.LayoutParams(width, width);
            cardParams.setMargins(margin, yMargin, margin, yMargin);

            titleString = data[i];
            // Defaults shown when no settings string is saved for this index, for example for a
            // project that was just added.
            cubeNum = "5";
            time = "0";


            if (!prefs.contains(String.valueOf(i)) || prefs.getString(String.valueOf(i), "").equals("")) {//초기 설정 , 해당 스트링이 save 되어 있지 않은 경우임
            } else {
                // The settings string saved under the key String.valueOf(i) is parsed into a map.
                // Of its keys, only "cubeNameInRail" and "time" are read.
                HashMap<String, String> projectInfo = BlockCodingActivity.parseProjectSettings(prefs.getString(String.valueOf(i), ""));

                Set<String> keys = projectInfo.keySet();
                for (String k : keys) {
                    if (k.equals("cubeNameInRail")) {
                        // Counts the "/"-separated names that do not contain "empty_". For
                        // example, "a/empty_1/b" gives 2.
                        String[] cubeList = projectInfo.get(k).split("/");
                        int filledCount = 0;
                        for (String str : cubeList) {
                            if (!str.contains("empty_")) {
                                filledCount += 1;
                            }
                        }
                        cubeNum = filledCount + "";

                    } else if (k.equals("time")) {
                        time = projectInfo.get(k);
                    }

                }
            }
            // The icon entry holds a full "package:drawable/name" resource name, as the add path
            // writes it, so the lookup resolves it directly. getIdentifier returns 0 when no such
            // resource exists.
            int avtID = getResources().getIdentifier(iconData[i], "drawable", getPackageName());
            ProjectView viewLay = new ProjectView(getApplicationContext());
            viewLay.bind(avtID, titleString, cubeNum, time);
            viewLay.setLayoutParams(cardParams);
            viewLay.setOnClickListener(new ProjectClickListener());
            viewLay.setOnLongClickListener(new ProjectLongClickListener());
            viewLay.setListener(this.selectionListener);
            // ProjectClickListener subtracts 110000 from this id to get back to index i in the
            // stored lists.
            viewLay.setId(110000 + i);
            MaunziLogger.logDebug("projectLog:" + viewLay.getId());
            viewLay.editLayout.setVisibility(editIconVisivility);
            // showTitleText is only called outside edit mode; in edit mode the card is left as
            // bind set it.
            if (!this.editMode) {
                viewLay.showTitleText();
            }

            viewLay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The index is also kept as the tag and later passed to the block coding screen as
            // project_ID.
            viewLay.setTag(i);
            this.menuLayout.addView(viewLay);

            //애니메이션 줄거면 이부분
            if (animate && i == lastIndex) {
                viewLay.setNewImageVisible(View.VISIBLE);
                Animation zoomout_anim = AnimationUtils.loadAnimation(this, R.anim.add_new_project);
                viewLay.startAnimation(zoomout_anim);
            }

        }

    }

    /**
     * Receives card actions with the card's list index. Each action opens an overlay only if none
     * is already open, and records the index in selectedPosition. Its touch listener returns true,
     * so the scroll view consumes every touch and the row cannot scroll while the overlay is
     * shown. The edit-OK button is hidden at the same time. The overlay callbacks undo this with a
     * listener that returns false.
     */
    private class ProjectSelectionListener implements ProjectView.ProjectActionListener {
        @Override
        public void onImageChange(int pos) {
            if (isNoAlertShown()) {
                selectedPosition = pos;
                iconView.setVisibility(View.VISIBLE);
                // Takes the number from the icon name. For example, "pkg:drawable/avt_01" splits
                // on "/" to give "avt_01", then on "_" to give "01", which parses to 1.
                String iconData[] = prefs.getString("MyProject_Icon", "").split("/_15984254_I_Z_N_U_A_m");
                String idString[] = iconData[pos].split("/");
                idString = idString[1].split("_");
                int id = Integer.parseInt(idString[1]);
                iconView.setImageId(id);
                ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(true);
                ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                editOkButton.setVisibility(View.INVISIBLE);

            }
        }

        @Override
        public void onTitleEdit(int pos) {
            if (isNoAlertShown()) {
                selectedPosition = pos;

                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
                String titleData[] = prefs.getString("MyProject", "").split("/_15984254_I_Z_N_U_A_m");
                // pos comes from a built card, whose title is non-empty, so it falls inside the
                // split array even though trailing blanks are dropped. The current title is also
                // kept as the editor's default.
                titleView.titleEdit.setText(titleData[selectedPosition]);
                titleView.defaultTitle = titleData[selectedPosition];
                titleView.showKeyboard();
                titleView.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(true);
                ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                editOkButton.setVisibility(View.INVISIBLE);

            }
        }

        @Override
        public void onDelete(String title, int pos) {
            if (isNoAlertShown()) {
                selectedPosition = pos;

                // The project's title is placed into the localized delete message.
                String titleText = String.format(getResources().getString(R.string.alert_delet_title), title);
                String subTitleText = getResources().getString(R.string.alert_delet_subtitle);
                alertView.setAlert(R.drawable.icon_delete, titleText, subTitleText, ContextCompat.getColor(getApplicationContext(),R.color.alert_deletealte));
                alertView.setButtonVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
                alertView.setVisibility(View.VISIBLE);
                ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(true);
                ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                editOkButton.setVisibility(View.INVISIBLE);

            }
        }
    }

    /**
     * Closes the delete alert, lets the row scroll again and shows the edit-OK button, since edit
     * mode is still on. Only the "left" action deletes a project; any other action just closes the
     * alert.
     */
    private class AlertActionListener implements AlertView.AlertActionListener {
        @Override
        public void onAction(String actionName) {
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(false);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            alertView.setVisibility(View.INVISIBLE);
            editOkButton.setVisibility(View.VISIBLE);

            if (actionName.equalsIgnoreCase("left")) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
                String projectsString;
                String iconString;
                String titles[] = prefs.getString("MyProject", "").split("/_15984254_I_Z_N_U_A_m");
                String icons[] = prefs.getString("MyProject_Icon", "").split("/_15984254_I_Z_N_U_A_m");
                MaunziLogger.logDebugWithTag("projectLog", "삭제되는 프로젝트:" + titles[selectedPosition] + ", " + selectedPosition);
                // The entry is blanked in both lists instead of being removed, so the other
                // projects keep their indices, card ids and settings keys.
                titles[selectedPosition] = "";
                icons[selectedPosition] = "";
                projectsString = "";
                iconString = "";
                for (int i = 0; i < titles.length; i++) {
                    projectsString += titles[i] + "/_15984254_I_Z_N_U_A_m";
                    iconString += icons[i] + "/_15984254_I_Z_N_U_A_m";
                }
                SharedPreferences.Editor ed = prefs.edit();
                // Also drops this project's saved settings, so a later project that reuses the
                // same index does not show the old cube count or time.
                ed.remove(String.valueOf(selectedPosition));

                ed.putString("MyProject", projectsString);
                ed.putString("MyProject_Icon", iconString);
                ed.commit();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadProjectList(View.VISIBLE, false);
                    }
                });
            }
            // Makes the title line visible again on every card; every child of menuLayout is a
            // ProjectView added by reloadProjectList.
            for (int i = 0; i < menuLayout.getChildCount(); i++) {
                ProjectView pView = ((ProjectView) menuLayout.getChildAt(i));
                View viewLine = pView.findViewById(R.id.view_project_title_line);
                viewLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closes the icon picker and restores scrolling and the edit-OK button. Only when the choice
     * is confirmed does it store the chosen drawable's full resource name, the same
     * "package:type/name" form that the add path writes and that reloadProjectList and
     * onImageChange parse.
     */
    private class IconEditListener implements ProjectIconView.OnIconSelectedListener {
        @Override
        public void onIconChosen(boolean isConfirm, int imgID) {
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(false);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            iconView.setVisibility(View.INVISIBLE);
            editOkButton.setVisibility(View.VISIBLE);
            if (isConfirm) {
                saveProjectField("MyProject_Icon", getResources().getResourceName(imgID));
            }
            for (int i = 0; i < menuLayout.getChildCount(); i++) {
                ProjectView pView = ((ProjectView) menuLayout.getChildAt(i));
                View viewLine = pView.findViewById(R.id.view_project_title_line);
                viewLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closes the title editor, closing its keyboard first, and restores scrolling. Only a
     * confirmed title is saved at selectedPosition. A confirmed empty title leaves a blank entry,
     * which reloadProjectList skips the same way it skips a deleted project.
     */
    private class TitleEditListener implements ProjectTitleView.OnTitleConfirmListener {
        @Override
        public void onConfirm(boolean isConfirm, String newTitle) {
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(false);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            titleView.hideKeyboard();
            titleView.setVisibility(View.INVISIBLE);
            editOkButton.setVisibility(View.VISIBLE);
            if (isConfirm) {
                saveProjectField("MyProject", newTitle);
            }
            for (int i = 0; i < menuLayout.getChildCount(); i++) {
                ProjectView pView = ((ProjectView) menuLayout.getChildAt(i));
                View viewLine = pView.findViewById(R.id.view_project_title_line);
                viewLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shared by the add button, the edit-OK button and every card; it chooses a branch by view id
     * and editMode.
     */
    private class ProjectClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_project_add && !editMode) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
                String projectsString = prefs.getString("MyProject", "");
                // Appends a localized untitled name and the default icon to both lists together,
                // so the new project's index equals the previous entry count in each. The rebuild
                // then animates the card at that last index.
                projectsString += getResources().getString(R.string.untitle) + "/_15984254_I_Z_N_U_A_m";
                String iconString = prefs.getString("MyProject_Icon", "");
                iconString += getPackageName() + ":drawable/avt_01" + "/_15984254_I_Z_N_U_A_m";
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("MyProject", projectsString);
                ed.putString("MyProject_Icon", iconString);
                ed.commit();
                reloadProjectList(View.INVISIBLE, true);
            } else if (editMode && v.getId() == R.id.btn_edit_ok) {
                editMode = false;
                settingButton.setVisibility(View.VISIBLE);
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
                String titles[] = prefs.getString("MyProject", "").split("/_15984254_I_Z_N_U_A_m");

                int count = titles.length;
                int gap = 0;
                // i - gap is the number of non-blank titles before index i, so each non-blank
                // title calls the next child in turn, one call per card.
                for (int i = 0; i < count; i++) {
                    if (titles[i].trim().equals("")) {
                        gap++;
                        continue;
                    }
                    ProjectView temp = (ProjectView) menuLayout.getChildAt(i - gap);
                    temp.showTitleText();
                }
                LinearLayout temp = (LinearLayout) findViewById(R.id.lay_project_add);
                temp.setVisibility(View.VISIBLE);
                editOkButton.setVisibility(View.INVISIBLE);
                // Rebuilds with the edit controls hidden now that edit mode is off.
                reloadProjectList(View.INVISIBLE, false);
            } else if (!editMode) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
                String titles[] = prefs.getString("MyProject", "").split("/_15984254_I_Z_N_U_A_m");
                String icons[] = prefs.getString("MyProject_Icon", "").split("/_15984254_I_Z_N_U_A_m");
                // A card click reaches this branch, since its id is 110000 plus its index. For
                // example, id 110002 gives index 2, so the title and icon at index 2 are sent,
                // along with project_ID "2", which matches the settings key that reloadProjectList
                // reads.
                int imgID = getResources().getIdentifier(icons[v.getId() - 110000], "drawable", getPackageName());
                Intent intent = new Intent(ProjectListActivity.this, BlockCodingActivity.class);
                intent.putExtra("project_title", titles[v.getId() - 110000]);
                intent.putExtra("project_icon_ID", imgID);
                intent.putExtra("project_ID", v.getTag().toString());
                startActivity(intent);
            }
        }
    }

    /**
     * Does nothing when edit mode is already on. Otherwise it turns edit mode on, switches every
     * card to title editing, hides the add area and the settings button, and shows edit-OK. It
     * returns false, so the long click is reported as not consumed.
     */
    private class ProjectLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            if (editMode) return false;
            editMode = true;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
            String titles[] = prefs.getString("MyProject", "").split("/_15984254_I_Z_N_U_A_m");
            int count = titles.length;
            int gap = 0;
            for (int i = 0; i < count; i++) {
                if (titles[i].trim().equals("")) {
                    gap++;
                    continue;
                }
                ProjectView temp = (ProjectView) menuLayout.getChildAt(i - gap);
                temp.showTitleEdit();
            }

            LinearLayout temp = (LinearLayout) findViewById(R.id.lay_project_add);
            temp.setVisibility(View.GONE);
            editOkButton.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.INVISIBLE);
            return false;
        }
    }

    private class SettingClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            MaunziLogger.logDebug("SettingClickListener");
            // Opens the settings screen; this screen stays in the back stack underneath it.
            Intent intent = new Intent(ProjectListActivity.this, SettingActivity.class);
            startActivity(intent);
        }
    }

}

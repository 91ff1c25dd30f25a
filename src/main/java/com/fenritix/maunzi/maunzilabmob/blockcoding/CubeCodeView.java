/*
 * A row in the block-coding editor where the user types which cube type goes into one rail slot,
 * shown after a fixed code prefix. Each text change refreshes the autocomplete strip held by
 * BlockCodingActivity, checks the text against a fixed list of names, looks for the same name in
 * every row of codingEditView.railViews, and then updates the warning of each block whose index
 * refers to this slot. Touching the field shows the bottom keyboard, scrolls the editor to this
 * row and offers suggestions. warnState is 0 for no warning, 1 for an unknown name and 2 for a
 * name another row also holds, and warnMessage is the text shown when the warning button is
 * tapped.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import java.util.ArrayList;

public class CubeCodeView extends LinearLayout implements View.OnClickListener {
    public EditText codeEdit;
    public TextView codeText;
    public ImageButton warnButton;
    public int warnState;
    public String warnMessage;
    /**
     * Set by showCubeCode; blocks are matched to this row by comparing their index text with it,
     * ignoring case.
     */
    public String slotIndex;
    /**
     * The accepted names, filled by initCubeNames; validation and suggestions both compare against
     * it ignoring case.
     */
    private ArrayList<String> cubeNames;

    public CubeCodeView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Ten cube names plus "empty", which stands for a slot with no cube and is exempt from the
     * duplicate check.
     */
    private void initCubeNames() {
        cubeNames = new ArrayList<String>();
        cubeNames.add("motor_0");
        cubeNames.add("motor_1");
        cubeNames.add("lighting_0");
        cubeNames.add("lighting_1");
        cubeNames.add("angle_0");
        cubeNames.add("angle_1");
        cubeNames.add("rotation_0");
        cubeNames.add("rotation_1");
        cubeNames.add("cannon_0");
        cubeNames.add("cannon_1");
        cubeNames.add("empty");
    }

    /**
     * Rebuilds the shared suggestion strip from scratch, adding a bold tappable label for each
     * name whose start matches the prefix. An empty prefix adds nothing, so clearing the field
     * also clears the strip.
     */
    private void showSuggestions(String prefix) {
        BlockCodingActivity.autoKeywordList.removeAllViews();

        for (int i = 0; i < cubeNames.size(); i++) {

            // The length test comes first so substring cannot run past a shorter name. Example:
            // prefix "Mo" compares the first two letters ignoring case and matches motor_0 and
            // motor_1.
            if (cubeNames.get(i).length() >= prefix.length() && !prefix.equalsIgnoreCase("")
                    && cubeNames.get(i).substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
                // 입력된 변수와 시작 글자부터 같은 글자가 있으면, 그 변수들을 자동완성 목록에 넣어주고, 클릭하면, 자동완성해준다.
                final TextView keyword = new TextView(BlockCodingActivity.instance);
                keyword.setText(cubeNames.get(i));
                keyword.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.auto_keyword_size));
                keyword.setTextColor(Color.parseColor(CodingEditView.colorKeyword));
                keyword.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layoutParams.leftMargin = 25;
                keyword.setLayoutParams(layoutParams);
                keyword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replacing the whole text fires the watcher, so the chosen name is
                        // validated at once.
                        codeEdit.setText(keyword.getText().toString());
                    }
                });
                BlockCodingActivity.autoKeywordList.addView(keyword);
            }
        }
    }

    /**
     * Must run before any other method, since it looks up every view they use. cubeNames is filled
     * before the watcher is attached because validation reads it.
     */
    public void init(Context context) {
        View.inflate(context, R.layout.set_cube_code, this);

        warnState = 0;

        codeText = (TextView) findViewById(R.id.txt_codeText1);
        codeEdit = (EditText) findViewById(R.id.edt_cobe);
        initCubeNames();
        warnButton = (ImageButton) findViewById(R.id.warn_cube_code);

        codeEdit.setOnTouchListener(new CodeTouchListener());
        warnButton.setVisibility(ImageButton.INVISIBLE);
        warnButton.setOnClickListener(this);
        codeEdit.addTextChangedListener(new CodeTextWatcher());
    }

    /**
     * Stores the slot index and renders the fixed prefix ending in "CubeName."; the editable field
     * continues it. Setting codeString fires the watcher, so the row is validated as soon as it is
     * shown.
     */
    public void showCubeCode(String slotIndex, String codeString) {
        this.slotIndex = slotIndex;

        // Two indent levels plus three non-breaking spaces written as HTML entities.
        String tab = CodingEditView.indentOf(2) + "&nbsp;&nbsp;&nbsp;";
        StringBuffer sb1 = new StringBuffer();
        // The three colours fill the font tags in order: keyword colour for cuberail, function
        // colour for the slot index, number colour for new.
        sb1.append(String.format(tab + "<font color='%s'>cuberail</font>.setCube(<font color='%s'>%s</font>,<font color='%s'>new</font> Cube(CubeName.", CodingEditView.colorKeyword, CodingEditView.colorFunction, slotIndex, CodingEditView.colorNumber));

        // slotIndex is stored above first because the watcher this fires reads it for the
        // duplicate check and the block lookup.
        codeEdit.setText(codeString);

        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24; older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  {
            codeText.setText(Html.fromHtml(sb1.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            codeText.setText(Html.fromHtml(sb1.toString()));
        }
    }

    /**
     * Called on both rows when validateCode finds two rows with the same name.
     */
    public void showWarning() {
        warnButton.setVisibility(ImageButton.VISIBLE);
        warnMessage = getResources().getString(R.string.coding_warn_0002);
        warnState = 2;
    }

    /**
     * Recomputes this row's warning from scratch, then compares it against every other rail row. A
     * match warns both rows; a row that does not match is cleared only when hasOwnWarning finds no
     * other reason for its warning.
     */
    public void validateCode() {
        warnState = 0;
        int count = 0;

        // The list has no repeated names, so count ends as 0 or 1.
        for (int s = 0; s < cubeNames.size(); s++) {
            if (cubeNames.get(s).equalsIgnoreCase(codeEdit.getText().toString())) {
                count++;
            }
        }

        if (count > 0) {
            warnButton.setVisibility(ImageButton.INVISIBLE);
            warnState = 0;
        } else {
            // State 1 for an unknown name; a match in the loop below can still raise it to state 2
            // through showWarning.
            warnMessage = getResources().getString(R.string.coding_warn_0001);
            warnButton.setVisibility(ImageButton.VISIBLE);
            warnState = 1;
        }

        // "empty" may sit in many slots, so it skips the duplicate loop. Example: two rows both
        // holding "EMPTY" warn neither one.
        if (!codeEdit.getText().toString().equalsIgnoreCase("empty")) {
            // 다른 큐브 branch도 검사해서 같은 branch가 있는지 비교한다.
            for (int c = 0; c < BlockCodingActivity.codingEditView.railViews.size(); c++) {
                CubeCodeView checkingCubeCode = BlockCodingActivity.codingEditView.railViews.get(c);

                // Skips this row, which is identified by its slotIndex reference.
                if (slotIndex != checkingCubeCode.slotIndex) {
                    if (checkingCubeCode.codeEdit.getText().toString().equalsIgnoreCase(codeEdit.getText().toString())) {
                        // 같은 branch가 두개 이상 있다면 모두 warning
                        showWarning();
                        checkingCubeCode.showWarning();
                    } else if (!checkingCubeCode.hasOwnWarning()) {
                        // That row keeps its warning while its own name is unknown or a third row
                        // still holds the same name.
                        checkingCubeCode.warnButton.setVisibility(ImageButton.INVISIBLE);
                        checkingCubeCode.warnState = 0;
                    }
                }
            }
        }
    }

    /**
     * True while this row's text is not in cubeNames or, unless it is "empty", another row holds
     * the same text.
     */
    private boolean hasOwnWarning() {
        String code = codeEdit.getText().toString();
        boolean known = false;
        for (int s = 0; s < cubeNames.size(); s++) {
            if (cubeNames.get(s).equalsIgnoreCase(code)) {
                known = true;
            }
        }
        // An unknown name keeps the warning whatever other rows hold.
        if (!known) return true;
        if (code.equalsIgnoreCase("empty")) return false;
        for (int c = 0; c < BlockCodingActivity.codingEditView.railViews.size(); c++) {
            CubeCodeView other = BlockCodingActivity.codingEditView.railViews.get(c);
            // Any other row holding the same text, ignoring case, keeps the warning.
            if (slotIndex != other.slotIndex && other.codeEdit.getText().toString().equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums this row's y and the y of five ancestors in turn to get its offset within the scrolled
     * content. The row must sit at least five ViewGroups deep, since each getParent is cast
     * without a check. Each float y is truncated as it is added. Example: row at 40 inside
     * ancestors at 0, 120, 0, 0 and 300 gives 460.
     */
    public int getMyPositionYOnRoot() {
        int allY = 0;
        allY += getY();
        MaunziLogger.logDebug(String.format("this:%d", allY));
        allY += ((ViewGroup)getParent()).getY();
        MaunziLogger.logDebug(String.format("getParent1:%d", allY));
        allY += ((ViewGroup)getParent().getParent()).getY();
        MaunziLogger.logDebug(String.format("getParent2:%d", allY));
        allY += ((ViewGroup)getParent().getParent().getParent()).getY();
        MaunziLogger.logDebug(String.format("getParent3:%d", allY));
        allY += ((ViewGroup)getParent().getParent().getParent().getParent()).getY();
        MaunziLogger.logDebug(String.format("getParent4:%d", allY));
        allY += ((ViewGroup)getParent().getParent().getParent().getParent().getParent()).getY();
        MaunziLogger.logDebug(String.format("getParent5:%d", allY));
        return allY;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.warn_cube_code) {
            BlockCodingActivity.alertFlags[0] = true;
            BlockCodingActivity.codingEditView.hideKeyboards();
            BlockCodingActivity.showAlert(R.drawable.icon_warn, getResources().getString(R.string.warn_msg5_title), warnMessage, ContextCompat.getColor(BlockCodingActivity.instance.getApplicationContext(), R.color.alert_warn), true, "", "", getResources().getString(R.string.confirm), View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
        }
    }

    /**
     * Returning false leaves the touch to the EditText, so it still takes focus and places the
     * cursor.
     */
    public class CodeTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Tip and suggestions are cleared on every touch event, not just on lift.
            BlockCodingActivity.codingTipText.setText("");
            BlockCodingActivity.autoKeywordList.removeAllViews();

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        CodingEditView.keyboardBottom.setVisibility(View.VISIBLE);
                        CodingEditView.keyboardBottom.invalidate();
                        // A second post lets the keyboard bar's visibility change be handled
                        // before this row's position is measured.
                        CodingEditView.keyboardBottom.post(new Runnable() {
                            @Override
                            public void run() {
                                BlockCodingActivity.focusedEditText = (EditText)view;
                                // 이 뷰의 위치로 코딩편집화면을 스크롤한다.
                                MaunziLogger.logDebug("app_bar y:" + BlockCodingActivity.appBar.getY() + " visible:" + BlockCodingActivity.appBar.getVisibility());
                                int scrollPos = 0;

                                // A negative app bar y means it is scrolled partly off screen; the
                                // scroll target is then 30 px higher.
                                if (BlockCodingActivity.appBar.getY() < 0) {
                                    scrollPos = getMyPositionYOnRoot() - 30;
                                } else {
                                    scrollPos = getMyPositionYOnRoot();
                                }

                                BlockCodingActivity.codingEditScroll.scrollTo(0, scrollPos);
                                BlockCodingActivity.codingTipText.setText(getResources().getString(R.string.coding_tip0));
                                showSuggestions(codeEdit.getText().toString());
                            }
                        });
                    }
                });
            }
            return false;
        }
    }

    private class CodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Order matters: validateCode sets warnState and the warning button's visibility,
            // which the block loop below reads.
            showSuggestions(s.toString());
            validateCode();

            // When blockGroups is null, only the cube count update below runs.
            if (BlockCodingActivity.codingEditView.blockGroups != null) {
                for (int i = 0; i < BlockCodingActivity.codingEditView.blockGroups.size(); i++) {
                    for (int j = 0; j < BlockCodingActivity.codingEditView.blockGroups.get(i).blocks.size(); j++) {
                        BlockCodeView block = BlockCodingActivity.codingEditView.blockGroups.get(i).blocks.get(j);

                        // Blocks refer to the slot by slotIndex, ignoring case, not by the typed
                        // type.
                        if (block.indexEdit.getText().toString().equalsIgnoreCase(slotIndex)) {
                            // 이 cubeName을 가진 블럭들에 대해 warn버튼을 보이지 않게 하거나,
                            // 알림아이콘을 보일 것을 결정한다.
                            if (warnButton.getVisibility() == ImageButton.VISIBLE && warnState == 1 || s.toString().toLowerCase().contains("empty")) {
                                // A block is warned when this row holds an unknown name (state 1)
                                // or its text contains "empty" in any case; a duplicate name
                                // (state 2) does not warn blocks. Example: "motor_0" held by two
                                // rows clears and rechecks the blocks.
                                block.showWarning();
                            } else {
                                // Otherwise the block's warning icon and key are cleared and its
                                // own inputs are checked again through validateInputs.
                                block.warnIcon.setVisibility(ImageButton.INVISIBLE);
                                block.warnKey = "";
                                block.validateInputs();
                            }
                        }
                    }
                }
            }

            // Runs on every text change, including when blockGroups is null.
            BlockCodingActivity.codingEditView.updateCubeCount();
        }
    }
}

/*
 * Holds one coding block: four numeric fields (rail index, value 1, value 2 and period) in a row,
 * shown with a warning icon and a delete icon. Edits to these fields move the block between the
 * shared per-rail lists in BlockCodingActivity.codingEditView.blockLists and then re-run
 * validateInputs on the blocks of the rails involved. validateInputs checks the fields against
 * limits that depend on the cube name read from the chosen rail, and only when every check passes
 * does it call checkBlockCollision to look for row ranges overlapping other blocks on the same
 * rail. Touching a field shows a field-specific tip and the in-app keyboard, a long press toggles
 * the delete icon, and tapping that icon calls removeBlock to detach the block from its row and
 * rail.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import java.util.ArrayList;

// 블럭 하나의 레이아웃 처리를 위한 클래스. view_create_block_code 레이아웃을 사용함.
public class BlockCodeView extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener {
    /**
     * Points at this block so the inner listener classes and posted runnables can add it to rail
     * lists, remove it from them and compare it with their entries.
     */
    BlockCodeView self;

    View contentView;
    /**
     * First row of the block and number of rows it covers; rowSpan is re-parsed from the period
     * field on every text change and falls back to 0 when that field is not a number.
     */
    int startRow = 0;
    int rowSpan = 0;

    View rootView;
    /**
     * Text as it was before the latest edit of any of the four fields, because all four watchers
     * write it; the index-clearing branch parses it to find the rail the block is leaving.
     */
    String previousIndex;

    EditText indexEdit;
    EditText value1Edit;
    EditText value2Edit;
    EditText periodEdit;

    public String cubeName;
    ImageView warnIcon;
    ImageView deleteIcon;
    String warnMessage;
    /**
     * Empty means validateInputs found no problem; checkBlockCollision only hides the warning icon
     * while this is empty, so a field warning is not cleared by the overlap check.
     */
    String warnKey = "";
    /**
     * Reset to false when the index field is emptied and the block leaves its rail.
     */
    boolean placed = false;

    /**
     * Row that owns this block; checkBlockCollision reads the line number field of each other
     * block's row from here.
     */
    BlockCodeDivView parentRow;

    Typeface typeface;

    /**
     * parentRow is assigned only after initViews returns, so the first validation run inside
     * initViews happens while this field is still null.
     */
    public BlockCodeView(Context context, BlockCodeDivView parentRow) {
        super(context);
        initViews(context);
        this.parentRow = parentRow;
    }

    // 같은 레일에 있는 다른 블럭과 로우 범위가 겹치는지 검사함.
    public void checkBlockCollision() {
        // The range is worked out from startRow and rowSpan, then compared with every other block
        // in the same rail list; any overlap shows the warning icon with the coding_warn_0111
        // message. Blocks with an invalid index leave the method early, because the index selects
        // the rail list.
        MaunziLogger.logDebug("chkBlockCollision");
        int endRow = 0;
        int index;
        try {
            index = getBlockIndex();

            // Only rails 0 to 7 have a list, so any other index, including the -1 that
            // getBlockIndex returns for unparsable text, stops the check here.
            if (index < 0 || index > 7) return;

            // The range is inclusive: startRow 3 with rowSpan 2 gives endRow 4, so rows 3 and 4
            // are taken; a span of 0 still takes the single start row.
            if (rowSpan > 0) {
                endRow = startRow + rowSpan - 1;
            } else {
                endRow = startRow;
            }
        } catch (Exception e) {
            MaunziLogger.logError(e.getMessage());
            return;
        }

        // warnKey is empty when validateInputs passed, so only then is an old overlap warning
        // hidden before the checks run again.
        if (warnKey.equalsIgnoreCase("")) {
            warnIcon.setVisibility(INVISIBLE);
        }

        MaunziLogger.logDebug(index + "arrBlockRail size:" + BlockCodingActivity.codingEditView.blockLists.get(index).size());
        for (int i = 0; i < BlockCodingActivity.codingEditView.blockLists.get(index).size(); i++) {
            BlockCodeView curBlock = BlockCodingActivity.codingEditView.blockLists.get(index).get(i);
            // Blocks whose row has no line number entered take no part in overlap checks.
            if(curBlock.parentRow.lineNumberEdit.getText().toString().equalsIgnoreCase("")) continue;

            if(!self.equals(curBlock)) {
                MaunziLogger.logDebug("chkBlockCollision");
                // Blocks with a negative start or span are ignored rather than compared.
                if(curBlock.startRow<0||curBlock.rowSpan<0) {
                    continue;
                }
                MaunziLogger.logDebug(String.format("chkBlockCollision %d,%d,%s == %d,%d,%s", startRow, endRow, value1Edit.getText().toString(), curBlock.startRow, curBlock.startRow + rowSpan - 1, curBlock.value1Edit.getText().toString()));
                // Three overlap cases. This block starts earlier and reaches the other's start,
                // for example 3..4 against a start of 4. The other starts earlier and reaches this
                // start, for example 2..3 against a start of 3. Both start on the same row. Any
                // other layout moves on to the next block.
                if (startRow < curBlock.startRow && endRow >= curBlock.startRow) {
                    MaunziLogger.logDebug("chkBlockCollision 11");
                } else if (startRow > curBlock.startRow && curBlock.startRow + curBlock.rowSpan - 1 >= startRow) {
                    MaunziLogger.logDebug("chkBlockCollision 22");
                } else if (startRow == curBlock.startRow) {
                    MaunziLogger.logDebug("chkBlockCollision 33");
                } else {
                    continue;
                }
                // No early exit follows, so the loop continues, but once one overlap is found the
                // icon stays visible for the rest of the loop.
                warnIcon.setVisibility(VISIBLE);
                warnMessage = getResources().getString(R.string.coding_warn_0111);
            }
        }
    }


    /**
     * Removes this block from its row layout, rebuilds the row's blocks list from the views that
     * remain, removes the block from its rail list and re-checks overlaps for the blocks left on
     * that rail. The view must still be attached, because its parent chain is cast to find the
     * owning row.
     */
    public void removeBlock() {
        LinearLayout target = (LinearLayout)getParent();

        // Views are matched by identity, so only this exact instance is removed from the layout.
        for(int i=0; i<target.getChildCount();i++) {
            if(target.getChildAt(i)==this) {
                target.removeViewAt(i);
            }
        }

        // target.getParent().getParent().getParent()는 BlockCodeDivView 임
        BlockCodeDivView targetRow = (BlockCodeDivView)target.getParent().getParent().getParent();
        // The row's list is rebuilt from the layout's remaining children, so its order always
        // follows the on-screen order after the removal.
        targetRow.blocks.clear();
        for(int i=0; i<target.getChildCount();i++) {
            targetRow.blocks.add((BlockCodeView)target.getChildAt(i));
        }

        int blockIndex = getBlockIndex();

        // An index above 7 is only warned about and names no rail list, so there is nothing to remove.
        if(blockIndex>=0 && blockIndex<8) {
            for (int i = 0; i < BlockCodingActivity.codingEditView.blockLists.get(blockIndex).size(); i++) {
                if (BlockCodingActivity.codingEditView.blockLists.get(blockIndex).get(i) == this) {
                    BlockCodingActivity.codingEditView.blockLists.get(blockIndex).remove(i);
                }
            }

            // With this block gone, the remaining blocks on the rail are re-checked, so a warning
            // this block caused can be cleared.
            for (int i = 0; i < BlockCodingActivity.codingEditView.blockLists.get(blockIndex).size(); i++) {
                BlockCodingActivity.codingEditView.blockLists.get(blockIndex).get(i).checkBlockCollision();
            }
        }

        // When the row still holds other blocks, the last view in the shared line-number column is
        // removed.
        if(targetRow.blocks.size()>0) {
            LinearLayout lineNumberLayout = BlockCodingActivity.codingEditView.lineNumberLayout;
            lineNumberLayout.removeViewAt(lineNumberLayout.getChildCount()-1);
        }
    }

    /**
     * One instance is attached to each of the four fields. Every edit updates rowSpan from the
     * period field. An edit to the index field moves the block to its new rail list, or takes it
     * out of its old one when the text is cleared. An edit to the period field re-validates the
     * whole rail, and any other edit re-validates only this block.
     */
    private class FieldTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Stores the old text before the edit is applied, which is the only way the
            // empty-index branch can still tell which rail the block was on.
            previousIndex = s.toString();
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Parsed on every field's edit, not only the period's, so rowSpan stays in step
                // with the period field whichever field changed; empty or non-numeric text gives
                // 0.
                rowSpan = Integer.parseInt(periodEdit.getText().toString());
            } catch (Exception e) {
                rowSpan = 0;
            }
            // The index field's text and the edited text are compared by hash code to decide
            // whether this edit came from the index field.
            if (indexEdit.getText().hashCode() == s.hashCode()) {
                MaunziLogger.logDebug("afterTextChanged edt_index 값 변경");
                // The cube name is read again from the rail the new index points at, so the value
                // limits in validateInputs follow the new rail.
                cubeName = getCubeName();
                try {
                    if (!s.toString().equalsIgnoreCase("")) {
                        // Non-numeric index text throws here, and the catch below only logs it, so
                        // such a block joins no rail list.
                        int afterIndex = Integer.parseInt(s.toString());
                        // An index changed straight to another value leaves its old rail first, and
                        // the blocks left there are rechecked for the overlap it no longer causes.
                        for (ArrayList<BlockCodeView> rail : BlockCodingActivity.codingEditView.blockLists) {
                            if (rail.remove(self)) {
                                for (int i = 0; i < rail.size(); i++) {
                                    rail.get(i).validateInputs();
                                }
                            }
                        }

                        // Index = 0~7이 정상적인 범주임.
                        if (afterIndex < 8) {
                            MaunziLogger.logDebug("블럭레일array추가:"+afterIndex);
                            // A negative index also reaches this line, and the failed list lookup
                            // is caught below, so that block is left in no rail list either. Every
                            // block on the rail is then re-validated, so existing blocks can pick
                            // up an overlap with the new one.
                            BlockCodingActivity.codingEditView.blockLists.get(afterIndex).add(self);
                            for (int i = 0; i < BlockCodingActivity.codingEditView.blockLists.get(afterIndex).size(); i++) {
                                BlockCodingActivity.codingEditView.blockLists.get(afterIndex).get(i).validateInputs();
                            }
                        }
                    }
                    // 빈값처리
                    else {
                        // For example, editing "3" to "" parses "3" from previousIndex, removes
                        // the block from rail 3, and then re-validates the blocks still on rail 3.
                        int beforeIndex = Integer.parseInt(previousIndex);
                        MaunziLogger.logDebug(String.format("beforeIndex:"+beforeIndex));
                        for (int i = 0; i < BlockCodingActivity.codingEditView.blockLists.get(beforeIndex).size(); i++) {
                            if (BlockCodingActivity.codingEditView.blockLists.get(beforeIndex).get(i).equals(self)) {
                                BlockCodingActivity.codingEditView.blockLists.get(beforeIndex).remove(i);
                            }
                        }

                        for (int i = 0; i < BlockCodingActivity.codingEditView.blockLists.get(beforeIndex).size(); i++) {
                            BlockCodingActivity.codingEditView.blockLists.get(beforeIndex).get(i).validateInputs();
                        }
                        // The block now sits in no rail list, until a new index is typed.
                        placed = false;
                    }
                } catch (Exception e) {
                    MaunziLogger.logError(e.getMessage());
                }

            }
            // A period change alters this block's row span, which can create or remove overlaps
            // with every block on the rail, so all of them are re-validated.
            if(periodEdit.getText().hashCode()==s.hashCode()) {
                try {
                    int index = Integer.parseInt(indexEdit.getText().toString());
                    for (int i = 0; i < BlockCodingActivity.codingEditView.blockLists.get(index).size(); i++) {
                        BlockCodingActivity.codingEditView.blockLists.get(index).get(i).validateInputs();
                    }
                } catch (Exception e) {
                    MaunziLogger.logError(". err123123");
                }
            } else {
                // Index and value edits only need this block re-checked, because rail membership
                // was already handled above.
                validateInputs();
            }
        }
    }

    /**
     * Re-validates the block whenever any of its fields gains or loses focus.
     */
    private class FieldFocusListener implements OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
                validateInputs();
        }
    }
    /**
     * Shared by all four fields: it clears the tip and the keyword list on every touch event, and
     * on release it scrolls the field into view, picks a tip that depends on the rail's cube name
     * and the touched field, and opens the in-app keyboard for that field.
     */
    private class FieldTouchListener implements View.OnTouchListener {
        public boolean onTouch(final View view, MotionEvent event) {
            // Cleared on every touch event, so a stale tip never stays up while a new field is
            // chosen.
            BlockCodingActivity.codingTipText.setText("");
            BlockCodingActivity.autoKeywordList.removeAllViews();
            // The work waits for ACTION_UP and is posted, so it runs after the touch has been
            // handled by the field.
            if(event.getAction()== MotionEvent.ACTION_UP) {
                view.post(new Runnable(){
                    @Override
                    public void run() {
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);

                        CodingEditView.keyboardBottom.setVisibility(VISIBLE);
                        CodingEditView.keyboardBottom.invalidate();
                        // Posted a second time, so the scroll and the tip run only after the
                        // bottom keyboard has been made visible.
                        CodingEditView.keyboardBottom.post(new Runnable() {
                            @Override
                            public void run() {
                                int scrollPos;
                                // The position is shifted up by 30 when appBar sits above the
                                // top of its parent.
                                if(BlockCodingActivity.appBar.getY()<0) {
                                    scrollPos = getMyPositionYOnRoot()-30;
                                } else {
                                    scrollPos = getMyPositionYOnRoot();
                                }

                                // The field remembered as focused receives the in-app keyboard
                                // input that showKeyboard sets up below.
                                BlockCodingActivity.codingEditScroll.scrollTo(0, scrollPos);
                                BlockCodingActivity.focusedEditText = (EditText) view;

                                String tip = "";
                                String tid = "";
                                for (int i = 0; i < BlockCodingActivity.codingEditView.railViews.size(); i++) {

                                    CubeCodeView rail = BlockCodingActivity.codingEditView.railViews.get(i);

                                    // 해당 레일에 입력된 cubename을 가져옴.
                                    if (indexEdit.getText().toString().equalsIgnoreCase(String.format("%d", i))) {
                                        // The cube name is the rail code text up to the first
                                        // underscore, so "motor_2" selects the motor tips; when
                                        // the index matches no rail, tid stays empty and the
                                        // default tip is used.
                                        tid = rail.codeEdit.getText().toString().split("_")[0];
                                    }
                                }
                                // Value 1, value 2 and period each get their own tip per cube
                                // type; a touch on the index field matches none of these ids, so
                                // its tip is set further down.
                                switch(tid) {
                                    case "cannon":
                                        if(view.getId()==R.id.edt_value1) {
                                            tip = getResources().getString(R.string.coding_tip4);
                                        } else {
                                            if(view.getId()==R.id.edt_value2) {
                                                tip = getResources().getString(R.string.coding_tip9);
                                            } else if(view.getId()==R.id.edt_period) {
                                                tip = getResources().getString(R.string.coding_tip9_1);
                                            }
                                        } break;
                                    case "rotation":
                                        if(view.getId()==R.id.edt_value1) {
                                            tip = getResources().getString(R.string.coding_tip5);
                                        } else {
                                            if(view.getId()==R.id.edt_value2) {
                                                tip = getResources().getString(R.string.coding_tip9);
                                            } else if(view.getId()==R.id.edt_period) {
                                                tip = getResources().getString(R.string.coding_tip9_2);
                                            }
                                        } break;
                                    case "angle":
                                        if(view.getId()==R.id.edt_value1) {
                                            tip = getResources().getString(R.string.coding_tip6);
                                        } else {
                                            if(view.getId()==R.id.edt_value2) {
                                                tip = getResources().getString(R.string.coding_tip9);
                                            } else if(view.getId()==R.id.edt_period) {
                                                tip = getResources().getString(R.string.coding_tip9_3);
                                            }
                                        } break;
                                    case "motor":
                                        if(view.getId()==R.id.edt_value1) {
                                            tip = getResources().getString(R.string.coding_tip2);
                                        } else {
                                            if(view.getId()==R.id.edt_value2) {
                                                tip = getResources().getString(R.string.coding_tip7);
                                            } else if(view.getId()==R.id.edt_period) {
                                                tip = getResources().getString(R.string.coding_tip8);
                                            }
                                        } break;
                                    case "lighting":
                                        if(view.getId()==R.id.edt_value1) {
                                            tip = getResources().getString(R.string.coding_tip3);
                                        } else {
                                            if(view.getId()==R.id.edt_value2) {
                                                tip = getResources().getString(R.string.coding_tip9);
                                            } else if(view.getId()==R.id.edt_period) {
                                                tip = getResources().getString(R.string.coding_tip9_0);
                                            }
                                        } break;
                                    default: tip = getResources().getString(R.string.coding_tip10);break;
                                }
                                // The index field always gets coding_tip1, whether or not its text
                                // parses, and this replaces whatever tip the switch chose.
                                if(view.getId()==R.id.edt_index) {
                                    try {
                                        Integer.parseInt(indexEdit.getText().toString());
                                        tip = getResources().getString(R.string.coding_tip1);
                                    } catch (Exception e) {
                                        tip = getResources().getString(R.string.coding_tip1);
                                    }

                                }
                                BlockCodingActivity.codingTipText.setText(tip);
                                BlockCodingActivity.codingEditView.showKeyboard((EditText)view);
                            }
                        });
                    }
                });
            }
            // Returning false leaves the touch unconsumed, so the field still receives it.
            return false;
        }
    }

    /**
     * Inflates the block layout, finds the fields and icons, attaches one touch, focus and text
     * listener instance to each field, runs the first validation and turns off the system soft
     * keyboard. It reads static state from BlockCodingActivity, so that activity's fields must be
     * set before a block is built.
     */
    public void initViews(Context context) {
        self = this;
        // Passing this as the parent attaches the inflated layout directly to this RelativeLayout,
        // so findViewById below searches inside it.
        contentView =
                View.inflate(context, R.layout.view_create_block_code, this);
        rootView = findViewById(R.id.root);

        typeface = BlockCodingActivity.antonTypeface;

        indexEdit = (EditText) findViewById(R.id.edt_index);
        value1Edit = (EditText) findViewById(R.id.edt_value1);
        value2Edit = (EditText) findViewById(R.id.edt_value2);
        periodEdit = (EditText) findViewById(R.id.edt_period);
        warnIcon = findViewById(R.id.warn_code);
        // The warning icon starts visible; validateInputs at the end of this method hides it only
        // when every check passes, and an empty index stops at the first check and keeps it shown.
        warnIcon.setVisibility(VISIBLE);
        deleteIcon = findViewById(R.id.del_code);
        // The delete icon stays hidden until a long press reveals it.
        deleteIcon.setVisibility(INVISIBLE);
        deleteIcon.setOnClickListener(this);

        indexEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);
        value1Edit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);
        value2Edit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);
        periodEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);

        indexEdit.setOnTouchListener(new FieldTouchListener());
        value1Edit.setOnTouchListener(new FieldTouchListener());
        value2Edit.setOnTouchListener(new FieldTouchListener());
        periodEdit.setOnTouchListener(new FieldTouchListener());

        indexEdit.setOnFocusChangeListener(new FieldFocusListener());
        value1Edit.setOnFocusChangeListener(new FieldFocusListener());
        value2Edit.setOnFocusChangeListener(new FieldFocusListener());
        periodEdit.setOnFocusChangeListener(new FieldFocusListener());

        // Text watchers are added after the focus and touch listeners but before any text is set,
        // so the first setValues call already moves the block into its rail list.
        indexEdit.addTextChangedListener(new FieldTextWatcher());
        value1Edit.addTextChangedListener(new FieldTextWatcher());
        value2Edit.addTextChangedListener(new FieldTextWatcher());
        periodEdit.addTextChangedListener(new FieldTextWatcher());

        this.setOnLongClickListener(this);
        warnIcon.setOnClickListener(this);

        // Run before parentRow is set; an unparsable index returns at the first check, before any
        // rail lookup.
        validateInputs();
        disableSoftInput();
    }

    /**
     * Fields stay selectable and focusable while the system keyboard is kept from opening on
     * focus, because input comes through the in-app keyboard that the touch listener shows.
     */
    public void disableSoftInput() {
        indexEdit.setTextIsSelectable(true);
        value1Edit.setTextIsSelectable(true);
        value2Edit.setTextIsSelectable(true);
        periodEdit.setTextIsSelectable(true);

        indexEdit.setShowSoftInputOnFocus(false);
        value1Edit.setShowSoftInputOnFocus(false);
        value2Edit.setShowSoftInputOnFocus(false);
        periodEdit.setShowSoftInputOnFocus(false);
    }

    /**
     * Each setText fires that field's watcher. The index goes first, so the block joins its rail
     * and is checked against the old period. The period goes last, so rowSpan ends up current and
     * the whole rail is re-validated with it.
     */
    public void setValues(String index, String value1, String value2, String period) {
        indexEdit.setText(index);
        value1Edit.setText(value1);
        value2Edit.setText(value2);
        periodEdit.setText(period);
    }

    /**
     * Shows the same message as the rail-warning check in validateInputs, but leaves warnKey as it
     * is.
     */
    public void showWarning() {
        warnIcon.setVisibility(VISIBLE);
        warnMessage = getResources().getString(R.string.coding_warn_0001);
    }

    /**
     * Checks the fields in the order index, value 1, value 2, period. The first failure sets
     * warnIcon, warnMessage and warnKey and returns. Only when all pass does it run
     * checkBlockCollision. Value and period limits depend on cubeName, so they are re-judged
     * whenever the rail changes.
     */
    public void validateInputs() {
        MaunziLogger.logDebug("createBlockCodeView warnChk 시작");
        // The warning state is reset first, so a block that now passes shows no leftover warning.
        warnIcon.setVisibility(INVISIBLE);
        warnKey = "";
        warnMessage = "";

        // 인덱스, 값1, 값2, 주기 순서로 검사하고 첫 경고에서 리턴함.
        int rlIndex;

        try {
                rlIndex = Integer.parseInt(indexEdit.getText().toString());
                if(rlIndex<0 || rlIndex>7) {
                    warnIcon.setVisibility(VISIBLE);
                    warnMessage = getResources().getString(R.string.coding_warn_0110);
                    warnKey = "coding_warn_0110";
                    return;
                }

                // The block is flagged when the chosen rail's warning button is visible.
                if(BlockCodingActivity.codingEditView.railViews.get(rlIndex).warnButton.getVisibility() == VISIBLE) {
                    warnIcon.setVisibility(VISIBLE);
                    warnMessage = getResources().getString(R.string.coding_warn_0001);
                    warnKey = "coding_warn_0001";
                    return;
                }

        } catch (Exception e) {
            warnIcon.setVisibility(VISIBLE);
            warnMessage = getResources().getString(R.string.coding_warn_0110);
            warnKey = "coding_warn_0110";
            return;
        }

        // Fetched once if unset; getCubeName returns an empty string, not null, when no rail
        // matches, so later switches simply match no case.
        if(cubeName == null) {
            cubeName = getCubeName();
        }

        try {
            // An empty or non-numeric value 1 fails with coding_warn_0120 for every cube name. For
            // names outside the switch, parsing is the only test.
            int value1 = Integer.parseInt(value1Edit.getText().toString());
            MaunziLogger.logDebug(String.format("value1:%s, cubeName:%s", value1, cubeName));
            // Allowed value 1 ranges: motor -100 to 100, lighting 0 to 1, cannon 1 to 4, rotation
            // and angle -90 to 90, all inclusive.
            switch (cubeName) {
                case "motor":
                    if(value1<-100 || value1>100) {
                        warnIcon.setVisibility(VISIBLE);
                        warnMessage = getResources().getString(R.string.coding_warn_0120);
                        warnKey = "coding_warn_0120";
                        return;
                    }
                    break;
                case "lighting":
                    if(value1<0 || value1>1) {
                        warnIcon.setVisibility(VISIBLE);
                        warnMessage = getResources().getString(R.string.coding_warn_0120);
                        warnKey = "coding_warn_0120";
                        return;
                    }
                    break;
                case "cannon":
                    if (value1 < 1 || value1 > 4) {
                        warnIcon.setVisibility(VISIBLE);
                        warnMessage = getResources().getString(R.string.coding_warn_0120);
                        warnKey = "coding_warn_0120";
                        return;
                    }
                    break;
                case "rotation":
                case "angle":
                    if(value1<-90 || value1>90) {
                        warnIcon.setVisibility(VISIBLE);
                        warnMessage = getResources().getString(R.string.coding_warn_0120);
                        warnKey = "coding_warn_0120";
                        return;
                    }
                    break;
            }
        } catch (Exception e) {
            warnIcon.setVisibility(VISIBLE);
            warnMessage = getResources().getString(R.string.coding_warn_0120);
            warnKey = "coding_warn_0120";
            return;
        }

        try {
            // Only motor takes a value 2 from -100 to 100; every other cube name, the empty one
            // included, must have exactly -1.
            int value2 = Integer.parseInt(value2Edit.getText().toString());
            MaunziLogger.logDebug("value2:"+value2);
            if(cubeName.equalsIgnoreCase("motor")) {
                if (value2 < -100 || value2 > 100) {
                    warnIcon.setVisibility(VISIBLE);
                    warnMessage = getResources().getString(R.string.coding_warn_0130);
                    warnKey = "coding_warn_0130";
                    return;
                }
            } else {
                // For example, a lighting block with value 2 set to 0 fails here with
                // coding_warn_0130.
                if (value2 != -1) {
                    warnIcon.setVisibility(VISIBLE);
                    warnMessage = getResources().getString(R.string.coding_warn_0130);
                    warnKey = "coding_warn_0130";
                    return;
                }
            }
        } catch(Exception e) {
            warnIcon.setVisibility(VISIBLE);
            warnMessage = getResources().getString(R.string.coding_warn_0130);
            warnKey = "coding_warn_0130";
            return;
        }


        try {
            // Allowed periods: motor 1 or more, lighting exactly 1, rotation and angle exactly 2,
            // and for cannon it depends on value 1.
            int period = Integer.parseInt(periodEdit.getText().toString());

            switch (cubeName) {
                case "motor":
                    if (period < 1) {
                        warnIcon.setVisibility(VISIBLE);
                        warnMessage = getResources().getString(R.string.coding_warn_0140);
                        warnKey = "coding_warn_0140";
                        return;
                    }
                    break;
                case "lighting":
                    if (period != 1) {
                        warnIcon.setVisibility(VISIBLE);
                        warnMessage = getResources().getString(R.string.coding_warn_0140);
                        warnKey = "coding_warn_0140";
                        return;
                    }
                    break;
                case "rotation":
                case "angle":
                    if (period != 2) {
                        warnIcon.setVisibility(VISIBLE);
                        warnMessage = getResources().getString(R.string.coding_warn_0140);
                        warnKey = "coding_warn_0140";
                        return;
                    }
                    break;
                case "cannon":
                    // Value 1 has already parsed at this point. A cannon with value 1 of 3 or 4
                    // needs period 2, and one with value 1 of 1 or 2 needs period 1; for example,
                    // value 1 of 3 with period 1 fails with coding_warn_0140.
                    if(!value1Edit.getText().toString().equalsIgnoreCase("")) {
                        if (Integer.parseInt(value1Edit.getText().toString()) > 2) {
                            if (period != 2) {
                                warnIcon.setVisibility(VISIBLE);
                                warnMessage = getResources().getString(R.string.coding_warn_0140);
                                warnKey = "coding_warn_0140";
                                return;
                            }
                        } else {
                            if (period != 1) {
                                warnIcon.setVisibility(VISIBLE);
                                warnMessage = getResources().getString(R.string.coding_warn_0140);
                                warnKey = "coding_warn_0140";
                                return;
                            }
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            warnIcon.setVisibility(VISIBLE);
            warnMessage = getResources().getString(R.string.coding_warn_0140);
            warnKey = "coding_warn_0140";
            return;
        }
        // Reached only when every field check passed, so an overlap warning never replaces a field
        // warning.
        checkBlockCollision();
        MaunziLogger.logDebug("warnChk 끝");
    }

    /**
     * Returns -1 for empty or non-numeric text; other numbers come back as typed, for example "12"
     * gives 12, so callers must check the 0 to 7 range themselves.
     */
    public int getBlockIndex() {
        int index = -1;
        try { index = Integer.parseInt(indexEdit.getText().toString()); } catch (Exception e) {}
        return index;
    }

    /**
     * Matches the index text against each rail position written in decimal and returns that rail's
     * code text up to the first underscore; text such as "03" equals no position, so the result is
     * an empty string.
     */
    public String getCubeName() {
        String tid = "";

        for(int i=0;i<BlockCodingActivity.codingEditView.railViews.size();i++) {

            CubeCodeView rail = BlockCodingActivity.codingEditView.railViews.get(i);

            // 해당 레일에 입력된 tid를 가져옴.
            if(indexEdit.getText().toString().equalsIgnoreCase(String.format("%d",i))) {
                tid = rail.codeEdit.getText().toString().split("_")[0];
            }
        }
        return tid;
    }


    // 좌표변환 메소드
    public int getMyPositionYOnRoot() {
        // Adds the Y of this view and of its six nearest ancestors, so the view must sit at least
        // six levels deep in view groups; getY includes any translation.
        int absY = 0;
        // Each compound addition truncates the running total to int, so 10.7 then 5.6 gives 10 and
        // then 15.
        absY += getY();
        absY += ((ViewGroup)getParent()).getY();
        absY += ((ViewGroup)getParent().getParent()).getY();
        absY += ((ViewGroup)getParent().getParent().getParent()).getY();
        absY += ((ViewGroup)getParent().getParent().getParent().getParent()).getY();
        absY += ((ViewGroup)getParent().getParent().getParent().getParent().getParent()).getY();
        absY += ((ViewGroup)getParent().getParent().getParent().getParent().getParent().getParent()).getY();
        return absY;
    }

    @Override
    public void onClick(View v) {
        // A tap on the warning icon shows warnMessage in an alert, and a tap on the delete icon
        // removes the block.
        switch(v.getId()) {
            case R.id.warn_code:
                // The flag is set and the keyboards are hidden before the warning alert is shown.
                BlockCodingActivity.alertFlags[0] = true;
                BlockCodingActivity.codingEditView.hideKeyboards();
                MaunziLogger.logDebug("warnMsg:" + warnMessage);
                BlockCodingActivity.showAlert(R.drawable.icon_warn, getResources().getString(R.string.warn_msg5_title), warnMessage,
                        ContextCompat.getColor(BlockCodingActivity.instance.getApplicationContext(), R.color.alert_warn), true,"","",getResources().getString(R.string.confirm), View.INVISIBLE, View.INVISIBLE, View.VISIBLE);break;
            case R.id.del_code:
                removeBlock();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Each long press flips the delete icon between hidden and shown.
        if(deleteIcon.getVisibility()==INVISIBLE) {
            deleteIcon.setVisibility(VISIBLE);
        } else if(deleteIcon.getVisibility()==VISIBLE) {
            deleteIcon.setVisibility(INVISIBLE);
        }
        // Returning false reports the long press as not handled.
        return false;
    }

    /**
     * Walks the view tree depth-first and applies the typeface taken in initViews to every text
     * view found, with the recursion going down through each view group's children.
     */
    public void setCustomFont(View v){
        // check if our view is a ViewGroup container
        if(v instanceof ViewGroup){

            // if it is, itterate through all its children
            ViewGroup vg = (ViewGroup) v;

            for(int i = 0; i < vg.getChildCount(); i++){

                // Recursively call the same method
                setCustomFont(vg.getChildAt(i));
            }
        }
        // Check that our view is an instance of TextView before trying to cast, otherwise an exception is thrown
        else if(v instanceof TextView){
            ((TextView)v).setTypeface(typeface);
        }
        // Buttons
        else if(v instanceof Button){
            ((Button)v).setTypeface(typeface);
        }
        // EditText's, if you have any
        else if(v instanceof EditText){
            ((EditText)v).setTypeface(typeface);
        }
        // Some other views
        else if(v instanceof View){
            try {
                ((TextView)v).setTypeface(typeface);
            } catch (Exception e) {
                MaunziLogger.logDebugWithTag("에러:",  e.getMessage());
            }

            try {
                ((Button)v).setTypeface(typeface);
            } catch (Exception e) {
                MaunziLogger.logDebugWithTag("에러:",  e.getMessage());
            }
        }
    }

    /**
     * checkBlockCollision reads the line number of each block's row through parentRow, so this
     * must point at the row that now holds the block.
     */
    public void setParentVIew(BlockCodeDivView target) {
        this.parentRow = target;
    }

}

/*
 * A RelativeLayout row for one if or else-if branch in the block coding editor. It keeps a list of
 * BlockCodeView rows that match the children of createdBlockLayout, plus an edit field whose
 * number becomes every row's startRow. Rows come from addBlock, one per tap on the add button, or
 * from loadBlocks, which turns board BlockViews into slash-separated values through getBlockValue.
 * LineNumberWatcher pushes edits of the number into the rows, revalidates the matching rail lists
 * and refreshes the warning icon. removeSelf detaches the branch, trims the gutter and renumbers
 * the sibling branches, whose position picks the label.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import java.util.ArrayList;

/**
 * else if 블럭
 */
public class BlockCodeDivView extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener {
    public View contentView;
    public View rootView;
    public TextView ifText;
    public EditText lineNumberEdit;
    public TextView remarkText;
    public LinearLayout createdBlockLayout;
    public ImageButton deleteButton;
    public ImageButton warnButton;

    /**
     * BlockCodeView rows of this branch, in the same order as the children added to
     * createdBlockLayout; its size decides how many gutter line views removeSelf takes away.
     */
    public ArrayList<BlockCodeView> blocks;


    /**
     * Index among the sibling branches in the parent LinearLayout: 0 labels the branch as if, any
     * higher value as else if. removeSelf resets it from the child index.
     */
    public int position;   //순번
    /**
     * Warning flags refreshed by updateWarning; the warn icon shows while any entry is true.
     */
    boolean[] errorFlags;


    public BlockCodeDivView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Appends one row whose startRow is the number currently in the edit field, or -1 when the
     * text is empty or not an integer, and adds one line view to the shared gutter so there is one
     * gutter entry per row.
     */
    public void addBlock() {
        BlockCodeView view = new BlockCodeView(BlockCodingActivity.instance, this);
        try {
            view.startRow = Integer.parseInt(lineNumberEdit.getText().toString());
        } catch (Exception e) {
            view.startRow = -1;
        }
        blocks.add(view);
        createdBlockLayout.addView(view);

        BlockCodingActivity.codingEditView.addLineNumbers(1);
    }

    public void removeSelf(){
        // The branch owns three gutter line views besides one per row; with two rows, five views
        // come off the end of the gutter.
        int totalLines = blocks.size() + 3;


        // The parent must be a LinearLayout whose children are all BlockCodeDivView instances, or
        // the casts here and in the renumbering loop fail.
        LinearLayout myParent = (LinearLayout)getParent();

        for(int i = 0 ; i < myParent.getChildCount(); i++){
            if(myParent.getChildAt(i) == this){
                myParent.removeViewAt(i);
            }
        }

        // Views are removed from the end of the gutter, not at this branch's place, so only the
        // count matters.
        for(int i = 0; i< totalLines; i++){
            LinearLayout lineLayout = BlockCodingActivity.codingEditView.lineNumberLayout;
            lineLayout.removeViewAt(lineLayout.getChildCount()-1);
        }
        // blockGroups is rebuilt from the remaining children so its order and each position match
        // the screen; the new first branch relabels itself as if.
        BlockCodingActivity.codingEditView.blockGroups.clear();

        for(int i=0; i < myParent.getChildCount(); i++){
            BlockCodeDivView child = (BlockCodeDivView) myParent.getChildAt(i);
            child.position = i;
            child.updateLabels();
            BlockCodingActivity.codingEditView.blockGroups.add(child);
        }
    }

    /**
     * Encodes a board block as "first/second", switching on the part of its tag before the first
     * underscore; single-value blocks put -1 second. A tag matching no case yields an empty
     * string. The block's number text must parse as an int or parseInt throws.
     */
    String getBlockValue(BlockView blockView){
        String iTag = blockView.getTag().toString();
        String[] iTags = iTag.split("_");
        String blockTag = iTags[0];

        String result="";
        switch (blockTag){
            case "lighting":
                // Only the on/off state is read, giving "1/-1" or "0/-1".
                String lighting = blockView.blockHelper.lightOn? "1":"0";
                result = String.format("%s/-1", lighting);
                break;
            case "cannon":
                String count = ((TextView)blockView.findViewById(R.id.tv_block_1)).getText().toString();
                result = String.format("%s/-1", count);
                break;
            case "angle":{
                String angle = null;
                int rotation = 0;
                String angleText = ((TextView)blockView.findViewById(R.id.tv_block_1)).getText().toString();
                int angleValue = Integer.parseInt(angleText);
                rotation = (int)((ImageView)blockView.findViewById(R.id.img_block_1)).getRotation();
                // An arrow at -90 marks a negative value; v - 2v is -v, so text 45 with a -90
                // arrow gives "-45/-1". Zero is left unchanged.
                if(rotation == -90 && angleValue != 0){
                    angleValue = angleValue - angleValue*2;
                }

                angle = String.valueOf(angleValue);
                result = String.format("%s/-1", angle);
                break;
            }
            case "rotation":{
                String rotation = null;
                int rotationFlip = 0;
                String rotationTxt = ((TextView)blockView.findViewById(R.id.tv_block_1)).getText().toString();
                int rotationValue = Integer.parseInt(rotationTxt);
                rotationFlip = (int)((ImageView)blockView.findViewById(R.id.img_block_1)).getRotation();
                // Same sign rule as angle: text 30 with the arrow at -90 gives "-30/-1".
                if(rotationFlip == -90 && rotationValue != 0){
                    rotationValue = rotationValue - rotationValue*2;
                }

                rotation = String.valueOf(rotationValue);
                result = String.format("%s/-1", rotation);
                break;
            }
            case "motor":{
                String motor1 = "0";
                String motor2 = "0";
                String motor1Txt = ((TextView)blockView.findViewById(R.id.tv_block_1)).getText().toString();
                String motor2Txt = ((TextView)blockView.findViewById(R.id.tv_block_2)).getText().toString();
                int left = Integer.parseInt(motor1Txt);
                int right = Integer.parseInt(motor2Txt);
                int leftFlip, rightFlip;
                leftFlip = (int)((ImageView)blockView.findViewById(R.id.img_block_1)).getRotation();
                rightFlip = (int)((ImageView)blockView.findViewById(R.id.img_block_2)).getRotation();
                // The motor edit callback sets the arrow to 180 for positive speeds and 0
                // otherwise, so rotation 0 restores the minus sign that the absolute-value text
                // dropped.
                if(leftFlip == 0)
                    left=left-left*2;
                if(rightFlip == 0)
                    right=right-right*2;
                motor1 = String.valueOf(left);
                motor2 = String.valueOf(right);
                // The right speed comes first: left text 30 at rotation 0 and right text 20 at 180
                // give "20/-30".
                result = String.format("%s/%s", motor2, motor1);
                break;
            }
        }
        return result;
    }

    public void initView(Context context) {
        // Inflating with this as root attaches the layout as children, so the findViewById calls
        // below search inside this view.
        contentView = View.inflate(context, R.layout.view_block_code_div, this);
        rootView = findViewById(R.id.root);

        // The list must exist before addBlock runs later in this method.
        blocks = new ArrayList<>();

        deleteButton = (ImageButton) findViewById(R.id.div_delete);
        deleteButton.setOnClickListener(this);
        // Hidden until a long press on the div block toggles it.
        deleteButton.setVisibility(GONE);

        ifText = (TextView) findViewById(R.id.txt_if);
        lineNumberEdit = (EditText) findViewById(R.id.edt_second);
        remarkText = (TextView) findViewById(R.id.txt_remark);

        createdBlockLayout = (LinearLayout) findViewById(R.id.li_created_block);


        warnButton = (ImageButton) findViewById(R.id.warn_div);
        warnButton.setVisibility(View.VISIBLE);
        warnButton.setOnClickListener(this);
        lineNumberEdit.setOnFocusChangeListener(new FocusListener());


        lineNumberEdit.addTextChangedListener(new LineNumberWatcher());

        // 첫 번째 블럭을 추가해준다.
        addBlock();

        // Each tap adds another row, and with it another gutter line.
        findViewById(R.id.add_create_block_code).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                addBlock();
            }
        });

        findViewById(R.id.div_block).setOnLongClickListener(this);

        errorFlags = new boolean[]{
                false,  //startRow missing = 0
                false // over 30 =1
        };


        lineNumberEdit.setTextIsSelectable(true);
        // The system keyboard is suppressed; the touch handler below shows the app's own bottom
        // keyboard instead.
        lineNumberEdit.setShowSoftInputOnFocus(false);
        lineNumberEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The work is posted so it runs after the touch is handled; the scroll is posted
                // once more on keyboardBottom so it runs after that view is made visible.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){

                    lineNumberEdit.post(new Runnable() {
                        @Override
                        public void run() {

                            MaunziLogger.logDebug("lv2 editText scroll");
                            BlockCodingActivity.autoKeywordList.removeAllViews();
                            CodingEditView.keyboardBottom.setVisibility(VISIBLE);
                            CodingEditView.keyboardBottom.invalidate();
                            CodingEditView.keyboardBottom.post(new Runnable() {
                                @Override
                                public void run() {
                                    BlockCodingActivity.codingEditScroll.invalidate();
                                    // Scrolls this branch to the top of the editor, 30 pixels
                                    // higher when the app bar has a negative Y.
                                    BlockCodingActivity.codingEditScroll.scrollTo(0, BlockCodingActivity.appBar.getY() < 0 ? getMyPositionYOnRoot() - 30 : getMyPositionYOnRoot());
                                    BlockCodingActivity.codingTipText.setText(getResources().getString(R.string.coding_tip11));
                                    BlockCodingActivity.codingEditView.showKeyboard(lineNumberEdit);
                                }
                            });
                        }
                    });
                }
                // Returning false lets the EditText handle the touch itself as well.
                return false;
            }
        });

        errorFlags = new boolean[]{
                false,  //startRow missing = 0

                false // over 30 =1
        };
    }

    /**
     * Builds the colored prefix and suffix as HTML; only the keyword differs between the first
     * branch (if) and later ones (else if). The keyword uses colorNumber and the condition text
     * colorText.
     */
    public void updateLabels() {
        String iStr = "";
        String remarkStr = "";
        if (position > 0) {
            iStr = String.format("<font color='%s'>else if</font><font color='%s'>(i == </font>"
            ,CodingEditView.colorNumber,
                            CodingEditView.colorText
            );

            remarkStr = String.format("<font color='%s'>){</font>%s",CodingEditView.colorText,getResources().getString(R.string.code_remark_47));
        } else {
            iStr = String.format("<font color='%s'>if</font><font color='%s'>(i == </font>"
                    ,CodingEditView.colorNumber,
                    CodingEditView.colorText
            );

            remarkStr = String.format("<font color='%s'>){</font>%s",CodingEditView.colorText,getResources().getString(R.string.code_remark_47));

        }

        // The flags overload of Html.fromHtml is used from API 24; older versions take the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ifText.setText(Html.fromHtml(iStr, Html.FROM_HTML_MODE_LEGACY));
            remarkText.setText(Html.fromHtml(remarkStr, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ifText.setText(Html.fromHtml(iStr));
            remarkText.setText(Html.fromHtml(remarkStr));
        }
    }

    /**
     * Replaces all rows with one per board BlockView. startRowIndex is zero-based, so index 4
     * shows 5 in the field and in each row's startRow.
     */
    public void loadBlocks(int startRowIndex, ArrayList<BlockView> blockViews){
        if(blocks == null){
            blocks = new ArrayList<>();
        }
        else{
            blocks.clear();
        }
        createdBlockLayout.removeAllViews();
        createdBlockLayout.invalidate();

        Resources resources = getResources();

        final int cubeDefWidth = resources.getDimensionPixelSize(R.dimen.board_block_width);
        for(int i=0; i< blockViews.size(); i++){
            BlockCodeView view = new BlockCodeView(BlockCodingActivity.instance, this);

            BlockView blockView = blockViews.get(i);
            String value = getBlockValue(blockView);
            String value1 = value.split("/")[0];
            String value2 = value.split("/")[1];

            MaunziLogger.logDebug(String.format("BlockCodeDivView setView value1:%s, value2:%s", value1, value2));

            // The last value is the block's width in cube widths by integer division: a 240-pixel
            // block with an 80-pixel cube width gives 3.
            view.setValues(String.format("%d", blockView.blockIndex),
            value1,
            value2,
            String.format("%d", blockView.getWidth() / cubeDefWidth));
            view.startRow = startRowIndex+1;
            blocks.add(view);
            createdBlockLayout.addView(view);
        }

        // Setting the text last fires LineNumberWatcher after the rows exist, so they are
        // revalidated with the same start row.
        lineNumberEdit.setText(String.format("%d", startRowIndex+1));
    }

    /**
     * Raises flag 0 for empty text, "0" or anything parseInt rejects, and flag 1 for a number
     * above 30. When parsing fails, flag 1 keeps its old value; negative numbers raise neither
     * flag.
     */
    public void updateWarning() {
        if (lineNumberEdit.getText().toString().equalsIgnoreCase("")
                || lineNumberEdit.getText().toString().equalsIgnoreCase("0"))
            errorFlags[0] = true;
        else
            errorFlags[0] = false;

        try {
            int lineNumber = Integer.parseInt(lineNumberEdit.getText().toString());

            if (lineNumber > 30) {
                errorFlags[1] = true;
            } else {
                errorFlags[1] = false;
            }


        } catch (Exception e) {
            errorFlags[0] = true;
        }

        int errCount = 0;
        for (int i = 0; i < errorFlags.length; i++) {
            if (errorFlags[i]) errCount++;
        }

        if (errCount > 0) {
            warnButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, unlike GONE.
            warnButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sums the Y offsets of this view and its five nearest ancestors, each truncated as it is
     * added to the int. It needs at least five ViewGroup ancestors, and the touch handler uses the
     * sum as its scroll target.
     */
    public int getMyPositionYOnRoot(){
        int lv = 0;

        lv += getY();
        lv += ((ViewGroup)getParent()).getY();
        lv += ((ViewGroup)getParent().getParent()).getY();
        lv += ((ViewGroup)getParent().getParent().getParent()).getY();
        lv += ((ViewGroup)getParent().getParent().getParent().getParent()).getY();
        lv += ((ViewGroup)getParent().getParent().getParent().getParent().getParent()).getY();

        return lv;
    }

    private class LineNumberWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The body runs only when the field's text and the edited text have equal hash codes;
            // the warning refresh below runs either way.
            if(lineNumberEdit.getText().hashCode() == editable.hashCode()){
                // Text that cannot be parsed leaves -1 as every row's startRow.
                int lineNumber = -1;
                try {
                    lineNumber = Integer.parseInt(lineNumberEdit.getText().toString());
                }catch (Exception e){
                }
                for(int i=0; i< blocks.size(); i++){
                    blocks.get(i).startRow = lineNumber;

                    //블럭리스트의 첫번째 블럭의 시작 라인이 바뀌었으므로 다시 계산한다.
                    // Only an index naming one of the eight rail lists has blocks to recheck; an
                    // empty index or one above 7 has none.
                    int cubeIdx = blocks.get(i).getBlockIndex();
                    if(cubeIdx >= 0 && cubeIdx < 8) {
                        for(int j=0; j< BlockCodingActivity.codingEditView.blockLists.get(cubeIdx).size(); j++){
                            BlockCodingActivity.codingEditView.blockLists.get(cubeIdx).get(j).validateInputs();
                        }
                    }
                }

                // With the field empty, each row of this branch is also validated directly.
                if(editable.toString().equalsIgnoreCase("")){
                    for(int i=0; i< blocks.size(); i++){
                        BlockCodeView blockCodeView = blocks.get(i);

                        blockCodeView.validateInputs();

                    }
                }

                // Runs after every row's startRow has been updated.
                BlockCodingActivity.codingEditView.updateMaxSeconds();
            }
            updateWarning();

        }
    }

    private class FocusListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean b) {
            // Refreshes the warning both when focus is gained and when it is lost.
            updateWarning();
        }
    }

    @Override
    public void onClick(View view) {
        MaunziLogger.logDebug("div click");
        switch (view.getId()) {
            // Reachable only after a long press has made the delete button visible.
            case R.id.div_delete:
                removeSelf();
                break;

            case R.id.warn_div:
                // Sets the first alert flag and hides the app keyboards before the dialog is
                // shown.
                BlockCodingActivity.alertFlags[0] = true;
                BlockCodingActivity.codingEditView.hideKeyboards();
                String warnMessage = getResources().getString(R.string.coding_warn_0100);
                // Only the last of the three visibility arguments is VISIBLE, matching the one
                // non-empty button label.
                BlockCodingActivity.showAlert(R.drawable.icon_warn,
                        getResources().getString(R.string.warn_msg5_title),
                        warnMessage,
                        ContextCompat.getColor(BlockCodingActivity.instance.getApplicationContext(), R.color.alert_warn),
                        true,
                        "",
                        "",
                        getResources().getString(R.string.confirm),
                        View.INVISIBLE,
                        View.INVISIBLE,
                        View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        MaunziLogger.logDebug("div onLongClick");

        // Each long press toggles the delete button between GONE and VISIBLE.
        if(deleteButton.getVisibility() == GONE) {
            deleteButton.setVisibility(VISIBLE);
        }
        else{
            deleteButton.setVisibility(GONE);
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }
}

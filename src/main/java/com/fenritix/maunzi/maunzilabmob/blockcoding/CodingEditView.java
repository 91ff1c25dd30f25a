/*
 * Renders a read-only, syntax-coloured listing of the user's block program beside a gutter of line
 * numbers, rebuilt from static state held by BlockCodingActivity. init inflates the layout, adds
 * the fixed header, block-rail and getter code rows, and hooks the else-if button. The code rows
 * are built as HTML strings and split on <br/>. refresh then clears the gutter, adds 52 default
 * line numbers, and rebuilds the cube rail rows from blockIcons and the block groups from
 * blockOrderByTime. The view also drives the activity's number keyboard and suggestion bar, and
 * writes cube count, seconds and warning totals for the activity's summary.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import java.util.ArrayList;

public class CodingEditView extends RelativeLayout {

    public Context context;

    /**
     * Static, so each newly constructed instance overwrites it for all instances.
     */
    public static View rootView;
    public LinearLayout lineNumberLayout, cubeLayout, dividerLayout,
            textCodeLayout, textCodeLayout2, returnCodeLayout;
    public RelativeLayout root;
    /**
     * Static like rootView; the last instance to run init sets it.
     */
    public static View keyboardBottom;

    public ArrayList<?> items;
    /**
     * Block groups shown in dividerLayout, each with a position equal to its index. Null until
     * updateBlocks runs, so the else-if handler, updateMaxSeconds and countVisibleWarnings need a
     * refresh first.
     */
    public ArrayList<BlockCodeDivView> blockGroups;
    public ArrayList<ArrayList<BlockCodeView>> blockLists;
    /**
     * Cube rail rows in display order, one per entry in BlockCodingActivity.blockIcons. Null until
     * updateCubeRails runs.
     */
    public ArrayList<CubeCodeView> railViews;
    public int blockWidth;
    public int blockHeight;
    public int pendingLines = 0;
    /**
     * Last number written to the gutter. addLineNumbers continues from it, and only refresh resets
     * it to 0.
     */
    public int lineNumber = 0;

    public TextView headerText, bodyText;

    /**
     * Hex colours inserted into font color tags to highlight the generated code text.
     */
    public static String colorNumber = "#D09A66";
    public static String colorKeyword = "#C678DD";
    public static String colorFunction = "#61AFEF";
    public static String colorText = "#FFFFFF";
    public static String colorLineNumber = "#4A5362";
    public static String colorType = "#E5C07B";
    /**
     * One indent level of eight HTML non-breaking spaces, because plain spaces collapse in HTML.
     */
    public static String indent = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

    public CodingEditView(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);

        init(mContext);
    }

    public void init(Context mContext) {
        context = mContext;

        // Passing this as the parent attaches the inflated layout, so the findViewById calls below
        // can resolve its views.
        rootView  = inflate(mContext, R.layout.view_coding_edit, this);

        items = new ArrayList<Object>();

        blockWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);
        blockHeight = getResources().getDimensionPixelSize(R.dimen.board_block_height);

        headerText = findViewById(R.id.text_header);
        bodyText = findViewById(R.id.text_body);

        lineNumberLayout = findViewById(R.id.li_line_number);
        cubeLayout = findViewById(R.id.li_setCube);
        dividerLayout = findViewById(R.id.li_div);
        textCodeLayout = findViewById(R.id.li_text_code);
        textCodeLayout2 = findViewById(R.id.li_text_code2);
        returnCodeLayout = findViewById(R.id.li_return_code_text);
        root = findViewById(R.id.root);

        keyboardBottom = findViewById(R.id.keyboard_bottom);
        keyboardBottom.setVisibility(View.GONE);

        // This runs before any code rows or groups are added, so only view groups already in the
        // inflated layout get the hide listener.
        setViewTouchKeyboardHide(this);

        addHeaderCode();
        addBlockRailCode();
        addGetterCode();

        findViewById(R.id.add_elseif).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends an empty group at the end, numbered by the current group count. It
                // extends the gutter by three lines without renumbering the existing ones.
                BlockCodeDivView divView = new BlockCodeDivView(BlockCodingActivity.instance);
                divView.position = blockGroups.size();
                divView.updateLabels();
                blockGroups.add(divView);
                dividerLayout.addView(divView);

                addLineNumbers(3);
            }
        });
    }

    public void updateCubeRails(){

        cubeLayout.removeAllViews();
        cubeLayout.invalidate();

        if (railViews == null) {
            railViews = new ArrayList<CubeCodeView>();
        } else {
            railViews.clear();
        }

        // One row per block icon, with the icon's index as the row's number text.
        for (int cIndex = 0; cIndex < BlockCodingActivity.blockIcons.size(); cIndex++)
        {
            BlockIcon curCube = BlockCodingActivity.blockIcons.get(cIndex);
            CubeCodeView cubeView = new CubeCodeView(context);
            String cubeColor;

            // The tag is split on underscores. If the part before the first one equals "empty" in
            // any case, only that part is shown with the index; any other tag is passed whole.
            if (curCube.getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                cubeColor = curCube.getTag().toString().split("_")[0];
                cubeView.showCubeCode(String.format("%d", cIndex), cubeColor);
            } else {
                cubeColor = String.format("%d", cIndex);
                cubeView.showCubeCode(cubeColor, curCube.getTag().toString());
            }

            railViews.add(cubeView);
            cubeLayout.addView(cubeView);
        }
    }

    public void addDefaultLineNumbers()
    {
        addLineNumbers(52);
    }

    public void clearCubeViews(){
        dividerLayout.removeAllViews();
        cubeLayout.removeAllViews();
    }

    /**
     * Builds one group view per non-empty list in blockOrderByTime. loadBlocks gets the list's
     * original index i, while position is the group's index among the groups shown, so skipped
     * empty lists leave no gaps in positions.
     */
    public void updateBlocks()
    {
        dividerLayout.removeAllViews();
        dividerLayout.invalidate();

        if (blockGroups == null) {
            blockGroups = new ArrayList<BlockCodeDivView>();
        } else {
            blockGroups.clear();
        }

        int lineCount = 0;
        ArrayList<ArrayList> items = BlockCodingActivity.blockOrderByTime;
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).size() > 0)
            {
                BlockCodeDivView divView = new BlockCodeDivView(BlockCodingActivity.instance);
                divView.position = blockGroups.size();
                divView.loadBlocks(i, items.get(i));
                divView.updateLabels();
                blockGroups.add(divView);
                dividerLayout.addView(divView);

                // Each group takes its block count plus 2 gutter lines, and 3 more are added after
                // the loop. For example, groups of 2 and 4 blocks give (2+2)+(4+2)+3 = 13 lines,
                // numbered 53 to 65 after refresh's default 52.
                lineCount += (divView.blocks.size() + 2);
            }
        }

        lineCount += 3;

        addLineNumbers(lineCount);

        // Recomputes the seconds summary from the groups just built.
        updateMaxSeconds();
    }

    /**
     * Appends pNum gutter rows numbered from lineNumber+1; zero or a negative value adds nothing.
     * Each row's height comes from the code_line_number_height dimension.
     */
    public void addLineNumbers(int pNum) {
        MaunziLogger.logDebug("addLineNumber pNum:" + pNum);

        for (int i = 0; i < pNum; i++)
        {
            lineNumber++;
            TextView tv = new TextView(context);
            tv.setText(String.format("%d", lineNumber));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tv.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            tv.setTextColor(Color.parseColor(colorLineNumber));
            tv.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            (int)getResources().getDimension(R.dimen.code_line_number_height));
            tv.setLayoutParams(params);
            lineNumberLayout.addView(tv);

        }
    }

    /**
     * Full rebuild. The gutter is cleared and renumbering starts from 1, because updateBlocks and
     * addLineNumbers only append. blockLists is reset to 8 empty lists, and the default lines come
     * before the rail and block rebuild.
     */
    public void refresh() {

        lineNumberLayout.removeAllViews();
        lineNumberLayout.invalidate();
        lineNumber = 0;

        if (blockLists == null) {
            blockLists = new ArrayList<ArrayList<BlockCodeView>>();
        } else {
            blockLists.clear();
        }

        for (int i = 0; i < 8; i++) {
            blockLists.add(new ArrayList<BlockCodeView>());
        }

        addDefaultLineNumbers();

        updateCubeRails();
        updateBlocks();
    }

    public void addGetterCode(){

        // The getter section is built as one HTML string and split on <br/>; each piece becomes
        // one CodeTextView row in returnCodeLayout.
        String[] getCodeLines = (indent
                + String.format("<font color='%s'>}</font><br/>", colorText)
                + indent + getStringRes(R.string.code_remark_48) + "<br/>"
                + indent + String.format("<font color='%s'>public CubeRail</font> <font color='%s'>getCubeRail</font><font color='%s'>(){</font><br/>", colorNumber, colorType, colorText)
                + indentOf(2) + String.format("<font color='%s'>return this</font><font color='%s'>.</font><font color='%s'>cuberail</font><font color='%s'>;</font><br/>", colorNumber, colorText, colorKeyword, colorNumber)
                + indent + String.format("<font color='%s'>}</font>", colorText))
                .split("<br/>");

        for (int lineIndex = 0; lineIndex < getCodeLines.length; lineIndex++){
            CodeTextView codeTextView = new CodeTextView(BlockCodingActivity.instance);
            codeTextView.setTxt(getCodeLines[lineIndex]);
            returnCodeLayout.addView(codeTextView);
        }

    }

    public void addBlockRailCode() {

        // One indent level plus two more non-breaking spaces, ten in all, for the nested remark
        // lines.
        String individualIndent = indentOf(1) + "&nbsp;&nbsp;";

        StringBuffer code = new StringBuffer();
        code.append(indent + String.format("<font color='%s'>}</font>", colorText)).append("<br/>");

        //BLOCK RAIL METHOD
        code.append("<br/>" + indent + getStringRes(R.string.code_remark_33)).append("<br/>");
        code.append(String.format(indentOf(1) + "<font color='%s'>public void</font> <font color='%s'>setBlockRail</font><font color='%s'>(){</font>", colorNumber, colorType, colorText)).append("<br/>");
        code.append(indentOf(2) + getStringRes(R.string.code_remark_35)).append("<br/>");
        code.append(indentOf(2) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getStringRes(R.string.code_remark_36)).append("<br/>");
        code.append(indentOf(3) + individualIndent + getStringRes(R.string.code_remark_37)).append("<br/>");
        code.append(indentOf(3) + individualIndent + getStringRes(R.string.code_remark_38)).append("<br/>");
        code.append(indentOf(3) + individualIndent + getStringRes(R.string.code_remark_39)).append("<br/>");
        code.append(indentOf(3) + individualIndent + getStringRes(R.string.code_remark_40)).append("<br/>");
        code.append(indentOf(2) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getStringRes(R.string.code_remark_41)).append("<br/>");
        code.append(indentOf(2) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getStringRes(R.string.code_remark_42)).append("<br/>");
        code.append(indentOf(2) + getStringRes(R.string.code_remark_43));
        // Ends the current line with a non-breaking space, breaks the line, then puts two remarks
        // together on one line.
        code.append(String.format("&nbsp;"+ "<br/>" + indentOf(2) + "%s%s", getStringRes(R.string.code_remark_45), getStringRes(R.string.code_remark_46)));

        // The text is HTML markup, so "<" is written as "&lt;". The ten %s placeholders take the
        // ten colour arguments in order.
        code.append("<br/>"
                + String.format(indentOf(2) + "<font color='%s'>for</font> <font color='%s'>(</font><font color='%s'>int</font> <font color='%s'>i =</font> <font color='%s'>1</font><font color='%s'>;</font> <font color='%s'>i &lt;= </font><font color='%s'>playLimit</font><font color='%s'>;</font> <font color='%s'>i++) {</font>"
                        , colorNumber, colorText, colorNumber, colorText, colorFunction, colorNumber, colorText, colorKeyword, colorNumber, colorText)) //for loop block
                ;

        // Consecutive <br/> tags give empty pieces, which become blank rows; String.split drops
        // only trailing empty pieces.
        String[] codeLines = code.toString().split("<br/>");
        for (int lineIndex = 0; lineIndex < codeLines.length; lineIndex++){
            CodeTextView codeTextView = new CodeTextView(BlockCodingActivity.instance);
            codeTextView.setTxt(codeLines[lineIndex]);
            textCodeLayout2.addView(codeTextView);
        }

    }

    public void addHeaderCode() {

        StringBuffer codeLineBuffer = new StringBuffer();
        // Builds the package, import, class, field, constructor and setCubeRail lines. Each line
        // is joined with a leading <br/>, so a piece ending in "&nbsp;<br/>" followed by another
        // leading <br/> yields a blank row.
        codeLineBuffer.append(String.format("<font color='%s'>package</font> <font color='%s'>com.fenritix.maunzi.maunzilab.blockcoding</font><font color='%s'>;</font>%s"
                , colorNumber, colorText, colorNumber, getStringRes(R.string.code_remark_1))
        )
                .append("<br/>" + getStringRes(R.string.code_remark_2));

        //IMPORTS
        codeLineBuffer.append("<br/>" + String.format("<font color='%s'>import</font> <font color='%s'>com.fenritix.maunzi.maunzilab.cubeview.CubeName</font><font color='%s'>;</font> %s"
                        , colorNumber, colorText, colorNumber, getStringRes(R.string.code_remark_3)) //import CubeName
        )
                .append("<br/>" + String.format("<font color='%s'>import</font> <font color='%s'>com.fenritix.maunzi.maunzilab.cubeview.Cube</font><font color='%s'>;</font> %s"
                , colorNumber, colorText, colorNumber, getStringRes(R.string.code_remark_4)) //import class Cube class
                )
                .append("<br/>" + String.format("<font color='%s'>import</font> <font color='%s'>com.fenritix.maunzi.maunzilab.cubeview.CubeRail</font><font color='%s'>;</font> %s"
                , colorNumber, colorText, colorNumber, getStringRes(R.string.code_remark_5)) //import class CubeRail class
                )
                .append("&nbsp;" + "<br/>");
        //CLASS AND CONSTANTS
        codeLineBuffer.append("<br/>" + String.format("<font color='%s'>public class</font> <font color='%s'>MaunziLabPlay{</font> %s" + "<br/>", colorNumber, colorText, getStringRes(R.string.code_remark_7)));//class signature
        codeLineBuffer.append("<br/>" + indent + String.format("<font color='%s'>private</font> <font color='%s'>CubeRail</font> <font color='%s'>cuberail</font><font color='%s'>;</font>  %s", colorNumber, colorText, colorKeyword, colorNumber, getStringRes(R.string.code_remark_8)))
                .append("<br/>" + indent + String.format("<font color='%s'>private final int</font> <font color='%s'>cubeLimit</font> <font color='%s'>=</font> <font color='%s'>8</font><font color='%s'>;</font> %s", colorNumber, colorKeyword, colorText, colorFunction, colorNumber, getStringRes(R.string.code_remark_9))) //CUBE limit constant
                .append("<br/>" + indent + String.format("<font color='%s'>private final int</font> <font color='%s'>playLimit</font> <font color='%s'>=</font> <font color='%s'>30</font><font color='%s'>;</font> %s", colorNumber, colorKeyword, colorText, colorFunction, colorNumber, getStringRes(R.string.code_remark_10))
                )
                .append("&nbsp;" + "<br/>")
                //CONSTRUCTOR
                .append("<br/>" + String.format(indent + "<font color='%s'>public</font> <font color='%s'>MaunziLabPlay</font><font color='%s'>(){</font> %s", colorNumber, colorType, colorText, getStringRes(R.string.code_remark_12)))
                .append("<br/>" + String.format(indentOf(2) + "<font color='%s'>setCubeRail()</font><font color='%s'>;</font> %s", colorText, colorNumber, getStringRes(R.string.code_remark_13)))
                .append("<br/>" + String.format(indentOf(2) + "<font color='%s'>setBlockRail()</font><font color='%s'>;</font> %s", colorText, colorNumber, getStringRes(R.string.code_remark_14)))
                .append("<br/>" + indent + String.format("<font color='%s'>}</font>", colorText))
                .append(String.format("&nbsp;" + "<br/>"))
                //CUBE RAIL METHOD
                .append("<br/>" + indent + getStringRes(R.string.code_remark_17))
                .append("<br/>" + String.format(indent + "<font color='%s'>public void</font> <font color='%s'>setCubeRail</font><font color='%s'>(){</font>", colorNumber, colorType, colorText))
                .append("<br/>" + String.format(indentOf(2) + "<font color='%s'>cuberail</font><font color='%s'> = </font><font color='%s'>new</font> <font color='%s'>CubeRail()</font><font color='%s'>;</font> %s", colorKeyword, colorText, colorNumber, colorText, colorNumber, getStringRes(R.string.code_remark_19)))
                .append("<br/>" + String.format(indentOf(2) + "<font color='%s'>cuberail</font><font color='%s'>.setCubeRailArray(</font><font color='%s'>cubeLimit</font><font color='%s'>)</font><font color='%s'>;</font> %s", colorKeyword, colorText, colorKeyword, colorText, colorNumber, getStringRes(R.string.code_remark_20)))
                .append("&nbsp;" + "<br/>")
                .append("<br/>" + indentOf(2) + getStringRes(R.string.code_remark_22));

        // Split the same way as the other sections, into rows of textCodeLayout.
        String[] codeLines = codeLineBuffer.toString().split("<br/>");
        for (int lineIndex = 0; lineIndex < codeLines.length; lineIndex++){
            CodeTextView codeTextView = new CodeTextView(BlockCodingActivity.instance);
            codeTextView.setTxt(codeLines[lineIndex]);
            textCodeLayout.addView(codeTextView);
        }

    }

    public String getStringRes(int pStringResID){
        return getResources().getString(pStringResID);
    }

    /**
     * Concatenates pLevel copies of indent. For example, indentOf(2) gives 16 non-breaking spaces,
     * and zero or a negative level gives an empty string.
     */
    public static String indentOf(int pLevel) {
        StringBuffer bf = new StringBuffer();
        int iLoop = pLevel;
        for(int i = 0;
            i < iLoop;
            ++i)
        {
            bf.append(indent);
        }

        return bf.toString();
    }

    /**
     * While the system keyboard is open, it and the keyword suggestions are cleared before the
     * number keyboard is shown.
     */
    public void showKeyboard(EditText pEditText){

        if(BlockCodingActivity.inputActive){
            ((BlockCodingActivity)context).hideKeyboard();
            BlockCodingActivity.autoKeywordLayout.setVisibility(View.GONE);
            BlockCodingActivity.autoKeywordList.removeAllViews();
        }

        BlockCodingActivity.numKeyboard.setInputField(pEditText);
        BlockCodingActivity.numKeyboard.setVisibility(View.VISIBLE);

        // Placement is posted so it runs on a later pass of the UI thread, after the keyboard has
        // been made visible.
        BlockCodingActivity.numKeyboard.post(new Runnable() {
            @Override
            public void run() {
                BlockCodingActivity.placeKeywordBarAbove(BlockCodingActivity.numKeyboard);
            }
        });
    }

    /**
     * Attached to view groups by setViewTouchKeyboardHide, so clicking one closes every keyboard.
     */
    public class HideKeyboardListener implements  OnClickListener{

        @Override
        public void onClick(View v) {
            hideKeyboards();
        }
    }

    public void hideKeyboards(){

        // keyboardBottom is static and assigned only in init, hence the null check.
        if (keyboardBottom != null){
            keyboardBottom.setVisibility(View.GONE);
        }

        // Hides the number keyboard and system keyboard, then clears the suggestion bar and tip
        // text.
        BlockCodingActivity.numKeyboard.setVisibility(GONE);
        ((BlockCodingActivity)context).hideKeyboard();
        BlockCodingActivity.autoKeywordLayout.setVisibility(View.GONE);
        BlockCodingActivity.codingTipText.setText("");
        BlockCodingActivity.autoKeywordList.removeAllViews();
    }

    /**
     * Counts rails whose warning button is not visible and whose edit text is not "empty" in any
     * case, then writes the count to cubeCountText2. railViews must already exist from
     * updateCubeRails.
     */
    public void updateCubeCount(){
        int cubeCount = 0;
        for (int i =0; i< railViews.size(); i++){
            CubeCodeView railView = railViews.get(i);
            if (railView.warnButton.getVisibility() != View.VISIBLE && !railView.codeEdit.getText().toString().equalsIgnoreCase("empty")){
                cubeCount ++;
            }
        }

        BlockCodingActivity.cubeCountText2.setText(String.format("%d", cubeCount));
    }

    /**
     * Takes the largest integer among the groups' lineNumberEdit texts, skipping empty ones. For
     * example, texts 5, 12 and "" give "12s"; no groups, or only empty texts, give "0s".
     */
    public void updateMaxSeconds(){
        int maxSeconds = 0;
        for (int i = 0; i < blockGroups.size(); i++){
            BlockCodeDivView divView = blockGroups.get(i);
            if (!divView.lineNumberEdit.getText().toString().equalsIgnoreCase("")){
                int seconds = Integer.parseInt(divView.lineNumberEdit.getText().toString());
                if (maxSeconds < seconds){
                    maxSeconds = seconds;
                }
            }
        }

        BlockCodingActivity.timeText2.setText(String.format("%ds", maxSeconds));
    }

    /**
     * Sum of visible rail warning buttons and visible block warn icons across every group. Both
     * railViews and blockGroups must already be built.
     */
    public int countVisibleWarnings(){
        int count = 0;
        for (int i = 0; i < railViews.size(); i++){
            CubeCodeView railView = railViews.get(i);
            if (railView.warnButton.getVisibility() == View.VISIBLE){
                count ++;
            }
        }

        for (int i = 0; i < blockGroups.size(); i++){
            BlockCodeDivView groupView = blockGroups.get(i);
            for (int j = 0; j < groupView.blocks.size(); j++){
                BlockCodeView codeView = groupView.blocks.get(j);
                if (codeView.warnIcon.getVisibility() == View.VISIBLE){
                    count ++;
                }
            }
        }

        return count;
    }

    /**
     * Walks the tree depth first. Each descendant ViewGroup gets its own HideKeyboardListener, but
     * the group passed in and leaf views get none.
     */
    public void setViewTouchKeyboardHide(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View o = viewGroup.getChildAt(i);
            if (o instanceof ViewGroup) {
                o.setOnClickListener(new HideKeyboardListener());
                setViewTouchKeyboardHide((ViewGroup) o);
            }
        }
    }
}

/*
 * A draggable block on the coding board that shows one or two arrow-and-number readouts and keeps
 * a collision rectangle tied to its layout position. Each block owns a BlockDragHandler built from
 * itself, which gets the rectangle through attachCollision and drops it on detach; onLayout and
 * updateCollision refresh that rectangle in place. Deleting a block, through removeBlock or the
 * delete button, clears its warning flag and finds its owning BlockIcon by case-insensitive tag.
 * It then drops the matching entry in the static collisionMap row and removes the block from the
 * icon's list and from the board.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import java.util.HashMap;

public class BlockView extends RelativeLayout {

    RelativeLayout layBlock;
    RelativeLayout layInfo1, layInfo2;
    ImageView imgBlock1, imgBlock2;
    TextView tvBlock1, tvBlock2;
    /**
     * Rewritten with set rather than replaced, so the object handed to addCollision and
     * removeCollision stays the same instance for the life of the block.
     */
    protected Rect collision;
    public BlockDragHandler blockHelper;
    /**
     * Stays -1 until getBlockIndex finds an icon whose tag matches; if none matches, the last
     * value found is kept.
     */
    public int blockIndex = -1;
    Button deleteButton;
    /**
     * Set to this in initViews so the identity lookup over icon.blocks can use the same reference
     * in removeBlock and the inner listener.
     */
    private BlockView selfRef;

    public BlockView(Context context) {
        super(context);

        initViews(context);

    }

    /**
     * Sized square from the btn_delete dimension and added after the inflated layout, so it is the
     * last child; it starts invisible, and a click runs the same delete steps as removeBlock.
     */
    void createDeleteButton(){
        deleteButton = new Button(getContext());
        deleteButton.setBackgroundResource(R.drawable.btn_delete_project);
        LayoutParams params = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.btn_delete),
                getResources().getDimensionPixelSize(R.dimen.btn_delete)
        );

        deleteButton.setLayoutParams(params);

        addView(deleteButton);
        deleteButton.setVisibility(INVISIBLE);

        deleteButton.setOnClickListener( new DeleteClickListener());
    }

    /**
     * Runs from the constructor, so the inflated children, the drag handler and the rectangle all
     * exist before any setter is called.
     */
    protected void initViews(Context context) {

        selfRef = this;
        View.inflate(context, R.layout.view_block, this);

        collision = new Rect();
        layBlock = (RelativeLayout) findViewById(R.id.lay_block);
        // Created after inflation, since the handler is built from this fully inflated view.
        blockHelper = new BlockDragHandler(this);

        layInfo1 = (RelativeLayout) findViewById(R.id.lay_block_info_1);
        layInfo2 = (RelativeLayout) findViewById(R.id.lay_block_info_2);

        imgBlock1 = (ImageView) findViewById(R.id.img_block_1);
        imgBlock2 = (ImageView) findViewById(R.id.img_block_2);

        tvBlock1 = (TextView) findViewById(R.id.tv_block_1);
        tvBlock2 = (TextView) findViewById(R.id.tv_block_2);

        tvBlock1.setTypeface(null, Typeface.NORMAL);
        tvBlock2.setTypeface(null, Typeface.NORMAL);
        // The asset font replaces the NORMAL style set just above; it is loaded from assets again
        // for every block created.
        Typeface plain = Typeface.createFromAsset(context.getAssets(), "ShareTechMono-Regular.ttf");
        tvBlock1.setTypeface(plain);
        tvBlock2.setTypeface(plain);

        // Starts at "0" so a block never given a value through setInfo1 still has an angle.
        blockHelper.angleValue = "0";
    }

    public void removeBlock(){

        this.setVisibility(View.INVISIBLE);
        BlockCodingActivity.updateWarningFlags("", this.getTag().toString()); //**** warning flag
        BlockIcon ownerIcon = null;
        int j = -1;
        // If several icons share the tag, the last one wins; j ends as the last position in that
        // icon's list holding this block.
        for (int b = 0; b < BlockCodingActivity.blockIcons.size(); b++) {
            BlockIcon icon = BlockCodingActivity.blockIcons.get(b);
            if(icon.getTag().toString().equalsIgnoreCase(this.getTag().toString())) {
                for (int i = 0; i < icon.blocks.size(); i++) {
                    if (icon.blocks.get(i).equals(selfRef)) {
                        j = i;
                    }
                }
                ownerIcon = icon;
            }
        }

        // The lookup must read ownerIcon.blocks.get(j) before the block is removed from that list
        // below, so this loop has to come first.
        int keyToRemove = -1;
        // Collision rects are grouped per icon index and keyed by identityKey. The entry to drop is the
        // one whose left edge equals this block's current x.
        HashMap<Integer, Rect> rowCollisions = BlockDragHandler.collisionMap.get(ownerIcon.index);
        // find the collision entry whose left edge matches this block
        for(int key : rowCollisions.keySet()){
            int top = rowCollisions.get(key).top; //collision 높이값
            int left= rowCollisions.get(key).left; //collision 가로값
            int Blockleft = ownerIcon.blocks.get(j).getLeft();

            // getX includes translation, so the entry matched is the one at the block's drawn left
            // edge; if several share it, the last key iterated wins, and if none match,
            // keyToRemove stays -1.
            if ((int) ownerIcon.blocks.get(j).getX() == left) { // a dragged block has moved by its translation
                keyToRemove  = key;
            }
        }

        rowCollisions.remove(keyToRemove);
        ownerIcon.blocks.remove(j);

        // removeViewInLayout takes the view out without asking the board for a new layout pass.
        BlockCodingActivity.boardLayout.removeViewInLayout(this);

    }

    /**
     * Shows only the first readout. For example, sVal "-30" shows "30" with the arrow at -90, "45"
     * shows "45" at 90, and "" shows empty text at 0; backgroundId -1 keeps the current text
     * background.
     */
    void setInfo1(int backgroundId, String sVal){

        layInfo1.setVisibility(View.VISIBLE);
        layInfo2.setVisibility(View.INVISIBLE);

        if(backgroundId != -1)
            tvBlock1.setBackgroundResource(backgroundId);
        tvBlock1.setText("" +
                (sVal.equals("") ? "" : Math.abs(Integer.parseInt(sVal)))
        );

        imgBlock1.setBackgroundResource(R.drawable.img_direct_up_dark);
        imgBlock1.setRotation(sVal.equals("") ? 0 : Integer.parseInt(sVal) > 0 ? 90 : -90 );

        // The tag must be a String whose part before the first '_' names the block type. For other
        // types sVal must parse as an integer; zero hides the arrow, and angleValue keeps sVal.
        if(!((String) getTag()).split("_")[0].equals("lighting")
        && !((String) getTag()).split("_")[0].equals("cannon")){
            imgBlock1.setVisibility(Integer.parseInt(sVal) == 0 ? View.INVISIBLE : View.VISIBLE);
            blockHelper.angleValue = sVal;
        }
    }

    /**
     * Both strings must parse as integers. For example, sL "5" and sR "-3" show "5" and "3", the
     * first arrow turned 180 and the second at 0; a zero value hides its arrow.
     */
    void setInfo2(String sL, String sR){
        layInfo1.setVisibility(View.VISIBLE);
        layInfo2.setVisibility(View.VISIBLE);

        int value1 = Integer.parseInt(sL);
        int value2 = Integer.parseInt(sR);

        imgBlock1.setBackgroundResource(R.drawable.img_direct_up_dark);
        tvBlock2.setBackgroundResource(android.R.color.transparent);
        tvBlock1.setText(""+Math.abs(value1));
        imgBlock2.setBackgroundResource(R.drawable.img_direct_up_dark);
        tvBlock2.setText(""+Math.abs(value2));
        imgBlock1.setRotation(value1 > 0 ? 180 : 0);
        imgBlock2.setRotation(value2 > 0 ? 180 : 0);
        imgBlock1.setVisibility(value1 == 0 ? View.INVISIBLE : View.VISIBLE);
        imgBlock2.setVisibility(value2 == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The parent must give FrameLayout params. The row index is taken from topMargin and the block
     * is moved there first. The rectangle is then built from margins and width/height, which must
     * be real pixel sizes as setSize gives, since MATCH_PARENT and WRAP_CONTENT are negative
     * constants.
     */
    public Rect updateCollision() {

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        int currIndex = BlockDragHandler.getIndexForHeight(params.topMargin);


        blockHelper.moveToIndex(currIndex);
        collision.set(
                params.leftMargin,
                params.topMargin,
                params.leftMargin + params.width,
                params.topMargin + params.height);

        return collision;
    }



    /**
     * Scans every icon, so the last case-insensitive tag match decides the cached index.
     */
    public int getBlockIndex() {

        for(int i =0; i<BlockCodingActivity.blockIcons.size(); i++){
            if(BlockCodingActivity.blockIcons.get(i).getTag().toString().equalsIgnoreCase(this.getTag().toString()))
                blockIndex = BlockCodingActivity.blockIcons.get(i).index;
        }
        return blockIndex;
    }

    public Rect getCollision() {
        return collision;
    }

    /**
     * Changes margins on the existing params, so setSize must come first; the inner block layout
     * then gets fresh MATCH_PARENT params inset by the board margin dimensions on all four sides.
     */
    public void setPosition(int x, int y){

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        params.height = getLayoutParams().height;
        this.setLayoutParams(params);

        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        param.leftMargin = getResources().getDimensionPixelSize(R.dimen.board_block_margin_h);
        param.rightMargin = getResources().getDimensionPixelSize(R.dimen.board_block_margin_h);
        param.topMargin = getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        param.bottomMargin = getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        layBlock.setLayoutParams(param);
    }

    /**
     * Builds new params, which resets any margins set before. For example, w 100 with a
     * board_block_margin of 8 gives width 116, since the margin is added on both sides; height is
     * used as given.
     */
    public void setSize(int w, int h){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.width = w + getResources().getDimensionPixelSize(R.dimen.board_block_margin) * 2;
        params.height = h;
        this.setLayoutParams(params);
    }

    /**
     * Pairs with onDetachedFromWindow, which hands the same rectangle back to removeCollision.
     */
    public void attachCollision(){
        blockHelper.addCollision(collision);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        blockHelper.removeCollision(collision);
    }

    /**
     * Only a changed layout overwrites the rectangle, using the bounds given in parent coordinates
     * after the handler updates its own bounds.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            blockHelper.updateLayoutBounds();
            collision.set(left, top, right, bottom);
        }
    }



    /**
     * Repeats the steps of removeBlock on a click, and adds debug logs of each collision key and
     * its edges.
     */
    private class DeleteClickListener implements OnClickListener{

        @Override
        public void onClick(View v) {
            BlockView.this.setVisibility(View.INVISIBLE);
            BlockCodingActivity.updateWarningFlags("", getTag().toString()); //**** warning flag
            BlockIcon ownerIcon = null;
            int j = -1;
            for (int b = 0; b < BlockCodingActivity.blockIcons.size(); b++) {
                BlockIcon icon = BlockCodingActivity.blockIcons.get(b);
                if(icon.getTag().toString().equalsIgnoreCase(BlockView.this.getTag().toString())) {
                    for (int i = 0; i < icon.blocks.size(); i++) {
                        if (icon.blocks.get(i).equals(selfRef)) {
                            j = i;
                        }
                    }
                    ownerIcon = icon;
                }
            }

            MaunziLogger.logDebug("블럭 충돌 리스트 삭제");
            int keyToRemove = -1;
            HashMap<Integer, Rect> rowCollisions = BlockDragHandler.collisionMap.get(ownerIcon.index);
            // find the collision entry whose left edge matches this block
            for(int key : rowCollisions.keySet()){
                int top = rowCollisions.get(key).top; //collision 높이값
                int left= rowCollisions.get(key).left; //collision 가로값
                int Blockleft = ownerIcon.blocks.get(j).getLeft();

                if ((int) ownerIcon.blocks.get(j).getX() == left) { // a dragged block has moved by its translation
                    keyToRemove  = key;
                }


                MaunziLogger.logDebugWithTag("devlog", "key : " + key + ", top : " + top + ", left : " + left+ ", Blockleft : " + Blockleft );

            }

            rowCollisions.remove(keyToRemove);
            ownerIcon.blocks.remove(j);

            BlockCodingActivity.boardLayout.removeViewInLayout(BlockView.this);
        }
    }

}

/*
 * Moves and resizes one block on a row-based timeline board and keeps a static per-row collision
 * map of block rectangles that every handler shares. The constructor registers the handler as the
 * view's touch, click and long-click listener and loads the board dimensions into static fields.
 * In onTouch, ACTION_DOWN records the row and start position, ACTION_MOVE either drags the view
 * sideways or changes its layout width, and ACTION_UP or CANCEL snaps to the grid, tests
 * collisions, re-files the block's rect and recomputes the total duration from the rightmost block
 * end. updateLayoutBounds must run before a touch, because parentLayout is used on ACTION_DOWN,
 * and addCollision before a drag, because collisionRect and boundsRect are read then.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class BlockDragHandler implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener
{
    /**
     * Maps row index to an inner map of identityKey to rect. It is static and created only by the
     * first constructor, so every handler checks against the blocks of all rows.
     */
    public static HashMap<Integer, HashMap<Integer, Rect>> collisionMap;
    protected FrameLayout parentLayout;
    protected BlockView blockView;
    /**
     * Becomes true once the finger has moved more than 4 px sideways. It stops onClick and
     * onLongClick from acting and makes the release snap and re-file the block.
     */
    protected boolean dragging_;
    /**
     * Read only when a motor block is touched near its right edge: true starts a resize, false
     * plays the rotate animation and ends the gesture.
     */
    protected boolean canResize;
    Rect startBounds;
    OnBlockClickListener listener;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * The rect this block currently holds in collisionMap. addCollision replaces it after each
     * drop that has no collision.
     */
    private Rect collisionRect = null;
    private Rect boundsRect;
    /**
     * Row whose inner map holds this block's rect. It is set on ACTION_DOWN from the matching
     * block icon and by moveToIndex, and addCollision, removeCollision and hasMoveCollision look
     * only in this row.
     */
    int rowIndex = 0;
    String angleValue = "";
    public boolean lightOn = true;
    public String hsl = "";
    private int _xDelta;
    private int _yDelta;
    private int dragStartX;
    private int dragStartY;
    /**
     * These dimensions are static and every constructor overwrites them, so the static
     * getIndexForHeight and hasCollisionAt give usable rows only after one handler exists.
     */
    private static int blockHeight;
    private static int blockWidth;
    private static int blockMargin;
    private static int blockMarginH;
    /**
     * Touch x in parent coordinates rounded down to a whole column on ACTION_DOWN.
     */
    private int snappedX;
    private int startIndex = 0;
    /**
     * Column reached by the block's right edge during a move, compared with the 30-column limit.
     */
    private int currentIndex = 0;

    private boolean dragging = false;
    private boolean collided;
    private int initialWidth = 0;
    /**
     * Static, so hasCollisionAt can tell a resize check from a move check. ACTION_DOWN and the
     * release both reset it.
     */
    private static boolean resizing;
    private int currentX = 0;
    private int currentY = 0;
    public RelativeLayout ghostLayout;
    ImageView ghostIcon;
    /**
     * Touch x inside the view at ACTION_DOWN. When the right edge is exactly at column 30, a move
     * whose x inside the view exceeds this value ends the drag.
     */
    private float touchOffsetX = 0;
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {

        }

        @Override
        public void onAnimationEnd(Animation animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }
    };

    // Row of the board that a y position falls into
    public static int getIndexForHeight(float h)
    {
        // Truncating division by the row pitch. Example: height 80 and margin 20 give a pitch of
        // 100, so y 250 falls in row 2 and y 99 in row 0.
        return (int) (h / (blockHeight + blockMargin));
    }

    public BlockDragHandler(BlockView view)
    {
        this.blockView = view;
        // The handler takes all three callbacks, so onTouch returning false lets the view's own
        // click and long-click detection still run.
        view.setOnTouchListener(this);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        // Only the first handler creates the map, and later handlers reuse it, so rects registered
        // by earlier blocks stay visible.
        if (collisionMap == null)
        {
            collisionMap = new HashMap<Integer, HashMap<Integer, Rect>>();
        }
        // Pixel sizes come from dimension resources, so all grid arithmetic below is in pixels.
        blockHeight = view.getResources().getDimensionPixelSize(R.dimen.board_block_height);
        blockMargin = view.getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        blockMarginH = view.getResources().getDimensionPixelSize(R.dimen.board_block_margin_h);
        blockWidth = view.getResources().getDimensionPixelSize(R.dimen.board_block_width);
        dragging_ = false;
        collided = false;
        resizing = false;
        ghostLayout = new RelativeLayout(view.getContext());
        ghostIcon = new ImageView(view.getContext());
        startBounds = new Rect();
    }

    public static int identityKey(Rect rect)
    {
        // Keys on object identity rather than Rect.hashCode, which depends on the coordinates.
        // This lets a rect be found and removed after its fields change, and two rects with equal
        // bounds stay separate entries.
        return System.identityHashCode(rect);
    }

    private int getRightEdge()
    {
        // Right edge in the parent's coordinates, taken from the view's translated x plus its
        // width.
        if (blockView != null) {
            return (int) blockView.getX() + blockView.getWidth();
        } else {
            return 0;
        }
    }
    public static boolean hasCollisionAt(Rect aim)
    {
        // The row comes from aim.top, not from rowIndex.
        HashMap<Integer, Rect> collisions = collisionMap.get(getIndexForHeight(aim.top));
        if (collisions != null)
        {
            Iterator<Rect> iterator = collisions.values().iterator() ;
            Rect block;
            while (iterator.hasNext())
            {
                block = iterator.next();
                // While resizing, any rect with the same left edge counts as the block itself and
                // is skipped, and Rect.intersects checks full overlap. Otherwise only the
                // identical instance is skipped and only horizontal spans are compared.
                if(resizing) {
                    if(block.left != aim.left) {
                        if (Rect.intersects(block, aim)) {
                            return true;
                        }
                    }
                } else {
                    if (block != aim) {
                        // Strict comparisons, so rects that only touch do not collide. Example: a
                        // block spanning 0 to 100 and an aim spanning 100 to 200 give 100 < 100,
                        // which is false.
                        if (block.left < aim.right && aim.left < block.right) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    private boolean hasMoveCollision(Rect aim)
    {
        // Looks in rowIndex's map rather than the row of aim.top.
        HashMap<Integer, Rect> collisions = collisionMap.get(rowIndex);
        MaunziLogger.logDebug("moveCollision(" + aim.top + ") getIndexHeight:" + getIndexForHeight(aim.top));
        if (collisions != null)
        {
            Iterator<Rect> iterator = collisions.values().iterator() ;
            while (iterator.hasNext())
            {
                Rect collision = iterator.next();
                MaunziLogger.logDebug(String.format("rect left:%d, right:%d", collision.left, collision.right));
                if (collision != aim)
                {
                    if (collision.left < aim.right && aim.left < collision.right) {
                        // Overlaps with a rect whose left edge equals startX, the x at touch down,
                        // are ignored because that is taken as this block's own rect before the
                        // move.
                        if (collision.left != startX) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void addCollision(Rect r)
    {
        // Besides filing r, makes it this block's collisionRect and resets boundsRect. The row is
        // rowIndex, so rowIndex must already be right when this is called.
        this.collisionRect = r;
        boundsRect = new Rect();
        HashMap<Integer, Rect> collisions = collisionMap.get(rowIndex);
        MaunziLogger.logDebug("addCollision collisions rect.top:" + r.top + ", rect.left:" + r.left + ", index:" + rowIndex);
        if (collisions == null)
        {
            collisions = new HashMap<>();
            collisionMap.put(rowIndex, collisions);
        }
        // A duplicate call with the same instance overwrites the entry under the same key instead
        // of adding a second one.
        collisions.put(identityKey(r), r);
    }

    /**
     * The parameter shadows the rowIndex field. boundsRect is refreshed from the view's current
     * bounds before anything else.
     */
    boolean tryFitInIndex(int rowIndex)
    {
        HashMap<Integer, Rect> collisions = collisionMap.get(rowIndex);
        boundsRect = new Rect(
            (int)blockView.getX(),
            blockView.getTop(),
            getRightEdge(),
            blockView.getBottom());

        if (collisionRect != null && collisions != null) {
            final ArrayList<Integer> neighbors = new ArrayList<>();
            int neighbor = -1;
            // Collects the left edges of all rects in the row except those starting at this view's
            // x. After sorting, the first edge to the right of the view is the nearest neighbour.
            for (Rect block : collisions.values()) {
                if (blockView.getX() != block.left) {
                    neighbors.add(block.left);
                }
            }

            Collections.sort(neighbors);
            for (Integer close : neighbors) {
                if (blockView.getX() < close) {
                    neighbor = close;
                    break;
                }
            }
            // Returns false when nothing lies to the right, so the resize may go on.
            if (neighbor == -1) {
                return false;
            }
            // Compares the column of the right edge, less the margin, with the neighbour's column.
            // Example: column 100, margin 10, right edge 350 and neighbour at 300 give 340/100 = 3
            // and 300/100 = 3, so the view's right is set one column back to 250 and collided is
            // set.
            if ((getRightEdge() - blockMargin) / blockWidth == neighbor / blockWidth) {
                blockView.setRight(getRightEdge() - blockWidth);
                collided = true;
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * The parameter blockWidth shadows the static field and is the view's width. The column size
     * is read again from resources.
     */
    public int snapToGrid(int blockX, int blockWidth) {
        int width = blockView.getResources().getDimensionPixelSize(R.dimen.board_block_width);
        int second = Math.max(0, blockX / width);
        int time = 0;
        // Rounds to the nearest column, with the exact half staying in the lower one. Example:
        // column 100 and x 160 give second 1, and 150 < 160 makes it 2, so x becomes 200. With x
        // 150 it stays at 100.
        if (((second) * width + width / 2) < blockX) {
            second++;
        }
        // Column where the right edge would land. Example: second 2 and width 300 give 2 + 3 = 5.
        time = second + blockWidth / width;
        MaunziLogger.logDebug("blockX:" + blockX + ", second:" + second + ", blockWidth:" + blockWidth + ", stdWidth:" + width + ", 시간:" + time);
        // Past column 30 the block keeps the x it had at touch down.
        if(time > 30)
        {
            MaunziLogger.logDebug("x값 안바뀜");
            return startX;
        }
        else
        {
            int x = second * width;
            MaunziLogger.logDebug("x값 바뀜:" + x);
            return second * width;
        }
    }

    /**
     * The old row is taken from collisionRect.top, not rowIndex, and the same rect instance is
     * moved to newIndex, which becomes rowIndex, so removeCollision finds it there.
     */
    public void moveToIndex(int newIndex)
    {
        MaunziLogger.logDebug("moveCollision newIndex:" + newIndex + ", oldIndex:" + getIndexForHeight(collisionRect.top));
        HashMap<Integer, Rect> collisions = collisionMap.get(getIndexForHeight(collisionRect.top));
        HashMap<Integer, Rect> newCollisions = collisionMap.get(newIndex);
        if (collisions != null)
        {
            collisions.remove(identityKey(collisionRect));
        }
        if (newCollisions == null)
        {
            newCollisions = new HashMap<Integer, Rect>();
            collisionMap.put(newIndex, newCollisions);
        }
        newCollisions.put(identityKey(collisionRect), collisionRect);
        rowIndex = newIndex;
    }
    public void setListener(OnBlockClickListener onBlockClickListener)
    {
        listener = onBlockClickListener;
    }

    public void removeCollision(Rect rect)
    {
        // Only rowIndex's map is searched, so a rect filed under another row stays in the map.
        HashMap<Integer, Rect> collisions = collisionMap.get(rowIndex);
        if (collisions != null)
        {
            Rect a = collisions.get(identityKey(rect));
            if (a != null) {
                MaunziLogger.logDebug("removeCollision 지우기전(" + identityKey(rect) + "):" + a.left + ", " +a.right);
            }
            collisions.remove(identityKey(rect));
            if (a != null) {
                MaunziLogger.logDebug("removeCollision 지운후(" + identityKey(rect) + "):" + a.left + ", " +a.right);
            }
        }
    }
    public void updateLayoutBounds()
    {
        // The view's parent must be a FrameLayout. minX and maxX bound the finger x during a drag,
        // and maxX is the board width.
        parentLayout = (FrameLayout) blockView.getParent();
        minX = 0;
        maxX = BlockCodingActivity.boardLayout.getWidth();
        minY = 0;
        maxY = parentLayout.getHeight() - blockView.getHeight();
    }

    // Ends the current gesture by dispatching a synthetic ACTION_UP to the block
    void cancelTouch()
    {
        // Down time and event time are the same moment and the position is 0,0. dispatchTouchEvent
        // reaches this handler's onTouch, so the ACTION_UP branch runs re-entrantly before this
        // returns.
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() ;
        int action = MotionEvent.ACTION_UP;
        float x = 0.0f;
        float y = 0.0f;
        int metaState = 0;
        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, action, x, y, metaState);
        blockView.dispatchTouchEvent(motionEvent);
        // The event is recycled once dispatch returns, so no one may keep it.
        motionEvent.recycle();
    }

    @Override
    public void onClick(View v)
    {
        // Clicks do nothing while the activity is editing or in edit mode.
        if(BlockCodingActivity.editing) {
            return;
        }
        if(BlockCodingActivity.editMode) {
            return;
        }
        // A gesture that became a drag does not count as a click. Otherwise the hints and ghost
        // are hidden and the view's tag goes to the listener, which must have been set through
        // setListener.
        if(!dragging_)
        {
            BlockCodingActivity.verticalHintingBoard.setVisibility(View.INVISIBLE);
            BlockCodingActivity.verticalHintingRealignment.setVisibility(View.INVISIBLE);
            ghostLayout.setVisibility(View.INVISIBLE);
            ghostIcon.setVisibility(View.INVISIBLE);
            listener.onBlockClick((String)v.getTag(), blockView);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        // Each path returns false, so the long press is not consumed.
        if(BlockCodingActivity.editing) {
            return false;
        }
        if (dragging_) {
            return false;
        }
        BlockCodingActivity.verticalHintingBoard.setVisibility(View.INVISIBLE);
        BlockCodingActivity.verticalHintingRealignment.setVisibility(View.INVISIBLE);
        ghostLayout.setVisibility(View.INVISIBLE);
        ghostIcon.setVisibility(View.INVISIBLE);
        if (BlockCodingActivity.warnButton != null) {
            BlockCodingActivity.warnButton.setVisibility(View.INVISIBLE);
        }
        // Enters edit mode after hiding the hints, ghost and warning button. Later touches and
        // clicks are then ignored while editMode is set.
        BlockCodingActivity.setEditMode(View.VISIBLE, blockView.getContext());
         return false;
    }

    /**
     * View x at touch down. It is the base for drag movement, the snap fallback, the position
     * after a blocked drop, and the own-rect exception in hasMoveCollision.
     */
    int startX;
    /**
     * Raw screen x at touch down. Drag distance is measured from it, so scrolling does not change
     * the distance.
     */
    int startRawX;
    /**
     * Returns false in most paths so the view's own click handling still sees the events. It
     * returns true only for the motor-edge press and for actions not handled below.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if(BlockCodingActivity.editing) {
            return false;
        } else if(BlockCodingActivity.playState != 2)
        {
            // Any touch while playState isn't 2 shows a warning and locks the action bar. 1.5 s
            // after the touch goes down the delete-all button is clicked and the alert is cleared.
            BlockCodingActivity.showDeleteAlert(R.drawable.icon_warn, view.getContext().getString(R.string.alert_playing_edit_title),
                view.getContext().getString(R.string.alert_playing_edit_subtitle), ContextCompat.getColor(view.getContext(), R.color.alert_exclamation), true);
            BlockCodingActivity.alertView.setButtonVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
            BlockCodingActivity.alertView.setVisibility(View.VISIBLE);
            BlockCodingActivity.actionBar.hide();
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BlockCodingActivity.deleteAllButton.performClick();
                    BlockCodingActivity.showDeleteAlert(R.drawable.icon_warn, "", "", 0, false);
                    BlockCodingActivity.alertView.setVisibility(View.GONE);
                    BlockCodingActivity.actionBar.show();
                }
            }, 1500L);
            return false;
        }
        if(BlockCodingActivity.editMode) {
            return false;
        }
        if(BlockCodingActivity.editing) {
            return false;
        }
        // A touch while the temp-cubes sheet is collapsed hides the sheet, shows the play-confirm
        // button and unlocks the board before the gesture is handled.
        if(BlockCodingActivity.tempCubesSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            MaunziLogger.logDebug("Mover에서..");
            BlockCodingActivity.hideTempCubes();
            BlockCodingActivity.playConfirmButton.setVisibility(View.VISIBLE);

            BlockCodingActivity.setBoardTouchLocked(false);
        }

        // Raw coordinates are used for the drag delta because the view's own coordinates shift as
        // it moves.
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {

            case MotionEvent.ACTION_DOWN:

                // Takes the row from the block icon whose tag matches this block's tag, ignoring
                // case. The last match wins, and with no match rowIndex keeps its old value.
                for (int i = 0; i < BlockCodingActivity.blockIcons.size(); i++) {
                    if(BlockCodingActivity.blockIcons.get(i).getTag().toString().equalsIgnoreCase(blockView.getTag().toString())) {
                        rowIndex = BlockCodingActivity.blockIcons.get(i).index;
                    }
                }
                dragging_ = false;
                snappedX = (int)(event.getX() + view.getX());
                // Integer division rounds down to a column start. Example: column 100 and x 230
                // give 200.
                snappedX = snappedX / blockWidth * blockWidth;
                touchOffsetX = event.getX();
                initialWidth = view.getWidth();
                int stdWidth = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);
                // Column of the right edge in integer arithmetic. Example: x 200, width 300 and
                // column 100 give 5.
                startIndex = ((int) view.getX() + view.getWidth()) / stdWidth * 1000/1000;
                collided = false;
                resizing = false;
                _xDelta = lParams.leftMargin - X;
                _yDelta = lParams.topMargin - Y;
                // Keeps the parent from taking the gesture while the block is held. The release
                // gives control back.
                parentLayout.requestDisallowInterceptTouchEvent(true);
                // -1 marks that the first move has not yet recorded a drag start.
                dragStartX = -1;
                dragStartY = -1;

                // The vertical hints are placed two icon heights plus 2 px above the block.
                int hintY = (int) view.getY() - (view.getResources().getDimensionPixelSize(R.dimen.iv_block_icon) * 2 + 2);
                BlockCodingActivity.verticalHintingBoard.setVisibility(View.VISIBLE);
                BlockCodingActivity.verticalHintingBoard.setY(hintY);
                BlockCodingActivity.verticalHintingRealignment.setVisibility(View.VISIBLE);
                BlockCodingActivity.verticalHintingRealignment.setY(hintY);
                BlockCodingActivity.playConfirmButton.setVisibility(View.INVISIBLE);
                int widthOfBlock = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);

                // Only tags whose part before the first underscore is motor can be resized.
                if(view.getTag().toString().split("_")[0].equalsIgnoreCase("motor")) {
                    final int widthBlock1 = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);
                    final int tt = view.getWidth() / widthBlock1;
                    // The grab zone is the last 20 % of a block wider than one column and the last
                    // 40 % otherwise. Example: width 300 gives 60, so touches with x above 240 hit
                    // the edge.
                    double s = tt > 1 ? view.getWidth() * 0.2 : view.getWidth() * 0.4;
                    MaunziLogger.logDebug("터치 블럭뷰 tag:" + view.getTag().toString());
                    // Touching the right edge of a motor block starts resizing it
                    if(view.getWidth() - s < event.getX()) {
                        // Both outcomes return true before startX and startBounds are recorded.
                        // When resizing is not allowed, cancelTouch has already run the release
                        // branch with dragging_ and resizing false.
                        if(canResize){
                            resizing = true;
                        } else {
                            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.rotate));
                            cancelTouch();
                        }
                        return true;
                    }
                }
                startX = (int)view.getX();
                startRawX = (int) event.getRawX();
                // startBounds keeps the block's rectangle at touch down.
                startBounds.left = (int)view.getX();
                startBounds.right = (int)view.getX() + view.getWidth();
                startBounds.top = view.getTop();
                startBounds.bottom = view.getBottom();
                break;

            // A cancel from the system ends the gesture like a release. The hints are up from
            // ACTION_DOWN until the release, so a cancel after cancelTouch's release (the scroll
            // view taking the finger) is consumed as before.
            case MotionEvent.ACTION_CANCEL:
                if (BlockCodingActivity.verticalHintingBoard.getVisibility() != View.VISIBLE) return true;
            case MotionEvent.ACTION_UP:

                // Only a real drag snaps and re-files. A tap or a resize leaves x alone here.
                if(dragging_) {

                    // Snap to grid
                    int blockX = snapToGrid((int)(view.getX()), view.getWidth());
                    int maxX = blockX + view.getWidth();
                    // boundsRect must exist, which addCollision or tryFitInIndex ensures. It is
                    // reused to hold the snapped bounds to test.
                    boundsRect.set(blockX,
                        view.getTop(),
                        maxX,
                        view.getBottom());
                    // With no overlap the old rect leaves rowIndex's map and a new Rect instance
                    // for the snapped position is filed, becoming collisionRect. With an overlap
                    // the view goes back to startX and the map is unchanged.
                    if (!hasMoveCollision(boundsRect)) {
                        removeCollision(collisionRect);
                        view.setX(blockX);
                        Rect newBounds = new Rect();
                        newBounds.set((int)view.getX(), view.getTop(), (int)view.getX() + view.getWidth(), view.getBottom());
                        addCollision(newBounds);
                        MaunziLogger.logDebug("출돌ㄴㄴㄴ");
                    } else {
                        MaunziLogger.logDebug("출돌ㅇㅇㅇ");
                        view.setX(startX);
                    }

                }

                BlockCodingActivity.verticalHintingBoard.setVisibility(View.INVISIBLE);
                BlockCodingActivity.verticalHintingRealignment.setVisibility(View.INVISIBLE);
                ghostLayout.setVisibility(View.INVISIBLE);
                ghostIcon.setVisibility(View.INVISIBLE);
                BlockCodingActivity.playConfirmButton.setVisibility(View.VISIBLE);

                int durationMs = 0;


                int widthBlock2 = view.getResources().getDimensionPixelSize(R.dimen.board_block_width);
                // Resize release: the width from the last move is rounded to whole columns and
                // checked for collisions before it is kept.
                if (resizing)
                {

                    int railWidth = view.getResources().getDimensionPixelSize(R.dimen.icon_rail_width);
                    int width = view.getWidth();
                    int widthLessHalfIcon = width - ghostIcon.getWidth() / 2;
                    int wholeColumns = widthLessHalfIcon / blockWidth;
                    // Rounds the released width up to the next whole column, ignoring half the
                    // ghost icon. Example: column 100, width 250, icon 40 gives 230, then 2
                    // columns, so newWidth is 300.
                    int newWidth = (wholeColumns + 1) * blockWidth;

                    // A width that does not exceed the rail width is not rewritten here.
                    if (newWidth > railWidth) {

                        final Rect aim = new Rect((int) view.getX(),
                            view.getTop(),
                            getRightEdge(),
                            view.getBottom());
                        // The check uses the width before rounding. On a hit the width is
                        // truncated to whole columns, for example 250 to 200 with column 100.
                        if(hasCollisionAt(aim)) {
                            MaunziLogger.logDebug("충돌ㅇㅇㅇㅇ");
                            newWidth = view.getWidth() / blockWidth * blockWidth;
                            view.setLayoutParams(lParams);

                        } else if (collided == true) {
                            MaunziLogger.logDebug("flag_collision = true");
                            MaunziLogger.logDebug(String.format("(view.getWidth():%d, widthBlock:%d", view.getWidth(), blockWidth));
                            newWidth = view.getWidth() / blockWidth * blockWidth + blockWidth;
                        }

                        lParams.width = newWidth;
                        // Scrolls so the new right edge sits at the right side of the viewport.
                        BlockCodingActivity.horizontalScroll.setScrollX((int)view.getX() + newWidth - BlockCodingActivity.horizontalScroll.getMeasuredWidth());

                        // The ghost outline takes the final width and the same margins as during
                        // the move.
                        RelativeLayout.LayoutParams RLParams = new RelativeLayout.LayoutParams(newWidth, ghostLayout.getHeight());
                        RLParams.width = newWidth;
                        RLParams.topMargin = blockMargin;
                        RLParams.leftMargin = blockMarginH;
                        RLParams.rightMargin = blockMarginH;
                        ghostLayout.setLayoutParams(RLParams);
                    }
                }

                // Searches every row for the furthest block end, skipping this block's
                // collisionRect. After a drop that block is covered by the next step.
                for(Iterator iterator = collisionMap.keySet().iterator(); iterator.hasNext();){
                    HashMap<Integer, Rect> rowCollisions = collisionMap.get(iterator.next());
                    if (rowCollisions == null) continue;
                    for (Rect block: rowCollisions.values()) {
                        // Duration in ms: the rightmost block end in whole columns, each worth
                        // 1000 ms. Example: right edge 450, column 100 gives 4000 ms.
                        if (block != collisionRect && durationMs < ((block.right / widthBlock2) * 1000)) {
                            durationMs = (block.right / widthBlock2) * 1000;
                        }
                    }
                }

                // This block's rect may still have the width of the last layout pass, so its end
                // comes from its new width.
                durationMs = Math.max(durationMs, ((int) view.getX() + lParams.width) / widthBlock2 * 1000);
                // The result goes into the static ProgressSurfaceView.duration and is shown in
                // whole seconds. For example 4000 ms shows as 4s.
                ProgressSurfaceView.duration = durationMs;
                BlockCodingActivity.timeText.setText(ProgressSurfaceView.duration/1000 + "s");

                // Clears the resize state so the next gesture and hasCollisionAt start fresh.
                parentLayout.requestDisallowInterceptTouchEvent(false);
                resizing = false;
                collided = false;
                // The dot layout shown during a resize is hidden again unless the hint has already
                // been shown.
                if(!BlockCodingActivity.hintShown) {
                    BlockCodingActivity.dotLayout.setVisibility(View.INVISIBLE);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if(resizing) {
                    MaunziLogger.logDebug("블록스케일");
                    if(!BlockCodingActivity.hintShown) {
                        BlockCodingActivity.dotLayout.setVisibility(View.VISIBLE);
                    }
                    // The new width is the finger's x inside the view, so the finger sets the
                    // right edge. Widths below the rail width are ignored.
                    int newWidth = (int) event.getX();
                    if (newWidth < view.getResources().getDimensionPixelSize(R.dimen.icon_rail_width)) {

                    } else {

                        lParams.width = newWidth;
                        // The ghost is sized to the new width, with the fixed vertical and
                        // horizontal margins.
                        RelativeLayout.LayoutParams RLParams = new RelativeLayout.LayoutParams((int) view.getX() + newWidth, ghostLayout.getHeight());
                        RLParams.width = newWidth;
                        RLParams.topMargin = blockMargin;
                        RLParams.leftMargin = blockMarginH;
                        RLParams.rightMargin = blockMarginH;
                        ghostLayout.setLayoutParams(RLParams);
                        ghostLayout.setVisibility(View.VISIBLE);
                        ghostIcon.setVisibility(View.VISIBLE);

                        // Auto-scroll keeps the right edge at least half a column inside the
                        // viewport. Example: viewport 1000, scroll 0, right edge 980 and column
                        // 100 give 1000 < 1030, so scroll becomes 30.
                        if (BlockCodingActivity.horizontalScroll.getMeasuredWidth() + BlockCodingActivity.horizontalScroll.getScrollX()
                            < getRightEdge() + view.getResources().getDimensionPixelSize(R.dimen.board_block_width)/2) {
                            BlockCodingActivity.horizontalScroll.setScrollX(getRightEdge() + view.getResources().getDimensionPixelSize(R.dimen.board_block_width)/2 - BlockCodingActivity.horizontalScroll.getMeasuredWidth());
                        } else if (BlockCodingActivity.horizontalScroll.getScrollX() > getRightEdge() - view.getResources().getDimensionPixelSize(R.dimen.board_block_width)/2) {
                            BlockCodingActivity.horizontalScroll.setScrollX(getRightEdge() - view.getResources().getDimensionPixelSize(R.dimen.board_block_width)/2);
                        }

                        // Records the finger's x in scrolled content coordinates.
                        dragStartX =  (int) event.getX() + BlockCodingActivity.horizontalScroll.getScrollX();
                        currentIndex = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);

                        // Column of the current right edge, the same measure as startIndex.
                        currentIndex = (getRightEdge() / currentIndex) * 1000/1000;
                        // Blocks may not grow past the 30 second limit
                        if (currentIndex >= 30) {
                            // When the block passes the limit and is wider than at touch down, its
                            // width returns to initialWidth and a synthetic release ends the
                            // resize.
                            if (initialWidth < lParams.width) {
                                lParams.width = initialWidth;
                                view.setLayoutParams(lParams);
                                view.invalidate();

                                _xDelta = lParams.leftMargin - (int) event.getRawX();
                                _yDelta = lParams.topMargin - (int) event.getRawY();
                                cancelTouch();
                            }
                        }
                        // False means no neighbour blocks the growth, so the width is applied and
                        // the 30-column limit is checked again. True means the view was already
                        // pulled back one column, so the gesture ends.
                        if (!tryFitInIndex(rowIndex)) {
                            if (currentIndex >= 30) {
                                if (initialWidth < lParams.width) {
                                    lParams.width = initialWidth;
                                    view.setLayoutParams(lParams);
                                    view.invalidate();

                                    _xDelta = lParams.leftMargin - (int) event.getRawX();
                                    _yDelta = lParams.topMargin - (int) event.getRawY();
                                    cancelTouch();
                                }
                            }
                            view.setLayoutParams(lParams);
                            view.invalidate();

                            currentIndex = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);
                            currentIndex = (getRightEdge() / currentIndex) * 1000/1000;
                            if (currentIndex >= 30) {
                                if (initialWidth < lParams.width) {
                                    lParams.width = initialWidth;
                                    view.setLayoutParams(lParams);
                                    view.invalidate();

                                    _xDelta = lParams.leftMargin - (int) event.getRawX();
                                    _yDelta = lParams.topMargin - (int) event.getRawY();
                                    cancelTouch();
                                }
                            }

                        } else {
                            cancelTouch();
                        }
                    }
                    // Deltas are refreshed from this move's raw position whether or not the width
                    // changed.
                    _xDelta = lParams.leftMargin - X;
                    _yDelta = lParams.topMargin - Y;

                }
                else
                {
                    // The drag is horizontal only. Example: startRawX 300 and raw x 306 give dX 6,
                    // which is past the 4 px threshold, so the view moves to startX + 6.
                    int dX = X-startRawX;

                    if(Math.abs(dX)>4)
                    {
                        dragging_ = true;
                    }
                    if (dragging_) {
                        view.setX(startX + dX);
                    }
                    // Finger x in parent coordinates, clamped to the bounds from
                    // updateLayoutBounds. The first move also records it as the drag start.
                    currentX = (int) (event.getX() + view.getX());

                    currentY = (int) event.getRawY() + _yDelta;
                    if (dragStartX == -1)
                    {
                        dragStartX = currentX;
                        dragStartY = currentY;
                    }
                    if (currentX < minX)
                    {
                        currentX = minX;
                    }
                    if (currentX > maxX)
                    {
                        currentX = maxX;
                    }
                    // Rows of the stored rect and of the finger's vertical centre. collisionRect
                    // must be set, so addCollision must have run.
                    int currentIndexY = getIndexForHeight(collisionRect.top);
                    int indexY = getIndexForHeight(currentY + blockHeight/2);
                    widthBlock2 = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);

                    // Above column 30 the drag ends at once with the updown animation. At exactly
                    // 30 it ends only when the x inside the view exceeds the value at touch down.
                    currentIndex = ((int)view.getX() + view.getWidth()) / widthBlock2 * 1000/1000;
                    if (currentIndex >= 30) {
                        MaunziLogger.logDebug("들어왔다11");
                        if(currentIndex > 30) {
                            MaunziLogger.logDebug("들어왔다22");
                            cancelTouch();
                            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.updown));
                            return false;
                        } else {
                            if (touchOffsetX < event.getX()) {
                                MaunziLogger.logDebug("들어왔다33");
                                cancelTouch();
                                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.updown));
                                return false;
                            }
                        }
                    }
                    // Half the block height is the margin the finger keeps from the viewport's
                    // edges while the view scrolls.
                    int stdY = blockHeight/2; // blockHeight is already in pixels

                    // Scrolls right when the finger comes within that margin of the right edge,
                    // and left when it comes within it of the left edge.
                    if (BlockCodingActivity.horizontalScroll.getMeasuredWidth() + BlockCodingActivity.horizontalScroll.getScrollX() < event.getX() + view.getX() + stdY)
                    {
                        BlockCodingActivity.horizontalScroll.setScrollX((int)(event.getX() + view.getX() + stdY) - BlockCodingActivity.horizontalScroll.getMeasuredWidth());
                    }
                    else if (BlockCodingActivity.horizontalScroll.getScrollX() > event.getX() + view.getX() - stdY)
                    {
                        BlockCodingActivity.horizontalScroll.setScrollX((int)(event.getX() + view.getX()) - stdY);
                    }

                    // The ghost follows the block's current width during a drag.
                    RelativeLayout.LayoutParams RLParams = new RelativeLayout.LayoutParams((int) view.getX() + lParams.width, ghostLayout.getHeight());
                    RLParams.width = lParams.width;
                    RLParams.topMargin = blockMargin;
                    RLParams.leftMargin = blockMarginH;
                    RLParams.rightMargin = blockMarginH;
                    ghostLayout.setLayoutParams(RLParams);
                    ghostLayout.setVisibility(View.VISIBLE);

                }
                break;

            // Other actions are consumed here and skip the release handling.
            default:
                return true;
        }

        // Handled actions return false so the view's own touch handling, including click and
        // long-click detection, still runs.
        return false;
    }

    /**
     * Called on a plain click, with no drag and no edit state, with the view's tag and the block.
     */
    public interface OnBlockClickListener
    {
        void onBlockClick(String text, BlockView view);
    }
}

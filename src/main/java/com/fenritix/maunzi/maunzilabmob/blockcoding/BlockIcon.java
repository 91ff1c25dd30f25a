/*
 * Builds and drives one cube's icon in the cube column of the block-coding screen. The icon is
 * made of a rail view, an icon layer drawn over it, a delete button, a reorder handle and a letter
 * label. Dragging the rail onto the board creates a BlockView through makeElement at the dropped
 * column of the cube's own row, checks it against BlockDragHandler's collision rectangles, records
 * it with registerBlock and stretches the timeline duration. In edit mode the reorder handle
 * instead moves the whole row up or down, swapping neighbours in BlockCodingActivity.blockIcons
 * and exchanging their entries in BlockDragHandler.collisionMap. Most shared state lives in static
 * fields of BlockCodingActivity, and setIcon must run before any listener here fires, because it
 * creates the rail, icon layer, handle and delete button that the listeners use.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.fitstandmain.ApplicationManuziLAB;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Used by constructing it with an activity, calling setIcon with a type_number tag and giving it
 * its row in index. Until index is set, a drag cannot place its hint bars from blockYPositions or
 * compare its drop row.
 */
public class BlockIcon extends RelativeLayout {

    /**
     * Static, so one value is shared by every instance. It holds the raw Y where an empty cube's
     * rail was pressed and is compared on release, so only a press that moved less than 10 px
     * vertically counts as a tap.
     */
    private static float touchDownY;

    /**
     * Same object as this, so the inner listeners can read the outer view's tag without a
     * qualified this.
     */
    RelativeLayout self;
    /**
     * The rail the user sees and drags. createRail replaces it with a new view, and a drag moves
     * the old one into blockBoardLayout.
     */
    RelativeLayout railView;
    /**
     * Layer with the type's _d background, sized and placed like the rail. createRail builds it
     * once and leaves it GONE.
     */
    public RelativeLayout iconLayer;
    /**
     * Handle on the right edge used by ReorderTouchListener. It starts GONE, and after a reorder
     * ends it is shown for non-empty cubes and made INVISIBLE for empty ones.
     */
    RelativeLayout reorderHandle;
    Button deleteButton;
    /**
     * Letter at the bottom of the rail; updateLabel swaps it for a fresh TextView that carries the
     * text.
     */
    TextView label;
    /**
     * BlockViews placed in this cube's row. It stays null until setIcon meets an empty tag or a
     * drop creates it, and the reorder code reads it without a null check.
     */
    public ArrayList<BlockView> blocks;
    /**
     * Row of this cube in BlockCodingActivity.blockIcons and blockYPositions; -1 until assigned. A
     * reorder swap updates it in step with blockIcons.
     */
    public int index = -1;
    /**
     * Row under the finger when a reorder starts, from the same formula as targetRow.
     */
    public int targetIndex = -1;
    /**
     * Copy of this icon's collision rectangles, gathered from BlockDragHandler.collisionMap during
     * a reorder swap. On release it is written back under the icon's new index.
     */
    public HashMap<Integer, Rect> collisions;

    /**
     * Element built on the first drag-down while null and replaced by the element made at each
     * drop, so later drag-downs do not rebuild it.
     */
    BlockView newBlock;

    /**
     * The activity, kept apart from the view's context, which the constructor sets to the
     * application context.
     */
    Activity activity;
    /**
     * Flipped after each lighting element, so successive lighting blocks made here alternate
     * between off and on, starting with off.
     */
    boolean lightOn = false;
    /**
     * Set by setOverlapState. Once true, each drag-down gives the replacement rail a label and
     * reapplies the overlap images.
     */
    boolean labelVisible = false;
    /**
     * Tag exactly as passed to setIcon, before an empty tag is renumbered.
     */
    String iconName;
    /**
     * Refreshed from this view's tag in every drag event that passes the early returns, and passed
     * to makeElement as the new block's tag.
     */
    private String currentTag;
    /**
     * Tag whose part after the first underscore is turned into the label letter.
     */
    private String cubeName;

    /**
     * Position of the last element built by makeElement. originX is snapped down to a whole board
     * column, and a drop builds its collision rectangle from both values.
     */
    private int originX;
    private int originY;

    private ViewGroup parentLayout;
    /**
     * Distance from the touch point to the view's top-left corner. It is set on drag-down and
     * added to raw coordinates on every move.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Reference point for the 10 px movement test. A value of -1 marks the first move of a
     * gesture, which stores its own position, so the test always measures from where the drag
     * began rather than from the previous event.
     */
    private int lastX;
    private int lastY;
    /**
     * True until the first move past 10 px, which places the two hint bars once per drag.
     */
    boolean firstMove = true;
    /**
     * Milliseconds the finger must stay still before longPressTask runs.
     */
    int holdDelay = 1000;
    /**
     * Set by longPressTask and cleared at the end of a drop that reaches the count update.
     */
    boolean longPressed = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that built this
     * view. It schedules and cancels longPressTask.
     */
    Handler handler = new Handler();

    /**
     * Fires when the finger has stayed within 10 px for holdDelay. It hides the hint bars, marks
     * the long press, ends the gesture with a synthetic UP, hides the warn button and calls
     * setEditMode(View.VISIBLE, ...).
     */
    Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies of this task does not end this run, so the steps below still
            // execute while editing.
            if (BlockCodingActivity.editing)
                handler.removeCallbacks(this);

            // Hides the row hint bars that a drag move showed, since the press is turning into
            // edit mode.
            BlockCodingActivity.verticalHintingBoard.setVisibility(View.INVISIBLE);
            BlockCodingActivity.verticalHintingRealignment.setVisibility(View.INVISIBLE);

            longPressed = true; // 롱프레스 상태 설정

            // Sends a synthetic UP at (0, 0) through this view's dispatchTouchEvent before edit
            // mode opens.
            cancelTouch();

            // warnButton may be null, so it is checked before hiding.
            if (BlockCodingActivity.warnButton != null)
                BlockCodingActivity.warnButton.setVisibility(View.INVISIBLE);

            // Edit mode is entered last, after the press flag and the hints are settled.
            BlockCodingActivity.setEditMode(View.VISIBLE, getContext());
        }
    };

    /**
     * Row under the finger when a reorder starts, computed with the same expression as
     * targetIndex.
     */
    private int targetRow = 0;
    /**
     * Whether the current reorder gesture swapped this row with a neighbour. MOVE leaves it set
     * across events, and release uses it to decide whether to write collisions back.
     */
    private boolean swapped = false;

    /**
     * Only stores the activity. The children exist only after setIcon, and the view runs on the
     * application context rather than on the activity.
     */
    public BlockIcon(Activity activity) {
        super(activity.getApplicationContext());
        this.activity = activity;
        self = this;
    }

    /**
     * Builds a BlockView for tag at board coordinates left and top without adding it to any
     * layout. A width of -1 asks for the default size: one column, or two for angle and rotation.
     * The part of the tag before the first underscore picks the background, whether the block
     * resizes, and its info text.
     */
    private BlockView makeElement(String tag, int left, int top, int width) {
        MaunziLogger.logDebug("makeElementㄱㄱㄱㄱ");

        BlockView element = new BlockView(getContext());
        element.setTag(tag);
        element.blockHelper.setListener(BlockCodingActivity.blockSelectListener);

        // tag: 큐브타입_번호
        String cubeType = tag.toString().split("_")[0];
        // Marks the two-column types, angle and rotation, whose default width and collision
        // rectangle are doubled.
        boolean includeRotation = false;
        switch (cubeType) {
            case "cannon":
                element.layBlock.setBackgroundResource(R.drawable.key_cannon_e);
                element.blockHelper.canResize = false;
                // Cannon blocks keep a fixed size and show the single info value 1 on the cannon
                // info background.
                element.setInfo1(-1, "1");
                ((RelativeLayout) element.findViewById(R.id.lay_block_info_1)).setBackgroundResource(R.drawable.bg_block_info_cannon);
                break;
            case "rotation":
                element.layBlock.setBackgroundResource(R.drawable.key_rotation_e);
                element.blockHelper.canResize = false;
                element.setInfo1(-1, "0");
                ((RelativeLayout) element.findViewById(R.id.lay_block_info_1)).setBackgroundResource(R.drawable.bg_block_info_rotation_u);
                element.blockHelper.angleValue = "0";
                includeRotation = true;
                break;
            // turn shares sound's background, which is set on the element itself rather than on
            // layBlock.
            case "turn":
            case "sound":
                element.setBackgroundResource(R.drawable.key_sound_e);
                break;
            case "angle":
                element.layBlock.setBackgroundResource(R.drawable.key_angle_e);
                element.blockHelper.canResize = false;
                element.setInfo1(-1, "0");
                ((RelativeLayout) element.findViewById(R.id.lay_block_info_1)).setBackgroundResource(R.drawable.bg_block_info_angle);
                element.blockHelper.angleValue = "0";
                includeRotation = true;
                break;
            // Motor is the only type here that stays resizable, and it shows two info values, both
            // 0.
            case "motor":
                element.layBlock.setBackgroundResource(R.drawable.key_motor_e);
                element.blockHelper.canResize = true;
                element.setInfo2("0", "0");
                ((RelativeLayout) element.findViewById(R.id.lay_block_info_1)).setBackgroundResource(R.drawable.bg_block_info_motor_w);
                break;
            case "lighting":
                element.layBlock.setBackgroundResource(R.drawable.key_lighting_e);
                element.blockHelper.canResize = false;
                ((RelativeLayout) element.findViewById(R.id.lay_block_info_1)).setBackgroundResource(lightOn ? R.drawable.bg_block_info_lighting_on : R.drawable.bg_block_info_lighting_off);
                // Uses the current lightOn for the icon and background, then flips it, so the next
                // lighting element starts in the other state.
                element.setInfo1(lightOn ? R.drawable.icon_light_on_s : R.drawable.icon_light_display_n, "");
                element.blockHelper.lightOn = lightOn;
                lightOn = !lightOn;
                break;
        }

        // elementWidth starts at one column width. It is doubled only for two-column types and is the
        // size used when width is -1.
        int elementWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);
        int blockHeight = getResources().getDimensionPixelSize(R.dimen.board_block_height);
        int blockMargin = getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        int horizontalBlockMargin = getResources().getDimensionPixelSize(R.dimen.board_block_margin_h);

        // Equals the start value of elementWidth but is never doubled, so the column snap below
        // uses one column even for two-column types.
        int blockWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);

        Rect collisionRect;

        // Two-column types get a rectangle twice the column width; others use the passed width.
        if (includeRotation) {
            elementWidth *= 2;
            collisionRect = new Rect(left, top, left + elementWidth, originY);
        } else {
            collisionRect = new Rect(left, top, left + width, originY);
        }

        // Margins are taken from both sides of the width and added above and below the height. For
        // example, width 200 and margin 4 give an element 192 wide and blockHeight + 8 tall.
        if (width == -1) {
            element.setSize(elementWidth - 2 * blockMargin, blockHeight + blockMargin * 2);
        } else {
            element.setSize(width - 2 * blockMargin, blockHeight + blockMargin * 2);
        }

        // Integer division floors to a column start. With a column width of 100, a left of 250
        // gives 200 and a left of 99 gives 0; top is kept as passed.
        originX = left / blockWidth * blockWidth;
        originY = top;

        element.setPosition(originX, top);

        // The ghost outline and scale icon are added, hidden, only when the rectangle hits no
        // existing collision. They are sized from elementWidth, so a fixed width does not change
        // them.
        if (!BlockDragHandler.hasCollisionAt(collisionRect)) {
            element.blockHelper.ghostLayout.setBackgroundResource(R.drawable.roundbox_bg_line_w_block);
            RelativeLayout.LayoutParams ghostParam = new RelativeLayout.LayoutParams(elementWidth - 2 * blockMargin, blockHeight);
            ghostParam.addRule(CENTER_IN_PARENT);
            element.blockHelper.ghostLayout.setLayoutParams(ghostParam);
            element.addView(element.blockHelper.ghostLayout);
            element.blockHelper.ghostLayout.setVisibility(View.INVISIBLE);

            element.blockHelper.ghostIcon.setBackgroundResource(R.drawable.img_scale);
            RelativeLayout.LayoutParams ghostIconParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ghostIconParam.addRule(RelativeLayout.CENTER_VERTICAL);
            ghostIconParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            element.blockHelper.ghostIcon.setLayoutParams(ghostIconParam);
            element.addView(element.blockHelper.ghostIcon);
            element.blockHelper.ghostIcon.setVisibility(View.INVISIBLE);
        }

        return element;
    }

    /**
     * Builds an UP event whose down and event times are both now, at (0, 0) with no meta state. It
     * dispatches the event to this view and then recycles it, because obtain takes it from a
     * shared pool.
     */
    void cancelTouch() {
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        dispatchTouchEvent(motionEvent);
        motionEvent.recycle();
    }

    /**
     * Needs railView and cubeName to be set. It removes the old label from the rail and attaches a
     * new one whose text is a letter from the number after the first underscore. For example,
     * cubeName motor_2 gives 2 + 'A' = 'C', and a tag without a numeric second part makes the
     * index or parseInt throw.
     */
    public void updateLabel() {
        if (null != label) {
            label.setVisibility(View.GONE);
            railView.removeView(label);
        }
        label = new TextView(getContext());
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
        label.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        label.setId(R.id.tmpTextView);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.addRule(ALIGN_PARENT_BOTTOM);
        param.addRule(CENTER_HORIZONTAL);
        param.bottomMargin = 1;
        label.setLayoutParams(param);
        railView.addView(label);
        // The letter is the number offset from 'A', so 0 shows A and 25 shows Z.
        label.setText("" + ((char) (Integer.parseInt(cubeName.split("_")[1]) + 'A')));
    }

    /**
     * Resets the rail to the type's normal _n image and the icon layer to its _d image. For empty
     * it changes only the rail, and turn, sound and unknown types change nothing.
     */
    public void setCubeImage(String str_tag) {
        MaunziLogger.logDebug("setCubeImage, name:" + currentTag);
        // Only the part before the first underscore matters, so motor_0 and motor_3 get the same
        // images.
        String cubeType = str_tag.split("_")[0];
        switch (cubeType) {
            case "cannon":
                railView.setBackgroundResource(R.drawable.icon_cuberail_cannon_n);
                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_cannon_d);
                break;
            case "rotation":
                railView.setBackgroundResource(R.drawable.icon_cuberail_rotation_n);
                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_rotation_d);
                break;
            case "angle":
                railView.setBackgroundResource(R.drawable.icon_cuberail_angle_n);
                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_angle_d);
                break;
            case "empty":
                railView.setBackgroundResource(R.drawable.icon_cuberail_new);
                break;
            case "motor":
                railView.setBackgroundResource(R.drawable.icon_cuberail_motor_n);
                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_motor_d);
                break;
            case "lighting":
                railView.setBackgroundResource(R.drawable.icon_cuberail_lighting_n);
                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_lighting_d);
                break;
            default:
                break;

        }
    }


    /**
     * Builds this icon's children for tag and wires their listeners, adding the handle, rail, icon
     * layer and delete button in that order so that later children draw over earlier ones.
     * createRail inside it builds iconLayer only when the field is still null.
     */
    protected void setIcon(String tag) {
        // For an empty type, clears or creates the block list and numbers the cube by how many
        // empty or untagged children iconLayout holds. For example, two such children give
        // empty_2.
        if (tag.split("_")[0].equalsIgnoreCase("empty")) {
            if (blocks != null)
                blocks.clear();
            else
                blocks = new ArrayList<>();
            int emptyCubeCont = 0;
            for (int i = 0; i < BlockCodingActivity.iconLayout.getChildCount(); i++) {
                // Each child's tag is turned into a string, so every child of iconLayout needs a
                // non-null tag here.
                if (BlockCodingActivity.iconLayout.getChildAt(i).getTag().toString().equalsIgnoreCase("") || BlockCodingActivity.iconLayout.getChildAt(i).getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                    emptyCubeCont++;
                }
            }
            setTag(tag.split("_")[0] + "_" + String.format("%d", emptyCubeCont));
        } else
            setTag(tag);

        iconName = tag;
        reorderHandle = new RelativeLayout(getContext());
        // The handle is a square the size of the delete button, pinned right and centred
        // vertically, with the icon margin on both sides.
        LayoutParams rp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.btn_delete), getResources().getDimensionPixelSize(R.dimen.btn_delete));
        rp.addRule(ALIGN_PARENT_RIGHT);
        rp.addRule(CENTER_VERTICAL);
        rp.rightMargin = getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
        rp.leftMargin = getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
        reorderHandle.setLayoutParams(rp);
        reorderHandle.setVisibility(GONE);
        reorderHandle.setBackgroundResource(R.drawable.btn_reorder);
        reorderHandle.setOnTouchListener(new ReorderTouchListener());
        // Raised like the delete button: the edit-mode rail reaches under it and would take its touches.
        reorderHandle.setZ(1.2f);

        // Added first; the handle starts GONE.
        addView(reorderHandle);
        railView = createRail(tag, false);

        // 레일도 라벨 추가
        label = new TextView(getContext());
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
        label.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        // Shares the id tmpTextView with the labels made by updateLabel.
        label.setId(R.id.tmpTextView);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.addRule(ALIGN_PARENT_BOTTOM);
        param.addRule(CENTER_HORIZONTAL);
        param.bottomMargin = 1;
        label.setLayoutParams(param);
        railView.addView(label);

        addView(railView);
        // Added after the rail so that, when shown, it covers the rail exactly.
        addView(iconLayer);
        deleteButton = new Button(getContext());
        deleteButton.setBackgroundResource(R.drawable.btn_delete_project);
        // Raised above the rail layers so that views under it do not take its clicks.
        deleteButton.setZ(1.2f);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.btn_delete), getResources().getDimensionPixelSize(R.dimen.btn_delete));
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        deleteButton.setLayoutParams(params2);
        addView(deleteButton);
        // Hidden until edit mode shows it; its clicks open the delete alert.
        deleteButton.setVisibility(INVISIBLE);
        deleteButton.setOnClickListener(new DeleteClickListener());
    }

    /**
     * Recreates a saved block. value1 "true" or "false" marks a lighting block with value2 as its
     * text. value2 "-1" means a single value, and anything else is shown as two values.
     */
    public void addBlock(String tag, int left, int right, int top, int bottom, String value1, String value2) {
        MaunziLogger.logDebug("블럭 아이콘 블럭 addviewㄱㄱㄱㄱ" + String.format("name:%s, left:%d, right:%d, top:%d, bottom:%d, str_up:%s, str_down:%s",
                tag, left, right, top, bottom, value1, value2));
        // Width is right minus left, and bottom is only logged. The element then goes through the
        // same collision, delete-button and registration steps as a dropped block before it is
        // added to boardLayout.
        BlockView newblock = makeElement(tag, left, top, right - left);

        newblock.attachCollision();
        newblock.updateCollision();
        newblock.createDeleteButton();
        registerBlock(newblock);

        BlockCodingActivity.boardLayout.addView(newblock);
        // The lighting branch overrides whichever state makeElement took from lightOn; for
        // example, value1 false sets the off background and the display icon. value2 is stored as
        // hsl.
        if (value1.equals("true") || value1.equals("false")) {
            ((RelativeLayout) newblock.findViewById(R.id.lay_block_info_1)).setBackgroundResource(value1.equals("false") ? R.drawable.bg_block_info_lighting_off : R.drawable.bg_block_info_lighting_on);
            newblock.setInfo1(value1.equals("false") ? R.drawable.icon_light_display_n : R.drawable.icon_light_on_s, "");
            newblock.blockHelper.lightOn = Boolean.parseBoolean(value1);
            newblock.blockHelper.hsl = value2;
        } else if (value2.equals("-1")) {
            newblock.setInfo1(-1, value1);
        } else {
            newblock.setInfo2(value1, value2);
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    RelativeLayout createRail(String tag, boolean iconized) {
        setTag(tag);
        if (!iconized) {
            int margin = getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
            int rw = getResources().getDimensionPixelSize(R.dimen.icon_rail_width);
            int rh = getResources().getDimensionPixelSize(R.dimen.icon_rail_height);

            railView = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(rw, rh);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            param.setMargins(margin, margin, margin, margin);
            railView.setLayoutParams(param);
            railView.setGravity(RelativeLayout.CENTER_IN_PARENT);
            // Only the exact tag empty gets no listener here. Any empty_N tag gets
            // DragTouchListener, which the empty case below replaces.
            railView.setOnTouchListener(tag.equals("empty") ? null : new DragTouchListener());
        } else {
            railView.setOnTouchListener(new DragTouchListener());
            railView.setOnClickListener(null);
        }

        // iconLayer is built once and kept across rail rebuilds, and each call hides it.
        if (iconLayer == null)
            iconLayer = createIconLayer(tag);
        iconLayer.setVisibility(GONE);

        String cubeType = tag.split("_")[0];
        switch (cubeType) {
            case "cannon":
                railView.setBackgroundResource(R.drawable.icon_cuberail_cannon_n);

                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_cannon_d);
                break;
            case "rotation":
                railView.setBackgroundResource(R.drawable.icon_cuberail_rotation_n);

                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_rotation_d);
                break;
            case "turn":
                railView.setBackgroundResource(R.drawable.icon_ratate);
                break;
            case "angle":
                railView.setBackgroundResource(R.drawable.icon_cuberail_angle_n);

                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_angle_d);
                break;
            case "empty":
                railView.setBackgroundResource(R.drawable.icon_cuberail_new);
                // DOWN and MOVE return true so the rail keeps receiving the gesture. Only a
                // release within 10 px of the press, measured vertically, counts as a tap.
                railView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                touchDownY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                break;
                            case MotionEvent.ACTION_UP:
                                // For example, a press at raw Y 500 and a release at 507 is a tap,
                                // while a release at 512 does nothing but return false.
                                if (Math.abs(touchDownY - event.getRawY()) < 10) {
                                    // Taps are ignored in edit mode. The break still returns
                                    // true, so the event is consumed.
                                    if (BlockCodingActivity.editMode)
                                        break;
                                    MaunziLogger.logDebug("BlockIcon getImage에서..");


                                    // While the add-cube sheet is hidden, the tap records this
                                    // empty cube as selectedCubeTag and shows the sheet; otherwise
                                    // it hides the sheet.
                                    if (BlockCodingActivity.tempCubesSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                        BlockCodingActivity.instance.refreshAddButtons();
                                        BlockCodingActivity.showTempCubes();

                                        BlockCodingActivity.selectedCubeTag = getTag().toString();
                                    } else {
                                        BlockCodingActivity.hideTempCubes();
                                    }
                                }
                                // Outside edit mode, a release returns false whether or not it was
                                // a tap.
                                return false;
                            default:
                                return false;
                        }
                        return true;
                    }
                });
                break;
            case "motor":
                railView.setBackgroundResource(R.drawable.icon_cuberail_motor_n);

                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_motor_d);
                break;
            case "sound":
                railView.setBackgroundResource(R.drawable.icon_sound);
                break;
            case "lighting":
                railView.setBackgroundResource(R.drawable.icon_cuberail_lighting_n);

                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_lighting_d);
                break;
            default:
                break;

        }
        return railView;
    }

    /**
     * Replaces the iconLayer field with a new layer of the same size and margins as the rail, and
     * returns it.
     */
    RelativeLayout createIconLayer(String tagName) {
        iconLayer = new RelativeLayout(getContext());
        int margin = getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
        int rw = getResources().getDimensionPixelSize(R.dimen.icon_rail_width);
        int rh = getResources().getDimensionPixelSize(R.dimen.icon_rail_height);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(rw, rh);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        param.setMargins(margin, margin, margin, margin);
        iconLayer.setLayoutParams(param);
        iconLayer.setGravity(RelativeLayout.CENTER_IN_PARENT);
        return iconLayer;
    }

    // 레일을 _t 이미지로 바꾸고 라벨을 다시 붙임
    void setOverlapState(String tag) {
        labelVisible = true;
        String cubeType = tag.split("_")[0];
        switch (cubeType) {
            case "cannon":
                railView.setBackgroundResource(R.drawable.icon_cuberail_cannon_t);
                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_cannon_d);
                break;
            case "rotation":
                railView.setBackgroundResource(R.drawable.icon_cuberail_rotation_t);
                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_rotation_d);
                break;
            case "turn":
                railView.setBackgroundResource(R.drawable.icon_ratate);
                break;
            case "angle":
                railView.setBackgroundResource(R.drawable.icon_cuberail_angle_t);
                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_angle_d);
                break;
            case "empty":
                railView.setBackgroundResource(R.drawable.icon_cuberail_new);
                // The touch listener is removed so that the click listener below handles taps on
                // the empty rail.
                railView.setOnTouchListener(null);
                railView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MaunziLogger.logDebug("BlockIcon getImageOverlap에서");
                        if (BlockCodingActivity.tempCubesSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                            BlockCodingActivity.instance.refreshAddButtons();
                            BlockCodingActivity.selectedCubeTag = view.getTag().toString();
                            MaunziLogger.logDebug("터치한 empty tag:" + BlockCodingActivity.selectedCubeTag);
                            BlockCodingActivity.showTempCubes();
                        } else {
                            BlockCodingActivity.hideTempCubes();
                        }
                        // Board touches are locked whether this click showed the sheet or hid it.
                        BlockCodingActivity.setBoardTouchLocked(true);
                        // fullScroll first moves to the bottom, and the delayed step then shifts
                        // the view further by the sheet container's height.
                        BlockCodingActivity.verticalScroll.fullScroll(View.FOCUS_DOWN);
                        // The scroll happens 50 ms later and reads tempCubesContainer's height at that
                        // moment, shifting the view down by that height and hiding the guide.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FrameLayout scroll = BlockCodingActivity.verticalScroll;
                                scroll.setScrollY(scroll.getScrollY() + BlockCodingActivity.tempCubesContainer.getHeight());
                                BlockCodingActivity.railListInfoLayout.setVisibility(View.GONE);
                            }
                        }, 50);
                    }
                });
                break;
            case "motor":
                railView.setBackgroundResource(R.drawable.icon_cuberail_motor_t);
                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_motor_d);
                break;
            case "sound":
                railView.setBackgroundResource(R.drawable.icon_sound);
                break;
            case "lighting":
                railView.setBackgroundResource(R.drawable.icon_cuberail_lighting_t);
                iconLayer.setBackgroundResource(R.drawable.icon_cuberail_lighting_d);
                break;
            default:
                break;
        }
        cubeName = tag;
        updateLabel();
    }

    /**
     * Records this cube's full tag in lastTag and shows a delete alert with the type name. Nothing
     * happens while an alert is visible.
     */
    private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (BlockCodingActivity.isAlertHidden()) {
                String cubeName = getTag().toString().split("_")[0];
                int blockCount = 0;

                // Counts board children whose tag equals this cube's tag. The count only
                // chooses between the "has blocks" and "no blocks" subtitles.
                for (int i = 0; i < BlockCodingActivity.boardLayout.getChildCount(); i++) {
                    if (getTag().equals(BlockCodingActivity.boardLayout.getChildAt(i).getTag()))
                        blockCount++;
                }

                BlockCodingActivity.lastTag = getTag().toString();

                // The title gets only the type; for example, motor_2 shows motor.
                String str = String.format(getResources().getString(R.string.alert_delete_title_cube_name), cubeName);
                BlockCodingActivity.showDeleteAlert(R.drawable.icon_delete, str, blockCount != 0 ? getContext().getString(R.string.alert_delete_sutitle_cube_name_block_have) : getContext().getString(R.string.alert_delete_sutitle_cube_name_block_none), ContextCompat.getColor(getContext(), R.color.alert_deletealte), true);
                // Shows the first two alert buttons and removes the third.
                BlockCodingActivity.alertView.setButtonVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
                BlockCodingActivity.alertView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Drags the rail out of the cube column onto the board. DOWN puts a fresh rail into the column
     * and lifts the dragged one into blockBoardLayout, MOVE follows the finger, UP tries to place
     * a block in the cube's own row, and CANCEL discards the dragged rail.
     */
    private class DragTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // 비주얼코딩 아닌것
            if (BlockCodingActivity.playState != 2) {
                // In any playState other than 2, every event shows an edit warning. About 1.5 s
                // after the touch goes down it clicks deleteAllButton, clears the alert and shows
                // the action bar again.
                BlockCodingActivity.showDeleteAlert(R.drawable.icon_warn, getContext().getString(R.string.alert_playing_edit_title), getContext().getString(R.string.alert_playing_edit_subtitle), ContextCompat.getColor(getContext(), R.color.alert_exclamation), true);
                BlockCodingActivity.alertView.setButtonVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                BlockCodingActivity.alertView.setVisibility(View.VISIBLE);

                BlockCodingActivity.actionBar.hide();
                Handler handler = new Handler();
                // Only a DOWN schedules the delayed reset, so one gesture posts it once even
                // though MOVE and UP repeat the alert.
                if (event.getAction() == MotionEvent.ACTION_DOWN) handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BlockCodingActivity.deleteAllButton.performClick();
                        BlockCodingActivity.showDeleteAlert(R.drawable.icon_warn, "", "", 0, false);
                        BlockCodingActivity.actionBar.show();
                        BlockCodingActivity.alertView.setVisibility(View.GONE);
                    }
                }, 1500);
                return true;
            }

            // In edit mode or while editing, touches are swallowed and no drag starts.
            if (BlockCodingActivity.editMode) return true;
            if (BlockCodingActivity.editing) return true;

            // While the add-cube sheet is hidden, the drag continues (an empty cube's touch also
            // shows the sheet); otherwise the sheet closes and the touch is consumed.
            if (BlockCodingActivity.tempCubesSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                if (getTag().toString().split("_")[0].equalsIgnoreCase("empty"))
                    BlockCodingActivity.showTempCubes();
            } else {
                // Closing the sheet also shows the app bar and unlocks board touches.
                BlockCodingActivity.appBar.setVisibility(View.VISIBLE);
                BlockCodingActivity.setBoardTouchLocked(false);
                BlockCodingActivity.hideTempCubes();
                return true;
            }

            // Read before the switch, so every case places blocks under this cube's current tag.
            currentTag = (String) self.getTag();
            BlockCodingActivity.appBar.getHeight();

            // A negative app bar Y means the bar is scrolled off, and MOVE then shifts the rail
            // down by the bar's height.
            float yTop = BlockCodingActivity.appBar.getY();
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    MaunziLogger.logDebug(String.format("BlockIcon 터치다운: X:%f, Y:%f", view.getX(), view.getY()) + ", " + self.getTag().toString());

                    // The dragged rail leaves the column, and a new rail takes its place so the
                    // cube stays visible there. The parent is told not to intercept the gesture.
                    parentLayout = (ViewGroup) view.getParent();
                    parentLayout.requestDisallowInterceptTouchEvent(true);
                    parentLayout.removeView(view);

                    // createRail rebuilds railView, so the field now points at the new rail, while
                    // view is still the dragged one.
                    RelativeLayout newRail = createRail(String.valueOf(getTag()), false);
                    // 코드블럭에 있는 레일에 라벨 그대로 추가된 라벨 생성
                    if (labelVisible) {
                        label = new TextView(getContext());
                        label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
                        label.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        param.addRule(ALIGN_PARENT_BOTTOM);
                        param.addRule(CENTER_HORIZONTAL);
                        param.bottomMargin = 1;
                        label.setLayoutParams(param);
                        newRail.addView(label);
                        setOverlapState(currentTag);
                    }
                    parentLayout.addView(newRail);

                    // Shows the dot guide during the drag unless the hint has already been shown.
                    if (!BlockCodingActivity.hintShown) BlockCodingActivity.dotLayout.setVisibility(View.VISIBLE);
                    BlockCodingActivity.blockBoardLayout.addView(view);

                    // The offset is the view's position minus the touch point inside it, e.g.
                    // view X 200 touched at 30 gives 170, so raw X 400 places the view at 570.
                    // It is taken on every drag: the reorder handle's drag also sets dragOffsetY.
                    dragOffsetX = (int) view.getX() - (int) event.getX();
                    dragOffsetY = (int) view.getY() - (int) event.getY();
                    // Built once per icon at the negated offset as a preview element; later drags
                    // reuse it.
                    if (newBlock == null) {
                        newBlock = makeElement(currentTag, -dragOffsetX, -dragOffsetY, -1);
                    }

                    // -1 flags the first MOVE of the new gesture, including the one that DOWN
                    // falls into.
                    lastX = -1;
                    lastY = -1;
                    firstMove = true;
                    // Starts the long-press timer; a move past 10 px or any release cancels it.
                    handler.postDelayed(longPressTask, holdDelay);
                    // 이어서 ACTION_MOVE 처리로 위치를 맞춤

                case MotionEvent.ACTION_MOVE:
                    // Raw screen coordinates plus the offset keep the grab point under the finger.
                    // For example, raw X 400 with offset 170 puts the view at 570.
                    int newX = (int) event.getRawX() + dragOffsetX;
                    int newY = (int) event.getRawY() + dragOffsetY;

                    if (lastX == -1) {
                        lastX = newX;
                        lastY = newY;
                    }

                    // The finger must leave a 10 px box around the first position before the hints
                    // show and the long press is cancelled.
                    if (lastX - newX > 10 || lastX - newX < -10 || lastY - newY > 10 || lastY - newY < -10) {
                        handler.removeCallbacks(longPressTask);

                        if (firstMove) {
                            // For example, with an icon margin of 5 the bars sit 12 px above the
                            // row's stored Y, covering the rail and its margins.
                            int heightMarginA = 2 + 2 * view.getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
                            MaunziLogger.logDebug(String.format("가로힌팅 보여줌 BlockIcon Move이벤트 heightMarginA:%d", heightMarginA));
                            BlockCodingActivity.verticalHintingBoard.setVisibility(VISIBLE);
                            // Uses index to look up this row's Y, so index must already hold a
                            // valid row.
                            BlockCodingActivity.verticalHintingBoard.setY(BlockCodingActivity.blockYPositions[index] - heightMarginA);

                            BlockCodingActivity.verticalHintingRealignment.setVisibility(VISIBLE);
                            BlockCodingActivity.verticalHintingRealignment.setY(BlockCodingActivity.blockYPositions[index] - heightMarginA);

                            firstMove = false;
                        }
                    }

                    // Centres the view vertically on the finger using this icon's height, and adds
                    // the app bar height back when the bar is off screen.
                    view.setY((yTop < 0) ? (newY - getHeight() / 2 + BlockCodingActivity.appBar.getHeight()) : (newY - getHeight() / 2));

                    view.setX(newX);
                    break;

                case MotionEvent.ACTION_UP:
                    MaunziLogger.logDebug("블럭 아이콘 터치 업");
                    handler.removeCallbacks(longPressTask); // 타이머 중지

                    if (!BlockCodingActivity.hintShown) BlockCodingActivity.dotLayout.setVisibility(View.INVISIBLE);

                    BlockCodingActivity.verticalHintingBoard.setVisibility(View.INVISIBLE);
                    BlockCodingActivity.verticalHintingRealignment.setVisibility(View.INVISIBLE);

                    // The scroll offsets turn the dropped view's screen position into board
                    // coordinates.
                    int scrollX = BlockCodingActivity.horizontalScroll.getScrollX();
                    int scrollY = BlockCodingActivity.verticalScroll.getScrollY();
                    int layH = getResources().getDimensionPixelSize(R.dimen.lay_show_time);

                    parentLayout.requestDisallowInterceptTouchEvent(false);
                    // The dragged rail leaves the board layer before placement, while the fresh
                    // rail from DOWN stays in the column.
                    BlockCodingActivity.blockBoardLayout.removeView(view);

                    // The row is found from the board Y: vertical scroll plus the view's Y, minus
                    // the lay_show_time height.
                    int target = BlockDragHandler.getIndexForHeight(scrollY + view.getY() - layH);
                    int railH = view.getResources().getDimensionPixelSize(R.dimen.icon_rail_height);
                    // Top of the target row. For example, railH 60 and an icon margin of 5 at row
                    // 3 give 3 × 70 = 210.
                    int floor = railH * target + view.getResources().getDimensionPixelSize(R.dimen.iv_block_icon) * target * 2;
                    // A drop in any other row places nothing and returns before the count update
                    // and the long-press reset.
                    if (index != target)
                        return true;

                    int blockW = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                    // End (in columns) of the board column under the drop point, counting the
                    // horizontal scroll and leaving out the icon column.
                    int dropEndColumn = (scrollX + (int) view.getX() - parentLayout.getWidth()) / blockW + 1;

                    // Placement requires the rail to be dragged past the icon column's right edge
                    // and the block to end by column 30; angle and rotation take one more column.
                    String dropType = getTag().toString().split("_")[0];
                    // For example, with column width 100, no scroll, parent width 200 and drop X
                    // 520, dropEndColumn is 320 / 100 + 1 = 4, and a rotation ends at 5, which is
                    // within 30.
                    int blockEnd = dropEndColumn + (dropType.equalsIgnoreCase("angle") || dropType.equalsIgnoreCase("rotation") ? 1 : 0);
                    if (view.getX() > parentLayout.getWidth() && blockEnd <= 30) {
                        // The block's left is the drop X in board terms. For example, X 520 with
                        // scroll 0 and parent width 200 gives 320, which makeElement snaps to 300
                        // and places at the row's floor.
                        newBlock = makeElement(currentTag, (int) view.getX() + scrollX - parentLayout.getWidth(), floor, -1);
                        Rect collisionRect;
                        String blockTag = getTag().toString().split("_")[0];

                        // The check uses originX and originY as makeElement just set them. The
                        // rectangle is two columns wide for angle and rotation, and otherwise a
                        // railH square.
                        if ((blockTag.equalsIgnoreCase("angle") ||
                                blockTag.equalsIgnoreCase("rotation"))) {
                            MaunziLogger.logDebug("앵글or로테");
                            int width = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                            collisionRect = new Rect(originX, originY, originX + width * 2, originY + railH);
                        } else {
                            MaunziLogger.logDebug("앵글or로테 아님");
                            collisionRect = new Rect(originX, originY, originX + railH, originY + railH);
                        }

                        // The loop below only logs each row's collision count.
                        final String info = String.format("collisions.size:%d", BlockDragHandler.collisionMap.size());
                        MaunziLogger.logDebug(info);
                        for (int keyName : BlockDragHandler.collisionMap.keySet()) {
                            HashMap<Integer, Rect> tempCollisions = BlockDragHandler.collisionMap.get(keyName);

                            String debugStr;
                            if (tempCollisions != null) {
                                MaunziLogger.logDebug(String.format("keyName:%d ", keyName));
                                debugStr = String.format("size:%d", tempCollisions.size());
                            } else {
                                debugStr = "collisions.get 널";
                            }
                            MaunziLogger.logDebug(debugStr);
                        }

                        // A free rectangle keeps the block: its collisions are attached, a delete
                        // button is added, the view is placed on boardLayout and recorded in the
                        // matching icon's blocks.
                        if (!BlockDragHandler.hasCollisionAt(collisionRect)) {
                            MaunziLogger.logDebug("충돌 미발생 블럭 생성 ㄱㄱㄱㄱ");
                            newBlock.attachCollision();
                            newBlock.updateCollision();
                            newBlock.createDeleteButton();
                            if (blocks == null)
                                blocks = new ArrayList<>();

                            BlockCodingActivity.boardLayout.addView(newBlock);
                            registerBlock(newBlock);

                            // The warning flags are recomputed with the new block's tag before
                            // being read.
                            BlockCodingActivity.updateWarningFlags(newBlock.getTag().toString(), "");

                            boolean[] warningFlags = BlockCodingActivity.warningFlags;
                            // With flag 2 the block is taken off the board again; detaching it
                            // removes its collision rect. Both returns skip updateCubeCounts and
                            // the longPressed reset below; flag 1 keeps the block and its time.
                            if (warningFlags[2]) {
                                BlockCodingActivity.boardLayout.removeViewInLayout(newBlock);
                                blocks.remove(newBlock);
                                BlockCodingActivity.showWarnMessage();
                                return false;
                            }

                            // Each column is one second of the timeline and the time runs to the
                            // block's end, e.g. a drop at board column 7 (from 0) gives 8000 ms.
                            int endMs = dropEndColumn * 1000;
                            // The duration only grows; a drop that ends before the current
                            // duration leaves it unchanged.
                            if (ProgressSurfaceView.duration <= endMs) {
                                ProgressSurfaceView.duration = endMs;

                                // Two-column types add one more second, e.g. a rotation at column
                                // 7 gives 9000 ms and the label reads "9s".
                                if (getTag().toString().split("_")[0].equalsIgnoreCase("rotation") ||
                                        getTag().toString().split("_")[0].equalsIgnoreCase("angle"))
                                    ProgressSurfaceView.duration += 1000;
                            }

                            // The label shows whole seconds; for example, 9000 ms shows 9s. The
                            // leading plus only applies unary plus to the number.
                            BlockCodingActivity.timeText.setText(+ProgressSurfaceView.duration / 1000 + "s");
                            BlockCodingActivity.playConfirmButton.setVisibility(View.VISIBLE);
                            // Flag 1 keeps the block and the new duration but returns before the
                            // count update.
                            if (warningFlags[1]) {
                                BlockCodingActivity.showWarnMessage();
                                return false;
                            }
                        } else {
                            MaunziLogger.logDebug("충돌발생 블럭생성 안함");
                        }
                    }

                    // Reached after a drop left of the board, past column 30 or onto an occupied
                    // spot, or after a placed block with no warning.
                    BlockCodingActivity.updateCubeCounts();
                    if (BlockCodingActivity.blockCount > 0) BlockCodingActivity.appBar.setVisibility(View.VISIBLE);

                    longPressed = false; // 상태 초기화
                    break;

                // Cancel ends the drag without placement: the dragged rail leaves the board layer,
                // and timers, the intercept lock, counts and hint bars are reset.
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPressTask);
                    // Unlike UP, no block is placed and the long-press flag is left as it is.
                    BlockCodingActivity.blockBoardLayout.removeView(view);
                    if (!BlockCodingActivity.hintShown) BlockCodingActivity.dotLayout.setVisibility(View.INVISIBLE);
                    parentLayout.requestDisallowInterceptTouchEvent(false);

                    BlockCodingActivity.updateCubeCounts();

                    if (BlockCodingActivity.blockCount > 0) {
                        BlockCodingActivity.appBar.setVisibility(View.VISIBLE);
                        MaunziLogger.logDebug("666666666666666666666");
                    }

                    BlockCodingActivity.verticalHintingBoard.setVisibility(View.INVISIBLE);
                    BlockCodingActivity.verticalHintingRealignment.setVisibility(View.INVISIBLE);
                    break;
            }

            return true;
        }
    }

    /**
     * Moves the whole row in edit mode. DOWN freezes the scroll containers and raises this row,
     * and MOVE follows the finger and swaps with a neighbour once the row is more than 7/10 of its
     * height from its stored Y. UP or CANCEL unfreezes the containers, stores the collisions and
     * snaps every row back to its stored Y.
     */
    private class ReorderTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only active in edit mode; otherwise the event falls through to other handlers.
            if (!BlockCodingActivity.editMode)
                return false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The row comes from raw Y plus the vertical scroll, minus the action bar
                    // height, the previous dragOffsetY, a 60 dp allowance and half the handle's
                    // height, plus the board layer's negated Y. dragOffsetY is updated only after
                    // this.
                    targetIndex = BlockDragHandler.getIndexForHeight(
                            (int) event.getRawY() + BlockCodingActivity.verticalScroll.getScrollY() - BlockCodingActivity.actionBar.getHeight() -
                                    dragOffsetY - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics()) - view.getHeight() / 2 + (int) (BlockCodingActivity.blockBoardLayout.getY() * -1f));

                    targetRow = BlockDragHandler.getIndexForHeight(
                            (int) event.getRawY() + BlockCodingActivity.verticalScroll.getScrollY() - BlockCodingActivity.actionBar.getHeight() -
                                    dragOffsetY - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics()) - view.getHeight() / 2 + (int) (BlockCodingActivity.blockBoardLayout.getY() * -1f));

                    // Listeners that always return true consume touches on the three scroll
                    // containers, so none of them scrolls while a row is dragged. Release replaces
                    // them with listeners that return false.
                    BlockCodingActivity.horizontalScroll.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    BlockCodingActivity.verticalScroll.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    BlockCodingActivity.listButtonsScroll.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    // The icon column is also told not to intercept, so the handle keeps the whole
                    // gesture.
                    BlockCodingActivity.iconLayout.requestDisallowInterceptTouchEvent(true);

                    dragOffsetY = (int) view.getY() - (int) event.getY();
                    // This row's icon and blocks move to Z 100 so they draw over the others while
                    // dragged. Every other row drops to Z 2 and loses its handle and clickability
                    // for the gesture, and the raised icon needs a non-null blocks list.
                    for (int i = 0; i < BlockCodingActivity.blockIcons.size(); i++) {
                        BlockIcon iconT = BlockCodingActivity.blockIcons.get(i);
                        if (index == iconT.index) {
                            iconT.setZ(100f);
                            for (int j = 0; j < iconT.blocks.size(); j++)
                                iconT.blocks.get(j).setZ(100f);
                        } else {
                            iconT.setZ(2f);
                            BlockIcon icon = BlockCodingActivity.blockIcons.get(i);
                            icon.reorderHandle.setVisibility(GONE);
                            icon.setClickable(false);
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    BlockCodingActivity.verticalScroll.setSmoothScrollingEnabled(false);

                    int heightMarginB = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics());
                    // Same board-row Y as on DOWN, now using this gesture's dragOffsetY.
                    int newY = (int) event.getRawY() + BlockCodingActivity.verticalScroll.getScrollY() - BlockCodingActivity.actionBar.getHeight() - dragOffsetY - heightMarginB - view.getHeight() / 2 + (int) (BlockCodingActivity.blockBoardLayout.getY() * -1f);
                    // Lowest Y the row can take on screen: the screen height minus the bars, the
                    // offset and the handle height, moved into scroll coordinates.
                    int newY_MAX = ApplicationManuziLAB.application.getScreenHeight() - BlockCodingActivity.actionBar.getHeight() - dragOffsetY - heightMarginB - view.getHeight() + BlockCodingActivity.verticalScroll.getScrollY();

                    // A newY of 0 or less leaves the row where it is.
                    if (newY > 0) {
                        // 자동스크롤
                        if (BlockCodingActivity.verticalScroll.getScrollY() >= newY)
                            BlockCodingActivity.verticalScroll.setScrollY(newY - 10);
                        else if (newY + 30 >= newY_MAX)
                            // 아래쪽 끝에 가까우면 스크롤을 내림
                            BlockCodingActivity.verticalScroll.setScrollY(BlockCodingActivity.verticalScroll.getScrollY() + 50);

                        // After any swap, blockIcons.get(index) is still this icon, because the
                        // swap code updates blockIcons and index together.
                        BlockIcon cubeIconT = BlockCodingActivity.blockIcons.get(index);
                        cubeIconT.setY(newY);
                        for (int j = 0; j < blocks.size(); j++)
                            blocks.get(j).setY(newY);

                        float originY = BlockCodingActivity.blockYPositions[index];
                        float currentY = BlockCodingActivity.blockIcons.get(index).getY();

                        // 움직임 처리.
                        float spaceBetween = (BlockCodingActivity.blockIcons.get(index).getHeight() / 10) * 7;
                        if (Math.abs(originY - currentY) > spaceBetween) {
                            if (currentY > originY) {
                                // 아래로 이동하는 경우: 바로 아래 큐브와 자리를 바꿈
                                int row = index;
                                // Rows are treated as 0 to 7 here, so the last row cannot move
                                // down.
                                if (row >= 7)
                                    return true;

                                // The first pass has index equal to row and only advances row, so
                                // the swap happens on the second pass with the row just below.
                                while (true) {
                                    if (8 <= index)
                                        return true;
                                    MaunziLogger.logDebug("action move 아래로 이동");
                                    if (index != row) {
                                        BlockIcon iconB = BlockCodingActivity.blockIcons.get(index);
                                        // 아래에 있는 큐브
                                        BlockIcon iconA = BlockCodingActivity.blockIcons.get(index + 1);

                                        // 아래 큐브와 그 블록들을 내 원위치로 이동
                                        iconA.setY(BlockCodingActivity.blockYPositions[index]);
                                        for (int j = 0; j < iconA.blocks.size(); j++)
                                            iconA.blocks.get(j).setY(BlockCodingActivity.blockYPositions[index]);

                                        // The neighbour's collision map object is taken from
                                        // collisionMap, so the merge below writes into the same
                                        // map it came from.
                                        iconA.collisions = BlockDragHandler.collisionMap.get(iconA.index);

                                        if (iconB.collisions == null) {
                                            iconB.collisions = new HashMap<>();
                                        }
                                        // This icon gathers its own entries into its collisions
                                        // copy, keeping any entries from earlier swaps in the same
                                        // gesture.
                                        for (int collisionKey : BlockDragHandler.collisionMap.keySet()) {
                                            HashMap<Integer, Rect> collisions = BlockDragHandler.collisionMap.get(collisionKey);
                                            if (iconB.index == collisionKey && collisions != null) {
                                                for (int rawCollisionKey : collisions.keySet()) {
                                                    MaunziLogger.logDebug("sel myCollisionsSwapTemp에 put" + String.format("%d", collisionKey));
                                                    iconB.collisions.put(rawCollisionKey, collisions.get(rawCollisionKey));
                                                }
                                            } else if (iconA.index == collisionKey && collisions != null) {
                                                for (int rawCollisionKey : collisions.keySet()) {
                                                    MaunziLogger.logDebug("swap myCollisionsSwapTemp에 put" + String.format("%d", collisionKey));
                                                    iconA.collisions.put(rawCollisionKey, collisions.get(rawCollisionKey));
                                                }
                                            }
                                        }
                                        // Both slots are cleared, and this icon's old slot gets
                                        // the neighbour's rectangles. This icon's own rectangles
                                        // wait in its collisions field until release.
                                        BlockDragHandler.collisionMap.remove(iconB.index);
                                        BlockDragHandler.collisionMap.remove(iconA.index);
                                        BlockDragHandler.collisionMap.put(iconB.index, iconA.collisions);
                                        String collisionSwap2 = (iconA.collisions != null) ? ("=========swap cube " + iconA.getTag().toString() + " collsions size:" + String.format("%d", iconA.collisions.size())) : ("=========swap cube " + iconA.getTag().toString() + "collsions 가 널");
                                        MaunziLogger.logDebug(collisionSwap2);

                                        // blockIcons and both index fields are updated together, so
                                        // blockIcons.get(i).index == i holds after the swap.
                                        iconA.index = index;
                                        // For example, when row 2 is dragged down, the row 3 icon
                                        // becomes blockIcons[2] with index 2 and this icon becomes
                                        // blockIcons[3] with index 3.
                                        BlockCodingActivity.blockIcons.set(index, iconA);
                                        index = index + 1;
                                        BlockCodingActivity.blockIcons.set(index, iconB);
                                        // Stays set across MOVE events, because MOVE returns
                                        // before the reset at the end of onTouch.
                                        swapped = true;
                                        break;
                                    }
                                    row++;
                                }
                            } else if (originY > currentY) {
                                MaunziLogger.logDebug("action move 위로 이동");
                                // 위로 이동하는 경우: 바로 위 큐브와 자리를 바꿈
                                if (originY == 0)
                                    return true;

                                int row = index;
                                // As in the downward case, the first pass only steps row, and the
                                // second pass swaps with the row just above.
                                while (true) {
                                    if (index < 0)
                                        return true;
                                    if (index != row) {
                                        BlockIcon iconB = BlockCodingActivity.blockIcons.get(index);
                                        // 위에 있는 큐브
                                        BlockIcon iconA = BlockCodingActivity.blockIcons.get(index - 1);

                                        // 위 큐브와 그 블록들을 내 원위치로 이동
                                        iconA.setY(BlockCodingActivity.blockYPositions[index]);
                                        for (int j = 0; j < iconA.blocks.size(); j++)
                                            iconA.blocks.get(j).setY(BlockCodingActivity.blockYPositions[index]);

                                        iconA.collisions = BlockDragHandler.collisionMap.get(iconA.index);

                                        if (iconB.collisions == null) {
                                            iconB.collisions = new HashMap<>();
                                        }
                                        for (int collisionKey : BlockDragHandler.collisionMap.keySet()) {
                                            HashMap<Integer, Rect> collisions = BlockDragHandler.collisionMap.get(collisionKey);
                                            if (iconB.index == collisionKey && collisions != null) {
                                                for (int rawCollisionKey : collisions.keySet()) {
                                                    MaunziLogger.logDebug("sel myCollisionsSwapTemp에 put" + String.format("%d", collisionKey));
                                                    iconB.collisions.put(rawCollisionKey, collisions.get(rawCollisionKey));
                                                }
                                            } else if (iconA.index == collisionKey && collisions != null) {
                                                for (int rawCollisionKey : collisions.keySet()) {
                                                    MaunziLogger.logDebug("swap myCollisionsSwapTemp에 put" + String.format("%d", collisionKey));
                                                    iconA.collisions.put(rawCollisionKey, collisions.get(rawCollisionKey));
                                                }
                                            }
                                        }
                                        // Same exchange as in the downward case: this icon's old
                                        // slot gets the neighbour's rectangles.
                                        BlockDragHandler.collisionMap.remove(iconB.index);
                                        BlockDragHandler.collisionMap.remove(iconA.index);
                                        BlockDragHandler.collisionMap.put(iconB.index, iconA.collisions);

                                        iconA.index = index;
                                        BlockCodingActivity.blockIcons.set(index, iconA);
                                        // For example, when row 4 is dragged up, the row 3 icon
                                        // becomes blockIcons[4] and this icon becomes
                                        // blockIcons[3].
                                        index = index - 1;
                                        BlockCodingActivity.blockIcons.set(index, iconB);
                                        swapped = true;
                                        break;
                                    }
                                    row--;
                                }
                            } else {
                                return true;
                            }
                        }
                    }
                    // MOVE consumes the event whether or not the row moved.
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // CANCEL also logs and turns smooth scrolling back on. Otherwise it repeats
                    // the UP steps and breaks before reaching them.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        MaunziLogger.logDebugWithTag("TEST", "ACTION_CANCEL");
                        BlockCodingActivity.verticalScroll.setSmoothScrollingEnabled(true);
                        BlockCodingActivity.horizontalScroll.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });

                        BlockCodingActivity.verticalScroll.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });

                        BlockCodingActivity.listButtonsScroll.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });

                        BlockCodingActivity.iconLayout.requestDisallowInterceptTouchEvent(false);

                        // After a swap, this icon's gathered rectangles go under its new index.
                        if (collisions != null && swapped) {
                            BlockDragHandler.collisionMap.put(index, collisions);
                        }

                        if (swapped) {
                            String collisionSwap;
                            if (collisions != null) {
                                MaunziLogger.logDebug("ACTION_CANCEL sel cube collsions size:" + String.format("%d", collisions.size()));
                                collisionSwap = "ACTION_CANCEL put된 sel cube collsions size:" + String.format("%d", BlockDragHandler.collisionMap.get(index).size());
                            } else {
                                collisionSwap = "ACTION_CANCEL sel cube collsions 가 널";
                            }
                            MaunziLogger.logDebug(collisionSwap);
                        }

                        swapped = false;

                        // Snaps this row and its blocks to the stored Y of the slot the row ended
                        // in.
                        BlockCodingActivity.blockIcons.get(index).setY(BlockCodingActivity.blockYPositions[index]);
                        for (int j = 0; j < blocks.size(); j++)
                            blocks.get(j).setY(BlockCodingActivity.blockYPositions[index]);

                        // Every row goes back to Z 0. Non-empty rows are then raised to 1 with
                        // their handle shown, while empty rows keep the handle hidden.
                        for (int n = 0; n < BlockCodingActivity.blockIcons.size(); n++) {
                            BlockIcon icon = BlockCodingActivity.blockIcons.get(n);
                            icon.setZ(0f);
                            for (int j = 0; j < icon.blocks.size(); j++)
                                icon.blocks.get(j).setZ(0f);
                        }

                        for (int i = 0; i < BlockCodingActivity.blockIcons.size(); i++) {
                            BlockIcon icon = BlockCodingActivity.blockIcons.get(i);
                            if (!icon.getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                                icon.reorderHandle.setVisibility(VISIBLE);
                                icon.setZ(1f);
                                icon.setClickable(false);
                            } else
                                icon.reorderHandle.setVisibility(INVISIBLE);
                        }

                        swapped = false;
                        break;
                    }
                    // On UP, the scroll containers get listeners that return false, so they scroll
                    // again.
                    BlockCodingActivity.horizontalScroll.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });

                    BlockCodingActivity.verticalScroll.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });

                    BlockCodingActivity.listButtonsScroll.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });

                    BlockCodingActivity.iconLayout.requestDisallowInterceptTouchEvent(false);

                    // A null collisions copy leaves the new slot's entry as the swap left it.
                    if (collisions != null && swapped) {
                        BlockDragHandler.collisionMap.put(index, collisions);
                    }

                    // Snaps this row and its blocks to the stored Y of their final slot, as on
                    // CANCEL.
                    BlockCodingActivity.blockIcons.get(index).setY(BlockCodingActivity.blockYPositions[index]);
                    for (int j = 0; j < blocks.size(); j++)
                        blocks.get(j).setY(BlockCodingActivity.blockYPositions[index]);

                    for (int n = 0; n < BlockCodingActivity.blockIcons.size(); n++) {
                        BlockIcon icon = BlockCodingActivity.blockIcons.get(n);
                        icon.setZ(0f);
                        for (int j = 0; j < icon.blocks.size(); j++)
                            icon.blocks.get(j).setZ(0f);
                    }

                    // Same handle and Z restore as on CANCEL.
                    for (int i = 0; i < BlockCodingActivity.blockIcons.size(); i++) {
                        BlockIcon icon = BlockCodingActivity.blockIcons.get(i);
                        if (!icon.getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                            icon.reorderHandle.setVisibility(VISIBLE);
                            icon.setZ(1f);
                            icon.setClickable(false);
                        } else
                            icon.reorderHandle.setVisibility(INVISIBLE);
                    }

                    swapped = false;
                    break;
                }
            }

            // DOWN and MOVE return before this point. UP and CANCEL end here, clearing the swap
            // flag and returning false.
            swapped = false;
            return false;
        }
    }

    /**
     * Adds block to the blocks list of the icon in blockIcons whose tag equals the block's tag,
     * ignoring case. The search does not stop early, so the last match wins, and with no match
     * nothing is recorded. Null entries in the list are filled with block, and the block is
     * appended only when there are none.
     */
    public void registerBlock(BlockView block) {
        BlockIcon icon = null;
        for (int i = 0; i < BlockCodingActivity.blockIcons.size(); i++) {
            if (BlockCodingActivity.blockIcons.get(i).getTag().toString().equalsIgnoreCase(block.getTag().toString())) {
                icon = BlockCodingActivity.blockIcons.get(i);
            }
        }
        if (icon == null)
            return;

        ArrayList<BlockView> blockArrayList = icon.blocks != null ? icon.blocks : new ArrayList<>();

        boolean blockSet = false;
        for (int i = 0; i < blockArrayList.size(); i++) {
            if (blockArrayList.get(i) == null) {
                blockArrayList.set(i, block);
                blockSet = true;
            }
        }

        if (!blockSet)
            blockArrayList.add(block);
    }
}

/*
 * Runs a block-coding editor for a rail of eight cube slots and a grid of 30 columns, where each
 * column is one second of playback. The screen switches between a rail board of blocks and a
 * text-style coding view, and the board can be rebuilt from that coding view. Nearly all state
 * lives in static fields shared by every method and inner class, so onCreate must set instance and
 * clear old static data before anything else runs. Startup is a chain of delays: onCreate posts
 * initBoard after 500 ms, buildTimeline posts its column dividers after 1 s, and the last divider
 * posts restoreSavedBlocks 500 ms later, which loads saved blocks and takes the snapshot that
 * hasUnsavedChanges compares with. Playback sends command frames through bleManager and drives the
 * board with TimeAnimation; playState is 0 while playing and 2 while stopped, and a project is
 * stored in SharedPreferences as the toString() text of a HashMap, read back by
 * parseProjectSettings.
 */
package com.fenritix.maunzi.maunzilabmob.blockcoding;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.bluetooth.BleFrameBuilder;
import com.fenritix.maunzi.maunzilabmob.bluetooth.BluetoothView;
import com.fenritix.maunzi.maunzilabmob.bluetooth.LastWindowView;
import com.fenritix.maunzi.maunzilabmob.bluetooth.ScanListView;
import com.fenritix.maunzi.maunzilabmob.fitstandmain.ApplicationManuziLAB;
import com.fenritix.maunzi.maunzilabmob.fitstandmain.BaseActivity;
import com.fenritix.maunzi.maunzilabmob.util.BleManager;
import com.fenritix.maunzi.maunzilabmob.util.CustomNumKeyboard;
import com.fenritix.maunzi.maunzilabmob.util.KeyboardHeightListener;
import com.fenritix.maunzi.maunzilabmob.util.KeyboardHeightPopup;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The activity is its own listener for scroll sync between the rail list and the board, for long
 * presses on rail icons, for touches on the board and the two warning views, for clicks on the
 * view toggles and the cube sheet's back button, and for keyboard height changes. The static
 * fields below are read and written from many of these callbacks and the inner classes, so their
 * values carry over between calls.
 */
public class BlockCodingActivity extends BaseActivity implements View.OnScrollChangeListener, View.OnLongClickListener, View.OnTouchListener, View.OnClickListener, KeyboardHeightListener {
    /**
     * Set true only at the end of restoreSavedBlocks; until then updateWarnButton returns at once,
     * so warnings raised while the board is still being built are not shown.
     */
    public static boolean projectLoaded;
    /**
     * Tag of the rail slot that the "add" mode of updateCubeList replaces with the new cube; it is
     * matched against cubeNames and blockIcon tags, so it must hold a current slot tag such as
     * "empty_1".
     */
    static String selectedCubeTag = "";
    /**
     * Y position of each of the eight rail rows, indexed by icon index and filled by
     * cacheBlockPositions; resizeCubeBlock and rebuildBoard use it to put blocks on their row.
     */
    public static float[] blockYPositions;
    public static AppBarLayout appBar;
    public static BottomSheetBehavior tempCubesSheet;
    public static FrameLayout newElementLayout;
    public static RelativeLayout codingEditLayout;
    public static FrameLayout boardLayout;
    public static NestedScrollView codingEditScroll;
    public static FrameLayout dotLayout;
    public static CodingEditView codingEditView;
    public static LinearLayout iconLayout;
    public static TextView timeText;
    public static LinearLayout tempCubesLayout;
    public static TextView cubeCountText2;
    public static LinearLayout railListInfoLayout;
    public static TextView timeText2;
    public static LinearLayout listLayout;
    public static RelativeLayout autoKeywordLayout;
    public static RelativeLayout playStopLayout;
    public static TextView codingTipText;
    public static RelativeLayout tempCubesContainer;
    public static EditText inputEditText;
    public static ImageButton tempCubesBack;
    public static BluetoothView bluetoothView;
    public static RelativeLayout projectLoadingLayout;
    public static ScanListView scanListView;
    public static LinearLayout autoKeywordList;
    public static LastWindowView lastWindowView;
    public static Typeface antonTypeface;
    public static View noneAlertView;
    public static CustomNumKeyboard numKeyboard;
    public static AlertView alertView;
    public static boolean inputActive;
    public static NestedScrollView verticalScroll;
    /**
     * One BlockIcon per rail slot in top-to-bottom order, the same order as cubeNames;
     * cacheBlockPositions and rebuildCubeRail refill it, and saveProject, hasUnsavedChanges and
     * rebuildBoard index it by slot number.
     */
    public static ArrayList<BlockIcon> blockIcons;
    public static HorizontalScrollView horizontalScroll;
    /**
     * Tells AlertListener which kind of alert its next action answers; goToRailWithCheck sets
     * index 0, and the listener clears indices 0 and 2 when it handles them.
     */
    public static boolean[] alertFlags;
    public static EditText focusedEditText;
    public static NestedScrollView listButtonsScroll;
    /**
     * Progress view laid over the board that draws the play position; rebuildBoard replaces it
     * with a new instance, and its duration field in milliseconds is the rail length.
     */
    protected static ProgressSurfaceView timeRailView;
    /**
     * Icon that the last "add" created or renamed, together with its slot letter below;
     * labelCallback writes the letter from this icon's tag into its label.
     */
    private static BlockIcon selectedBlock;
    private static String selectedBlockLabel;
    public static FrameLayout realignmentLayout;
    public static BlockCodingActivity instance;
    static ImageButton playConfirmButton;
    /**
     * True while the rail is in edit mode, entered by long-pressing an icon: delete buttons and
     * reorder handles show and empty slots are disabled.
     */
    public static boolean editMode;
    public static ActionBar actionBar;
    public static int appBarHeight;
    public static ImageButton deleteAllButton;
    /**
     * 0 while the rail is playing and 2 while stopped; onCreate starts it at 2, and every stop
     * path sets 2 before the delayed disconnect checks it.
     */
    public static int playState;
    static LinearLayout playTimeLayout;
    static ImageView timeImage;
    static TextView elapsedTimeText;
    /**
     * hasBlocks, blockCount and emptySlotCount below are recomputed together by updateCubeCounts
     * from the current board and rail.
     */
    static boolean hasBlocks;
    static int blockCount;
    static int emptySlotCount;
    public static ArrayList<String> cubeNames;
    /**
     * Tag of the rail icon whose removal the delete alert asks about; AlertListener and the "del"
     * mode of updateCubeList both read it.
     */
    public static String lastTag;
    /**
     * True while one column label has its hint board open; a second label cannot open a hint until
     * the first is clicked again.
     */
    static boolean hintShown;
    public static RelativeLayout blockBoardLayout;
    public static RelativeLayout verticalHintingBoard;
    public static RelativeLayout verticalHintingRealignment;
    public static LinearLayout showTimeLayout;
    public static BlockView currentBlock;
    public static BlockSelectListener blockSelectListener;
    /**
     * True while an alert or a block editor is open; PlayClickListener and onLongClick ignore
     * input while it is set.
     */
    public static boolean editing;
    public static CoordinatorLayout rootLayout;
    static Toolbar toolbar;
    /**
     * Index 0 marks a full rail of eight cubes, and indices 1 and 2 the two power levels from
     * updateWarningFlags; showWarnMessage reports the highest set index.
     */
    public static boolean[] warningFlags;
    public static ImageView maxIcon;
    public static Button warnButton;
    /**
     * Thirty lists, one per column, each holding the BlockViews whose left edge lies in that
     * column; sortBlocksByTime rebuilds it just before the coding view refreshes.
     */
    public static ArrayList<ArrayList> blockOrderByTime;
    Button saveButton;
    /**
     * This field and the next hold the snapshot taken while loading: the slot tags at load and,
     * per slot, the saved strings of its blocks; hasUnsavedChanges compares the live rail with
     * them.
     */
    public ArrayList<String> originalCubeNames;
    public ArrayList<ArrayList<String>> originalBlockSaves;
    RelativeLayout railViewToggle;
    RelativeLayout codingViewToggle;
    /**
     * Once the user turns Bluetooth on through the system prompt, coarse location is requested if
     * the app does not hold it yet; any other result does nothing.
     */
    ActivityResultLauncher<Intent> bluetoothEnableLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        boolean hasPermission = ((ApplicationManuziLAB) instance.getApplicationContext()).hasLocationPermission();
                        if (!hasPermission) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                        }
                    }
                }
            });
    /**
     * Set by onSupportNavigateUp; onBackPressed only finishes while it is true, and AlertListener
     * treats the next action as the delete-or-save choice for leaving.
     */
    boolean exitRequested;
    AlertListener alertListener;
    /**
     * Set when the delete-all alert is shown in edit mode; AlertListener acts on it and then
     * clears it.
     */
    boolean deleteAllPending;
    RelativeLayout hintingBoard;
    /**
     * Cubes of each type in the order motor, cannon, angle, rotation, lighting; lighting counts
     * into the last index although the switches below list it second.
     */
    int[] cubeTypeCounts = new int[]{0, 0, 0, 0, 0};
    /**
     * Per type, how many icons were given the overlap state because that type appears more than
     * once.
     */
    int[] railCounts;
    private KeyboardHeightPopup keyboardHelper;
    /**
     * Writes the slot letter of selectedBlock into its label from the number after the underscore
     * in its tag: "motor_2" gives index 2 and 'A' + 2, the letter "C".
     */
    Handler.Callback labelCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Object tag = selectedBlock.getTag();
            if (tag != null) {
                int index = Integer.parseInt(tag.toString().split("_")[1]);
                selectedBlock.label.setText((char) (index + 'A') + "");
            }

            return true;
        }
    };
    private final int permissionRequestCode = 10000;
    private final int bluetoothRequestCode = 1110;
    public final int baseUnit = 1;
    private String elapsedTime;
    protected TimeAnimation timeAnimation;
    /**
     * Delay between sending the stop frame and the disconnect; the delayed task checks playState
     * again when it fires.
     */
    public int deleteDelayMillis = 2000; // 2초
    /**
     * Maps a masked touch action to a short name for the debug log in onTouch; any other action
     * gives an empty string.
     */
    public static String getTouchActionName(int actionCode) {
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                return "Down";
            case MotionEvent.ACTION_MOVE:
                return "Move";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "Pointer Down";
            case MotionEvent.ACTION_UP:
                return "Up";
            case MotionEvent.ACTION_POINTER_UP:
                return "Pointer Up";
            case MotionEvent.ACTION_OUTSIDE:
                return "Outside";
            case MotionEvent.ACTION_CANCEL:
                return "Cancel";
            default:
                return "";
        }
    }

    /**
     * Stops playback at once: icons and blocks are greyed, the link is dropped with no delay and
     * playState becomes 2. Unlike the play button's stop path, no "24" frame is sent first.
     */
    public static void stopPlayback(String stopMessage) {
        refreshBlockStates(false);
        bleManager.disconnect(12);
        playState = 2;
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one; the view reset then runs after the current message.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                timeImage.setVisibility(View.VISIBLE);
                playTimeLayout.setVisibility(View.INVISIBLE);
                playConfirmButton.setImageResource(R.drawable.btn_play);
                timeRailView.reset();
                deleteAllButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Widens a block to two columns when columns is above 2, snaps it to its row, then removes
     * each block of the same row whose left edge lies strictly inside the new span. Example:
     * column width 100 and a block at x 200 with columns 3 give width 200, x1 200 and x2 400, so a
     * block at x 300 is removed while the block at 200 itself is kept.
     */
    public static void resizeCubeBlock(BlockView blockView, int columns) {
        int w = instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);
        int h = instance.getResources().getDimensionPixelSize(R.dimen.board_block_height);
        int m = instance.getResources().getDimensionPixelSize(R.dimen.board_block_margin);

        if (columns > 2) {
            w = w * 2;
        }
        int x = (int) blockView.getX();
        // The view is drawn narrower than the column by a margin on each side and taller by two
        // margins.
        blockView.setSize(w - m * 2, h + m * 2);
        blockView.setPosition(x, (int) blockYPositions[blockView.getBlockIndex()]);
        int x1 = (int) blockView.getX();
        int x2 = x1 + w;

        // blockIndex must be a valid slot of blockIcons, filled beforehand by cacheBlockPositions
        // or rebuildCubeRail.
        ArrayList<BlockView> icons = blockIcons.get(blockView.blockIndex).blocks;
        for (int k = 0; k < icons.size(); k++) {
            if (icons.get(k).getX() > x1 && icons.get(k).getX() < x2) {
                icons.get(k).removeBlock();
            }
        }
    }

    /**
     * Counts tagged children of the board as blocks, then makes sure the rail has eight children
     * by adding empty icons for missing slots, and finally sets hasBlocks from the block count.
     */
    static void updateCubeCounts() {
        blockCount = 0;
        emptySlotCount = 0;
        int validIcons = 0;
        for (int i = 0; i < boardLayout.getChildCount(); i++) {
            if (boardLayout.getChildAt(i).getTag() != null) {
                blockCount++;
            }
        }

        // Reads eight slots; getChildAt returns null for an index past the last child, and that
        // null is what makes the filler below add an icon.
        for (int i = 0; i < 8; i++) {
            BlockIcon icon = (BlockIcon) iconLayout.getChildAt(i);
            if (icon != null) {
                // Counts icons whose tag is not exactly "empty", and only while the board has no
                // blocks.
                if (!icon.getTag().equals("empty")) {
                    if (blockCount == 0) {
                        emptySlotCount++;
                    }
                }
            }
            // New filler icons are numbered from 0 upward in creation order and are disabled while
            // in edit mode.
            if (icon == null) {
                icon = new BlockIcon(instance);
                icon.setIcon("empty_" + validIcons);
                icon.setEnabled(!editMode);
                icon.index = validIcons;
                iconLayout.addView(icon);
                validIcons += 1;
            }
        }
        // Outside edit mode the action bar is restored, so callers that hide it must reset
        // editMode first if it should come back.
        if (!editMode) {
            actionBar.show();
        }

        if (blockCount != 0) {
            hasBlocks = true;
        } else {
            hasBlocks = false;
        }
    }

    /**
     * Reads back the text of HashMap.toString(), "{k1=v1, k2=v2}": the braces are cut off, entries
     * split on commas, and each split at "=" with spaces trimmed. Example: "{time=5,
     * 0=motor_0/0/100/0/60/-20/30}" gives "time" to "5" and "0" to "motor_0/0/100/0/60/-20/30".
     * Values must not contain commas, and only the text up to a second "=" is kept; a key with
     * nothing after "=" maps to an empty value. Saved light colours join their parts with "&",
     * which keeps them in one entry.
     */
    public static HashMap<String, String> parseProjectSettings(String settingsString) {
        int i = 0;
        HashMap<String, String> map = new HashMap<>();
        int l = settingsString.length();
        // Drops the first and last character, which must be the braces of the map text.
        String sub = settingsString.substring(1, l - 1);
        for (; i < sub.split(",").length; i++) {
            String tokens = sub.split(",")[i];
            String key = tokens.split("=")[0].trim();
            String val = "";
            if(tokens.split("=").length > 1)
                val = tokens.split("=")[1].trim();
            map.put(key, val);
        }

        return map;
    }

    /**
     * Each call replaces the touch listeners of the three scroll views. A listener returning true
     * consumes every touch so nothing scrolls, and false hands touches back to the views; the
     * board and the play area are also disabled while locked.
     */
    static void setBoardTouchLocked(boolean b) {
        horizontalScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return b;
            }
        });
        verticalScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return b;
            }
        });
        listButtonsScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return b;
            }
        });

        horizontalScroll.setClickable(!b);
        horizontalScroll.setFocusable(!b);
        blockBoardLayout.setEnabled(!b);
        playStopLayout.setEnabled(!b);
    }

    // 디바이스의 스크린 사이즈를 반환한다
    public static Point getScreenSize(Activity activity) {
        Display mDisplay = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);
        return size;
    }

    /**
     * Undoes showTempCubes: the play controls show again, board touch is unlocked and the cube
     * sheet is hidden.
     */
    public static void hideTempCubes() {
        playStopLayout.setVisibility(View.VISIBLE);
        setBoardTouchLocked(false);
        tempCubesSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        rootLayout.postInvalidate();
    }

    /**
     * True when the alert is INVISIBLE or GONE.
     */
    static boolean isAlertHidden() {
        return alertView.getVisibility() != View.VISIBLE;
    }

    /**
     * 레일코딩:보드 초기화
     */
    private void initBoard() {
        buildTimeline();
        loadProjectCubes();
        updateCubeList(cubeNames, "ini");
    }

    /**
     * Colours the rail and board by whether a cube is active: with enabled true each icon not
     * listed in bluetoothView.selectedCubes shows its iconLayer, with false its railView. Board
     * blocks then get the coloured key background only when their icon's iconLayer is visible.
     * Tags must have the form "type_index", and empty slots are skipped.
     */
    public static void refreshBlockStates(boolean enabled) {
        int[] lengths = BleManager.channelLengths;
        ArrayList<ArrayList<Integer>> list = bleManager.parsedChannelValues;
        for (int i = 0; i < iconLayout.getChildCount(); i++) {
            View child = iconLayout.getChildAt(i);
            String tag = child.getTag().toString();

            String cubeType = tag.split("_")[0];
            int blockIndex = Integer.parseInt(tag.split("_")[1]);

            ArrayList<Integer> channelValues = null;
            switch (cubeType) {
                case "motor":
                    channelValues = list.get(0);
                    break;
                case "lighting":
                    channelValues = list.get(3);
                    break;
                case "cannon":
                    channelValues = list.get(4);
                    break;
                case "angle":
                    channelValues = list.get(1);
                    break;
                case "rotation":
                    channelValues = list.get(2);
                    break;
                case "empty":
                    continue;
            }

            boolean selected = false;
            // Entries of selectedCubes carry a tag before the first "/", compared here without
            // case; icons found there keep their current layers.
            if(bluetoothView.selectedCubes != null){
                for (int ind = 0; ind < bluetoothView.selectedCubes.size(); ind++) {
                    String cubeTag = bluetoothView.selectedCubes.get(ind).split("/")[0];
                    if (tag.equalsIgnoreCase(cubeTag)) {
                        selected = true;
                    }
                }
            }

            if (!selected) {
                BlockIcon bi = (BlockIcon) child;
                if (enabled) {
                    switchVisibility(bi.iconLayer, bi.railView);
                } else {
                    switchVisibility(bi.railView, bi.iconLayer);
                }
            }
        }

        // Each tagged board child is a BlockView whose tag equals the tag of its rail icon, which
        // is how the icon is found below.
        for (int l = 0; l < boardLayout.getChildCount(); l++) {
            View child = boardLayout.getChildAt(l);
            if (child.getTag() != null) {
                String cubeType = child.getTag().toString().split("_")[0];

                boolean enable = false;
                for (int k = 0; k < iconLayout.getChildCount(); k++) {
                    if (iconLayout.getChildAt(k) instanceof BlockIcon) {
                        BlockIcon icon = (BlockIcon) iconLayout.getChildAt(k);
                        if (child.getTag().toString().equalsIgnoreCase(icon.getTag().toString())) {
                            if (icon.iconLayer.getVisibility() == View.VISIBLE)
                                enable = true;
                        }
                    }
                }

                BlockView block = (BlockView) child;
                setKeyBackground(enable, block.layBlock, cubeType);
            }
        }
    }

    /**
     * Resets blockIcons to eight null slots and refills it from the BlockIcon children in order,
     * recording each row's Y and rewriting each icon's index to its position. It must run after
     * layout so getY is real, and iconLayout may hold at most eight icons because blockYPositions
     * has eight entries.
     */
    public static void cacheBlockPositions() {
        if (blockIcons == null) {
            blockIcons = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                blockIcons.add(null);
            }
        } else {
            blockIcons.clear();
            for (int i = 0; i < 8; i++) {
                blockIcons.add(null);
            }
        }
        int numIcons = 0;
        for (int i = 0; i < iconLayout.getChildCount(); i++) {
            if (iconLayout.getChildAt(i) instanceof BlockIcon) {
                blockYPositions[numIcons] = iconLayout.getChildAt(i).getY();
                blockIcons.set(numIcons, (BlockIcon) iconLayout.getChildAt(i));
                blockIcons.get(numIcons).index = numIcons;
                numIcons += 1;
            }
        }
    }

    /**
     * Enters edit mode when visibility is VISIBLE and leaves it otherwise, showing or hiding
     * delete buttons and reorder handles on cube icons and delete buttons on board blocks. While
     * an alert is showing, only the action bar is hidden and nothing else changes. The final
     * updateCubeCounts shows the action bar again when leaving.
     */
    public static void setEditMode(int visibility, Context c) {
        actionBar.hide();
        if (isAlertHidden()) {
            // In edit mode the play button becomes a done button; the delete-all button shows in
            // both cases here, and callers leaving edit mode hide it afterwards.
            playConfirmButton.setImageResource(visibility == View.VISIBLE ? R.drawable.btn_done : R.drawable.btn_play);
            playConfirmButton.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.VISIBLE);
            deleteAllButton.setImageResource(R.drawable.btn_delete_all);
            editMode = visibility == View.VISIBLE;

            if (editMode) {
                setEmptyIconsEnabled(false);

            } else {
                setEmptyIconsEnabled(true);
            }

            for (int i = 0; i < iconLayout.getChildCount(); i++) {
                if (iconLayout.getChildAt(i).getTag() != null) {
                    if (!iconLayout.getChildAt(i).getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                        ((BlockIcon) iconLayout.getChildAt(i)).deleteButton.setVisibility(visibility);
                        ((BlockIcon) iconLayout.getChildAt(i)).reorderHandle.setVisibility(visibility);
                    } else {
                        ((BlockIcon) iconLayout.getChildAt(i)).deleteButton.setVisibility(View.INVISIBLE);
                        ((BlockIcon) iconLayout.getChildAt(i)).reorderHandle.setVisibility(View.INVISIBLE);
                    }

                    // In edit mode the rail view moves right by an extra margin and is centred
                    // only vertically, leaving room for the handle; otherwise it is centred with
                    // equal margins.
                    int w = c.getResources().getDimensionPixelSize(R.dimen.icon_rail_width);
                    int h = c.getResources().getDimensionPixelSize(R.dimen.icon_rail_height);
                    int m = c.getResources().getDimensionPixelSize(R.dimen.icon_rail_margin);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                    params.addRule(visibility == View.VISIBLE ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.CENTER_IN_PARENT);
                    params.setMargins(visibility == View.VISIBLE ? m * 2 : m, m, m, m);
                    ((BlockIcon) iconLayout.getChildAt(i)).railView.setLayoutParams(params);
                }
            }

            for (int i = 0; i < boardLayout.getChildCount(); i++) {
                if (boardLayout.getChildAt(i).getTag() != null) {
                    ((BlockView) boardLayout.getChildAt(i)).deleteButton.setVisibility(visibility);
                }
            }

            // Needs eight children in iconLayout; a missing child would be null here.
            for (int i = 0; i < 8; i++) {
                BlockIcon icon = (BlockIcon) iconLayout.getChildAt(i);
                if (icon.getTag().toString().split("_")[0].equals("empty")) {
                    icon.setEnabled(!editMode);
                }
            }

            updateCubeCounts();
        }
    }

    /**
     * Enables or disables every empty slot icon; cube icons are left as they are.
     */
    public static void setEmptyIconsEnabled(boolean b) {
        for (int i = 0; i < iconLayout.getChildCount(); i++) {
            if (iconLayout.getChildAt(i).getTag() != null) {
                if (iconLayout.getChildAt(i).getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                    iconLayout.getChildAt(i).setEnabled(b);
                }
            }
        }
    }

    /**
     * All three Bluetooth views share the same bleManager instance, and views that are not present
     * are skipped.
     */
    private void updateBluetoothViews() {
        if (bluetoothView != null) {
            bluetoothView.setMaunziBle(bleManager);
        }

        if (scanListView != null) {
            scanListView.setMaunziBle(bleManager);
        }

        if (lastWindowView != null) {
            lastWindowView.setMaunziBle(bleManager);
        }
    }

    /**
     * Picks the "_ed" drawable for an active cube and the "_e" one for an inactive one; an unknown
     * type leaves the id at 0, which clears the background.
     */
    public static void setKeyBackground(boolean colored, RelativeLayout background, String type) {
        int backgroundId = 0;
        switch (type) {
            case "motor":
                backgroundId = colored ? R.drawable.key_motor_ed : R.drawable.key_motor_e;
                break;
            case "rotation":
                backgroundId = colored ? R.drawable.key_rotation_ed : R.drawable.key_rotation_e;
                break;
            case "angle":
                backgroundId = colored ? R.drawable.key_angle_ed : R.drawable.key_angle_e;
                break;
            case "cannon":
                backgroundId = colored ? R.drawable.key_cannon_ed : R.drawable.key_cannon_e;
                break;
            case "lighting":
                backgroundId = colored ? R.drawable.key_lighting_ed : R.drawable.key_lighting_e;
                break;
        }
        background.setBackgroundResource(backgroundId);
    }

    public static void setAppBarVisibility(int visibility) {
        appBar.setVisibility(visibility);
    }

    /**
     * Schedules finish() 1.5 s ahead, shows the save screen, then writes the whole project
     * synchronously before that delay can run. Each block becomes
     * "tag/left/right/top/bottom/value1/value2" under keys "0", "1" and so on; cubeNameInRail
     * holds the slot tags joined by "/", and time holds the rail seconds. The map's toString()
     * text is stored under the "project_ID" extra, the form parseProjectSettings reads back.
     */
    private void saveProject() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1500);

        actionBar.hide();
        ((SaveView) findViewById(R.id.view_save)).setVisibility(View.VISIBLE);

        HashMap<String, String> map = new HashMap<>();
        int idx = 0;
        for (int i = 0; i < blockIcons.size(); i++) {
            BlockIcon icon = blockIcons.get(i);
            for (int j = 0; j < icon.blocks.size(); j++) {
                if (icon.blocks.get(j) != null) {
                    if (icon.blocks.get(j).getTag() != null) {
                        String tag = (String) icon.blocks.get(j).getTag();

                        String tags = tag.split("_")[0];
                        String cubeData = "";

                        // value2 stays "-1" for types that use one value, and both stay "-1" for
                        // an unknown type.
                        String value1 = "-1", value2 = "-1";

                        switch (tags) {
                            // Motor powers are signed by the arrow rotation: 180 degrees keeps the
                            // shown number, any other rotation stores it negated. Example: text
                            // "30" with rotation 0 saves "-30".
                            case "motor":
                                String l = "0";
                                String r = "0";
                                if (icon.blocks.get(j).imgBlock1.getRotation() == 180) {
                                    l = icon.blocks.get(j).tvBlock1.getText().toString();
                                } else {
                                    l = "-" + icon.blocks.get(j).tvBlock1.getText().toString();
                                }
                                if (icon.blocks.get(j).imgBlock2.getRotation() == 180) {
                                    r = icon.blocks.get(j).tvBlock2.getText().toString();
                                } else {
                                    r = "-" + icon.blocks.get(j).tvBlock2.getText().toString();
                                }

                                value1 = l;
                                value2 = r;
                                break;
                            // Lights store on or off as "true" or "false" and the colour as three
                            // parts joined by "&", with "0&0&0" as the fallback.
                            case "lighting":
                                value1 = String.valueOf(icon.blocks.get(j).blockHelper.lightOn);
                                value2 = icon.blocks.get(j).blockHelper.hsl;
                                if (value2 == "")
                                    value2 = "0&0&0";
                                break;
                            case "cannon":
                                value1 = icon.blocks.get(j).tvBlock1.getText().toString();
                                break;
                            // Angle and rotation blocks treat a 90 degree arrow as positive and
                            // any other rotation as negative.
                            case "angle":
                                if (icon.blocks.get(j).imgBlock1.getRotation() == 90)
                                    value1 = icon.blocks.get(j).tvBlock1.getText().toString();
                                else
                                    value1 = "-" + icon.blocks.get(j).tvBlock1.getText().toString();
                                break;
                            case "rotation":
                                if (icon.blocks.get(j).imgBlock1.getRotation() == 90)
                                    value1 = icon.blocks.get(j).tvBlock1.getText().toString();
                                else
                                    value1 = "-" + icon.blocks.get(j).tvBlock1.getText().toString();
                                break;
                        }

                        // Top comes from the row's icon rather than the block, so the saved top is
                        // the row position; bottom adds the block's height to it.
                        int top = (int) icon.getY();
                        int bottom = icon.blocks.get(j).getHeight() + top;

                        int left = (int) icon.blocks.get(j).getX();
                        int right = left + icon.blocks.get(j).getWidth();
                        cubeData = icon.blocks.get(j).getTag().toString() + "/" +
                                "" + left + "/" +
                                "" + right + "/" +
                                "" + top + "/" +
                                "" + bottom + "/" +
                                value1 + "/" + value2;

                        MaunziLogger.logDebug("저장되는 블럭값:" + cubeData);
                        map.put("" + idx, cubeData);
                        idx++;
                    }
                }
            }
        }

        String cubeNameInRail = "";
        for (int i = 0; i < blockIcons.size(); i++) {
            // Example: slots motor_0, lighting_0 and empty_0 give "motor_0/lighting_0/empty_0"
            // with no trailing slash.
            cubeNameInRail += blockIcons.get(i).getTag() + ((i == blockIcons.size() - 1) ? "" : "/");
        }

        map.put("cubeNameInRail", cubeNameInRail);
        // The time label reads like "12s"; only the number is stored.
        map.put("time", timeText.getText().toString().replace("s", ""));

        // commit writes synchronously, so the data is stored before the delayed finish() runs.
        SharedPreferences.Editor editor = instance.getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
        editor.putString(getIntent().getStringExtra("project_ID"), map.toString());
        editor.commit();
    }

    /**
     * Shows noneAlertView for 1.5 s without blocking the calling thread, then closes each of the three
     * Bluetooth windows that is visible. It returns at once when none are.
     */
    public static void hideAlertsDelayed(int callerCode) {
        if (bluetoothView.getVisibility() != View.VISIBLE
                && lastWindowView.getVisibility() != View.VISIBLE
                && scanListView.getVisibility() != View.VISIBLE)
            return;

        noneAlertView.setVisibility(View.VISIBLE);

        try {
            // The task runs 1.5 s later and checks each window's visibility again at that moment,
            // so a window closed in the meantime is skipped.
            noneAlertView.postDelayed(() -> {
            noneAlertView.setVisibility(View.GONE);

            if (bluetoothView.getVisibility() == View.VISIBLE)
                bluetoothView.finishBluetoothView(true);

            if (lastWindowView.getVisibility() == View.VISIBLE)
                lastWindowView.closeWindow(true);

            if (scanListView.getVisibility() == View.VISIBLE)
                scanListView.finishScanList(true);
            }, 1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts set warnings at index 1 and up; the full-rail flag at index 0 alone never shows the
     * button. With warnings the button shows only outside edit mode and otherwise keeps its
     * visibility; with none it is hidden.
     */
    public static void updateWarnButton() {
        if (!projectLoaded) return;
        int moreFlags = 0;
        for (int i = 0; i < warningFlags.length; i++) {
            if (warningFlags[i]) {
                if (i != 0) moreFlags++;
            }
        }

        if (moreFlags > 0) {
            if (!editMode)
                warnButton.setVisibility(View.VISIBLE);
        } else {
            warnButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the cube sheet, hides the play controls and locks the board so it does not scroll
     * underneath the sheet.
     */
    public static void showTempCubes() {
        tempCubesSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        playStopLayout.setVisibility(View.INVISIBLE);

        setBoardTouchLocked(true);
    }

    /**
     * The highest set index wins, so the index 2 power warning is shown before index 1 and both
     * before the full-rail message; with none set the warn button is hidden.
     */
    public static void showWarnMessage() {
        int mostRecentFlag = -1;
        for (int i = 0; i < warningFlags.length; i++) {
            if (warningFlags[i]) {
                mostRecentFlag = i;
            }

        }

        switch (mostRecentFlag) {
            case 0:
                showAlert(R.drawable.icon_warn, instance.getResources().getString(R.string.warn_msg3_title),
                        instance.getResources().getString(R.string.warn_msg3_content), ContextCompat.getColor(instance, R.color.alert_warn),
                        true, "",
                        "", instance.getResources().getString(R.string.confirm), View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                break;
            case 1:
                showAlert(R.drawable.icon_warn, instance.getResources().getString(R.string.warn_msg1_title),
                        instance.getResources().getString(R.string.warn_msg1_content), ContextCompat.getColor(instance, R.color.alert_warn),
                        true, "",
                        "", instance.getResources().getString(R.string.confirm), View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                break;
            case 2:
                showAlert(R.drawable.icon_warn, instance.getResources().getString(R.string.warn_msg2_title),
                        instance.getResources().getString(R.string.warn_msg2_content), ContextCompat.getColor(instance, R.color.alert_deletealte),
                        true, "",
                        "", instance.getResources().getString(R.string.confirm), View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                break;
            default:
                warnButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * @param addedCubeSignature  새로 추가 되는 큐브 시그니처
     * @param lastSelectedCubeTag 마지막 선택 큐브 태그
     */
    public static void updateWarningFlags(String addedCubeSignature, String lastSelectedCubeTag) {
        // Estimates power need as 7 per motor block and 6 per other block on the board, after
        // taking out the block named by lastSelectedCubeTag. Above 493 index 2 is set and index 1
        // is left as it was; from 443 up index 1 is set and 2 cleared; below that both clear.
        // Example: 65 motor blocks give 455, so 500 - 455 = 45 keeps index 2 off while 450 - 455
        // is at most 7 and sets index 1. Only the type part of addedCubeSignature is read.
        int motorCount = 0;
        int otherCubeCount = 0;

        for (int i = 0; i < boardLayout.getChildCount(); i++) {
            View childView = boardLayout.getChildAt(i);
            if (childView.getTag() != null) {
                if (childView.getTag().toString().split("_")[0].equalsIgnoreCase("motor")) {
                    motorCount++;
                } else {
                    otherCubeCount++;
                }
            }
        }

        // restoreSavedBlocks passes empty tags, so nothing is subtracted and the whole board
        // counts.
        String lastSelectedCubeTagValues = lastSelectedCubeTag.split("_")[0];
        if (!lastSelectedCubeTagValues.equalsIgnoreCase("")) {
            if (lastSelectedCubeTagValues.equalsIgnoreCase("motor")) {
                motorCount = motorCount - 1;
            } else {
                otherCubeCount = otherCubeCount - 1;
            }
        }

        String cubeType = addedCubeSignature.split("_")[0];
        int powerNeeds = motorCount * 7 + otherCubeCount * 6;

        int available = 500 - powerNeeds;
        if (available < 7) {
            warningFlags[2] = true;
        } else if (450 - powerNeeds <= 7) {
            warningFlags[1] = true;
            warningFlags[2] = false;
        } else {
            warningFlags[1] = false;
            warningFlags[2] = false;
        }

        updateWarnButton();
    }

    /**
     * Shows or hides the two-button delete alert; with showNow false the alert becomes INVISIBLE,
     * the board unlocks and editing clears, which is how AlertListener closes any alert. The
     * centre button is hidden and the other two read delete and cancel.
     */
    public static void showDeleteAlert(int id, String label1, String label2, int color, boolean showNow) {
        actionBar.hide();
        setBoardTouchLocked(showNow);
        updateCubeCounts();
        alertView.setAlert(id, label1, label2, color);
        alertView.setButtonVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
        alertView.setVisibility(showNow ? View.VISIBLE : View.INVISIBLE);

        alertView.setButtonTexts(instance.getResources().getString(R.string.delete),
                instance.getResources().getString(R.string.cancel), "");
        editing = showNow;
    }

    /**
     * Moves the view below the bottom of the screen by its own height plus 100 px.
     */
    public static void setViewOut(View v) {
        Point screenSize = getScreenSize(instance);
        v.setY(screenSize.y + 100 + v.getHeight());
    }

    /**
     * Puts the suggestion bar right on top of the given keyboard view, its Y being the keyboard's
     * Y minus the bar height.
     */
    public static void placeKeywordBarAbove(View keyboard) {

        autoKeywordLayout.setVisibility(View.VISIBLE);
        int h = (int) instance.getResources().getDimension(R.dimen.auto_keyword_height);
        autoKeywordLayout.setY(keyboard.getY() - h);
        MaunziLogger.logDebug(":auto_keyword.getY():" + autoKeywordLayout.getY() + ", top:" + autoKeywordLayout.getTop());
    }


    /**
     * h1, h2 and h3 are the visibilities of the left, right and center buttons, in the same order
     * as ok, cancel and three.
     */
    public static void showAlert(int id, String label1, String label2, int color,
                                 boolean showNow, String ok,
                                 String cancel, String three, int h1, int h2, int h3) {
        // Besides filling the alert, showing one hides the action bar, locks the board and sets
        // editing; passing showNow false reverses those.
        actionBar.hide();
        setBoardTouchLocked(showNow);
        updateCubeCounts();
        alertView.setAlert(id, label1, label2, color);
        alertView.setButtonVisibility(h1, h2, h3);
        alertView.setButtonTexts(ok, cancel, three);
        alertView.setVisibility(showNow ? View.VISIBLE : View.INVISIBLE);
        editing = showNow;
    }

    /**
     * The hidden view uses GONE, so it also gives up its layout space.
     */
    public static void switchVisibility(View visibleView, View hiddenView) {
        visibleView.setVisibility(View.VISIBLE);
        hiddenView.setVisibility(View.GONE);
    }

    /**
     * Keeps the rail list and the board in vertical step: whichever of the two scrolls, the other
     * is moved to the same Y. The echoed call finds the source already at that Y, so scrollTo
     * changes nothing and the exchange stops.
     */
    @Override
    public void onScrollChange(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        NestedScrollView targetScroll;
        if (scrollView.getId() == listButtonsScroll.getId()) {
            targetScroll = verticalScroll;
        } else if (scrollView.getId() == verticalScroll.getId()) {
            targetScroll = listButtonsScroll;
        } else
            return;

        targetScroll.scrollTo(targetScroll.getScrollX(), scrollY);
    }

    /**
     * Handles touches on the board, the full-rail icon and the warn button, and consumes every
     * event. On the board a press hides the cube sheet, and a release within 5 px of the press on
     * both axes counts as a tap that leaves edit mode. Example: down at (100, 50) and up at (103,
     * 52) is a tap, up at (110, 50) is not. On the two warning views every event shows the alert,
     * so one tap shows it for both down and up.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        MaunziLogger.logDebug("onTouch");
        int action = MotionEventCompat.getActionMasked(motionEvent);
        int index = MotionEventCompat.getActionIndex(motionEvent);
        int touchCount = motionEvent.getPointerCount();
        MaunziLogger.logDebug("The action is " + getTouchActionName(action));

        if (touchCount > 1) {
            MaunziLogger.logDebug("Multitouch event");
        } else {
            MaunziLogger.logDebug("Single touch event");
        }

        float x = MotionEventCompat.getX(motionEvent, index);
        float y = MotionEventCompat.getY(motionEvent, index);
        int id = view.getId();
        if (id == R.id.layoutBoard) {
            MaunziLogger.logDebug("onTouch layoutBoard");
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = motionEvent.getX();
                    touchDownY = motionEvent.getY();
                    hideTempCubes();
                    break;
                case MotionEvent.ACTION_UP:
                    float moveThreshold = 5f;
                    float touchUpX = motionEvent.getX();
                    float touchUpY = motionEvent.getY();

                    if (Math.abs(touchDownX - touchUpX) < moveThreshold &&
                            Math.abs(touchDownY - touchUpY) < moveThreshold) {
                        exitEditMode();
                    }
                    break;
            }
        } else if (id == R.id.max_icon) {
            showAlert(R.drawable.icon_warn, getResources().getString(R.string.warn_msg3_title),
                    getResources().getString(R.string.warn_msg3_content), ContextCompat.getColor(this.getApplicationContext(), R.color.alert_warn),
                    true, "",
                    "", this.getResources().getString(R.string.confirm), View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
        } else if (id == R.id.warn) {
            showWarnMessage();
        }
        return true;
    }

    private float touchDownX = 0f, touchDownY = 0f;

    /**
     * Opens the editor that matches a clicked block's type, only while stopped with playState 2;
     * during playback clicks are ignored. The board is locked, editing is set and currentBlock
     * remembers the block for the editor callbacks.
     */
    class BlockSelectListener implements BlockDragHandler.OnBlockClickListener {

        @Override
        public void onBlockClick(String cubeTag, BlockView block) {
            String tags;
            if (playState == 2) {
                editing = true;
                actionBar.hide();

                setBoardTouchLocked(true);
                currentBlock = block;

                tags = cubeTag.split("_")[0];
                switch (tags) {
                    case "cannon":
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).setVisibility(View.VISIBLE);
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).setActionListener(BlockEditCallbacks.cannonListener);
                        // The cannon editor starts from the count shown on the block, with
                        // originCount keeping the value before editing; the text must be an
                        // integer.
                        int bombCount = Integer.parseInt(((TextView) currentBlock.findViewById(R.id.tv_block_1)).getText().toString());
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).bombCount = bombCount;
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).originCount = bombCount;
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).updateBombViews();
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).block = currentBlock;
                        break;
                    // The angle bar's progress is the stored angle plus 90, so angle "-30" gives
                    // progress 60; the rotation editor below uses the same rule.
                    case "angle":
                        ((EditAngleActionView) findViewById(R.id.edit_angle_action)).setVisibility(View.VISIBLE);
                        ((EditAngleActionView) findViewById(R.id.edit_angle_action)).setActionListener(BlockEditCallbacks.angleListener);
                        ((EditAngleActionView) findViewById(R.id.edit_angle_action)).setActionListener(BlockEditCallbacks.angleListener);
                        ((SeekBar) findViewById(R.id.seekbar_angle))
                                .setProgress(Integer.parseInt(block.blockHelper.angleValue) + 90);
                        break;
                    case "rotation":
                        ((EditRotationActionView) findViewById(R.id.edit_ratation_action)).setVisibility(View.VISIBLE);
                        ((EditRotationActionView) findViewById(R.id.edit_ratation_action)).setCallback(BlockEditCallbacks.rotationListener);
                        ((SeekBar) findViewById(R.id.seekbar_rotation))
                                .setProgress(Integer.parseInt(block.blockHelper.angleValue) + 90);
                        break;
                    case "motor":

                        ((EditMotorActionView) findViewById(R.id.edit_motor_action)).setVisibility(View.VISIBLE);
                        ((EditMotorActionView) findViewById(R.id.edit_motor_action)).setCallback(BlockEditCallbacks.motorListener);

                        // Signs follow the same arrow rule as saveProject: 180 degrees is
                        // positive, any other rotation adds a minus.
                        String power1 = ((TextView) currentBlock.findViewById(R.id.tv_block_1)).getText().toString();
                        String power2 = ((TextView) currentBlock.findViewById(R.id.tv_block_2)).getText().toString();
                        boolean isLeftMaunzi1 = currentBlock.findViewById(R.id.img_block_1).getRotation() == 180;
                        if (!isLeftMaunzi1) {
                            power1 = "-" + ((TextView) currentBlock.findViewById(R.id.tv_block_1)).getText().toString();
                        }
                        boolean isLeftMaunzi2 = currentBlock.findViewById(R.id.img_block_2).getRotation() == 180;
                        if (!isLeftMaunzi2) {
                            power2 = "-" + ((TextView) currentBlock.findViewById(R.id.tv_block_2)).getText().toString();
                        }
                        ((EditMotorActionView) findViewById(R.id.edit_motor_action)).showValues(power1, power2);

                        break;
                    // The lighting editor is loaded with the block's on/off state and colour
                    // before it is shown.
                    case "lighting":
                        ((EditLightingActionView) findViewById(R.id.edit_lighting_action)).verticalSwitch.setChecked(block.blockHelper.lightOn);
                        ((EditLightingActionView) findViewById(R.id.edit_lighting_action)).setHSL(block.blockHelper.hsl);
                        ((EditLightingActionView) findViewById(R.id.edit_lighting_action)).setVisibility(View.VISIBLE);
                        ((EditLightingActionView) findViewById(R.id.edit_lighting_action)).setActionListener(BlockEditCallbacks.lightingListener);
                        break;
                }
            }
        }
    }

    /**
     * Called with the type picked in the cube sheet; it builds the list of current slot types with
     * the new type appended, since the "add" mode of updateCubeList reads the added type from the
     * last entry.
     */
    class AddBlockListener implements AddCubeView.AddBlockListener {

        @Override
        public void onBlockSelected(String cubeTag) {
            hideTempCubes();
            ArrayList<String> cubeShortNames = new ArrayList<>();
            for (int i = 0; i < cubeNames.size(); i++) {
                String cubeType = cubeNames.get(i).split("_")[0];
                cubeShortNames.add(cubeType);
            }

            cubeShortNames.add(cubeTag);
            updateCubeList(cubeShortNames, "add");
        }
    }


    /**
     * Clicking the rail leaves edit mode: handles hide, the rail length is recomputed from the
     * rightmost block column at 1000 ms per column, and the play button hides when the board has
     * no blocks.
     */
    private class IconClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (editMode) {
                editMode = false;
                updateWarnButton();
                setEmptyIconsEnabled(true);
                setEditMode(View.INVISIBLE, instance);
                deleteAllButton.setVisibility(View.INVISIBLE);
                timeRailView.duration = countMaxBlockColumn() * 1000;
                // Example: blocks ending in columns 1 to 4 give 4, so the duration is 4000 ms and
                // the label reads "4s".
                timeText.setText(String.format("%d", countMaxBlockColumn()) + "s");

                for (int i = 0; i < blockIcons.size(); i++) {
                    BlockIcon icon = blockIcons.get(i);
                    icon.reorderHandle.setVisibility(View.GONE);
                }

                if (blockCount == 0) {
                    playConfirmButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Handles the button pressed on whichever alert is open; the string is "left", "right" or
     * "center". Checks run in order: the cannon editor flag, the leave-coding flag, index 1 with
     * the centre button, plain confirmations, leaving, delete all, and finally deleting the cube
     * named by lastTag. Branches that return skip the closing and cube recount at the end.
     */
    private class AlertListener implements AlertView.AlertActionListener {
        @Override
        public void onAction(String event) {

            // Actions arriving while the alert is hidden only close it and recount below.
            if (!isAlertHidden()) {

                if (alertFlags[2]) {
                    alertFlags[2] = false;

                    // The alert is closed first; right finishes the cannon editor, any other
                    // button just keeps the action bar hidden.
                    showDeleteAlert(R.drawable.icon_warn, "", "",
                            ContextCompat.getColor(instance, R.color.alert_deletealte), false);
                    if (event.equalsIgnoreCase("right")) {
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).finish();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                actionBar.hide();
                            }
                        });
                    }
                    return;
                }

                if (alertFlags[0]) {
                    alertFlags[0] = false;

                    // Left confirms leaving the coding view despite warnings; goToRailView(false)
                    // keeps the board as it was instead of rebuilding it from the code.
                    if (event.equalsIgnoreCase("left")) {
                        goToRailView(false);
                    }
                    showDeleteAlert(R.drawable.icon_warn, "", "",
                            ContextCompat.getColor(instance, R.color.alert_deletealte), false);
                    return;
                }

                if (alertFlags[1]) {
                    // The centre button cancels the Bluetooth window, closes the alert and shows
                    // the app bar; alertFlags[1] stays set afterwards.
                    if (event.equalsIgnoreCase("center")) {
                        BluetoothView.cancelButton.performClick();

                        showDeleteAlert(R.drawable.icon_warn, "", "",
                                ContextCompat.getColor(instance, R.color.alert_deletealte), false);
                        setAppBarVisibility(View.VISIBLE);
                        return;
                    }
                }

                // Single-button alerts close on the centre button here, and the checks below still
                // run.
                if (!exitRequested && !deleteAllPending) {
                    if (event.equalsIgnoreCase("center")) {
                        showDeleteAlert(R.drawable.icon_warn, "", "",
                                ContextCompat.getColor(instance, R.color.alert_deletealte), false);
                    }
                }


                // The leave alert puts delete on the left and save on the right: left leaves
                // without saving, right saves and finishes 1.5 s later.
                if (exitRequested) {
                    if (event.equalsIgnoreCase("left")) {
                        setAppBarVisibility(View.VISIBLE);
                        onBackPressed();
                    } else {
                        saveProject();
                    }

                    showDeleteAlert(R.drawable.icon_warn, "", "",
                            ContextCompat.getColor(instance, R.color.alert_deletealte), false);
                    exitRequested = false;
                    return;
                }

                // Left confirms delete all. With blocks on the board only the blocks go; with
                // none, every cube slot is reset to empty.
                if (deleteAllPending) {
                    if (event.equalsIgnoreCase("left")) {
                        if (hasBlocks) {
                            // Runs backwards so each removal leaves the indices still to visit
                            // unchanged.
                            for (int i = boardLayout.getChildCount() - 1; i > -1; i--) {
                                if (boardLayout.getChildAt(i).getTag() != null) {
                                    boardLayout.removeViewAt(i);
                                }
                            }

                            for (int i = 0; i < blockIcons.size(); i++) {
                                blockIcons.get(i).blocks.clear();
                            }

                            warningFlags[1] = false;
                            warningFlags[2] = false;
                            updateWarnButton();
                            // With no blocks left the collision data is cleared too, and
                            // updateCubeCounts then sees an empty board.
                            BlockDragHandler.collisionMap.clear();
                            updateCubeCounts();

                        } else {
                            // Every slot becomes "empty_i" in order with its controls and label
                            // hidden, and cubeNames takes the same names.
                            for (int i = 0; i < blockIcons.size(); i++) {
                                BlockIcon icon = blockIcons.get(i);
                                icon.createRail("empty_" + i, true);
                                icon.deleteButton.setVisibility(View.INVISIBLE);
                                icon.reorderHandle.setVisibility(View.INVISIBLE);
                                icon.label.setVisibility(View.GONE);
                            }

                            for (int i = 0; i < cubeNames.size(); i++) {
                                cubeNames.set(i, "empty_" + String.format("%d", i));
                            }

                            // Undoes the extra height added when the rail reached eight cubes,
                            // using the same icon height plus 30 px.
                            if (maxIcon.getVisibility() == View.VISIBLE) {
                                listLayout.getLayoutParams().height = listLayout.getLayoutParams().height - maxIcon.getDrawable().getIntrinsicHeight() - 30;
                                listLayout.requestLayout();
                                boardLayout.getLayoutParams().height = boardLayout.getLayoutParams().height - maxIcon.getDrawable().getIntrinsicHeight() - 30;
                                boardLayout.requestLayout();
                                maxIcon.setVisibility(View.GONE);
                                warningFlags[0] = false;
                                updateWarnButton();
                            }

                            // Leaves edit mode by going through PlayClickListener's stop path,
                            // which also resets the duration and the reorder handles. The open
                            // alert set editing, which that listener ignores clicks for.
                            editing = false;
                            playConfirmButton.performClick();

                            // Puts each rail icon back into blockIcons at its own index so the
                            // list matches iconLayout.
                            for (int i = 0; i < iconLayout.getChildCount(); i++) {

                                if (iconLayout.getChildAt(i) instanceof BlockIcon) {
                                    BlockIcon icon = (BlockIcon) iconLayout.getChildAt(i);
                                    MaunziLogger.logDebug(icon.getTag().toString() + ", "
                                            + blockIcons.get(icon.index).getTag().toString());

                                    blockIcons.set(icon.index, icon);
                                }
                            }
                        }

                    }
                    deleteAllPending = false;
                } else {
                    // Reached for any other alert; left confirms deleting the cube named by
                    // lastTag.
                    if (event.equalsIgnoreCase("left")) {
                        // Counts icons tagged exactly "empty" to number the renamed slot.
                        int emptyCounter = 0;
                        for (int i = 0; i < iconLayout.getChildCount(); i++) {
                            View v1 = iconLayout.getChildAt(i);
                            if (v1.getTag() != null) {
                                if (v1.getTag().toString().equalsIgnoreCase("empty")) {
                                    emptyCounter++;
                                }
                            }
                        }

                        // The removed icon loses its blocks, is hidden and takes an "empty_N" tag,
                        // and cubeNames follows at the same index.
                        for (int i = iconLayout.getChildCount() - 1; i > -1; i--) {
                            if (iconLayout.getChildAt(i).getTag() != null) {
                                if (iconLayout.getChildAt(i).getTag().equals(lastTag)) {
                                    ((BlockIcon) iconLayout.getChildAt(i)).blocks.clear();
                                    iconLayout.getChildAt(i).setVisibility(View.INVISIBLE);
                                    String emptyNumber = String.format("%d", emptyCounter);
                                    iconLayout.getChildAt(i).setTag("empty_" + emptyNumber);
                                    cubeNames.set(i, "empty_" + emptyNumber);
                                }
                            }
                        }

                        // Board blocks carry their icon's tag, so every block of the removed cube
                        // is taken off the board.
                        for (int i = boardLayout.getChildCount() - 1; i > -1; i--) {
                            if (boardLayout.getChildAt(i).getTag() != null) {
                                if (lastTag.equalsIgnoreCase(boardLayout.getChildAt(i).getTag().toString())) {
                                    boardLayout.getChildAt(i).setVisibility(View.INVISIBLE);
                                    boardLayout.removeViewAt(i);
                                }
                            }
                        }

                        // Types of the remaining cubes, which "del" mode uses to count duplicates.
                        ArrayList<String> available = new ArrayList<>();

                        for (int j = 0; j < iconLayout.getChildCount(); j++) {
                            if (iconLayout.getChildAt(j).getTag() != null) {
                                if (!iconLayout.getChildAt(j).getTag().equals(lastTag)) {
                                    String type = iconLayout.getChildAt(j).getTag().toString().split("_")[0];
                                    if (!type.equals("empty")) {
                                        available.add(iconLayout.getChildAt(j).getTag().toString().split("_")[0]);
                                    }
                                }
                            }
                        }

                        boardLayout.invalidate();
                        updateCubeList(available, "del");
                    }
                }
            }


            // Every path that reaches here closes the alert and then writes the number of
            // non-empty slots to the cube count label.
            showDeleteAlert(R.drawable.icon_delete, "", "",
                    ContextCompat.getColor(instance, R.color.alert_deletealte), false);
            int cubeCount = 0;
            for (int i = 0; i < blockIcons.size(); i++) {
                String cubeType = blockIcons.get(i).getTag().toString().split("_")[0];
                if (!cubeType.equalsIgnoreCase("empty")) {
                    cubeCount++;
                }
            }

            ((TextView) findViewById(R.id.tv_project_cube_count)).setText(cubeCount + "");
            Typeface serifTypeface = Typeface.createFromAsset(BlockCodingActivity.this.getAssets(), "ShareTechMono-Regular.ttf");
            ((TextView) findViewById(R.id.tv_project_cube_count)).setTypeface(serifTypeface);
        }
    }

    /**
     * In edit mode this button asks to delete everything, naming blocks when the board has any and
     * cubes otherwise. Outside edit mode it works as stop while playing: the same steps as the
     * play button's stop path run and playState becomes 2.
     */
    private class DeleteAllClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            if (editMode) {
                String title = hasBlocks ? getString(R.string.alert_delete_title_all_blocks) : getString(R.string.alert_delete_title_all_cubes);
                String subtitle = hasBlocks ? getString(R.string.alert_delete_sutitle_all_blocks) : getString(R.string.alert_delete_sutitle_all_cubes);
                showDeleteAlert(R.drawable.icon_delete, title, subtitle, ContextCompat.getColor(instance, R.color.alert_deletealte), true);
                deleteAllPending = true;
            } else {
                if (playState != 2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            actionBar.show();

                            playTimeLayout.setVisibility(View.INVISIBLE);
                            elapsedTime = "";

                            elapsedTimeText.setText("00:00.00");
                            playConfirmButton.setImageResource(R.drawable.btn_play);
                            timeRailView.reset();
                            // Stop frame first; the disconnect follows deleteDelayMillis later
                            // only if play has not restarted by then.
                            bleManager.sendData(BleFrameBuilder.padCommand("24"));
                            refreshBlockStates(false);
                            deleteAllButton.setVisibility(View.INVISIBLE);

                            new Handler().postDelayed(() -> {
                                if (playState == 2) bleManager.disconnect(1);
                            }, deleteDelayMillis);
                        }
                    });
                    playState = 2;
                }
            }
        }
    }

    /**
     * One button with three roles: leave edit mode, toggle play and stop when connected, or start
     * the Bluetooth connection when not. Clicks are ignored while an alert or editor is open.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (editing) {
                return;
            }

            if (editMode) {
                editMode = false;
                updateWarnButton();
                setEditMode(View.INVISIBLE, instance);
                deleteAllButton.setVisibility(View.INVISIBLE);
                // The rail length is one second per occupied column, from countMaxBlockColumn.
                timeRailView.duration = countMaxBlockColumn() * 1000;
                timeText.setText(String.format("%d", countMaxBlockColumn()) + "s");

                if (blockCount == 0)
                    playConfirmButton.setVisibility(View.INVISIBLE);

                for (int i = 0; i < blockIcons.size(); i++) {
                    BlockIcon icon = blockIcons.get(i);
                    icon.reorderHandle.setVisibility(View.GONE);
                }

            } else {
                // With a link up the button toggles between play and stop, chosen by playState.
                if (BleManager.connected) {
                    deleteAllButton.setVisibility(View.INVISIBLE);
                    if (playTimeLayout.getVisibility() != View.VISIBLE)
                        playTimeLayout.setVisibility(View.VISIBLE);

                    // Stop sequence: frame "24" is sent, and deleteDelayMillis (2 s) later a Handler
                    // disconnects unless play has started again. playState becomes 2 right after
                    // the runnable is queued.
                    if (playState == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                actionBar.show();

                                playTimeLayout.setVisibility(View.INVISIBLE);
                                elapsedTime = "";

                                elapsedTimeText.setText("00:00.00");
                                playConfirmButton.setImageResource(R.drawable.btn_play);
                                timeRailView.reset();
                                bleManager.sendData(BleFrameBuilder.padCommand("24"));
                                refreshBlockStates(false);
                                deleteAllButton.setVisibility(View.INVISIBLE);

                                new Handler().postDelayed(() -> {
                                    if (playState == 2) bleManager.disconnect(1);
                                }, deleteDelayMillis);
                            }
                        });
                        playState = 2;
                    } else {
                        // Start: the board animation runs for the rail's remaining time in
                        // milliseconds, the rail starts drawing, and frame "22" is sent.
                        actionBar.hide();
                        playConfirmButton.setImageResource(R.drawable.btn_new_stop);
                        timeAnimation.setDuration(timeRailView.getRemain());
                        boardLayout.startAnimation(timeAnimation);
                        timeRailView.start();
                        bleManager.sendData(BleFrameBuilder.padCommand("22"));
                        playState = 0;
                        elapsedTimeText.setVisibility(View.VISIBLE);
                    }
                } else {

                    // Without a link the steps are: ask to enable Bluetooth, then ask for location
                    // permission, and only with both in place open the connection window.
                    if (!bleManager.isBluetoothEnabled()) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        bluetoothEnableLauncher.launch(intent);
                    } else {
                        boolean hasPermission = ((ApplicationManuziLAB) instance.getApplicationContext()).hasLocationPermission();
                        if (!hasPermission) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                        } else {
                            actionBar.hide();
                            bluetoothView.startBluetooth(1);
                            timeRailView.reset();
                        }
                    }
                }
            }
        }
    }

    /**
     * Saving from the coding view: the rail and board are first rebuilt from the code, and
     * saveProject is posted to the board so it runs after the board has been made visible again.
     * The toggle drawables switch to the rail side.
     */
    private void goToSaveView() {

        blockBoardLayout.setVisibility(View.GONE);
        codingEditLayout.setVisibility(View.GONE);

        updateWarnButton();

        projectLoadingLayout.setVisibility(View.VISIBLE);
        railViewToggle.setBackgroundResource(R.drawable.block_coding_toggle_left_on);
        codingViewToggle.setBackgroundResource(R.drawable.block_coding_toggle_right_off);
        ((TextView) findViewById(R.id.go_codingview_txt)).setTextColor(Color.WHITE);
        projectLoadingLayout.post(new Runnable() {
            @Override
            public void run() {
                // Counts blocks across every icon to decide whether the play button shows.
                reloadBoard();

                int count = 0;
                if (blockIcons != null) {
                    for (int i = 0; i < blockIcons.size(); i++) {
                        for (int j = 0; j < blockIcons.get(i).blocks.size(); j++) {
                            count++;
                        }
                    }
                }

                if (count > 0){
                    playConfirmButton.setVisibility(View.VISIBLE);
                }

                codingEditView.clearCubeViews();

                blockBoardLayout.setVisibility(View.VISIBLE);
                blockBoardLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        saveProject();
                    }
                });

                projectLoadingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * exitRequested is set before anything else so that the onBackPressed call below, or the one
     * made later by AlertListener, actually finishes. With unsaved changes an alert offers delete
     * on the left and save on the right instead of leaving at once.
     */
    @Override
    public boolean onSupportNavigateUp() {
        exitRequested = true;

        if (codingEditView != null) {
            codingEditView.hideKeyboards();
        }

        // 화면을 나갈때..
        if (hasUnsavedChanges()) {
            setAppBarVisibility(View.GONE);
            showAlert(R.drawable.icon_warn,
                    getResources().getString(R.string.warning_cube_save_chk_title),
                    getResources().getString(R.string.warning_cube_save_chk_content),
                    ContextCompat.getColor(getApplicationContext(), R.color.alert_deletealte),
                    true, getResources().getString(R.string.delete),
                    getResources().getString(R.string.save), "",
                    View.VISIBLE, View.VISIBLE, View.GONE);
        } else {
            onBackPressed();
        }

        return super.onSupportNavigateUp();
    }

    /**
     * Reports a change when any slot tag differs from the snapshot or when the blocks of a slot
     * differ from the saved strings. Blocks are compared as signature strings from
     * buildBlockSignature, counting how many saved strings find a match. Example: two saved blocks
     * and two live ones where one has moved give one match, not two, so the result is true. With
     * no snapshot yet, before restoreSavedBlocks has run, it returns false.
     */
    public boolean hasUnsavedChanges() {
        if (originalCubeNames == null) {
            return false;
        }

        for (int i = 0; i < originalCubeNames.size(); i++) {
            String icon1 = blockIcons.get(i).getTag().toString();
            String icon2 = originalCubeNames.get(i);
            if (!icon1.equalsIgnoreCase(icon2)) {
                return true;
            }
        }

        for (int i = 0; i < originalCubeNames.size(); i++) {
            if (blockIcons.get(i).blocks.size() != originalBlockSaves.get(i).size()) {
                return true;
            } else {
                int chkSave = 0;
                for (int j = 0; j < originalBlockSaves.get(i).size(); j++) {
                    for (int k = 0; k < blockIcons.get(i).blocks.size(); k++) {
                        MaunziLogger.logDebug("chkSave:" + originalBlockSaves.get(i).get(j) + "====="
                                + buildBlockSignature(blockIcons.get(i).blocks.get(k), (int) blockIcons.get(i).getY()));
                        if (originalBlockSaves.get(i).get(j).equalsIgnoreCase(
                                buildBlockSignature(blockIcons.get(i).blocks.get(k), (int) blockIcons.get(i).getY()))) {
                            chkSave++;
                        }
                    }
                }

                if (chkSave != originalBlockSaves.get(i).size()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the same "tag/left/right/top/bottom/value1/value2" string as saveProject for one
     * block, with the row's Y passed in as top, so it can be compared with the strings recorded at
     * load.
     */
    public String buildBlockSignature(BlockView blockView, int y) {
        String result = "";
        String tag = (String) blockView.getTag();
        String tags = tag.split("_")[0];
        String value1 = "-1", value2 = "-1";

        // Same sign rules as saveProject: motors are positive at 180 degrees, angle and rotation
        // at 90, anything else gets a minus.
        switch (tags) {
            case "motor":
                String l = "0";
                String r = "0";
                if (blockView.imgBlock1.getRotation() == 180) {
                    l = blockView.tvBlock1.getText().toString();
                } else {
                    l = "-" + blockView.tvBlock1.getText().toString();
                }
                if (blockView.imgBlock2.getRotation() == 180) {
                    r = blockView.tvBlock2.getText().toString();
                } else {
                    r = "-" + blockView.tvBlock2.getText().toString();
                }

                value1 = l;
                value2 = r;
                break;
            case "lighting":
                value1 = String.valueOf(blockView.blockHelper.lightOn);
                value2 = blockView.blockHelper.hsl;
                break;
            case "cannon":
                value1 = blockView.tvBlock1.getText().toString();
                break;
            case "angle":
                if (blockView.imgBlock1.getRotation() == 90)
                    value1 = blockView.tvBlock1.getText().toString();
                else
                    value1 = "-" + blockView.tvBlock1.getText().toString();
                break;
            case "rotation":
                if (blockView.imgBlock1.getRotation() == 90)
                    value1 = blockView.tvBlock1.getText().toString();
                else
                    value1 = "-" + blockView.tvBlock1.getText().toString();
                break;
        }

        int top = y;
        int bottom = blockView.getHeight() + top;

        int left = (int) blockView.getX();
        // right is the block's right edge from layout.
        int right = blockView.getRight();
        result = blockView.getTag().toString() + "/" +
                "" + left + "/" +
                "" + right + "/" +
                "" + top + "/" +
                "" + bottom + "/" +
                value1 + "/" + value2;

        return result;
    }


    /**
     * Column = the last column a block covers, and the result is the highest column plus one.
     * Example: width 100 and one-column blocks at x 0 and 250 gives column 2 and a result of 3. A
     * single block at x 0 gives 1, and an empty board gives 0. The caller multiplies the result by
     * 1000 to get the rail duration.
     */
    public int countMaxBlockColumn() {
        // Only blocks whose tag starts with one of these five types count; other tagged children
        // are ignored.
        ArrayList<String> tagsToCheck = new ArrayList<>();
        tagsToCheck.add("motor");
        tagsToCheck.add("lighting");
        tagsToCheck.add("cannon");
        tagsToCheck.add("angle");
        tagsToCheck.add("rotation");

        int max = 0;
        int totalBlockCount = 0;
        for (int k = 0; k < 30; k++) {
            for (int i = 0; i < boardLayout.getChildCount(); i++) {
                if (boardLayout.getChildAt(i) != null) {
                    if (boardLayout.getChildAt(i).getTag() != null) {
                        String cubeType = boardLayout.getChildAt(i).getTag().toString().split("_")[0];
                        String cubeIndex = boardLayout.getChildAt(i).getTag().toString().split("_")[1];

                        if (tagsToCheck.contains(cubeType)) {
                            totalBlockCount++;
                            BlockView block = (BlockView) boardLayout.getChildAt(i);

                            int w = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                            // Integer division floors the end position in columns; a block ending
                            // exactly on a boundary, at x 200 with width 100, ends in column 2.
                            int x = (int) ((block.getX() + block.getWidth()) / w) - 1;
                            if (x > max)
                                max = x;
                        }
                    }
                }
            }
        }

        if (max > 0)
            max += 1;

        if (totalBlockCount > 0 && max == 0)
            max = 1;

        return max;
    }

    /**
     * Switches to the coding view, doing nothing while loading or when it is already showing. The
     * work is posted behind the loading screen so that screen is drawn first, and blockOrderByTime
     * is rebuilt just before the coding view refreshes.
     */
    public void goToCoding() {
        MaunziLogger.logDebug("goToCoding");
        if (projectLoadingLayout.getVisibility() == View.VISIBLE
                || codingEditLayout.getVisibility() == View.VISIBLE)
            return;

        railViewToggle.setBackgroundResource(R.drawable.block_coding_toggle_left_off);
        codingViewToggle.setBackgroundResource(R.drawable.block_coding_toggle_right_on);
        ((TextView) findViewById(R.id.go_codingview_txt)).setTextColor(Color.BLACK);


        blockBoardLayout.setVisibility(View.GONE);
        codingEditLayout.setVisibility(View.GONE);

        playConfirmButton.setVisibility(View.INVISIBLE);

        warnButton.setVisibility(View.INVISIBLE);

        projectLoadingLayout.setVisibility(View.VISIBLE);
        projectLoadingLayout.post(new Runnable() {
            @Override
            public void run() {
                sortBlocksByTime();
                codingEditView.refresh();
                codingEditLayout.setVisibility(View.VISIBLE);
                projectLoadingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Puts each block into the bucket of the column holding its left edge, x divided by the column
     * width and floored. Example: width 100 and x 250 give column 2. Blocks starting at column 30
     * or later are left out and not counted in orderedBlockCount, and each block's blockIndex is
     * set from its icon's index on the way.
     */
    public void sortBlocksByTime() {
        orderedBlockCount = 0;
        MaunziLogger.logDebug("blockOrderbyTime");
        if (blockOrderByTime == null)
            blockOrderByTime = new ArrayList<>();
        else
            blockOrderByTime.clear();
        for(int i = 0;i<30; i++){
            blockOrderByTime.add(new ArrayList<>());
        }

        // 각 큐브
        for (int i = 0; i < blockIcons.size(); i++) {
            for (int j = 0; j < blockIcons.get(i).blocks.size(); j++) {
                BlockView blockView = blockIcons.get(i).blocks.get(j);
                blockView.blockIndex = blockIcons.get(i).index;

                int w = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                int x = (int) (blockView.getX() / w);

                if (x < 30) {
                    orderedBlockCount++;
                    blockOrderByTime.get(x).add(blockView);
                }
            }
        }
    }

    int orderedBlockCount = 0;

    /**
     * Shows the rail board behind a loading screen; needBuild true rebuilds rail and board from
     * the code first, false keeps them as they are. The play button shows when any block exists,
     * and the coding view's cube views are cleared.
     */
    public void goToRailView(boolean needBuild) {

        blockBoardLayout.setVisibility(View.GONE);
        codingEditLayout.setVisibility(View.GONE);

        updateWarnButton();

        projectLoadingLayout.setVisibility(View.VISIBLE);

        railViewToggle.setBackgroundResource(R.drawable.block_coding_toggle_left_on);
        codingViewToggle.setBackgroundResource(R.drawable.block_coding_toggle_right_off);
        ((TextView) findViewById(R.id.go_codingview_txt)).setTextColor(Color.WHITE);
        projectLoadingLayout.post(new Runnable() {
            @Override
            public void run() {
                if (needBuild)
                    reloadBoard();

                int cnt = 0;
                if (blockIcons != null) {
                    for (int i = 0; i < blockIcons.size(); i++) {
                        for (int j = 0; j < blockIcons.get(i).blocks.size(); j++) {
                            cnt++;
                        }
                    }
                }

                if (cnt > 0){
                    playConfirmButton.setVisibility(View.VISIBLE);
                }

                codingEditView.clearCubeViews();

                blockBoardLayout.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);

                codingEditLayout.setVisibility(View.INVISIBLE);
                projectLoadingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Leaving the coding view: suggestions are cleared, and if the code shows warnings an alert
     * asks first with alertFlags[0] set; left in that alert switches without rebuilding. Otherwise
     * the board is rebuilt from the code.
     */
    public void goToRailWithCheck() {
        autoKeywordList.removeAllViews();
        if (projectLoadingLayout.getVisibility() == View.VISIBLE
                || blockBoardLayout.getVisibility() == View.VISIBLE)
            return;

        if (codingEditView.countVisibleWarnings() > 0) {
            // Alert...
            alertFlags[0] = true;
            showAlert(R.drawable.icon_warn, getResources().getString(R.string.warn_msg5_title),
                    getResources().getString(R.string.warn_msg5_content), ContextCompat.getColor(this.getApplicationContext(), R.color.alert_warn),
                    true, this.getResources().getString(R.string.confirm),
                    this.getResources().getString(R.string.cancel), "", View.VISIBLE, View.VISIBLE, View.GONE);
            return;
        } else {
            goToRailView(true);
        }
    }

    /**
     * Back only closes the screen when exitRequested was set by onSupportNavigateUp; a plain back
     * press is swallowed, and the flag is cleared either way.
     */
    @Override
    public void onBackPressed() {

        if (exitRequested)
            super.onBackPressed();
        exitRequested = false;
    }

    /**
     * Routes clicks on the two view toggles and the cube sheet's back button; switching to the
     * rail hides the coding keyboards first.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.go_codingview) {
            goToCoding();
        } else if (id == R.id.go_railview) {
            codingEditView.hideKeyboards();
            goToRailWithCheck();
        } else if (id == R.id.lay_temp_cubes_back) {
            playStopLayout.setVisibility(View.VISIBLE);
            setBoardTouchLocked(false);
            MaunziLogger.logDebug("lay_temp_cubes_back에서..");
            hideTempCubes();
        }
    }

    /**
     * Binds every view to the static fields, installs the listeners and the time rail, and starts
     * the delayed board build; most fields used later are only valid after this runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // instance must be set before clearStaticData and every later step, since many static
        // helpers read it; clearStaticData drops lists left by an earlier instance.
        super.onCreate(savedInstanceState);
        instance = this;
        clearStaticData();
        setContentView(R.layout.activity_blockcoing);
        alertFlags = new boolean[]{false, false, false};
        applyFontTo((ViewGroup) getWindow().getDecorView(), R.id.coding_edit_view_scroll);
        numKeyboard = (CustomNumKeyboard) findViewById(R.id.custom_num_keyboard);
        numKeyboard.setVisibility(View.GONE);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "ShareTechMono-Regular.ttf");
        antonTypeface = Typeface.createFromAsset(instance.getAssets(), "Anton-Regular.ttf");
        rootLayout = (CoordinatorLayout) findViewById(R.id.activity_main);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        // Read before the first layout pass, when a view's height is still 0.
        appBarHeight = appBar.getHeight();
        elapsedTimeText = (TextView) findViewById(R.id.tv_time);
        elapsedTimeText.setTypeface(typeface);
        blockYPositions = new float[8];
        projectLoadingLayout = (RelativeLayout) findViewById(R.id.lay_project_loading);
        iconLayout = (LinearLayout) findViewById(R.id.lay_icon);
        iconLayout.setOnClickListener(new IconClickListener());
        codingEditView = (CodingEditView) findViewById(R.id.coding_edit_view);
        codingEditLayout = (RelativeLayout) findViewById(R.id.lay_coding_edit);
        codingEditLayout.setVisibility(View.GONE);
        codingEditScroll = (NestedScrollView) findViewById(R.id.coding_edit_view_scroll);
        cubeCountText2 = (TextView) findViewById(R.id.tv_project_cube_count2);
        timeText2 = (TextView) findViewById(R.id.tv_project_time2);
        noneAlertView = findViewById(R.id.alert_none_maunzi);
        noneAlertView.setVisibility(View.GONE);
        keyboardHelper = new KeyboardHeightPopup(this);
        // The keyboard height popup is shown from a posted task, after the layout has been
        // attached.
        findViewById(R.id.lay_coding_edit).post(new Runnable() {
            @Override
            public void run() {
                keyboardHelper.showPopup();
            }
        });
        autoKeywordLayout = (RelativeLayout) findViewById(R.id.auto_keyword);
        autoKeywordLayout.setVisibility(View.GONE);
        codingTipText = (TextView) findViewById(R.id.coding_tip);
        autoKeywordList = (LinearLayout) findViewById(R.id.li_auto_keyword);
        cubeCountText2.setTextColor(ContextCompat.getColor(instance, R.color.text_white));
        timeText2.setTextColor(ContextCompat.getColor(instance, R.color.text_white));
        codingViewToggle = (RelativeLayout) findViewById(R.id.go_codingview);
        railViewToggle = (RelativeLayout) findViewById(R.id.go_railview);
        codingViewToggle.setOnClickListener(this);
        railViewToggle.setOnClickListener(this);
        listButtonsScroll = (NestedScrollView) findViewById(R.id.listButtons);
        newElementLayout = (FrameLayout) findViewById(R.id.layoutNewElement);
        boardLayout = (FrameLayout) findViewById(R.id.layoutBoard);
        dotLayout = (FrameLayout) findViewById(R.id.layoutDot);
        alertView = (AlertView) findViewById(R.id.lay_blockcing_alert);
        alertView.setVisibility(View.INVISIBLE);
        alertListener = new AlertListener();
        alertView.setListener(alertListener);
        verticalScroll = (NestedScrollView) findViewById(R.id.scrollVertical);
        horizontalScroll = (HorizontalScrollView) findViewById(R.id.scrollHorizontal);
        playStopLayout = (RelativeLayout) findViewById(R.id.lay_play_stop);
        playConfirmButton = (ImageButton) findViewById(R.id.btn_paly_confirm);
        playConfirmButton.setOnClickListener(new PlayClickListener());
        deleteAllButton = (ImageButton) findViewById(R.id.btn_stop_alldelete);
        deleteAllButton.setOnClickListener(new DeleteAllClickListener());
        deleteAllButton.setVisibility(View.INVISIBLE);
        editMode = false;
        editing = false;
        timeImage = (ImageView) findViewById(R.id.img_time);
        playTimeLayout = (LinearLayout) findViewById(R.id.lay_play_time);
        tempCubesLayout = (LinearLayout) findViewById(R.id.lay_temp_cubes);
        tempCubesBack = (ImageButton) findViewById(R.id.lay_temp_cubes_back);
        tempCubesBack.setOnClickListener(this);
        tempCubesContainer = (RelativeLayout) findViewById(R.id.rel_temp_cubes);
        // The sheet can hide fully and skips the collapsed state when dragged down; its peek
        // height comes from a dimension.
        tempCubesSheet = BottomSheetBehavior.from(tempCubesContainer);
        tempCubesSheet.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.sel_cubes_bottom_sheet));
        tempCubesSheet.setHideable(true);
        tempCubesSheet.setSkipCollapsed(true);
        listLayout = (LinearLayout) findViewById(R.id.li_lay);
        maxIcon = (ImageView) findViewById(R.id.max_icon);
        maxIcon.setOnTouchListener(this);
        warningFlags = new boolean[]{false, false, false};
        warnButton = (Button) findViewById(R.id.warn);
        warnButton.setVisibility(View.GONE);
        warnButton.setOnTouchListener(this);
        timeAnimation = new TimeAnimation();
        timeAnimation.setInterpolator(new LinearInterpolator());
        timeText = (TextView) findViewById(R.id.tv_project_time);
        timeText.setTypeface(typeface);
        exitRequested = false;
        verticalScroll.setOnScrollChangeListener(this);
        listButtonsScroll.setOnScrollChangeListener(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Falls back to avt_01 when the project icon id is missing; the resource must be a bitmap
        // for the cast below, and it is scaled to 45 by 45 px.
        Drawable drawable;
        try {
            drawable = getResources().getDrawable(getIntent().getIntExtra("project_icon_ID", R.drawable.avt_01));
        } catch (Resources.NotFoundException e) {
            drawable = getResources().getDrawable(R.drawable.avt_01);
            MaunziLogger.logException(e);
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        BitmapDrawable projectIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 45, 45, true));
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(projectIcon);
        actionBar.setTitle(getIntent().getStringExtra("project_title"));
        hasBlocks = false;
        deleteAllPending = false;
        playState = 2;
        realignmentLayout = (FrameLayout) findViewById(R.id.layout_realignment);
        // The time rail fills the board and sits above the blocks through its Z of 1.5; its
        // duration stays 0 until a project or the code sets it.
        timeRailView = new ProgressSurfaceView(getApplicationContext());
        final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        timeRailView.setLayoutParams(params);
        boardLayout.addView(timeRailView);
        timeRailView.setZ(1.5f);
        timeRailView.reset();
        timeRailView.duration = 0;
        blockSelectListener = new BlockSelectListener();
        blockBoardLayout = (RelativeLayout) findViewById(R.id.lay_blockboard);
        blockBoardLayout.setVisibility(View.INVISIBLE);
        bluetoothView = (BluetoothView) findViewById(R.id.lay_bluetooth);
        scanListView = (ScanListView) findViewById(R.id.lay_scanlist);
        scanListView.setVisibility(View.GONE);
        lastWindowView = (LastWindowView) findViewById(R.id.lay_lastwindow);
        lastWindowView.setVisibility(View.GONE);
        saveButton = (Button) findViewById(R.id.btn_save_project);
        saveButton.setOnClickListener(new SaveClickListener());
        saveButton.setVisibility(View.INVISIBLE);
        verticalHintingBoard = (RelativeLayout) findViewById(R.id.layout_vertical_hinting_board);
        verticalHintingBoard.getBackground().setColorFilter(
                getResources().getColor(R.color.text_white), PorterDuff.Mode.DST_OUT);
        verticalHintingBoard.setVisibility(View.INVISIBLE);
        verticalHintingRealignment = (RelativeLayout) findViewById(R.id.layout_vertical_hinting_realignment);
        verticalHintingRealignment.getBackground().setColorFilter(
                getResources().getColor(R.color.text_white), PorterDuff.Mode.DST_OUT);
        verticalHintingRealignment.setVisibility(View.INVISIBLE);
        new BlockEditCallbacks().initListeners();
        // The board build waits 500 ms after onCreate; buildTimeline continues the start-up chain
        // from there.
        new Handler().postDelayed(() -> initBoard(), 500);
        railListInfoLayout = (LinearLayout) findViewById(R.id.layout_raiLlist_info);
        showTimeLayout = (LinearLayout) findViewById(R.id.lay_ShowTime);
        findViewById(R.id.layoutBoard).setOnTouchListener(this);
        updateBluetoothViews();
        MaunziLogger.logDebug("on create에서.");
        // The cube sheet starts hidden with the board unlocked.
        hideTempCubes();
    }

    /**
     * Runs 500 ms after being called: caches row positions, takes the cube snapshot, and only then
     * re-adds saved blocks so each one is also recorded through recordBlockSave. Every key other
     * than "time" and "cubeNameInRail" is a block string. Example:
     * "lighting_0/200/300/0/60/true/0&0&0" gives tag lighting_0, left 200, right 300, top 0,
     * bottom 60 and values "true" and "0&0&0". Finally the rail view is shown, projectLoaded is
     * set and the warnings are recomputed.
     */
    void restoreSavedBlocks() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cacheBlockPositions();

                snapshotCubeState();

                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);

                if (prefs.contains(getIntent().getStringExtra("project_ID"))) {
                    String jsonMap = prefs.getString(getIntent().getStringExtra("project_ID"), "");
                    HashMap<String, String> map = parseProjectSettings(jsonMap);
                    for (String key : map.keySet()) {
                        if (!key.equals("time") && !key.equals("cubeNameInRail")) {
                            String[] blockInfo = map.get(key).split("/");

                            String tag = blockInfo[0];

                            BlockIcon icon = new BlockIcon(instance);

                            MaunziLogger.logDebug("불러온 블럭값:" + map.get(key));

                            recordBlockSave(map.get(key));
                            icon.addBlock(tag,
                                    Integer.parseInt(blockInfo[1]),
                                    Integer.parseInt(blockInfo[2]),
                                    Integer.parseInt(blockInfo[3]),
                                    Integer.parseInt(blockInfo[4]),
                                    blockInfo[5], blockInfo[6]);

                            playConfirmButton.setVisibility(View.VISIBLE);
                        }

                        if (key.equals("time")) {
                            // Saved seconds become the rail duration in milliseconds: "7" gives
                            // 7000.
                            timeRailView.duration = Integer.parseInt(map.get(key)) * 1000;
                            timeText.setText(map.get(key) + "s");

                        }
                    }
                }

                projectLoadingLayout.setVisibility(View.GONE);

                findViewById(R.id.rail_cobe_view_toggle).setVisibility(View.VISIBLE);
                railViewToggle.setBackgroundResource(R.drawable.block_coding_toggle_left_on);
                codingViewToggle.setBackgroundResource(R.drawable.block_coding_toggle_right_off);
                ((TextView) findViewById(R.id.go_codingview_txt)).setTextColor(Color.WHITE);
                blockBoardLayout.setVisibility(View.VISIBLE);

                codingEditLayout.setVisibility(View.INVISIBLE);
                projectLoadingLayout.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.VISIBLE);

                projectLoaded = true;
                updateWarnButton();
                updateWarningFlags("", "");
            }
        }, 500);
    }

    /**
     * Builds eight row frames of equal height, each one rail height plus two margins, stacked by
     * topMargin. The first row also fills lay_ShowTime with 30 column labels. For the last row,
     * columns 1 to 29 each post a dashed divider 1 s later that spans all eight rows; all are
     * posted with the same delay in column order, so the column 29 task runs last, sizes the hint
     * boards and starts restoreSavedBlocks.
     */
    void buildTimeline() {
        for (int i = 0; i < 8; i++) {
            FrameLayout layout = new FrameLayout(instance);
            int h = getResources().getDimensionPixelSize(R.dimen.icon_rail_height)
                    + getResources().getDimensionPixelSize(R.dimen.icon_rail_margin) * 2;

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.MATCH_PARENT, h);
            // Row i starts at h * i; with h 80 the rows start at 0, 80, 160 and so on.
            params.topMargin = h * i;
            layout.setLayoutParams(params);
            for (int j = 0; j < 30; j++) {
                int w = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                if (i == 8 - 1) {
                    if (j != 0) {
                        final int ii = i;
                        final int jj = j;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                View dotLine = new DashedLineView(instance);
                                final FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams
                                        (w, h * (ii + 1));
                                lineParams.leftMargin = jj * w;
                                dotLine.setLayoutParams(lineParams);
                                dotLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                dotLayout.addView(dotLine);

                                // Columns 9, 19 and 29 set the board's minimum width after a
                                // further 0.9, 1.9 and 2.9 s.
                                if (jj % 10 == 9) {

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            verticalScroll.setMinimumWidth(3000);
                                        }
                                    }, jj * 100);

                                }

                                if (jj == 30 - 1) {

                                    // The hint is one column wide plus six margins.
                                    int totalWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width) + getResources().getDimensionPixelSize(R.dimen.icon_rail_margin) * 6;

                                    hintingBoard = (RelativeLayout) findViewById(R.id.layout_horizontal_hinting_board);
                                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams
                                            (totalWidth, h * (ii + 1));
                                    hintingBoard.setLayoutParams(p);
                                    hintingBoard.getBackground().setColorFilter(
                                            getResources().getColor(R.color.text_white), PorterDuff.Mode.DST_OUT);
                                    hintingBoard.setVisibility(View.INVISIBLE);

                                    // The vertical hint is one hint height tall and as wide as 29
                                    // horizontal hint widths.
                                    int hintingHeight = getResources().getDimensionPixelSize(R.dimen.board_block_width_hinting);
                                    RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams
                                            (totalWidth * jj, hintingHeight);
                                    verticalHintingBoard.setLayoutParams(pp);
                                    restoreSavedBlocks();
                                }
                            }
                        }, 1000);
                    }
                }

                if (i == 0) {
                    RelativeLayout innerLayout = new RelativeLayout(instance);
                    TextView label = new TextView(instance);
                    label.setTypeface(Typeface.createFromAsset(getAssets(), "ShareTechMono-Regular.ttf"));
                    label.setText((j + 1) + "");
                    label.setTextColor(ContextCompat.getColor(instance, R.color.text_white));
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT);
                    label.setLayoutParams(param1);
                    label.setGravity(Gravity.CENTER);
                    label.setTypeface(label.getTypeface(), Typeface.BOLD);
                    // Clicking a white label opens the hint board over its column when no hint is
                    // open; clicking the same label again, now black, closes it, and other labels
                    // do nothing meanwhile. The hint sits at column width times column index minus
                    // 2.8 margins: width 100 and margin 10 put column "3" at 200 - 28 = 172.
                    label.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!hintShown) {
                                TextView textView = (TextView) view;
                                if (textView.getCurrentTextColor() == ContextCompat.getColor(instance, R.color.text_white)) {
                                    hintShown = true;
                                    textView.setTextColor(ContextCompat.getColor(instance, R.color.text_black));
                                    dotLayout.setVisibility(View.VISIBLE);
                                    hintingBoard.setVisibility(View.VISIBLE);

                                    int w = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                                    int m = (int) (getResources().getDimensionPixelSize(R.dimen.icon_rail_margin) * 2.8);
                                    int idx = Integer.parseInt(textView.getText().toString()) - 1;

                                    hintingBoard.setX(w * idx - m);
                                    return;
                                }
                            }

                            if (hintShown) {
                                TextView textView = (TextView) view;
                                if (textView.getCurrentTextColor() == ContextCompat.getColor(instance, R.color.text_black)) {
                                    hintShown = false;
                                    textView.setTextColor(ContextCompat.getColor(instance, R.color.text_white));
                                    dotLayout.setVisibility(View.INVISIBLE);
                                    hintingBoard.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                    innerLayout.addView(label);

                    // A 2 px divider with 20 px left clear at top and bottom.
                    View divLine = new View(instance);
                    divLine.setBackgroundColor(ContextCompat.getColor(instance, R.color.bg_time_division));
                    RelativeLayout.LayoutParams divLineParam = new RelativeLayout.LayoutParams(2, RelativeLayout.LayoutParams.MATCH_PARENT);
                    divLineParam.alignWithParent = true;
                    divLineParam.topMargin = 20;
                    divLineParam.bottomMargin = 20;
                    divLine.setLayoutParams(divLineParam);
                    innerLayout.addView(divLine);

                    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.lay_ShowTime);
                    mainLayout.addView(innerLayout);
                }
            }

            // Each row frame goes onto the board after its labels and delayed dividers are set up.
            boardLayout.addView(layout);
        }
    }

    boolean firstLaunch = true;

    /**
     * Rebuilds the board from the coding view. All board children go, including the row frames
     * from buildTimeline; a new time rail is added, then every block line becomes a block at left
     * w * (cue - 1) and width w * period, on the row of the icon named by its index. Example:
     * width 100, cue 3 and period 2 give left 200 and right 400, ending in column 4, so a rail
     * with only this block lasts 4 s.
     */
    public void rebuildBoard() {
        boardLayout.removeAllViews();
        boardLayout.invalidate();

        timeRailView = new ProgressSurfaceView(getApplicationContext());
        final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        timeRailView.setLayoutParams(params);
        boardLayout.addView(timeRailView);
        timeRailView.setZ(1.5f);
        timeRailView.reset();
        timeRailView.duration = 0;

        // One helper icon adds every block; tags and rows come from blockIcons and
        // blockYPositions, so rebuildCubeRail must have filled blockIcons first.
        BlockIcon block = new BlockIcon(instance);
        int h = getResources().getDimensionPixelSize(R.dimen.board_block_height);
        int w = getResources().getDimensionPixelSize(R.dimen.board_block_width);

        int t = 0;

        for (int y = 0; y < codingEditView.blockGroups.size(); y++) {
            BlockCodeDivView divView = codingEditView.blockGroups.get(y);
            for (int i = 0; i < divView.blocks.size(); i++) {
                BlockCodeView blockCodeView = divView.blocks.get(i);

                // The line number, index and period fields must hold integers, or parseInt throws.
                int cue = Integer.parseInt(divView.lineNumberEdit.getText().toString());
                int l = w * (cue - 1);
                int index = Integer.parseInt(blockCodeView.indexEdit.getText().toString());

                // t keeps the largest block end seen (cue - 1 + period). The rail duration
                // becomes t seconds.
                int end = cue - 1 + Integer.parseInt(blockCodeView.periodEdit.getText().toString());
                t = (t < end) ? end : t;
                String value1 = "";
                String value2 = "";
                // For motors the two code fields go to addBlock in swapped order.
                if (blockIcons.get(index).getTag().toString().split("_")[0].equalsIgnoreCase("motor")) {
                    value1 = blockCodeView.value2Edit.getText().toString();
                    value2 = blockCodeView.value1Edit.getText().toString();
                } else {
                    value1 = blockCodeView.value1Edit.getText().toString();
                    value2 = blockCodeView.value2Edit.getText().toString();
                }
                // The code writes a light as 1/0; addBlock reads "true"/"false".
                if (blockIcons.get(index).getTag().toString().startsWith("lighting")) value1 = String.valueOf(value1.equals("1"));
                MaunziLogger.logDebug(String.format("setBlockRailbyCoding value1:%s, value2:%s", value1, value2));

                block.addBlock(blockIcons.get(index).getTag().toString(),
                        l, l + w * (Integer.parseInt(blockCodeView.periodEdit.getText().toString())),
                        (int) blockYPositions[index],
                        (int) blockYPositions[index] + h,
                        value1,
                        value2);
            }
        }
        // Example: blocks ending at columns 4 and 6 leave t at 6, so 6000 ms and the label "6s".
        timeRailView.duration = t * 1000;
        timeText.setText((timeRailView.duration / 1000) + "s");

        playConfirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * 레일 및 레일코딩 보드 재설정
     */
    public void reloadBoard() {
        // Icons first, because rebuildBoard reads slot tags from blockIcons.
        rebuildCubeRail();
        rebuildBoard();
    }

    /**
     * Applies a change to the rail list. Mode "ini" builds the eight icons from cubeNames, "add"
     * puts the last type in list into the slot named by selectedCubeTag, and "del" renumbers slots
     * after lastTag was removed. All modes count cubes of each type, mark doubled types with the
     * overlap state, and update the cube count label and the full-rail icon.
     */
    void updateCubeList(ArrayList<String> list, String mode) {

        cubeTypeCounts = new int[]{
                0, 0, 0, 0, 0
        };

        railCounts = new int[]{
                0, 0, 0, 0, 0
        };

        String showMax = "";

        for (int i = 0; i < list.size(); i++) {
            String tags = list.get(i).split("_")[0];
            int typeCount = 0;
            switch (tags) {
                case "motor":
                    cubeTypeCounts[0]++;
                    typeCount = cubeTypeCounts[0];
                    break;
                case "lighting":
                    cubeTypeCounts[4]++;
                    typeCount = cubeTypeCounts[4];
                    break;
                case "cannon":
                    cubeTypeCounts[1]++;
                    typeCount = cubeTypeCounts[1];
                    break;
                case "angle":
                    cubeTypeCounts[2]++;
                    typeCount = cubeTypeCounts[2];
                    break;
                case "rotation":
                    cubeTypeCounts[3]++;
                    typeCount = cubeTypeCounts[3];
                    break;
            }

            // showMax is the last entry's type if that type is now present more than once: motor,
            // lighting, motor gives "motor".
            if (list.size() - 1 == i) {
                if (typeCount > 1)
                    showMax = list.get(i);
            }
        }

        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).split("_")[0].equalsIgnoreCase("empty")) {
                list.get(i).equalsIgnoreCase("");
            }
        }

        // realSize counts non-empty names before the change; "add" adds one and "del" takes one
        // off.
        int realSize = 0;
        for (int i = 0; i < cubeNames.size(); i++) {
            if (!cubeNames.get(i).split("_")[0].equalsIgnoreCase("empty")) {
                if (!cubeNames.get(i).equalsIgnoreCase(""))
                    realSize++;
            }
        }

        if (mode.equalsIgnoreCase("ini")) {
            String warnCube = "";
            for (int i = 0; i < cubeTypeCounts.length; i++) {
                if (cubeTypeCounts[i] > 1) {
                    switch (i) {
                        case 0:
                            warnCube = "motor/";
                            break;
                        case 1:
                            warnCube = "cannon/";
                            break;
                        case 2:
                            warnCube = "angle/";
                            break;
                        case 3:
                            warnCube = "rotation/";
                            break;
                        case 4:
                            warnCube = "lighting/";
                            break;
                    }
                }
            }

            int empties = 0;
            int itemIndex = 0;

            // Icons are created fresh for all eight names, with empty slots renumbered from 0 in
            // order; blockIcons is filled later by cacheBlockPositions.
            for (int i = 0; i < 8; i++) {
                BlockIcon icon = new BlockIcon(instance);
                String[] tags = cubeNames.get(i).split("_");
                if (!tags[0].equalsIgnoreCase("empty")
                        && !tags[0].equalsIgnoreCase("")) {
                    switch (tags[0]) {
                        case "motor":
                            itemIndex = 0;
                            break;
                        case "cannon":
                            itemIndex = 1;
                            break;
                        case "angle":
                            itemIndex = 2;
                            break;
                        case "rotation":
                            itemIndex = 3;
                            break;
                        case "lighting":
                            itemIndex = 4;
                            break;
                    }
                    icon.setIcon(cubeNames.get(i));
                    if (cubeTypeCounts[itemIndex] > 1) {
                        icon.setOverlapState(cubeNames.get(i));
                        railCounts[itemIndex] += 1;
                    }
                } else {
                    icon.setIcon("empty_" + empties);
                    empties += 1;
                }
                icon.setOnLongClickListener(this);
                icon.blocks = new ArrayList<>();
                iconLayout.addView(icon);
            }

            refreshAddButtons(); // 추가 아이콘

        } else if (mode.equalsIgnoreCase("add")) {
            MaunziLogger.logDebug("큐브 추가");

            // Position of the selected slot in cubeNames, 0 if no name matches.
            int cube_index = 0;

            for (int j = 0; j < cubeNames.size(); j++) {
                if (cubeNames.get(j).equalsIgnoreCase(selectedCubeTag)) {
                    cube_index = j;
                }
            }

            // list holds plain types, so this is a type such as "motor".
            String addedType = list.get(list.size() - 1);

            int[] usedSuffixes = new int[]{
                    -1, -1, -1, -1, -1, -1, -1, -1
            };

            int sameTypeCount = 0;
            int nextIndex = 0;
            // usedSuffixes marks which numeric suffixes of the added type are already on the
            // rail. Example: motor_0 and motor_2 present gives usedSuffixes[0] = 0 and
            // usedSuffixes[2] = 2, so the first free index is 1 and the new cube becomes
            // "motor_1". Suffixes must be below 8 to fit usedSuffixes.
            for (int i = 0; i < iconLayout.getChildCount(); i++) {
                String tags = iconLayout.getChildAt(i).getTag().toString();

                String[] cubeTypes = tags.split("_");
                if (cubeTypes[0].equalsIgnoreCase(addedType)) {
                    nextIndex = Integer.parseInt(cubeTypes[1]);
                    usedSuffixes[nextIndex] = nextIndex;
                    sameTypeCount++;
                }
            }

            // first free index for the added cube type, 8 when none is free
            int available = 0;
            for (int k = 0; k < 9; k++) {
                int MAX_ICON_VALUE = 8;
                if (MAX_ICON_VALUE > k) {
                    if (usedSuffixes[k] < 0) {
                        available = k;
                        break;
                    }
                } else {
                    available = MAX_ICON_VALUE;
                }
            }

            // The slot takes the new name, such as "motor_1" from the free-index search above.
            cubeNames.set(cube_index, addedType + "_" + String.format("%d", available));

            // blockIcons must already hold the eight icons in slot order.
            for (int j = 0; j < cubeNames.size(); j++) {
                BlockIcon icon = blockIcons.get(j);
                if (selectedCubeTag.equalsIgnoreCase(icon.getTag().toString())) {
                    icon.createRail(cubeNames.get(cube_index), true);
                    if (sameTypeCount > 0)
                        icon.setOverlapState(cubeNames.get(j));

                    MaunziLogger.logDebug("tv_division:" + icon.label.getText().toString());
                    selectedBlock = icon;
                    // Slot letter from the new suffix: 0 is "A", 1 is "B".
                    selectedBlockLabel = (char) (Integer.parseInt(icon.getTag().toString().split("_")[1]) + 'A') + "";
                } else {
                    String indexNumbers = icon.getTag().toString().split("_")[1];
                    String cubeType = icon.getTag().toString().split("_")[0];

                    // Other icons of a type that is now doubled get the overlap state too.
                    if (cubeType.equals(showMax)) {
                        if (cubeNames.get(j) + "_" + indexNumbers != null) {
                            icon.setOverlapState(showMax + "_" + indexNumbers);
                        }
                    }
                }
            }

            realSize += 1;

        } else if (mode.equalsIgnoreCase("del")) {
            // In "del" mode lastTag names the removed icon. Its slot and every empty slot are
            // renamed to consecutive "empty_N" names in iconLayout order. sameTypeCount counts the
            // remaining icons of the same type.
            String removedType = lastTag.split("_")[0];
            int sameTypeCount = 0;
            int nextIndex = 0;

            for (int x = 0; x < iconLayout.getChildCount(); x++) {

                if (iconLayout.getChildAt(x).getTag() != null) {
                    if (iconLayout.getChildAt(x).getTag().equals(lastTag)) {
                        cubeNames.set(x, "empty_" + nextIndex);
                        nextIndex++;
                    } else {

                        String iTag = iconLayout.getChildAt(x).getTag().toString();
                        String[] iTagArray = iTag.split("_");
                        if (!iTagArray[0].equals("empty")) {

                            if (lastTag.split("_")[0].equals(iconLayout.getChildAt(x).getTag().toString().split("_")[0])) {
                                sameTypeCount++;
                            }

                        } else {
                            cubeNames.set(x, "empty_" + nextIndex);
                            nextIndex++;
                        }
                    }
                }
            }

            // With two or more of the removed type left they keep the overlap style; with fewer,
            // icons of that type get the plain cube image and a hidden label.
            boolean showOriginalLabel = false;
            if (sameTypeCount > 1) {
                showOriginalLabel = true;
            }

            for (int z = 0; z < iconLayout.getChildCount(); z++) {
                BlockIcon icon = (BlockIcon) iconLayout.getChildAt(z);
                if (icon.getTag() != null) {
                    String tc = icon.getTag().toString().split("_")[0];
                    if (tc.equalsIgnoreCase("empty")) {
                        if(editMode) {
                            icon.setEnabled(false);

                        } else {
                            icon.setEnabled(true);
                        }
                    }
                }

                // Empty slots get a fresh empty rail under their new number, with the label
                // hidden.
                if (icon.getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {

                    icon.createRail(cubeNames.get(z), true);
                    icon.label.setVisibility(View.INVISIBLE);
                }

                if (removedType.split("_")[0].equalsIgnoreCase(icon.getTag().toString().split("_")[0])) {
                    if (!showOriginalLabel) {
                        icon.label.setVisibility(View.INVISIBLE);
                        icon.setCubeImage(removedType.split("_")[0]);
                    } else {
                        icon.setOverlapState(icon.getTag().toString());
                    }

                } else if (icon.getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {

                    BlockDragHandler.collisionMap.get(icon.index);
                    icon.setCubeImage("empty");
                    icon.deleteButton.setVisibility(View.INVISIBLE);
                    icon.reorderHandle.setVisibility(View.INVISIBLE);
                    icon.setVisibility(View.VISIBLE);
                }
            }

            for (int j = 0; j < iconLayout.getChildCount(); j++) {
                if (iconLayout.getChildAt(j).getTag() != null) {
                    MaunziLogger.logDebug(iconLayout.getChildAt(j).getTag().toString());
                }
            }

            realSize -= 1;
        }


        ((TextView) findViewById(R.id.tv_project_cube_count)).setText(realSize + "");
        Typeface serifTypeface = Typeface.createFromAsset(BlockCodingActivity.this.getAssets(), "ShareTechMono-Regular.ttf");
        ((TextView) findViewById(R.id.tv_project_cube_count)).setTypeface(serifTypeface);

        // At eight cubes the full-rail icon shows, the list takes iconLayout's height plus the
        // icon height plus 30 px, the board grows by the same amount and flag 0 is set. Below
        // eight the growth is undone, but only while the icon is showing; otherwise the method
        // returns before updateWarnButton. Example: an icon 40 px tall adds 70 px.
        if (realSize == 8) {
            maxIcon.setVisibility(View.VISIBLE);
            listLayout.getLayoutParams().height = iconLayout.getLayoutParams().height
                    + maxIcon.getDrawable().getIntrinsicHeight() + 30;
            listLayout.requestLayout();
            boardLayout.getLayoutParams().height = boardLayout.getLayoutParams().height
                    + maxIcon.getDrawable().getIntrinsicHeight() + 30;
            boardLayout.requestLayout();

            warningFlags[0] = true;
        } else {
            if (maxIcon.getVisibility() != View.VISIBLE)
                return;

            listLayout.getLayoutParams().height = listLayout.getLayoutParams().height
                    - maxIcon.getDrawable().getIntrinsicHeight() - 30;
            listLayout.requestLayout();
            boardLayout.getLayoutParams().height = boardLayout.getLayoutParams().height
                    - maxIcon.getDrawable().getIntrinsicHeight() - 30;
            boardLayout.requestLayout();
            maxIcon.setVisibility(View.GONE);
            warningFlags[0] = false;
        }

        updateWarnButton();
    }

    /**
     * Fills cubeNames with the eight slot names. A saved project supplies them from cubeNameInRail
     * in order, and each empty or blank one is renamed "empty_0", "empty_1" and so on by position.
     * Example: "motor_0/empty_3/cannon_0" gives motor_0, empty_0, cannon_0, then empty_1 to
     * empty_5. Without a saved project the rail starts with five cubes and three empties, and a
     * saved list may hold at most eight names.
     */
    void loadProjectCubes() {

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
        cubeNames = new ArrayList<>();

        for (int i = 0; i < 8; i++) {
            cubeNames.add("");
        }


        MaunziLogger.logDebugWithTag("projectLog", "project_ID:" + getIntent().getStringExtra("project_ID"));
        if (prefs.contains(getIntent().getStringExtra("project_ID"))) {

            String jsonMap = prefs.getString(getIntent().getStringExtra("project_ID"), "");
            HashMap<String, String> map = parseProjectSettings(jsonMap);
            int idx = 0;
            for (String key : map.keySet()) {
                if (key.equals("cubeNameInRail")) {
                    String[] cubeNameArray = map.get(key).split("/");

                    for (int i = 0; i < cubeNameArray.length; i++) {
                        cubeNames.set(idx, cubeNameArray[i]);
                        idx++;
                    }
                }
            }

            int count = 0;
            for (int i = 0; i < cubeNames.size(); i++) {
                String type = cubeNames.get(i).split("_")[0];
                if (type.equalsIgnoreCase("empty") || cubeNames.get(i).equalsIgnoreCase("")) {
                    cubeNames.set(i, "empty_" + count);
                    count++;
                }
            }
        } else {
            cubeNames.set(0, "motor_0");
            cubeNames.set(1, "lighting_0");
            cubeNames.set(2, "cannon_0");
            cubeNames.set(3, "rotation_0");
            cubeNames.set(4, "angle_0");
            cubeNames.set(5, "empty_0");
            cubeNames.set(6, "empty_1");
            cubeNames.set(7, "empty_2");
        }
    }

    /**
     * A height above 30 px counts as an open keyboard, and the suggestion bar is placed 22 px
     * above the keyboard's top: screen 2000, keyboard 800 and bar 100 give Y 1078. A closed
     * keyboard clears and hides the bar and hides the coding view's bottom bar.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        String orientationString = orientation == Configuration.ORIENTATION_PORTRAIT ?
                "portrait" : "landscape";

        MaunziLogger.logDebug("onKeyboardHeightChanged in pixels: " + height + " " + orientationString);

        inputActive = height > 30;
        Point screenSize = getScreenSize(instance);
        int screenHeight = screenSize.y;
        if (autoKeywordLayout != null) {
            if (height > 30) {
                int setY = screenHeight - height;
                MaunziLogger.logDebug("onKeyboardHeightChanged auto_keyword VISIBLE setY:" + (setY + autoKeywordLayout.getHeight()) + ", screenHeight:" + screenHeight + ", auto_keyword.getHeight():" + autoKeywordLayout.getHeight());

                autoKeywordLayout.setVisibility(View.VISIBLE);
                autoKeywordLayout.setY(setY - autoKeywordLayout.getHeight() - 22);
            } else {
                if (autoKeywordList != null) {
                    autoKeywordList.removeAllViews();
                }
                autoKeywordLayout.setVisibility(View.GONE);

                // 키보드 숨기기...
                if (codingEditView != null) {
                    CodingEditView.keyboardBottom.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Saves from either view; from the coding view the board is rebuilt first.
     */
    private class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if(blockBoardLayout.getVisibility() != View.VISIBLE){
                goToSaveView();
            }else{
                saveProject();
            }
        }
    }

    /**
     * Counts each cube type on the rail and offers in the cube sheet every type present fewer than
     * two times. Example: two motors and one lighting cube leave motor out and offer lighting,
     * cannon, rotation and angle. The sheet is rebuilt from scratch, each offer with its own
     * AddBlockListener.
     */
    public void refreshAddButtons(){
        int motorCount = 0;
        int lightingCount = 0;
        int cannonCount = 0;
        int rotationCount = 0;
        int angleCount = 0;
        for (int i = 0; i < iconLayout.getChildCount(); i++) {
            View view = iconLayout.getChildAt(i);
            if (view.getTag() != null) {
                String cubeType = view.getTag().toString().split("_")[0];

                // The type goes through a letter code; empty and unknown tags map to a space and
                // count nowhere.
                char typeCode = 'c';
                switch (cubeType) {
                    case "motor":
                        typeCode = 'a';
                        break;
                    case "cannon":
                        typeCode = 'b';
                        break;
                    case "angle":
                        typeCode = 'c';
                        break;
                    case "rotation":
                        typeCode = 'd';
                        break;
                    case "lighting":
                        typeCode = 'e';
                        break;
                    default:
                        typeCode = ' ';
                        break;
                }

                switch (typeCode) {
                    case 'a':
                        motorCount++;
                        break;
                    case 'b':
                        cannonCount++;
                        break;
                    case 'c':
                        angleCount++;
                        break;
                    case 'd':
                        rotationCount++;
                        break;
                    case 'e':
                        lightingCount++;
                        break;
                }
            }
        }

        ArrayList<String> addableCubes = new ArrayList<>();
        if (motorCount < 2)
            addableCubes.add("motor");

        if (lightingCount < 2)
            addableCubes.add("lighting");

        if (cannonCount < 2)
            addableCubes.add("cannon");

        if (rotationCount < 2)
            addableCubes.add("rotation");

        if (angleCount < 2)
            addableCubes.add("angle");

        tempCubesLayout.removeAllViews();
        for (int i = 0; i < addableCubes.size(); i++) {
            AddCubeView addCubeView = new AddCubeView(instance);
            addCubeView.setAddBlockView(addableCubes.get(i));
            addCubeView.setListener(new AddBlockListener());
            tempCubesLayout.addView(addCubeView);
        }
    }

    /**
     * Rebuilds the rail from the coding view's rail names, clearing cubeNames, blockIcons and
     * blockOrderByTime first. Unlike "ini" mode it also fills blockIcons directly, with index i.
     * The coding view must supply at least eight names, and blockOrderByTime must already exist,
     * as sortBlocksByTime creates it.
     */
    public void rebuildCubeRail() {
        cubeNames.clear();
        blockIcons.clear();
        blockOrderByTime.clear();

        iconLayout.removeAllViews();
        iconLayout.invalidate();

        String showMax = "";

        cubeTypeCounts = new int[]{
                0, 0, 0, 0, 0
        };

        railCounts = new int[]{
                0, 0, 0, 0, 0
        };

        // One name per rail view of the coding view, in its order.
        for (int i = 0; i < codingEditView.railViews.size(); i++) {
            cubeNames.add(codingEditView.railViews.get(i).codeEdit.getText().toString());
        }

        for (int i = 0; i < cubeNames.size(); i++) {
            String tags = cubeNames.get(i).split("_")[0];
            int typeCount = 0;
            switch (tags) {
                case "motor":
                    cubeTypeCounts[0]++;
                    typeCount = cubeTypeCounts[0];
                    break;
                case "lighting":
                    cubeTypeCounts[4]++;
                    typeCount = cubeTypeCounts[4];
                    break;
                case "cannon":
                    cubeTypeCounts[1]++;
                    typeCount = cubeTypeCounts[1];
                    break;
                case "angle":
                    cubeTypeCounts[2]++;
                    typeCount = cubeTypeCounts[2];
                    break;
                case "rotation":
                    cubeTypeCounts[3]++;
                    typeCount = cubeTypeCounts[3];
                    break;
            }

            if (cubeNames.size() - 1 == i) {
                if (typeCount > 1)
                    showMax = cubeNames.get(i);
            }
        }

        int realSize = 0;
        for (int i = 0; i < cubeNames.size(); i++) {
            if (!cubeNames.get(i).split("_")[0].equalsIgnoreCase("empty")) {
                if (!cubeNames.get(i).equalsIgnoreCase(""))
                    realSize++;
            }
        }

        String warnCube = "";
        for (int i = 0; i < cubeTypeCounts.length; i++) {
            if (cubeTypeCounts[i] > 1) {
                switch (i) {
                    case 0:
                        warnCube = "motor/";
                        break;
                    case 1:
                        warnCube = "cannon/";
                        break;
                    case 2:
                        warnCube = "angle/";
                        break;
                    case 3:
                        warnCube = "rotation/";
                        break;
                    case 4:
                        warnCube = "lighting/";
                        break;
                }
            }
        }

        int empties = 0;
        int type = 0;

        // Same icon build as "ini" mode: doubled types are marked and empties renumbered from 0.
        for (int i = 0; i < 8; i++) {
            BlockIcon icon = new BlockIcon(instance);
            String[] tags = cubeNames.get(i).split("_");
            if (!tags[0].equalsIgnoreCase("empty") && !tags[0].equalsIgnoreCase("")) {
                switch (tags[0]) {
                    case "motor":
                        type = 0;
                        break;
                    case "cannon":
                        type = 1;
                        break;
                    case "angle":
                        type = 2;
                        break;
                    case "rotation":
                        type = 3;
                        break;
                    case "lighting":
                        type = 4;
                        break;
                }
                icon.setIcon(cubeNames.get(i));
                if (cubeTypeCounts[type] > 1) {
                    icon.setOverlapState(cubeNames.get(i));
                    railCounts[type] += 1;
                }
            } else {
                icon.setIcon("empty_" + empties);
                empties += 1;
            }
            icon.setOnLongClickListener(this);
            // Each icon starts with an empty block list; rebuildBoard adds the blocks afterwards.
            icon.blocks = new ArrayList<>();
            iconLayout.addView(icon);
            blockIcons.add(icon);
            blockIcons.get(blockIcons.size() - 1).index = i;
        }


        refreshAddButtons(); // 추가 아이콘

        ((TextView) findViewById(R.id.tv_project_cube_count)).setText(realSize + "");
        Typeface serifTypeface = Typeface.createFromAsset(BlockCodingActivity.this.getAssets(), "ShareTechMono-Regular.ttf");
        ((TextView) findViewById(R.id.tv_project_cube_count)).setTypeface(serifTypeface);

        if (realSize == 8) {
            maxIcon.setVisibility(View.VISIBLE);
            listLayout.getLayoutParams().height = iconLayout.getLayoutParams().height + maxIcon.getDrawable().getIntrinsicHeight() + 30;
            listLayout.requestLayout();
            boardLayout.getLayoutParams().height = boardLayout.getLayoutParams().height + maxIcon.getDrawable().getIntrinsicHeight() + 30;
            boardLayout.requestLayout();
            warningFlags[0] = true;
        } else {
            if (maxIcon.getVisibility() != View.VISIBLE)
                return;

            listLayout.getLayoutParams().height = listLayout.getLayoutParams().height - maxIcon.getDrawable().getIntrinsicHeight() - 30;
            listLayout.requestLayout();
            boardLayout.getLayoutParams().height = boardLayout.getLayoutParams().height - maxIcon.getDrawable().getIntrinsicHeight() - 30;
            boardLayout.requestLayout();
            maxIcon.setVisibility(View.GONE);

            warningFlags[0] = false;
        }

        updateWarnButton();
    }

    /**
     * Dismisses the keyboard height popup created in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        keyboardHelper.dismissPopup();
    }

    private float scaleFactor = 1.0f;

    /**
     * A long press on any rail icon enters edit mode unless an alert or editor is open, and the
     * warn button is hidden while editing.
     */
    @Override
    public boolean onLongClick(View iconView) {

        if (editing)
            return false;

        warnButton.setVisibility(View.INVISIBLE);
        setEditMode(View.VISIBLE, iconView.getContext());
        return false;
    }

    /**
     * The keyboard listener is detached while paused and restored in onResume; open keyboards are
     * hidden and focus cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (codingEditView != null) {
            codingEditView.hideKeyboards();
            if (focusedEditText != null) {
                focusedEditText.clearFocus();
            }
        }
        keyboardHelper.setKeyboardHeightListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        if (codingEditView != null) {
            codingEditView.hideKeyboards();
        }
        keyboardHelper.setKeyboardHeightListener(this);
    }


    /**
     * Same steps as IconClickListener, plus making every icon visible again, for taps on the
     * board.
     */
    public void exitEditMode() {
        if (editMode) {
            editMode = false;
            updateWarnButton();
            setEmptyIconsEnabled(true);
            setEditMode(View.INVISIBLE, getApplicationContext());
            deleteAllButton.setVisibility(View.INVISIBLE);
            timeRailView.duration = countMaxBlockColumn() * 1000;
            timeText.setText(String.format("%d", countMaxBlockColumn()) + "s");


            if (blockCount == 0) {
                playConfirmButton.setVisibility(View.INVISIBLE);
            }

            for (int i = 0; i < blockIcons.size(); i++) {
                BlockIcon icon = blockIcons.get(i);
                icon.reorderHandle.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static lists outlive the activity, so a new instance drops those of the previous one;
     * BlockDragHandler.collisionMap is left null here.
     */
    public void clearStaticData() {
        if (blockIcons != null) {
            blockIcons.clear();
            blockIcons = null;
        }
        if (cubeNames != null) {
            cubeNames.clear();
            cubeNames = null;
        }
        HashMap<Integer, HashMap<Integer, Rect>> collisionMap = BlockDragHandler.collisionMap;
        if (collisionMap != null) {
            collisionMap.clear();
            BlockDragHandler.collisionMap = null;
        }
    }

    /**
     * Drives the clock while playing. Each frame the elapsed time is the interpolated fraction of
     * the remaining time plus the time already used before this run: duration 10000, remaining
     * 6000 and fraction 0.5 give 3000 + 4000 = 7000 ms. The label follows the rail position and
     * the horizontal scroll follows the label.
     */
    private class TimeAnimation extends Animation {
        private SimpleDateFormat formatter = new SimpleDateFormat("mm:ss.SS");
        {
            // The elapsed time is a span, not a clock time, so no time zone offset is added.
            formatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, final Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (playState == 0) {

                final Date date = new Date((long) (interpolatedTime * timeRailView.getRemain()));
                date.setTime(
                        date.getTime()
                                +
                                (timeRailView.duration - timeRailView.getRemain())
                );

                elapsedTime = formatter.format(date);

                String minutes = elapsedTime.split(":")[0];
                String seconds = elapsedTime.split(":")[1].substring(0, 2);
                // elapsedWholeMillis is compared for exact equality with timeRailView.duration in
                // milliseconds. With the minutes field at zero it is the whole seconds times 1000.
                // Example: "00:05.12" gives minutes "00" and seconds "05", so elapsedWholeMillis is
                // 5000 and matches a 5-second rail. Fractions of a second are dropped, so it equals
                // the duration for a whole second of frames.
                int elapsedWholeMillis = Integer.parseInt(minutes) * 60 + (Integer.parseInt(seconds) * 1000);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        elapsedTimeText.setText(formatter.format(date));

                        // The time label ends at the rail position minus half the clock icon.
                        playTimeLayout.setX(timeRailView.getDrawingPixel() - elapsedTimeText.getWidth() - timeImage.getWidth() / 2);
                        int clockWidth = timeImage.getWidth();

                        // Keeps the play position in view: scroll X is the position minus the
                        // visible width plus the clock width, clamped at 0. Example: position
                        // 1500, width 1000 and clock 50 give 550, and position 500 gives 0.
                        if ((timeRailView.getDrawingPixel()
                                - horizontalScroll.getMeasuredWidth() + clockWidth) < 0)
                            horizontalScroll.setScrollX(0);
                        else
                            horizontalScroll.setScrollX((int) (timeRailView.getDrawingPixel() - horizontalScroll.getMeasuredWidth() + clockWidth));
                    }
                });

                // End of the rail. playState goes to 2 first, so later frames skip this block
                // while the stop frame is sent. The disconnect follows deleteDelayMillis (2 s)
                // later on a Handler, unless play has started again by then. View updates are
                // posted with a Handler so they run after this frame.
                if (timeRailView.duration == elapsedWholeMillis) {
                    /// Duration Time이 다 되면..
                    playState = 2;
                    bleManager.sendData(BleFrameBuilder.padCommand("24"));
                    refreshBlockStates(false);
                    new Handler().postDelayed(() -> {
                        if (playState == 2) bleManager.disconnect(34);
                    }, deleteDelayMillis);
                    playState = 2;

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {

                            timeImage.setVisibility(View.VISIBLE);
                            playTimeLayout.setVisibility(View.INVISIBLE);
                            playConfirmButton.setImageResource(R.drawable.btn_play);
                            timeRailView.reset();
                            deleteAllButton.setVisibility(View.INVISIBLE);
                            actionBar.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Draws a 1 px white dashed vertical line down the left edge of the view, 8 px on and 3 px
     * off; buildTimeline adds one per column boundary.
     */
    private class DashedLineView extends View {
        public DashedLineView(Context c) {
            super(c);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float intervals[] = {8.0f, 3.0f};
            DashPathEffect effects = new DashPathEffect(intervals, 1);

            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
            paint.setPathEffect(effects);
            paint.setStrokeWidth(1);
            canvas.drawLine(0, 0, 0, this.getHeight() - 1, paint);
        }
    }

    /**
     * Records the tag of every rail icon and an empty save list for each; restoreSavedBlocks runs
     * it before recordBlockSave, which needs both lists.
     */
    public void snapshotCubeState(){
        originalCubeNames = new ArrayList<>();
        originalBlockSaves = new ArrayList<>();
        for(int i=0; i<iconLayout.getChildCount();i++){
            originalCubeNames.add(iconLayout.getChildAt(i).getTag().toString());
            originalBlockSaves.add(new ArrayList<String>());
        }
    }

    /**
     * Adds a saved block string to the list of each snapshot slot whose tag equals the string's
     * tag part, ignoring case.
     */
    public void recordBlockSave(String blockArrayString) {
        String icon = blockArrayString.split("/")[0];
        for(int i = 0; i < originalCubeNames.size(); i++){
            if(originalCubeNames.get(i).equalsIgnoreCase(icon)){
                originalBlockSaves.get(i).add(blockArrayString);
            }
        }
    }

}

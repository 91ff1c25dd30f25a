/*
 * Runs the cube Bluetooth flow inside a RelativeLayout: it scans for matching devices, connects to
 * one, lists the connected cubes, and on confirm sends a frame for each board block to the
 * connected device. startBluetooth either scans (ScanCallback, a 100 ms scan timer and a 10 s
 * timeoutRunnable) or, when already connected, goes straight to getCubeList. A found device leads
 * to scheduleConnectWindow, which posts connectWindowTask; that connects and arms checkTask. A
 * successful connect reaches DeviceInfoCallback, which calls getCubeList to render the cube rows.
 * The confirm button runs sendCubeList. The tasks share deviceAddress, scanWindowCount and
 * scanEnabled, and finishBluetoothView cancels every pending task and the timer so that nothing
 * fires after the view closes.
 */
package com.fenritix.maunzi.maunzilabmob.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.blockcoding.BlockCodingActivity;
import com.fenritix.maunzi.maunzilabmob.blockcoding.BlockDragHandler;
import com.fenritix.maunzi.maunzilabmob.blockcoding.BlockView;
import com.fenritix.maunzi.maunzilabmob.fitstandmain.FrameAnimator;
import com.fenritix.maunzi.maunzilabmob.util.BleManager;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * setMaunziBle must be called before startBluetooth, because nothing else assigns maunziBle and
 * every scan, connect and send goes through it.
 */
public class BluetoothView extends RelativeLayout {
    final int upRowCapacity = 10;
    final int downRowCapacity = 10;
    /**
     * Per-type counters (motor, angle, rotation, lighting, cannon) of the cube views built for
     * each row during one rendering; getCubeList's runnable resets them before it rebuilds the
     * rows.
     */
    int[] downCubeCounts;
    int[] upCubeCounts;
    /**
     * Maps each accepted device address to its name for the current scan, so repeat scan results
     * for the same address are dropped; startBluetooth clears it.
     */
    HashMap<String, String> deviceNames;
    private Handler cubeListHandler;
    Handler checkHandler;
    /**
     * Chooses what ScanCallback does with a new device: 1 counts distinct devices, 2 connects the
     * saved address, and any other value connects the device just found.
     */
    public int scanMode;
    DeviceInfoCallback deviceInfoCallback;
    ScanCallback scanCallback;
    /**
     * Created lazily by startBluetooth; it is the only handler that carries timeoutRunnable.
     */
    public Handler connectTimeoutHandler;
    /**
     * Created in initView, so connect tasks run on the thread that built the view, even when
     * scheduleConnectWindow is called from the Timer thread.
     */
    Handler windowHandler;
    BleManager maunziBle;
    /**
     * Rebuilt on each sendCubeList as "boardTag/cubeId" entries, for example "motor_0/1", with
     * duplicates left out.
     */
    public ArrayList<String> selectedCubes;
    DisconnectCallback disconnectCallback;
    /**
     * Static, so it holds the cancel button of whichever BluetoothView instance was inflated last.
     */
    public static Button cancelButton;
    ArrayList<String> supportedTypes;
    String deviceAddress;
    /**
     * In mode 1, the number of distinct accepted devices seen since startBluetooth. A value of
     * exactly 1 lets the scan timer or the timeout connect to deviceAddress.
     */
    int scanWindowCount = 0;
    /**
     * Makes the mode-1 hand-off to another view happen at most once per startBluetooth;
     * startBluetooth sets it back to true.
     */
    boolean scanEnabled = true;
    /**
     * Reports failure only if that connection is still down when the check fires; its connect
     * cancels it.
     */
    final Runnable checkTask = () -> showConnectFailure();
    /**
     * Connects to whatever deviceAddress holds when the task runs, not when it was posted.
     */
    final Runnable connectWindowTask = new Runnable() {
        @Override
        public void run() {
            maunziBle.connect(deviceAddress);
            if (BluetoothView.this.checkHandler == null) {
                BluetoothView.this.checkHandler = new Handler();
            } else {
                checkHandler.removeCallbacks(checkTask);
            }
            // Removing any pending checkTask before posting leaves a single failure check, 10 s
            // after the latest connect attempt.
            checkHandler.postDelayed(checkTask, 10000L);
        }
    };
    /**
     * Advanced by 100 each time the scan timer runs, on the Timer thread; startScanTimer resets
     * it.
     */
    private int elapsedMs = 0;
    private CustomPowerImage powerImage;
    /**
     * Indexed motor, angle, rotation, lighting, cannon. Each slot holds the board number of the
     * last block of that type that sendCubeList visited.
     */
    int[] blockCounts = new int[] {0, 0, 0, 0, 0};
    private Runnable cubeListRunnable;
    /**
     * Replaced on every start, because a cancelled java.util.Timer cannot schedule again.
     */
    Timer scanTimer;

    /**
     * Invoked by checkTask 10 s after a connect attempt. BleManager.connected is read at that
     * moment, so a connection made late but within the window suppresses the failure.
     */
    private void showConnectFailure() {
        if (!BleManager.connected) {
            BlockCodingActivity.hideAlertsDelayed(7);
        }
    }

    /**
     * Restarts the cube-list request: it cancels a pending render, waits 500 ms, asks the device
     * for its cube list, and renders 2.5 s later. The wait blocks the calling thread.
     */
    private void getCubeList() {
        MaunziLogger.logDebug("getCubeList");
        // One handler and one runnable are reused, so calling this again before the render only
        // pushes the render back.
        if (cubeListHandler == null) {
            cubeListHandler = new Handler();
        } else {
            cubeListHandler.removeCallbacks(cubeListRunnable);
        }

        if (cubeListRunnable == null) {

            cubeListRunnable = new Runnable() {
                @Override
                public void run() {
                    // If the data is still incomplete after the 2.5 s wait, nothing is drawn and
                    // nothing reschedules the check.
                    if (BleManager.dataComplete) {
                        int[] countListCube = BleManager.channelLengths;
                        findViewById(R.id.lay_connected_cubes_up).setVisibility(View.GONE);
                        findViewById(R.id.lay_connected_cubes_up2).setVisibility(View.GONE);
                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_up)).removeAllViews();
                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_up2)).removeAllViews();
                        findViewById(R.id.lay_connected_cubes_down).setVisibility(View.GONE);
                        findViewById(R.id.lay_connected_cubes_down2).setVisibility(View.GONE);
                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_down)).removeAllViews();
                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_down2)).removeAllViews();

                        // Reset before the rows are built, because createCubeView increments these
                        // counters for every view it adds.
                        BluetoothView.this.upCubeCounts = new int[] {0, 0, 0, 0, 0};
                        BluetoothView.this.downCubeCounts = new int[] {0, 0, 0, 0, 0};

                        MaunziLogger.logDebug("countListCube : "+Arrays.toString(countListCube));

                        // Counts cubes across all types, so the row choice depends on a cube's
                        // overall position rather than its type. Example: channelLengths
                        // {2,1,0,3,0} gives cnum values 1–2 for motor, 3 for angle and 4–6 for
                        // lighting, so two lighting cubes go to the second rows.
                        int cnum = 0; // 큐브 순서 위한 count

                        // The index i is the type index (0 motor to 4 cannon) shared with
                        // channelLengths, parsedChannelValues and getCubeTypeName.
                        for (int i = 0; i < countListCube.length; i++) {
                            if (countListCube[i] != 0) {
                                MaunziLogger.logDebug("countListCube["+i+"]: "+"name:"+ getCubeTypeName(i) + ", count:"+countListCube[i]);

                                // j is the cube's position within its type; createCubeView uses it
                                // to read that cube's id from parsedChannelValues.
                                for (int j = 0; j < countListCube[i]; j++) {
                                    cnum++;
                                    // The first four cubes fill the first up and down rows; every
                                    // later cube goes to the second rows. Each cube adds one view
                                    // to an up row and one to a down row.
                                    if (cnum < 5) {
                                        findViewById(R.id.lay_connected_cubes_up).setVisibility(View.VISIBLE);
                                        findViewById(R.id.lay_connected_cubes_down).setVisibility(View.VISIBLE);
                                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_up)).addView(createCubeView(true, getCubeTypeName(i), "up", j));
                                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_down)).addView(createCubeView(false, getCubeTypeName(i), "down", j));
                                    } else {
                                        findViewById(R.id.lay_connected_cubes_up2).setVisibility(View.VISIBLE);
                                        findViewById(R.id.lay_connected_cubes_down2).setVisibility(View.VISIBLE);
                                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_up2)).addView(createCubeView(true, getCubeTypeName(i), "up", j));
                                        ((LinearLayout)findViewById(R.id.lay_connected_cubes_down2)).addView(createCubeView(false, getCubeTypeName(i), "down", j));
                                    }
                                }
                            }
                        }
                        // up, down row 위치 수정
                        centerCubeLayouts();

                        ((LinearLayout)findViewById(R.id.lay_connect_bluetooth_ing)).setVisibility(View.INVISIBLE);
                        // The scanning animation stops only once the cube list has actually been
                        // shown.
                        powerImage.stop();
                        ((LinearLayout)findViewById(R.id.lay_connected_bluetoothe_cubes)).setVisibility(View.VISIBLE);
                        ((Button)findViewById(R.id.btn_bluetooth_connecting_cancel)).setVisibility(View.INVISIBLE);
                        ((ImageButton)findViewById(R.id.btn_bluetooth_reconnect)).setVisibility(View.VISIBLE);
                        ((ImageButton)findViewById(R.id.btn_connect_bluetooth_confirm)).setVisibility(View.VISIBLE);
                    }
                }
            };
        }

        // The request goes out only after the 500 ms sleep, and the render is posted only after
        // the send. An interrupt skips both the send and the render.
        try {
            Thread.sleep(500L);
            maunziBle.sendData(BleFrameBuilder.padCommand("02"));
            cubeListHandler.postDelayed(cubeListRunnable, 2500L);
        } catch (InterruptedException e) {
            MaunziLogger.logException(e);
        }
    }

    /**
     * Length in bytes of a block's frame section: motor 7, lighting 9, every other tag 6. Example:
     * motor plus angle plus lighting sums to 22.
     */
    public static int getSecLength(String tag) {
        MaunziLogger.logDebug("getSecLength type:"+tag);
        // Any tag other than the two named ones, including an unknown one, gets the default of 6.
        int secLen = 6;
        switch (tag) {
            case "motor":
                secLen = 7;
                break;
            case "lighting":
                secLen = 9;
                break;
        }
        return secLen;
    }

    /**
     * Collects the board blocks of supported types column by column, resolves a connected cube id
     * for each, and sends one frame per block. It returns false after showing a warning when no
     * block qualifies. The frames are sent in left-to-right column order, and the order among
     * blocks in the same column is the child order.
     */
    private boolean sendCubeList() {
        selectedCubes = new ArrayList<>();
        ArrayList<String> sendList = new ArrayList<>();
        int sectionLengthTotal = 0;

        // 블록판에 존재하는 값 가져오기
        for (int i = 0; i < 30; i++) {
            // Every board child is scanned once per column pass, and a block is handled only on
            // the pass whose index equals its column. Blocks whose column is 30 or more are never
            // sent.
            for (int j=0; j < BlockCodingActivity.boardLayout.getChildCount(); j++) {
                if ((BlockCodingActivity.boardLayout.getChildAt(j) != null) && (BlockCodingActivity.boardLayout.getChildAt(j).getTag() != null)) {
                    // Each tagged child must carry a "type_number" tag. Without an underscore the
                    // [1] index throws, and a non-numeric part makes parseInt throw.
                    String type = BlockCodingActivity.boardLayout.getChildAt(j).getTag().toString().split("_")[0];
                    String boardCubeNum = BlockCodingActivity.boardLayout.getChildAt(j).getTag().toString().split("_")[1];
                    setBlockCount(type, Integer.parseInt(boardCubeNum));

                    // Types outside supportedTypes still update blockCounts above, but they
                    // produce no frame.
                    if (supportedTypes.contains(type)) {
                        BlockView blockView = (BlockView) BlockCodingActivity.boardLayout.getChildAt(j);

                        int colWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                        // The column is the block's x position divided by the column width,
                        // truncated. Example: x 250 with a 120 px column gives column 2.
                        int col = (int) (blockView.getX() / colWidth);

                        if (i == col) {
                            // 큐브 id 선별해서 등록
                            int cubeId = -1;
                            int typeIdx = -1;
                            int idChk = -1;
                            int boardCubeNum1 = Integer.parseInt(boardCubeNum);

                            // Sets idChk = 2·typeIdx + 1 + boardNumber for board numbers 0 and 1;
                            // any other board number leaves -1. Example: angle_1 gives 4. This
                            // matches createCubeView's startIndex, so board number 0 pairs with
                            // the cube labelled A and 1 with B.
                            if (type.equalsIgnoreCase("motor")) {
                                typeIdx = 0;
                                if (boardCubeNum1 == 0) {
                                    idChk = 1;
                                } else if (boardCubeNum1 == 1) {
                                    idChk = 2;
                                }
                            } else if (type.equalsIgnoreCase("angle")) {
                                typeIdx = 1;
                                if (boardCubeNum1 == 0) {
                                    idChk = 3;
                                } else if (boardCubeNum1 == 1) {
                                    idChk = 4;
                                }
                            } else if (type.equalsIgnoreCase("rotation")) {
                                typeIdx = 2;
                                if (boardCubeNum1 == 0) {
                                    idChk = 5;
                                } else if (boardCubeNum1 == 1) {
                                    idChk = 6;
                                }
                            } else if (type.equalsIgnoreCase("lighting")) {
                                typeIdx = 3;
                                if (boardCubeNum1 == 0) {
                                    idChk = 7;
                                } else if (boardCubeNum1 == 1) {
                                    idChk = 8;
                                }
                            } else if (type.equalsIgnoreCase("cannon")) {
                                typeIdx = 4;
                                if (boardCubeNum1 == 0) {
                                    idChk = 9;
                                } else if (boardCubeNum1 == 1) {
                                    idChk = 10;
                                }
                            }

                            // 큐브 순서 구분을 위해
                            ArrayList<Integer> arr_cubeId = maunziBle.parsedChannelValues.get(typeIdx);
                            // With only one cube of this type connected, just one board number may
                            // use it: the lowest placed number of this type whose icon has
                            // blocks on the board, counting this block's own number. Example: motor_0
                            // and motor_1 placed, one motor cube connected, so only motor_0 blocks
                            // are sent, with that cube's id.
                            if (BleManager.channelLengths[typeIdx] == 1) {
                                // 큐브 각 1개씩만 존재하는 경우
                                MaunziLogger.logDebugWithTag("AB처리","if "+type+"큐브:"+boardCubeNum);

                                // 배치된 큐브중에 가장 사이즈 낮은 값
                                int minTagNum = Integer.parseInt(boardCubeNum);
                                // Only icons that still hold at least one block can lower the
                                // minimum, so an unused lower number does not block a higher one.
                                for (int k = 0; k < BlockCodingActivity.blockIcons.size(); k++) {
                                    String boardCubeTag = BlockCodingActivity.blockIcons.get(k).getTag().toString();

                                    if (type.equalsIgnoreCase(boardCubeTag.split("_")[0])) {
                                        // 가장낮은 값 비교
                                        if (minTagNum > Integer.parseInt(boardCubeTag.split("_")[1])) {
                                            if (BlockCodingActivity.blockIcons.get(k).blocks.size() > 0) {
                                                minTagNum = Integer.parseInt(boardCubeTag.split("_")[1]);
                                            }
                                        }
                                    }
                                }

                                MaunziLogger.logDebugWithTag("AB처리", minTagNum+", "+boardCubeNum);

                                if (minTagNum == Integer.parseInt(boardCubeNum)) {
                                    // 같으면 보내기 가능
                                    cubeId = maunziBle.parsedChannelValues.get(typeIdx).get(0);
                                    MaunziLogger.logDebugWithTag("AB처리", "minTagNum체크 true" + cubeId);
                                }
                            } else {
                                MaunziLogger.logDebugWithTag("AB처리","else "+type+"큐브:"+boardCubeNum);

                                // With zero cubes, or two or more, of this type, the block gets a
                                // cube id only if the connected list contains exactly idChk.
                                // Otherwise cubeId stays -1 and the block is skipped.
                                for (int k = 0; k < arr_cubeId.size(); k++) {
                                    MaunziLogger.logDebug(String.format("idChk:%d, arr_cubeId.get(j):%d", idChk, arr_cubeId.get(k)));
                                    if (idChk == arr_cubeId.get(k)) {
                                        cubeId = arr_cubeId.get(k);
                                    }
                                }
                            }

                            // Ids below 1 mean no cube was resolved, so the block is left out of
                            // both selectedCubes and the frame list.
                            if (cubeId >= 1) {
                                // 보낸 큐브 저장
                                String tTag = BlockCodingActivity.boardLayout.getChildAt(j).getTag().toString() + "/" + cubeId;
                                // 중복 큐브 방어
                                boolean checkCube = true;
                                // Two board children with the same tag resolving to the same cube
                                // are stored once, but each of them still gets a frame.
                                for (int k = 0; k < selectedCubes.size(); k++) {
                                    if (selectedCubes.get(k).equalsIgnoreCase(tTag)) {
                                        checkCube = false;
                                    }
                                }
                                if (checkCube) {
                                    selectedCubes.add(tTag);
                                }

                                MaunziLogger.logDebug("블럭 값:" + getBlockValue(type, blockView) + ", tag:" + type + ", cubeId:" + cubeId);
                                // The entry is "typeCode/column/cubeId/widthInColumns/value".
                                // Lighting values add four fields and every other type adds two,
                                // giving 8 or 6 fields. Example: a motor at column 3 on cube 2,
                                // spanning 2 columns, with values 50 and 100 gives
                                // "11/3/2/2/100/50" when tv_block_2 shows 100.
                                sendList.add(getCubeTypeCode(type) + "/"
                                        + (col) + "/"
                                        + cubeId + "/"
                                        + (blockView.getWidth() / colWidth) + "/"
                                        + getBlockValue(type, blockView)
                                );
                                // Summed only for blocks that are actually sent, so it always
                                // matches the frames in sendList.
                                sectionLengthTotal += getSecLength(type);
                            }
                        }
                    }
                }
            }
        }

        // Cleared first so that a warning from an earlier call does not stay set after a
        // successful send.
        BlockCodingActivity.alertFlags[1] = false;
        Activity instance = BlockCodingActivity.instance;

        // Nothing qualified: the warning alert replaces the send, and returning false stops the
        // confirm button's fade and auto-play.
        if (sendList.size() <= 0) {
            BlockCodingActivity.alertFlags[1] = true;
            // 알럿
            BlockCodingActivity.showAlert(
                    R.drawable.icon_warn,
                    instance.getResources().getString(R.string.warn_msg4_title),
                    instance.getResources().getString(R.string.warn_msg4_content),
                    ContextCompat.getColor(instance, R.color.alert_warn),
                    true,
                    "",
                    "",
                    instance.getResources().getString(R.string.confirm),
                    View.INVISIBLE,
                    View.INVISIBLE,
                    View.VISIBLE
                    );

            // The app bar is hidden while the warning alert is up.
            BlockCodingActivity.setAppBarVisibility(View.INVISIBLE);
            return false;
        } else {
            BlockCodingActivity.alertFlags[1] = false;
        }

        // the sections' total length, sent in the first frame
        BleFrameBuilder.sectionLengthTotal = sectionLengthTotal;
        // 리스트 보내기
        for (int i = 0; i < sendList.size(); i++) {
            MaunziLogger.logDebug("sendList"+i+":"+sendList.get(i));
            // frameDatas[0] stays the type-code string; every later field must parse as an int, so
            // a non-numeric cannon text throws here.
            String[] frameDatas = sendList.get(i).split("/");

            // Eight fields can only come from a lighting block, whose four colour fields need the
            // extended frame.
            if (frameDatas.length == 8) {
                maunziBle.sendData(BleFrameBuilder.buildFrameExtended(
                        "21",
                        frameDatas[0],
                        i,
                        Integer.parseInt(frameDatas[1]),
                        Integer.parseInt(frameDatas[2]),
                        Integer.parseInt(frameDatas[3]),
                        Integer.parseInt(frameDatas[4]),
                        Integer.parseInt(frameDatas[5]),
                        Integer.parseInt(frameDatas[6]),
                        Integer.parseInt(frameDatas[7])
                ));
            } else {
                // The list index i is passed as the frame's sequence number, starting at 0.
                maunziBle.sendData(BleFrameBuilder.buildFrame(
                        "21",
                        frameDatas[0],
                        i,
                        Integer.parseInt(frameDatas[1]),
                        Integer.parseInt(frameDatas[2]),
                        Integer.parseInt(frameDatas[3]),
                        Integer.parseInt(frameDatas[4]),
                        Integer.parseInt(frameDatas[5])
                ));
            }
            try {
                // A 50 ms pause between frames blocks the calling thread. Ten blocks therefore
                // hold it for about half a second.
                Thread.sleep(50L);
            } catch (Exception e) {
                MaunziLogger.logErrorWithTag("", e.getMessage());
            }
        }
        return true;
    }


    // 큐브 이미지, 아래 글자 생성
    LinearLayout createCubeView(boolean isUpRow, String cubeName, String type, int j) {
        // The cell is 105×96 dp and holds a 60 dp square icon above a 20 dp label.
        LinearLayout cubeLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams cubeLayoutParams  = new LinearLayout.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105f, this.getResources().getDisplayMetrics())
                , (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96f, this.getResources().getDisplayMetrics())
        );
        cubeLayoutParams.gravity = Gravity.CENTER;
        // These margins are raw pixels, not dp, unlike the sizes above.
        cubeLayoutParams.setMargins(5, 15, 5, 5);

        cubeLayout.setLayoutParams(cubeLayoutParams);
        cubeLayout.setOrientation(LinearLayout.VERTICAL);
        cubeLayout.setGravity(Gravity.CENTER);

        ImageView cubeBg = new ImageView(getContext());
        cubeBg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout.LayoutParams cubeBgParams  = new LinearLayout.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, this.getResources().getDisplayMetrics())
                , (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, this.getResources().getDisplayMetrics())
        );
        cubeBgParams.gravity = Gravity.CENTER;
        cubeBgParams.setMargins(0, 0, 0, 10);
        cubeBg.setLayoutParams(cubeBgParams);

        // cubeCount is the number of connected cubes of this type, and it alone decides whether
        // the label carries a letter.
        int cubeCount = 0;
        int abCount = 0;
        int[] cubeCountList;

        // "up" and "down" select their own counter array; any other value falls back to the up
        // counters.
        if (type.equalsIgnoreCase("up")) {
            cubeCountList = upCubeCounts;
        } else if (type.equalsIgnoreCase("down")) {
            cubeCountList = downCubeCounts;
        } else {
            cubeCountList = upCubeCounts;
        }

        // isUpRow chooses between the "_o" and "_n" icon variants. The counter for the type goes
        // up on every call, so within one rendering it reaches the number of cubes of that type.
        switch (cubeName) {
            case "motor":
                cubeBg.setBackgroundResource(isUpRow ? R.drawable.icon_cuberail_motor_o : R.drawable.icon_cuberail_motor_n);
                cubeCount = BleManager.channelLengths[0];
                cubeCountList[0]++;
                abCount = cubeCountList[0];
                break;
            case "angle":
                cubeBg.setBackgroundResource(isUpRow ? R.drawable.icon_cuberail_angle_o : R.drawable.icon_cuberail_angle_n);
                cubeCount = BleManager.channelLengths[1];
                cubeCountList[1]++;
                abCount = cubeCountList[1];
                break;
            case "rotation":
                cubeBg.setBackgroundResource(isUpRow ? R.drawable.icon_cuberail_rotation_o : R.drawable.icon_cuberail_rotation_n);
                cubeCount = BleManager.channelLengths[2];
                cubeCountList[2]++;
                abCount = cubeCountList[2];
                break;
            case "lighting":
                cubeBg.setBackgroundResource(isUpRow ? R.drawable.icon_cuberail_lighting_o : R.drawable.icon_cuberail_lighting_n);
                cubeCount = BleManager.channelLengths[3];
                cubeCountList[3]++;
                abCount = cubeCountList[3];
                break;
            case "cannon":
                cubeBg.setBackgroundResource(isUpRow ? R.drawable.icon_cuberail_cannon_o : R.drawable.icon_cuberail_cannon_n);
                cubeCount = BleManager.channelLengths[4];
                cubeCountList[4]++;
                abCount = cubeCountList[4];
                break;
        }


        // The typeface is loaded from assets again for every cube view.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "Anton-Regular.ttf");

        TextView cubeText = new TextView(getContext());
        RelativeLayout.LayoutParams cubeTextParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT
                , (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics())
        );
        cubeTextParams.setMargins(15, 0, 15, 0);

        cubeText.setLayoutParams(cubeTextParams);
        cubeText.setBackgroundResource(R.drawable.roundbox_bg_full_db);
        cubeText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_white));
        cubeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        cubeText.setGravity(Gravity.CENTER);

        int startIndex = -1;
        int cubeListIndex = -1;
        MaunziLogger.logDebug(String.format("type:%s, cubeName:%s, abCnt:%d", type, cubeName, abCount));

        // startIndex is the first cube id of each type, which makes id − startIndex + 1 the cube's
        // position within its type.
        if (cubeName.equalsIgnoreCase("motor")) {
            cubeListIndex = 0;
            startIndex = 1;
        } else if (cubeName.equalsIgnoreCase("angle")) {
            cubeListIndex = 1;
            startIndex = 3;
        } else if (cubeName.equalsIgnoreCase("rotation")) {
            cubeListIndex = 2;
            startIndex = 5;
        } else if (cubeName.equalsIgnoreCase("lighting")) {
            cubeListIndex = 3;
            startIndex = 7;
        } else if (cubeName.equalsIgnoreCase("cannon")) {
            cubeListIndex = 4;
            startIndex = 9;
        }

        // j must be below the number of ids stored for this type, because getCubeList passes
        // values of j up to channelLengths for that type.
        int cubeId = maunziBle.parsedChannelValues.get(cubeListIndex).get(j);
        int cubeNum = 0;
        String cubeTitle = "";

        if (cubeId > 0) {
            // Example: a lighting cube with id 8 gives 8 − 7 + 1 = 2, labelled " B". Any result
            // outside 1–6 leaves the title empty.
            cubeNum = cubeId - startIndex + 1;

            switch (cubeNum) {
                case 1:
                    cubeTitle = " A";
                    break;
                case 2:
                    cubeTitle = " B";
                    break;
                case 3:
                    cubeTitle = " C";
                    break;
                case 4:
                    cubeTitle = " D";
                    break;
                case 5:
                    cubeTitle = " E";
                    break;
                case 6:
                    cubeTitle = " F";
                    break;
            }
        }

        MaunziLogger.logDebug(String.format("cubeCnt:%d", cubeCount));

        // A type with a single connected cube shows just "<type> cube", because only with several
        // cubes is the letter needed to tell them apart.
        if (cubeCount > 1) {
            // 몇번째 큐브인지 표시해주는 글자 추가
            cubeText.setText(cubeName+" cube"+cubeTitle);
        } else {
            cubeText.setText(cubeName+" cube");
        }

        cubeText.setTypeface(typeface);

        cubeLayout.addView(cubeBg);
        cubeLayout.addView(cubeText);

        return cubeLayout;
    }

    // 큐브 등록 배치 위치 보정
    public void centerCubeLayouts() {
        // Centers both row bases.
        RelativeLayout.LayoutParams downRowBaseParams = (RelativeLayout.LayoutParams)findViewById(R.id.lay_connected_cubes_down_base).getLayoutParams();
        // These params are changed in place and are not reassigned with setLayoutParams.
        downRowBaseParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        View layoutUp = findViewById(R.id.rel_connected_cubes_up_base);
        RelativeLayout.LayoutParams paramsUp = (RelativeLayout.LayoutParams)layoutUp.getLayoutParams();
        paramsUp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Reassigning the params makes the up base take the new centring rule on the next layout
        // pass.
        layoutUp.setLayoutParams(paramsUp);
    }

    /**
     * Closes the view and halts everything it started. With isCancel the action bar is shown
     * again; otherwise it stays hidden for the view that takes over.
     */
    public void finishBluetoothView(boolean isCancel) {
        MaunziLogger.logDebug("bleViewFinish:"+isCancel);
        // Scanning is stopped and the link is dropped before the pending tasks are cancelled.
        maunziBle.stopScan();
        maunziBle.disconnect(78);

        // Each handler may still be null if its feature never ran, so every removal is guarded.
        if (connectTimeoutHandler != null) {
            connectTimeoutHandler.removeCallbacks(timeoutRunnable);

        }
        if (windowHandler != null) {
            windowHandler.removeCallbacks(connectWindowTask);
        }
        if (checkHandler != null) {
            checkHandler.removeCallbacks(checkTask);
        }
        if (cubeListHandler != null) {
            cubeListHandler.removeCallbacks(cubeListRunnable);
        }

        stopScanTimer();

        // Closing this view also stops block playback in the activity.
        BlockCodingActivity.playState = 2;
        BlockCodingActivity.stopPlayback("2");
        BluetoothView.this.setVisibility(View.INVISIBLE);

        if (isCancel) {
            BlockCodingActivity.actionBar.show();
        } else {
            BlockCodingActivity.actionBar.hide();
        }
    }

    // 스레드 실행 전에 블루투스 재연결 실행.
    public void scheduleConnectWindow(String deviceAddress, String where) {
        // Every path to a connect goes through here. The `where` argument is used only for
        // logging.
        MaunziLogger.logDebug("connectWindow where:" + where + ", deviceAddress:"+deviceAddress);
        this.deviceAddress = deviceAddress;
        // A scheduled connect ends the scan's waits: the 10 s timeout and the scan timer.
        if (connectTimeoutHandler != null) {
            connectTimeoutHandler.removeCallbacks(timeoutRunnable);
        }
        stopScanTimer();
        // Dropping a pending connect before posting merges calls from the timer, the timeout and
        // the scan callback into a single connect, about 10 ms later.
        if (connectWindowTask != null) {
            windowHandler.removeCallbacks(connectWindowTask);
        }
        windowHandler.postDelayed(connectWindowTask, 10);
    }

    /**
     * Fires 10 s after the scan starts. In mode 1, no device found reports failure, and exactly
     * one found connects to it. Two or more never reach here, because the scan callback has
     * already removed this. Other modes reach here only when no device was found (the scan
     * callback removes this when it connects), and report failure.
     */
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // 큐브 찾지 못할시 다이얼로그 띄움
            maunziBle.stopScan();
            maunziBle.disconnect(888);

            // -1 means no failure to report. The single-device branch in mode 1 keeps -1 and
            // connects instead.
            int failCode = -1;
            if (scanMode == 1) {
                MaunziLogger.logDebug("startBluetooth scanWinCnt:"+scanWindowCount);
                // A count of 0 means nothing was found; 1 means connect to deviceAddress.
                if (scanWindowCount < 1) {
                    failCode = 5;
                } else if (scanWindowCount == 1){
                    scheduleConnectWindow(deviceAddress, "4");
                }
            } else {
                MaunziLogger.logDebug("startBleRun");
                failCode = 6;
            }
            // 연결 실패할경우 닫기
            if (failCode > 0) BlockCodingActivity.hideAlertsDelayed(failCode); // 10초 이내 검색되지 않을 때 자동으로 변경
        }
    };

    /**
     * The five block types sendCubeList will send; tags of any other type are skipped.
     */
    public void initSupportedTypes() {
        supportedTypes = new ArrayList<>();
        supportedTypes.add("motor");
        supportedTypes.add("lighting");
        supportedTypes.add("cannon");
        supportedTypes.add("angle");
        supportedTypes.add("rotation");
    }

    /**
     * The two-argument constructor is the one used when the view is inflated from layout XML.
     */
    public BluetoothView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates the layout into this view, sets mode 0, and creates the scan callback, the button
     * listeners, the power animation and windowHandler.
     */
    void initView(Context con) {
        View.inflate(con, R.layout.activity_bluetooth, this);
        scanMode = 0;
        scanCallback = new ScanCallback();
        deviceNames = new HashMap<>();

        // Each button gets its own ButtonClickListener instance, and the listener chooses its
        // action by the clicked view's id.
        cancelButton = (Button) findViewById(R.id.btn_bluetooth_connecting_cancel);
        ((Button)findViewById(R.id.btn_bluetooth_connecting_cancel)).setOnClickListener(new ButtonClickListener());
        ((ImageButton)findViewById(R.id.btn_bluetooth_reconnect)).setOnClickListener(new ButtonClickListener());
        ((ImageButton)findViewById(R.id.btn_connect_bluetooth_confirm)).setOnClickListener(new ButtonClickListener());
        // The back button does the same as cancel.
        this.findViewById(R.id.btn_back).setOnClickListener(new ButtonClickListener());

        initSupportedTypes();

        powerImage = new CustomPowerImage();
        ImageView imgGridPower = findViewById(R.id.img_custom_power);
        powerImage.setup(con, imgGridPower, 21, 0, 125);
        // Created here so that scheduleConnectWindow can post at any time after construction.
        windowHandler = new Handler();
    }

    /**
     * Tags that match none of the five cases leave blockCounts unchanged.
     */
    void setBlockCount(String tag, int cubeCount) {
        switch (tag) {
            case "motor":
                blockCounts[0] = cubeCount;
                break;
            case "angle":
                blockCounts[1] = cubeCount;
                break;
            case "rotation":
                blockCounts[2] = cubeCount;
                break;
            case "lighting":
                blockCounts[3] = cubeCount;
                break;
            case "cannon":
                blockCounts[4] = cubeCount;
        }
    }

    /**
     * The index order must stay the same as the order in channelLengths and parsedChannelValues;
     * an out-of-range index gives an empty name.
     */
    String getCubeTypeName(int index) {
        String typeName = "";
        switch (index) {
            case 0:
                typeName = "motor";
                break;
            case 1:
                typeName = "angle";
                break;
            case 2:
                typeName = "rotation";
                break;
            case 3:
                typeName = "lighting";
                break;
            case 4:
                typeName = "cannon";
                break;
        }
        return  typeName;
    }

    /**
     * Builds the value part of a frame entry: two fields for motor, angle, rotation and cannon,
     * and four for lighting, which sendCubeList relies on for its field count of 6 or 8.
     */
    String getBlockValue(String tag, BlockView blockView) {
        String blockValue = "";
        int f1 = 1;

        switch (tag) {
            case "motor":
                int mv1 = Integer.parseInt(((TextView) blockView.findViewById(R.id.tv_block_1)).getText().toString());
                int mv2 = Integer.parseInt(((TextView) blockView.findViewById(R.id.tv_block_2)).getText().toString());

                ImageView img_block_1 = blockView.findViewById(R.id.img_block_1);
                ImageView img_block_2 = blockView.findViewById(R.id.img_block_2);

                // A motor number whose arrow image is turned 180° is sent as 256 − value; for
                // example 30 becomes 226.
                int cr1 = (int) img_block_1.getRotation();
                if (cr1 == 180) {
                    mv1 = 256 - mv1;
                }
                int cr2 = (int) img_block_2.getRotation();
                if (cr2 == 180) {
                    mv2 = 256 - mv2;
                }

                // The second value field is written first.
                blockValue = mv2+"/"+mv1;
                break;
            case "lighting":
                BlockDragHandler blockHelper = blockView.blockHelper;
                // A lit lamp is sent with mode 2 plus its RGB values; an unlit one becomes
                // "0/0/0/0".
                f1 = blockHelper.lightOn ? 1 : 0;

                if (f1 == 1) {
                    float[] hsl = new float[] {0f, 0f, 0f};
                    String hslString = blockHelper.hsl;
                    if (hslString != "") {
                        String[] t = hslString.split("&");
                        MaunziLogger.logDebug("BluetoothView getData hslStr"+ t);
                        // The stored string is "h&s&l", with saturation and lightness in percent;
                        // fewer than three parts fall back to black.
                        if (t.length < 3) {
                            t = new String[] {"0", "0", "0"};
                        }
                        // Example: "120&100&50" becomes HSL (120, 1.0, 0.5), which HSLToColor
                        // turns into RGB 0/255/0, sent as "2/0/255/0".
                        hsl = new float[]{Float.parseFloat(t[0]), Float.parseFloat(t[1]) / 100, Float.parseFloat(t[2]) / 100};
                    }
                    int _c = ColorUtils.HSLToColor(hsl);

                    blockValue = "2/" + Color.red(_c) + "/" + Color.green(_c) + "/" + Color.blue(_c);
                } else {
                    blockValue = f1 + "/0/0/0";
                }
                break;
            case "cannon":
                // The cannon text is passed on unchanged, and -1 fills the second field.
                blockValue = ((TextView) blockView.findViewById(R.id.tv_block_1)).getText().toString() + "/" + (-1);
                break;
            case "rotation":
            case "angle":
                // Angle and rotation share one encoding: an image turned −90° flips a nonzero
                // value to 256 − value, so 40 becomes 216, while 0 stays 0.
                int v1 = Integer.parseInt(((TextView) blockView.findViewById(R.id.tv_block_1)).getText().toString());
                ImageView img_block = blockView.findViewById(R.id.img_block_1);
                int cr = (int) img_block.getRotation();

                // 0값 빼고 반대로 들어감.
                if (cr == -90 && v1 != 0) {
                    v1 = 256 - v1;
                }

                blockValue = v1 + "/" + -1;
                break;
        }

        return blockValue;
    }

    /**
     * The returned code becomes the first field of the frame entry; an unknown tag returns an
     * empty code.
     */
    String getCubeTypeCode(String tag) {
        String chType = "";
        switch (tag) {
            case "motor":
                chType = "11";
                break;
            case "angle":
                chType = "14";
                break;
            case "rotation":
                chType = "17";
                break;
            case "lighting":
                chType = "19";
                break;
            case "cannon":
                chType = "1B";
                break;
        }

        return chType;
    }

    /**
     * Must be called before startBluetooth, since all BLE calls go through this object.
     */
    public void setMaunziBle(BleManager bleManager) {
        maunziBle = bleManager;
    }

    /**
     * Resets the per-scan state (device count, hand-off flag, seen devices), shows the scanning
     * UI, and then either scans or, when already connected, fetches the cube list at once.
     */
    public void startBluetooth(int _scanMode) {
        MaunziLogger.logDebug("startBluetooth:"+_scanMode);
        scanWindowCount = 0;
        scanEnabled = true;
        this.scanMode = _scanMode;
        if (deviceNames == null) {
            deviceNames = new HashMap<String, String>();
        } else {
            deviceNames.clear();
        }

        // 큐브 검색 레이아웃 보여줌
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }

        powerImage.scheduleStart();
        ((LinearLayout)findViewById(R.id.lay_connect_bluetooth_ing)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.lay_connected_bluetoothe_cubes)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.btn_bluetooth_connecting_cancel)).setVisibility(View.VISIBLE);
        ((ImageButton)findViewById(R.id.btn_bluetooth_reconnect)).setVisibility(View.INVISIBLE);
        ((ImageButton)findViewById(R.id.btn_connect_bluetooth_confirm)).setVisibility(View.INVISIBLE);

        // When not connected, the connect and disconnect listeners are registered before the scan
        // starts, so a connect made from this scan reaches getCubeList.
        if (!BleManager.connected) {
            MaunziLogger.logDebug("bluetoothView 스캔ㄱㄱ");
            deviceInfoCallback = new DeviceInfoCallback();
            maunziBle.setConnectedListener(deviceInfoCallback);

            disconnectCallback = new DisconnectCallback();
            maunziBle.setDisconnectListener(disconnectCallback);

            maunziBle.startScan(scanCallback);
            startScanTimer();

            if (connectTimeoutHandler == null) {
                connectTimeoutHandler = new Handler();
            }
            // Without a connect within 10 s, timeoutRunnable reports the failure; a scheduled
            // connect removes it first.
            connectTimeoutHandler.postDelayed(timeoutRunnable, 10000);
        } else {
            // An existing connection skips scanning altogether and goes straight to the cube list.
            getCubeList();
        }
    }

    /**
     * Runs every 100 ms on a Timer thread. In mode 1, once more than 4000 ms have been counted and
     * exactly one device has been seen, it connects without waiting for the 10 s timeout.
     */
    public void startScanTimer() {
        // 기존에 타이머 있으면 종료
        stopScanTimer();
        elapsedMs = 0;
        scanTimer = new Timer();

        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // elapsedMs is checked before it is advanced, so the first run that can act is the
                // 42nd, at about 4.2 s.
                if (elapsedMs > 4000) {
                    if (scanWindowCount == 1) {
                        // scheduleConnectWindow cancels this timer from inside its own task; the
                        // current run still finishes and stops the scan.
                        scheduleConnectWindow(deviceAddress, "startScanChk");
                        maunziBle.stopScanWithCallback(scanCallback);
                    }
                }
                elapsedMs += 100;
            }
        }, 100, 100);
    }

    public void stopScanTimer() {
        if (scanTimer != null) {
            // purge drops the cancelled tasks, and setting the field to null lets the next start
            // create a new Timer.
            scanTimer.cancel();
            scanTimer.purge();
            scanTimer = null;
        }
    }

    // 연결 끊김 콜백
    private class DisconnectCallback implements BleManager.DisconnectListener {
        /**
         * Reacts to a lost connection by posting the activity's delayed alert hiding onto the UI
         * thread.
         */
        @Override
        public void onDisconnected() {
            MaunziLogger.logDebug("BluetoothView callbackOnDisconnect");
            BlockCodingActivity.instance.runOnUiThread(
                            () -> BlockCodingActivity.hideAlertsDelayed(4)
            );
        }
    }

    // 데이터체크 완료시 콜백
    private class DeviceInfoCallback implements BleManager.ConnectedListener {
        /**
         * On connect it first removes the pending failure check, so a successful connect is not
         * reported as failed, and then loads the cube list.
         */
        @Override
        public void onConnected() {
            MaunziLogger.logDebugWithTag("TEST22", "onDeviceInfoAvailable: ");
            if (checkHandler != null) {
                checkHandler.removeCallbacks(checkTask);
            }
            getCubeList();
        }
    }

    // 블루투스 스캔 콜백
    private class ScanCallback implements BleManager.ScanResultListener {
        /**
         * Ignores unnamed devices. It accepts the fixed device name, or names starting with the
         * two-letter prefix, ignoring case in both.
         */
        @Override
        public void onScanResult(com.polidea.rxandroidble2.scan.ScanResult scanResult) {
            if (scanResult.getBleDevice().getName() == null) {
                return;
            }
            String deviceName = scanResult.getBleDevice().getName();
            MaunziLogger.logDebug("blueToothView scan callback:"+deviceName+", "+scanResult.getBleDevice().getMacAddress());

            if (deviceName.equalsIgnoreCase("MAUNZI") || (deviceName.length() >= 2 && deviceName.substring(0, 2).equalsIgnoreCase("MZ"))) {
                // deviceAddress is updated before the repeat check, so a repeated sighting still
                // points it at that device.
                deviceAddress = scanResult.getBleDevice().getMacAddress();
                if (deviceNames.get(deviceAddress) != null) {
                    return;
                }

                deviceNames.put(deviceAddress, deviceName);

                // Mode 1 counts distinct devices. The second one stops the scan, closes this view
                // (which stops any scan) and then hands off to the saved-window view, or to the scan
                // list when no "last_window" is stored. scanEnabled keeps that to once per startBluetooth.
                if (scanMode == 1) { // 2개 이상 블루투스 비활성화 하는 모드
                    MaunziLogger.logDebug("WindowScanCallback scanWinCnt:"+scanWindowCount);
                    scanWindowCount++;
                    // The scan is stopped and the timeout removed before the view closes, so
                    // neither the connect path nor a failure report runs for a scan that was
                    // abandoned.
                    if (scanWindowCount > 1 && scanEnabled) { // 2개 이상이면 연결 중지, 건너띄기
                        maunziBle.stopScan();
                        connectTimeoutHandler.removeCallbacks(timeoutRunnable);
                        finishBluetoothView(false);
                        // The hand-off target depends on whether a "last_window" preference is
                        // stored: none opens the scan list, while a stored value opens the
                        // saved-window view.
                        if (BlockCodingActivity.instance.getPrefs().getString("last_window", "").equalsIgnoreCase("")) {
                            BlockCodingActivity.scanListView.startScanList();
                        } else {
                            BlockCodingActivity.lastWindowView.show();
                        }

                        scanEnabled = false;
                    }
                } else if (scanMode == 2) {
                    // Mode 2 needs a stored "last_window" containing a slash; the sighting of any
                    // accepted device triggers a connect to that saved address rather than to the
                    // device found.
                    maunziBle.stopScan();
                    // "last_window" is "name/address"; the saved address is connected.
                    scheduleConnectWindow(BlockCodingActivity.instance.getPrefs().getString("last_window", "").split("/")[1], "7");
                } else {
                    // In any other mode the first accepted device is connected.
                    maunziBle.stopScan();
                    scheduleConnectWindow(deviceAddress, "6");
                }
            }
        }
    }

    /**
     * Handles the cancel, back, rescan and confirm buttons of this view.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_bluetooth_connecting_cancel: // 취소
                case R.id.btn_back:
                    MaunziLogger.logDebug("btn_bluetooth_connecting_cancel");
                    finishBluetoothView(true);
                    break;
                // Rescan clears all four cube rows and restarts in mode 0, so the first device
                // found is connected.
                case R.id.btn_bluetooth_reconnect: // 다시 스캔
                    findViewById(R.id.lay_connected_cubes_up).setVisibility(View.GONE);
                    findViewById(R.id.lay_connected_cubes_up2).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.lay_connected_cubes_up)).removeAllViews();
                    ((LinearLayout)findViewById(R.id.lay_connected_cubes_up2)).removeAllViews();
                    findViewById(R.id.lay_connected_cubes_down).setVisibility(View.GONE);
                    findViewById(R.id.lay_connected_cubes_down2).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.lay_connected_cubes_down)).removeAllViews();
                    ((LinearLayout)findViewById(R.id.lay_connected_cubes_down2)).removeAllViews();
                    startBluetooth(0);
                    break;
                case R.id.btn_connect_bluetooth_confirm: // 확인
                    // Nothing else happens on confirm unless at least one frame was sent.
                    if (!sendCubeList()) return;
                    ((ImageButton)findViewById(R.id.btn_bluetooth_reconnect)).setVisibility(View.INVISIBLE);
                    ((ImageButton)findViewById(R.id.btn_connect_bluetooth_confirm)).setVisibility(View.INVISIBLE);

                    // setFillAfter keeps the cube rows and the buttons faded out after the 1.5 s
                    // animation ends.
                    AlphaAnimation downCubeLayAlphaAnim = new AlphaAnimation(1f, 0f);
                    downCubeLayAlphaAnim.setDuration(1500);
                    downCubeLayAlphaAnim.setFillAfter(true);
                    ((RelativeLayout)findViewById(R.id.rel_connected_cubes_up_base)).startAnimation(downCubeLayAlphaAnim);
                    ((LinearLayout)findViewById(R.id.lay_button_bluetooth)).startAnimation(downCubeLayAlphaAnim);

                    // After 2.5 s the view hides, the action bar returns, block states are
                    // refreshed and the play button is clicked programmatically.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlphaAnimation downCubeLayAlphaAnim = new AlphaAnimation(1f, 0f);
                            ((RelativeLayout)findViewById(R.id.rel_connected_cubes_up_base)).startAnimation(downCubeLayAlphaAnim);
                            ((LinearLayout)findViewById(R.id.lay_button_bluetooth)).startAnimation(downCubeLayAlphaAnim);
                            BluetoothView.this.setVisibility(View.INVISIBLE);
                            BlockCodingActivity.actionBar.show();

                            BlockCodingActivity.refreshBlockStates(true);
                            ImageButton imageButton = BlockCodingActivity.playStopLayout.findViewById(R.id.btn_paly_confirm);
                            // performClick starts playback through the play button's own click
                            // listener.
                            imageButton.performClick();

                        }
                    }, 2500);
                    break;
            }
        }
    }

    /**
     * Supplies the frame names for the scanning power animation.
     */
    private class CustomPowerImage extends FrameAnimator {

        @Override
        public String getFrameName(int frame) {
            // Frames are numbered from 1 and zero-padded to four digits, so frame 9 gives
            // "power_custom0010".
            return String.format(Locale.ENGLISH, "%s%04d", "power_custom", frame + 1);
        }

        @Override
        public boolean skipFrame() {
            // Returns false for every frame.
            return false;
        }
    }
}

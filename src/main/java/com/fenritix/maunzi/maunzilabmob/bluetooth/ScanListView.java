/*
 * Lists nearby Bluetooth devices named "MAUNZI" or starting with "MZ", lets the user pick one, and
 * connects to it through BleManager. startScanList or rescan clears the devices list and the
 * address map, installs a new adapter and starts the scan. ScanResultCallback then appends each
 * new match, and the delayed noneWindowCheck shows the empty panel if nothing arrived within
 * scanDuration. useSelected stops the scan, connects and arms connectTimeout. ConnectCallback
 * saves the chosen window, starts Bluetooth and closes the view through finishScanList.
 * setMaunziBle must come before any scan, because every path calls maunziBle.
 */
package com.fenritix.maunzi.maunzilabmob.bluetooth;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.blockcoding.BlockCodingActivity;
import com.fenritix.maunzi.maunzilabmob.util.BleManager;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

import ext.app.ble.scan.adapter.WindowListAdapter;
import ext.app.ble.scan.model.WindowItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanListView extends RelativeLayout implements View.OnClickListener {
    /**
     * Runs scanDuration ms after the last postNoneWindowCheck and shows the empty panel only if no
     * device was listed by then.
     */
    private final Runnable noneWindowCheck = new Runnable() {
        @Override
        public void run() {
            MaunziLogger.logDebug("scanChkRun");
            setNoneWindowVisible(devices.size() <= 0);
        }
    };
    /**
     * Index into devices, or -1 for none; useSelected and ConnectCallback read it, and this class
     * only ever resets it to -1.
     */
    public int selectedIndex = -1;
    /**
     * Becomes true once the grid has switched to four columns, so later results do not build the
     * layout manager again.
     */
    boolean multiColumn = false;
    /**
     * Set by startScanList and cleared by the first onConnected that it lets through.
     */
    boolean scanning;
    boolean timedOut = false;
    /**
     * Fires timeout ms after useSelected; if no connection was made by then it hides the spinner
     * and the alerts.
     */
    final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            ScanListView.this.timedOut = true;
            if (!BleManager.connected) {
                ScanListView.this.progressDialog.hide();
                BlockCodingActivity.hideAlertsDelayed(1);
            }
        }
    };
    ProgressDialog progressDialog;
    DisconnectCallback disconnectCallback;
    ArrayList<WindowItem> devices;
    /**
     * Maps address to name for devices already listed, so a device reported many times during one
     * scan is added once.
     */
    HashMap<String, String> foundAddresses;
    int scanDuration = 5000;
    RecyclerView list;
    ScanResultCallback scanCallback;
    private Context context;
    WindowListAdapter adapter;
    BleManager maunziBle;
    private int timeout = 5000;
    RelativeLayout noneWindow;
    RelativeLayout scanListLayout;
    ImageButton refreshButton, useButton, backButton;
    Button refreshCenterButton;
    TextView selectedWindowText;
    GridLayoutManager layoutManager;

    ConnectCallback connectCallback;

    Handler handler, timeoutHandler;

    public ScanListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Both pending runnables are removed first, so neither acts on the hidden view. The back
     * button passes true and brings the action bar back; a successful connection passes false and
     * keeps it hidden.
     */
    public void finishScanList(boolean cancelled) {
        MaunziLogger.logDebug("finishScanList");

        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(connectTimeout);

        if (handler != null)
            handler.removeCallbacks(noneWindowCheck);

        if (cancelled) {
            BlockCodingActivity.actionBar.show();
        } else {
            BlockCodingActivity.actionBar.hide();
        }
        setVisibility(GONE);

        maunziBle.reset();
    }

    void init(Context context) {
        this.context = context;

        // The layout must be inflated before any findViewById below returns its views.
        View.inflate(context, R.layout.view_scan_list, this);

        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("wating...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        connectCallback = new ConnectCallback();
        disconnectCallback = new DisconnectCallback();

        selectedWindowText = (TextView) findViewById(R.id.sel_win);
        selectedWindowText.setText("");

        scanCallback = new ScanResultCallback();
        devices = new ArrayList<>();

        list = (RecyclerView) findViewById(R.id.list_window);
        scanListLayout = (RelativeLayout) findViewById(R.id.rel_scanlist);
        noneWindow = (RelativeLayout) findViewById(R.id.rel_none_window);

        layoutManager = new GridLayoutManager(this.context, 1);
        list.setLayoutManager(layoutManager);

        refreshButton = (ImageButton)findViewById(R.id.btn_refresh);
        useButton = (ImageButton)findViewById(R.id.btn_use);
        refreshCenterButton = (Button)findViewById(R.id.btn_refresh_center);
        backButton = (ImageButton)findViewById(R.id.btn_back);

        refreshButton.setOnClickListener(this);
        useButton.setOnClickListener(this);
        refreshCenterButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        foundAddresses = new HashMap<String, String>();

        foundAddresses = new HashMap<>();

        setNoneWindowVisible(false);
    }

    /**
     * Sleeps 200 ms on the calling thread, the UI thread when reached from onClick, before showing
     * the spinner.
     */
    public void rescan() {
        setNoneWindowVisible(false);

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        progressDialog.show();
        devices.clear();
        foundAddresses.clear();
        // Writes to the current adapter before replacing it, so startScanList must have run first
        // or adapter is null here.
        adapter.selectedPosition = -1;
        selectedIndex = -1;

        multiColumn = false;

        adapter = new WindowListAdapter(devices, BlockCodingActivity.instance, this);

        list.setAdapter(adapter);

        selectedWindowText.setText("");
        postNoneWindowCheck();
        maunziBle.startScan(scanCallback);
    }

    /**
     * Keeps at most one check pending: each call restarts the scanDuration countdown. The handler
     * is created on first use.
     */
    public void postNoneWindowCheck() {
        setNoneWindowVisible(false);

        if (handler == null) {
            handler = new Handler();
        } else {
            handler.removeCallbacks(noneWindowCheck);
        }
        handler.postDelayed(noneWindowCheck, scanDuration);
    }

    public void useSelected() {
        // Rejects -1 and any index past the end; for example, with 3 devices an index of 3 shows a
        // toast and returns.
        if (devices.size() <= selectedIndex || selectedIndex < 0) {
            Toast.makeText(context, "선택된 윈도우 없음", Toast.LENGTH_SHORT).show();
            return;
        }
        if (timeoutHandler == null)
            timeoutHandler = new Handler();
        else {
            timeoutHandler.removeCallbacks(connectTimeout);
        }
        timeoutHandler.postDelayed(connectTimeout, timeout);
        // The scan is stopped before connecting, so no further results change devices while the
        // connection is made.
        maunziBle.stopScanWithCallback(scanCallback);
        maunziBle.connect(devices.get(selectedIndex).getAddress());
        progressDialog.show();
    }

    public void startScanList() {

        MaunziLogger.logDebug("startScanList");
        BlockCodingActivity.actionBar.hide();
        setVisibility(VISIBLE);
        scanning = true;

        useButton.setEnabled(true);
        refreshButton.setEnabled(true);

        // Listeners are installed again on each start, so callbacks reach this view even if
        // maunziBle served another one before.
        maunziBle.setConnectedListener(connectCallback);
        maunziBle.setDisconnectListener(disconnectCallback);

        if (devices == null)
            devices = new ArrayList<>();
        else {
            devices.clear();
        }
        selectedIndex = -1;
        selectedWindowText.setText("");

        multiColumn = false;

        adapter = new WindowListAdapter(devices, BlockCodingActivity.instance, this);

        list.setAdapter(adapter);

        if (foundAddresses == null) {
            foundAddresses = new HashMap<String, String>();
        } else {
            foundAddresses.clear();
        }
        postNoneWindowCheck();
        maunziBle.startScan(scanCallback);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Back counts as a cancel; both refresh buttons run the same rescan.
            case R.id.btn_back:
                finishScanList(true);
                break;

            case R.id.btn_use:
                useSelected();
                break;

            case R.id.btn_refresh_center:
            case R.id.btn_refresh:
                rescan();
                break;
        }
    }

    public void setMaunziBle(BleManager maunziBle) {
        this.maunziBle = maunziBle;
    }

    public void setNoneWindowVisible(boolean visible) {
        if (visible) {
            // The use button is hidden together with the list, so nothing can be picked from the
            // empty panel.
            useButton.setVisibility(GONE);
            scanListLayout.setVisibility(View.GONE);
            noneWindow.setVisibility(View.VISIBLE);
        } else {
            useButton.setVisibility(View.VISIBLE);
            scanListLayout.setVisibility(View.VISIBLE);
            noneWindow.setVisibility(View.GONE);
        }
    }

    private class DisconnectCallback implements BleManager.DisconnectListener {
        @Override
        public void onDisconnected() {
            BlockCodingActivity.hideAlertsDelayed(3);
            MaunziLogger.logDebug("DisconnectCallback 왔음");
        }
    }

    private class ConnectCallback implements BleManager.ConnectedListener {
        @Override
        public void onConnected() {
            MaunziLogger.logDebug("ScanListView 콜백이 들어옴" + BleManager.connected + ", " + scanning);
            // Ignores connection events outside a scan session, including any after the first one
            // has been handled.
            if ((false == scanning)) {
                MaunziLogger.logDebug("ScanListView 콜백 리턴:" + BleManager.connected + ", " + scanning);
                return;
            }
            scanning = false;
            progressDialog.hide();
            useButton.setEnabled(true);
            refreshButton.setEnabled(true);

            if (BleManager.connected) {

                // Relies on selectedIndex still pointing at the device passed to connect in
                // useSelected.
                String lastWindowData = devices.get(selectedIndex).getName();

                MaunziLogger.logDebug("last_window 저장:" + lastWindowData + "/" + devices.get(selectedIndex).getAddress());

                // remember the connected window as "name/address", long names cut to 13 characters
                if (devices.get(selectedIndex).getName().equalsIgnoreCase("MAUNZI")) {
                    lastWindowData = devices.get(selectedIndex).getName();
                    lastWindowData += "/" + devices.get(selectedIndex).getAddress();
                    BlockCodingActivity.instance.getPrefs().edit().putString("last_window", lastWindowData).apply();
                } else if (devices.get(selectedIndex).getName().length() >= 13) {
                    lastWindowData = devices.get(selectedIndex).getName().substring(0, 13);
                    lastWindowData += "/" + devices.get(selectedIndex).getAddress();
                    BlockCodingActivity.instance.getPrefs().edit().putString("last_window", lastWindowData).apply();
                }

                BlockCodingActivity.bluetoothView.startBluetooth(0);
                finishScanList(false);
            } else {
                BlockCodingActivity.hideAlertsDelayed(2);
            }
        }
    }

    private class ScanResultCallback implements BleManager.ScanResultListener {

        @Override
        public void onScanResult(com.polidea.rxandroidble2.scan.ScanResult result) {

            // Devices with no name are skipped before any name test, since equalsIgnoreCase and
            // substring need a string.
            if (result.getBleDevice().getName() == null) {
                return;
            }
            String dev = result.getBleDevice().getName();
            String ad = result.getBleDevice().getMacAddress();
            MaunziLogger.logDebug("검색된 디바이스:" + dev);
            // Matching ignores case, so "mz01" passes; the length test keeps substring from
            // failing on one-character names.
            if (dev.equalsIgnoreCase("MAUNZI")
                    || (dev.length() >= 2 && dev.substring(0, 2).equalsIgnoreCase("MZ"))) {
                if (foundAddresses.get(ad) != null)
                    return;
                foundAddresses.put(ad, dev);

                // The first match hides the spinner shown by rescan.
                progressDialog.hide();

                if (devices == null)
                    return;
                WindowItem bleDevice = new WindowItem();
                bleDevice.setAddress(ad);
                bleDevice.setName(dev);

                devices.add(bleDevice);

                // one column per device up to four, then a fixed four-column grid
                if (devices.size() < 4) {

                    multiColumn = false;

                    // The column count follows the number of devices: the third device gives a
                    // 3-column grid, and the fourth switches once to 4 columns.
                    layoutManager = new GridLayoutManager(context, devices.size());
                    list.setLayoutManager(layoutManager);
                } else if (!multiColumn) {
                    multiColumn = true;
                    layoutManager = new GridLayoutManager(context, 4);
                    list.setLayoutManager(layoutManager);
                }
                // Redraws the list after each new device, since the adapter shares the devices
                // list.
                adapter.refresh();
                setNoneWindowVisible(false);
            }
        }
    }
}

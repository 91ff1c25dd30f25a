/*
 * An overlay that offers to reconnect to the last Bluetooth device saved in preferences, or to
 * pick another from a scan list. setMaunziBle must be called before show, which reads the saved
 * entry, formats its first part for display and registers the connect and disconnect listeners on
 * that BleManager. Pressing OK shows a spinner, connects using the second part of the entry and
 * arms a 7 s timeout; the connect callback then starts the Bluetooth view and closes the overlay,
 * or raises an alert. awaitingConnect makes only the first connect callback after each show take
 * effect.
 */
package com.fenritix.maunzi.maunzilabmob.bluetooth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.blockcoding.BlockCodingActivity;
import com.fenritix.maunzi.maunzilabmob.util.BleManager;
import com.fenritix.maunzi.maunzilabmob.util.MaunziLogger;

public class LastWindowView extends RelativeLayout implements View.OnClickListener {
    BleManager bleManager;
    boolean awaitingConnect;
    TextView lastWindowText;
    Button selectAnotherButton;
    Button okButton;
    ProgressDialog progressDialog;
    private Context context;
    Handler handler;
    /**
     * Acts only if no connection is up when it fires: it hides the spinner and calls
     * hideAlertsDelayed with 8.
     */
    final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!bleManager.connected) {
                progressDialog.hide();

                BlockCodingActivity.hideAlertsDelayed(8);
            }
        }
    };
    private ConnectCallback connectCallback;
    DisconnectCallback disconnectCallback;

    public LastWindowView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    /**
     * showActionBar only chooses which of the two actionBar calls runs after the dialog and the
     * timeout are cleared.
     */
    public void closeWindow(boolean showActionBar) {
        if (progressDialog.isShowing()) {
            progressDialog.hide();
        }

        // handler is created on the first click, so it can still be null here.
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }

        if (showActionBar) {
            BlockCodingActivity.actionBar.show();
        } else {
            BlockCodingActivity.actionBar.hide();
        }
        this.setVisibility(View.GONE);
    }

    void init(Context context) {
        this.context = context;

        View.inflate(context, R.layout.view_last_window, this);

        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("wating...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        lastWindowText = (TextView) findViewById(R.id.txt_last_window);
        selectAnotherButton = (Button) findViewById(R.id.btn_sel_another);
        okButton = (Button) findViewById(R.id.btn_ok);
        selectAnotherButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        this.connectCallback = new ConnectCallback();
        this.disconnectCallback = new DisconnectCallback();
        // The dialog starts hidden; show and the OK button change it later.
        this.progressDialog.hide();
    }

    /**
     * bleManager must be set through setMaunziBle before this is called. It re-arms awaitingConnect
     * so the next connect callback is handled, and re-enables both buttons.
     */
    public void show() {
        awaitingConnect = true;
        progressDialog.hide();
        okButton.setEnabled(true);
        selectAnotherButton.setEnabled(true);
        SharedPreferences prefs = BlockCodingActivity.instance.getPrefs();
        // The saved entry is split on "/": the first part is shown here, the second is the connect
        // target in onClick. A missing key gives a single empty part, so neither branch below sets
        // the text.
        String[] lastWindow = prefs.getString("last_window", "").split("/");

        if (lastWindow[0].equalsIgnoreCase("MAUNZI")) {
            lastWindowText.setText(lastWindow[0]);
        } else if (lastWindow[0].length() >= 13){
            lastWindowText.setText(lastWindow[0].substring(0, 2) + " " + lastWindow[0].substring(2, 5) + " " + lastWindow[0].substring(5, 7) + " " + lastWindow[0].substring(7, 9) + " " + lastWindow[0].substring(9, 13));
        }

        bleManager.setConnectedListener(this.connectCallback);
        bleManager.setDisconnectListener(this.disconnectCallback);

        this.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Any click disables both buttons, so a second tap cannot start another action; show
        // enables them again.
        okButton.setEnabled(false);
        selectAnotherButton.setEnabled(false);

        if (handler == null) {
            handler = new Handler();
        } else {
            // A timeout still pending from an earlier OK is removed before a new one can be
            // posted.
            handler.removeCallbacks(timeoutTask);
        }

        switch (view.getId()) {
            case R.id.btn_sel_another:
                BlockCodingActivity.instance.scanListView.startScanList();
                closeWindow(false);
                break;

            case R.id.btn_ok:
                // A 7 s fallback hides the dialog and alerts if no connection came up. closeWindow
                // cancels it.
                handler.postDelayed(timeoutTask, 7000);

                progressDialog.show();
                SharedPreferences prefs = BlockCodingActivity.instance.getPrefs();
                String[] lastWindow = prefs.getString("last_window", "").split("/");
                // The saved entry is read again here; it must contain a "/" for index 1 to exist.
                bleManager.connect(lastWindow[1]);
                break;
        }
    }

    public void setMaunziBle(BleManager bleManager) {
        this.bleManager = bleManager;
    }

    private class DisconnectCallback implements BleManager.DisconnectListener {
        @Override
        public void onDisconnected() {
            // Passes 22 to hideAlertsDelayed on every disconnect, whether or not this overlay is
            // visible.
            BlockCodingActivity.hideAlertsDelayed(22);
            MaunziLogger.logDebug("DisconnectCallback 왔음");
        }
    }

    private class ConnectCallback implements BleManager.ConnectedListener {
        @Override
        public void onConnected() {
            MaunziLogger.logDebug("ScanListView 콜백이 들어옴" + bleManager.connected + ", " + awaitingConnect);

            // Any callback after the first one for this show is ignored.
            if (!awaitingConnect) {
                MaunziLogger.logDebug("ScanListView 콜백 리턴:" + bleManager.connected + ", " + awaitingConnect);
                return;
            }

            awaitingConnect = false;
            progressDialog.hide();

            // The callback checks bleManager.connected instead of taking the call itself as
            // success.
            if (bleManager.connected) {
                BlockCodingActivity.instance.bluetoothView.startBluetooth(2);
                LastWindowView.this.closeWindow(false);
            } else {
                // A failed attempt leaves the overlay open with its buttons still disabled until
                // show runs again.
                BlockCodingActivity.hideAlertsDelayed(11);
            }
        }
    }
}

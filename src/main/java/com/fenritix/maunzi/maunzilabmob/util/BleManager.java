/*
 * Wraps RxAndroidBle to scan for BLE devices, connect to one by MAC address, write hex commands
 * and collect notification packets into per-channel integer lists. Most state is held in static
 * fields shared by every instance. connect calls setBleDevice to watch connection state, opens a
 * shared connection, discovers services and fetches the notify characteristic;
 * onConnectionEstablished then records the write and notify characteristics and subscribes to
 * notifications. Each notification passes through receiveData, which fills parsedChannelValues and
 * raises dataComplete. sendData only writes once connected and connectionObservable are set, and
 * disconnect tears everything down by clearing one CompositeDisposable.
 */
package com.fenritix.maunzi.maunzilabmob.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.UUID;

public class BleManager {

    /**
     * Created by initRxBleClient from the constructor; being static, each new instance replaces
     * the client used by all.
     */
    public static RxBleClient rxBleClient;
    /**
     * Subscription of the connect chain; it is also added to compositeDisposable, and disconnect
     * disposes it before clearing that set.
     */
    static Disposable connectionDisposable;
    /**
     * Filled by discoverCharacteristics from the connected service; sendData writes to this one
     * and setupNotification subscribes to notifyCharacteristic.
     */
    public static BluetoothGattCharacteristic writeCharacteristic;
    public static BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Set true on a CONNECTED state or in onConnectionFinished, false on DISCONNECTED or a connect
     * error; it gates sendData and setupNotification, and decides whether connect opens a link or
     * only disconnects.
     */
    public static boolean connected = false;
    public static BluetoothAdapter bluetoothAdapter;
    public static boolean autoReconnect = false;
    public static boolean scanRequested = false;
    public static String lastDeviceAddress = "";
    public static String lastErrorMessage = "";
    /**
     * Index is channel number minus one. The five entries are checked together in receiveData and
     * cleared by connect.
     */
    public static boolean[] channelReceived = new boolean[5];
    /**
     * Only indexes 0 to 4 are written, each with the value count read from that channel's packet
     * header.
     */
    public static int[] channelLengths = new int[8];
    /**
     * Counts every notification since the last connect, including ones whose header matches no
     * channel; completeness is only checked once it exceeds 3.
     */
    public static int packetCount = 0;
    /**
     * Set by receiveData once every channel has arrived; connect is the only place that clears it.
     */
    public static boolean dataComplete = false;
    public static String[] channelNames = new String[5];
    /**
     * connect sets this true and disconnect sets it false.
     */
    public static boolean shouldReconnect = true;
    /**
     * Each of the five buffer lists gets five empty inner lists from the constructor.
     */
    public ArrayList<ArrayList> channel0Buffers;
    public ArrayList<ArrayList> channel1Buffers;
    public ArrayList<ArrayList> channel2Buffers;
    public ArrayList<ArrayList> channel3Buffers;
    public ArrayList<ArrayList> channel4Buffers;
    /**
     * Five slots indexed by channel number minus one; receiveData replaces a whole slot, so only
     * the latest packet per channel is kept, and set() needs the slots the constructor adds.
     */
    public ArrayList<ArrayList<Integer>> parsedChannelValues;
    private static boolean isReady = true;
    /**
     * Emitting here completes the connection stream through takeUntil, which unsubscribes from
     * establishConnection and so closes the link for every subscriber.
     */
    private static final PublishSubject<Boolean> disconnectSubject = PublishSubject.create();
    private static final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * discoverCharacteristics matches the write and notify UUIDs; connect also uses the notify
     * UUID to find the service.
     */
    private static final UUID writeCharacteristicUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID notifyCharacteristicUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Shared connection from prepareConnectionObservable; sendData and setupNotification subscribe
     * to it so they reuse the same link, and disconnect nulls it.
     */
    private static Observable<RxBleConnection> connectionObservable;
    /**
     * Set by setBleDevice and nulled by disconnect; connect stops early while it is null.
     */
    private static RxBleDevice bleDevice;
    private static Disposable rxSubscription;
    /**
     * Holds the connect, write and notification subscriptions; clear() disposes them but leaves
     * the container usable for the next connect.
     */
    private static final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Non-null means a scan is running; dispose() nulls it when the scan stream ends for any
     * reason.
     */
    private static Disposable scanDisposable;
    private static Disposable connectionStateDisposable;
    private Disposable notifyDisposable;
    /**
     * startScan sets this before scanBleDevices, because the method reference in subscribe reads
     * it at that moment.
     */
    private static ScanResultListener scanResultListener;
    private static ConnectedListener connectedListener;
    /**
     * Called without a null check on disconnect or connect failure, so setDisconnectListener must
     * run before connect.
     */
    public static DisconnectListener disconnectListener;
    private static ScanFailureListener scanFailureListener;

    /**
     * Turns each pair of hex characters into one byte, high digit first; for example "0aff" gives
     * {0x0A, (byte) 0xFF}. An odd length makes charAt(i + 1) throw on the last pair.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        MaunziLogger.logDebug("hexStringToByteArray");
        int len = hexString.length();
        byte[] byteArray = new byte[(len / 2)];
        int i = 0;
        while (i < len) {
            // For "a5": 10 << 4 = 160, plus 5 is 165, and the cast stores it as byte -91, which is
            // 0xA5.
            byteArray[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
            i += 2;
        }
        return byteArray;
    }

    private void releaseResources() {

    }


    /**
     * Looks up the adapter and creates the static client, then gives every buffer list and
     * parsedChannelValues five empty entries so receiveData can set indexes 0 to 4.
     */
    public BleManager(Context context) {
        MaunziLogger.logDebug("BluetoothManagerNew");


        initBluetoothAdapter();
        initRxBleClient(context);
        this.channel0Buffers = new ArrayList<>();
        this.channel1Buffers = new ArrayList<>();
        this.channel2Buffers = new ArrayList<>();
        this.channel3Buffers = new ArrayList<>();
        this.channel4Buffers = new ArrayList<>();
        this.parsedChannelValues = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            this.channel0Buffers.add(new ArrayList());
            this.channel1Buffers.add(new ArrayList());
            this.channel2Buffers.add(new ArrayList());
            this.channel3Buffers.add(new ArrayList());
            this.channel4Buffers.add(new ArrayList());
            this.parsedChannelValues.add(new ArrayList());
        }
    }

    /**
     * No observeOn precedes this in setupNotification, so packets are handled on the thread the
     * library delivers them on, not the main thread.
     */
    private void onNotificationReceived(byte[] bytes) {
        MaunziLogger.logDebug("onNotificationReceived:" + bytes);
        receiveData(bytes);
    }

    private void onNotificationSetupFailure(Throwable throwable) {
        MaunziLogger.logError("onNotificationSetupFailure:" + throwable.getMessage());
    }

    private void onScanFailure(Throwable throwable) {
        MaunziLogger.logDebug("onScanFailure:" + throwable.getMessage());
        // Nothing is reported when no failure listener is set.
        if (scanFailureListener != null) {
            scanFailureListener.onScanFailed();
        }
    }


    private void onWriteFailure(Throwable throwable) {
        MaunziLogger.logDebug("onWriteFailure :" + throwable.getMessage());

    }

    private void onWriteSuccess() {
        MaunziLogger.logDebug("onWriteSuccess");

    }

    private Observable<RxBleConnection> prepareConnectionObservable() {
        MaunziLogger.logDebug("prepareConnectionObservable");
        // establishConnection(false) connects directly rather than waiting with autoConnect;
        // takeUntil lets triggerDisconnect end the stream, and ReplayingShare keeps one connection
        // and replays the latest RxBleConnection to later subscribers. bleDevice must be set
        // first.
        return bleDevice.establishConnection(false).takeUntil(disconnectSubject).compose(ReplayingShare.instance());
    }

    /**
     * 데이터 수신 처리
     *
     * @param data BLE로부터 수신된 데이터
     */
    private void receiveData(byte[] data) {
        MaunziLogger.logDebug("receiveData " + data);
        // The bytes are read as one signed big-endian number, so the text is lowercase hex without
        // leading zeros and the header is recognized by its first three hex characters.
        String hexText = new BigInteger(data).toString(16);
        MaunziLogger.logDebugWithTag("BluetoothLog", "SUB : " + hexText);
        packetCount++;
        MaunziLogger.logDebug("받아온 hexText 값:" + hexText);

        // Trace for "205030a0b0c": header "205", length Integer.parseInt("03") = 3, data "0a0b0c"
        // parsed to [10, 11, 12] for channel 2. Unknown headers change nothing but packetCount,
        // while a text too short for these slices makes substring throw into the notification
        // error handler.
        switch (hexText.substring(0, 3)) {
            case "201":  // 채널 1 데이터
                channelReceived[0] = true;
                channelLengths[0] = Integer.parseInt(hexText.substring(3, 5));  // 데이터 길이 추출
                parsedChannelValues.set(0, parseHexIntegers(channelLengths[0], hexText.substring(5, channelLengths[0] * 2 + 5)));  // 데이터 파싱

                // 채널 4 데이터도 함께 처리
                channelReceived[3] = true;
                // The channel 4 length sits two characters after channel 1's data; with a channel
                // 1 length of 2, data covers 5 to 9, 9 to 11 is skipped, the length is at 11 to 13
                // and data starts at 13.
                channelLengths[3] = Integer.parseInt(hexText.substring(channelLengths[0] * 2 + 7, channelLengths[0] * 2 + 9));  // 데이터 길이 추출
                parsedChannelValues.set(3, parseHexIntegers(channelLengths[3], hexText.substring(channelLengths[0] * 2 + 9, (channelLengths[0] * 2 + 9) + channelLengths[3] * 2)));  // 데이터 파싱
                break;

            case "205":  // 채널 2 데이터
                channelReceived[1] = true;
                channelLengths[1] = Integer.parseInt(hexText.substring(3, 5));  // 데이터 길이 추출
                parsedChannelValues.set(1, parseHexIntegers(channelLengths[1], hexText.substring(5, channelLengths[1] * 2 + 5)));  // 데이터 파싱
                break;

            case "209":  // 채널 3 데이터
                channelReceived[2] = true;
                channelLengths[2] = Integer.parseInt(hexText.substring(3, 5));  // 데이터 길이 추출
                parsedChannelValues.set(2, parseHexIntegers(channelLengths[2], hexText.substring(5, channelLengths[2] * 2 + 5)));  // 데이터 파싱
                break;

            case "211":  // 채널 5 데이터
                channelReceived[4] = true;
                channelLengths[4] = Integer.parseInt(hexText.substring(3, 5));  // 데이터 길이 추출
                parsedChannelValues.set(4, parseHexIntegers(channelLengths[4], hexText.substring(5, channelLengths[4] * 2 + 5)));  // 데이터 파싱
                break;
        }

        // Because a "201" packet sets two flags, four packets with headers 201, 205, 209 and 211
        // fill all five; at the fourth, packetCount is 4 and dataComplete becomes true.
        if (packetCount > 3) {
            boolean allReceived = true;
            for (boolean received : channelReceived) {
                if (!received) {
                    allReceived = false;
                    break;
                }
            }
            if (allReceived) {
                dataComplete = true;
            }
        }
    }


    /**
     * 기기 스캔 시작
     */
    private void scanBleDevices() {
        MaunziLogger.logDebug("scanBleDevices");
        // Low latency, every match and an empty filter report every advertising device to the
        // listener on the main thread; doFinally runs dispose() on completion, error or disposal,
        // so isScanning turns false in all three cases.
        scanDisposable = rxBleClient
                .scanBleDevices(
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .build(),
                        new ScanFilter.Builder().build()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> this.dispose())
                .subscribe(scanResultListener::onScanResult, throwable -> this.onScanFailure(throwable));
    }

    private void dispose() {
        MaunziLogger.logDebug("dispose ");
        scanDisposable = null;
        if (rxSubscription != null) {
            rxSubscription.dispose();
        }
        releaseResources();
    }

    /**
     * 연결 해제 트리거
     */
    private void triggerDisconnect() {
        MaunziLogger.logDebug("triggerDisconnect");
        disconnectSubject.onNext(true);
    }

    /**
     * 두 UUID 비교 (대소문자 무시)
     *
     * @param uuid1 첫 번째 UUID
     * @param uuid2 두 번째 UUID
     * @return UUID가 일치하는지 여부
     */
    public boolean matchesUuid(UUID uuid1, UUID uuid2) {
        String uuidStr1 = uuid1.toString().toUpperCase();
        String uuidStr2 = uuid2.toString().toUpperCase();

        if (uuidStr1.equalsIgnoreCase(uuidStr2)) {
            return true;
        }
        return false;
    }

    private boolean isScanning() {
        MaunziLogger.logDebug("isScanning");
        return scanDisposable != null;
    }

    /**
     * 연결 성공 처리
     *
     * @param notificationCharacteristic 연결된 특성
     */
    private void onConnectionEstablished(BluetoothGattCharacteristic notificationCharacteristic) {
        // The characteristics must be recorded before onConnectionFinished, since
        // setupNotification reads notifyCharacteristic.
        discoverCharacteristics(notificationCharacteristic.getService());
        MaunziLogger.logDebug("Hey, connection has been established! " + notificationCharacteristic.getService().getUuid());
        onConnectionFinished();
    }

    private void onWriteDone(byte[] bytes) {
        onWriteSuccess();
    }

    private void handleConnectionState(RxBleConnection.RxBleConnectionState connectionState) {
        MaunziLogger.logDebug("observeConnectionStateChanges:" + connectionState.name());
        // CONNECTING and DISCONNECTING are only logged.
        switch (connectionState) {
            case CONNECTED:
                connected = true;
                break;
            case DISCONNECTED:
                connected = false;
                disconnectListener.onDisconnected();
                break;
        }
    }

    private void onConnectionFailure(Throwable throwable) {
        MaunziLogger.logDebug("onConnectionFailure:" + throwable.getMessage());
        // A failure anywhere in the connect chain is reported just like a disconnect.
        connected = false;
        disconnectListener.onDisconnected();
    }

    private void onConnectionFinished() {
        MaunziLogger.logDebug("onConnectionFinished");
        // connected must be true before setupNotification, which subscribes nothing otherwise.
        connected = true;
        setupNotification();
        connectedListener.onConnected();
    }

    public void connect(String deviceAddr) {
        MaunziLogger.logDebug("pleaseConnect deviceAddr:" + deviceAddr + ", bleDevice:" + bleDevice);

        shouldReconnect = true;
        // The cube list answer of this connection is counted afresh.
        packetCount = 0;
        channelReceived = new boolean[5];
        dataComplete = false;
        setBleDevice(deviceAddr);
        if (rxBleClient == null) {
            MaunziLogger.logDebug("pleaseConnect rxBleClient가 널");
            return;
        }
        if (bleDevice == null) {
            MaunziLogger.logDebug("pleaseConnect bleDevice가 널");
            return;
        }
        connectionObservable = prepareConnectionObservable();
        // When already connected this call only tears down the current link, and disconnect nulls
        // bleDevice and connectionObservable, so the new device needs a second connect.
        if (connected) {
            disconnect(8);
        } else {
            // The completion handler runs when the connection stream completes, for instance after
            // triggerDisconnect.
            connectionDisposable = connectionObservable
                    .flatMapSingle(RxBleConnection::discoverServices)
                    .flatMapSingle(services -> services.getCharacteristic(notifyCharacteristicUuid))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onConnectionEstablished,
                            throwable -> this.onConnectionFailure(throwable),
                            () -> this.onConnectionFinished()
                    );
            compositeDisposable.add(connectionDisposable);
        }
    }


    /**
     * The argument is only logged. The connect chain is disposed first, the device and shared
     * stream dropped, the subject fired while still connected, and finally every write and
     * notification subscription is disposed by clear().
     */
    public void disconnect(int i) {
        MaunziLogger.logDebug("pleaseDisconnect:" + i);
        shouldReconnect = false;
        if (connectionDisposable != null) {
            MaunziLogger.logDebug("connectionDisposable.disposeㄱㄱㄱㄱ");
            try {
                connectionDisposable.dispose();
            } catch (Exception e) {
                MaunziLogger.logException(e);
            }
        }
        bleDevice = null;
        connectionObservable = null;
        if (connected) {
            MaunziLogger.logDebug("triggerDisconnectㄱㄱㄱ");
            triggerDisconnect();
        }
        MaunziLogger.logDebug("compositeDisposable clearㄱㄱㄱ");
        compositeDisposable.clear();
    }

    /**
     * 데이터 전송
     *
     * @param data 전송할 데이터
     */
    public void sendData(String data) {
        // writeCharacteristic is null until discoverCharacteristics has set it.
        MaunziLogger.logDebug("sendDataWrite uuid:" + (writeCharacteristic == null ? null : writeCharacteristic.getUuid()) + ", isConnect:" + connected + ", connectionObservable:" + connectionObservable);
        // When not connected the data is dropped without any callback.
        if (connected && connectionObservable != null) {
            byte[] byteData = hexStringToByteArray(data);
            // firstOrError takes the replayed current connection, so the write rides the existing
            // link instead of opening another.
            Disposable writeDisposable = connectionObservable
                    .firstOrError()
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(writeCharacteristic, byteData))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bytes -> this.onWriteDone(bytes), throwable -> this.onWriteFailure(throwable));
            compositeDisposable.add(writeDisposable);
        }
    }

    /**
     * Bluetooth 장치 설정
     *
     * @param macAddress 연결할 장치의 MAC 주소
     */
    @SuppressLint("CheckResult")
    public void setBleDevice(String macAddress) {
        MaunziLogger.logDebug("setBleDevice");
        // rxBleClient must already exist; getBleDevice takes the MAC address string.
        bleDevice = rxBleClient.getBleDevice(macAddress);
        // Only the device of the latest connect is observed.
        if (connectionStateDisposable != null) {
            connectionStateDisposable.dispose();
        }
        // No observeOn is applied, so handleConnectionState and the disconnect listener run on the
        // library's emitting thread.
        connectionStateDisposable = bleDevice.observeConnectionStateChanges()
                .subscribe(
                        connectionStateChanges -> handleConnectionState(connectionStateChanges),
                        throwable -> MaunziLogger.logError("observeConnectionStateChanges " + throwable.getMessage())
                );
    }

    /**
     * BluetoothAdapter 설정
     *
     * @return 초기화 성공 여부
     */
    public boolean initBluetoothAdapter() {
        MaunziLogger.logDebug("setBtAdapter");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, and then
        // isBluetoothEnabled reports false.
        if (bluetoothAdapter == null) {
            MaunziLogger.logDebug("setBtAdapter btAdapter널");
            return false;
        }
        return true;
    }

    /**
     * 연결 리스너 설정
     *
     * @param listener 연결 리스너
     */
    public void setConnectedListener(ConnectedListener listener) {
        // The listener fields are static, so a setter called on any instance replaces the listener
        // for all.
        this.connectedListener = listener;
    }

    public void setDisconnectListener(DisconnectListener listener) {
        this.disconnectListener = listener;
    }

    public void discoverCharacteristics(BluetoothGattService service) {
        // If a UUID appeared twice, the later characteristic would win; the final log reads both
        // fields, so both must be set by now or it throws.
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            MaunziLogger.logDebug("setCharacteristic characteristic:" + characteristic.getUuid());
            if (matchesUuid(characteristic.getUuid(), notifyCharacteristicUuid)) {
                notifyCharacteristic = characteristic;
            } else if (matchesUuid(characteristic.getUuid(), writeCharacteristicUuid)) {
                writeCharacteristic = characteristic;
            } else {
                MaunziLogger.logDebug("setCharacteristic uuid pass:" + characteristic.getUuid());
            }
        }
        MaunziLogger.logDebug("setCharacteristic characteristicRx:" + notifyCharacteristic.getUuid() + ", " + writeCharacteristic.getUuid());
    }

    public void setupNotification() {
        if (connected) {
            MaunziLogger.logDebug("setNotification:" + notifyCharacteristic.getUuid());
            // setupNotification emits one Observable<byte[]> once notifications are on, and
            // flatMap through PassThroughFunction.INSTANCE hands the subscriber its byte arrays
            // one by one.
            notifyDisposable = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(notifyCharacteristic))
                    .doOnNext(observable -> {})
                    .flatMap((Function<Observable<byte[]>, Observable<byte[]>>) PassThroughFunction.INSTANCE)
                    .subscribe(
                            bytes -> this.onNotificationReceived(bytes),
                            throwable -> this.onNotificationSetupFailure(throwable)
                    );
            compositeDisposable.add(notifyDisposable);
        }
    }

    /**
     * RxBleClient 인스턴스 초기화
     *
     * @param context 애플리케이션 컨텍스트
     */
    public void initRxBleClient(Context context) {
        MaunziLogger.logDebug("setRxBleClient");
        rxBleClient = RxBleClient.create(context);
    }

    /**
     * BLE 기기 스캔 시작
     *
     * @param listener 스캔 결과 리스너
     */
    public void startScan(ScanResultListener listener) {
        MaunziLogger.logDebug("startScan");
        // Stopping first keeps at most one scan subscription, and the listener is stored before
        // scanBleDevices subscribes.
        stopScan();
        scanResultListener = listener;
        scanBleDevices();
    }

    public void stopScan() {
        MaunziLogger.logDebug("stopScan2 scanDisposable:" + scanDisposable);
        if (isScanning()) {
            MaunziLogger.logDebug("stopScan2ㄱㄱㄱㄱㄱ");
            // Disposing fires doFinally, whose dispose() call resets scanDisposable to null.
            scanDisposable.dispose();
        }
    }


    public void stopScanWithCallback(ScanResultListener listener) {
        MaunziLogger.logDebug("stopScan1");
        if (isScanning()) {
            MaunziLogger.logDebug("stopScan1 scanDisposable:" + scanDisposable);
            // Has the same effect as stopScan.
            scanDisposable.dispose();
        }
    }

    /**
     * Called right after a successful connect: stops the scan and keeps the connection.
     */
    public void reset() {
        MaunziLogger.logDebug("reset");
        stopScan();
    }



    /**
     * 스캔 결과 리스너 인터페이스
     */
    public interface ScanResultListener {
        void onScanResult(ScanResult result);
    }

    public interface ConnectedListener {
        void onConnected();
    }

    public interface DisconnectListener {
        void onDisconnected();
    }

    public interface ScanFailureListener {
        void onScanFailed();
    }


    public boolean isBluetoothEnabled() {
        MaunziLogger.logDebug("checkEnableBt");
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Reads count two-character slices from the start and decodes each as hex, so every value is 0
     * to 255; with count 2, "0aff" gives [10, 255]. Characters beyond 2 * count are ignored, and a
     * shorter string makes substring throw.
     */
    public ArrayList<Integer> parseHexIntegers(int count, String hexData) {
        ArrayList<Integer> result = new ArrayList<>();
        int start = 0;
        int end = 2;

        for (int i = 0; i < count; i++) {
            result.add(Integer.decode("0x" + hexData.substring(start, end)));
            start += 2;
            end += 2;
        }
        return result;
    }

}

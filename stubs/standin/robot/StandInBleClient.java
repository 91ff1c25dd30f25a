// A plain stand-in for the Bluetooth LE world around the phone: the robots (StandInRobot) in
// range. It takes the place of RxAndroidBle's RxBleClient in BleManager.rxBleClient. A scan finds
// each robot once and then keeps running until it is disposed; getBleDevice hands out the robot
// with that MAC address, and for any other address, as a real client does, a device that never
// connects. Only the members the app calls do work; the others throw
// UnsupportedOperationException.
package standin.robot;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.scan.BackgroundScanner;
import com.polidea.rxandroidble2.scan.IsConnectable;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class StandInBleClient extends RxBleClient {
    private final List<StandInRobot> inRange;
    private volatile boolean scanning;

    public StandInBleClient(StandInRobot... inRange) {
        this.inRange = Arrays.asList(inRange);
    }

    public boolean isScanning() {
        return scanning;
    }

    @Override
    public RxBleDevice getBleDevice(String macAddress) {
        for (StandInRobot robot : inRange) {
            if (robot.getMacAddress().equals(macAddress)) {
                return robot;
            }
        }
        return new StandInRobot(null, macAddress).outOfRange();
    }

    @Override
    public Observable<ScanResult> scanBleDevices(ScanSettings settings, ScanFilter... filters) {
        return Observable.fromIterable(inRange)
                .map(robot -> new ScanResult(robot, -50, System.nanoTime(),
                        ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, null, IsConnectable.CONNECTABLE))
                .concatWith(Observable.never())
                .doOnSubscribe(d -> scanning = true)
                .doOnDispose(() -> scanning = false);
    }

    @Override
    public Set<RxBleDevice> getBondedDevices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<RxBleDevice> getConnectedPeripherals() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BackgroundScanner getBackgroundScanner() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<State> observeStateChanges() {
        throw new UnsupportedOperationException();
    }

    @Override
    public State getState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isScanRuntimePermissionGranted() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnectRuntimePermissionGranted() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getRecommendedScanRuntimePermissions() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getRecommendedConnectRuntimePermissions() {
        throw new UnsupportedOperationException();
    }
}

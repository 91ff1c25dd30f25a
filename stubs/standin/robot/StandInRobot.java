// A plain stand-in for the robot device, which cannot be run here. It plays the robot's side
// of Bluetooth LE through RxAndroidBle's own types: it is the RxBleDevice a scan finds, and its
// RxBleConnection discovers the robot's UART service, records every frame written to it and
// answers the cube-list request "0200" with one notification per channel. Only the members the app
// calls do work; the others throw UnsupportedOperationException. A StandInRobot given another name
// stands for any other BLE device in range; one out of range never connects.
package standin.robot;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.Timeout;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInRobot implements RxBleDevice {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private final String name;
    private final String macAddress;
    /** Connected cube ids: motor 1/2, angle 3/4, rotation 5/6, lighting 7/8, cannon 9/10. */
    private final int[] cubeIds;
    /** Every frame written to the robot, as lowercase hex text, in order. */
    public final List<String> framesWritten = new CopyOnWriteArrayList<>();
    private final PublishSubject<RxBleConnectionState> states = PublishSubject.create();
    private final PublishSubject<byte[]> notifications = PublishSubject.create();
    private final RxBleConnection connection;
    private volatile boolean connected;
    private boolean inRange = true;

    public StandInRobot(String name, String macAddress, int... cubeIds) {
        this.name = name;
        this.macAddress = macAddress;
        this.cubeIds = cubeIds;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        RxBleDeviceServices services = new RxBleDeviceServices(Collections.singletonList(service));
        connection = (RxBleConnection) Proxy.newProxyInstance(RxBleConnection.class.getClassLoader(),
                new Class<?>[] {RxBleConnection.class}, (proxy, method, args) -> {
                    Class<?>[] types = method.getParameterTypes();
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    } else if (method.getName().equals("discoverServices") && types.length == 0) {
                        return Single.just(services);
                    } else if (method.getName().equals("setupNotification") && types.length == 1
                            && args[0] == notify) {
                        // The notification stream is handed out at once, without writing the
                        // characteristic's client configuration descriptor. RxAndroidBle writes
                        // that descriptor before its setupNotification emits.
                        return Observable.just(notifications.hide());
                    } else if (method.getName().equals("writeCharacteristic") && args[0] == write) {
                        byte[] frame = (byte[]) args[1];
                        // The write completes at once on the subscribing thread and records the
                        // frame. RxAndroidBle instead queues the write and completes it from the
                        // Bluetooth callback.
                        return Single.fromCallable(() -> frame).doOnSuccess(this::received);
                    }
                    throw new UnsupportedOperationException("stand-in robot: " + method);
                });
    }

    /** Makes this robot one that is out of range: a connection to it never comes up. */
    StandInRobot outOfRange() {
        inRange = false;
        return this;
    }

    public boolean isConnected() {
        return connected;
    }

    private void received(byte[] frame) {
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) {
            hex.append(String.format("%02x", b & 0xff));
        }
        framesWritten.add(hex.toString());
        if (hex.toString().equals("0200")) {
            // Channel frames as the app reads them: prefix, two decimal digits of count, one byte
            // per cube id. "201" carries the motors, two unread characters, then the lighting cubes.
            // As from a device, each arrives later and on its own.
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> notifications.onNext(channel("201", 0, "00", 3)));
            main.post(() -> notifications.onNext(channel("205", 1, "", -1)));
            main.post(() -> notifications.onNext(channel("209", 2, "", -1)));
            main.post(() -> notifications.onNext(channel("211", 4, "", -1)));
        }
    }

    private byte[] channel(String prefix, int type, String gap, int secondType) {
        String text = prefix + ids(type) + (secondType < 0 ? "" : gap + ids(secondType));
        if (text.length() % 2 == 1) {
            text += "0";
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** Type index 0 motor, 1 angle, 2 rotation, 3 lighting, 4 cannon. */
    private String ids(int type) {
        StringBuilder data = new StringBuilder();
        int count = 0;
        for (int id : cubeIds) {
            if ((id - 1) / 2 == type) {
                data.append(String.format("%02x", id));
                count++;
            }
        }
        return String.format("%02d", count) + data;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    /** Like the real device, this reports changes only, not the current state. */
    @Override
    public Observable<RxBleConnectionState> observeConnectionStateChanges() {
        return states.hide();
    }

    /**
     * Connects on subscribe and disconnects when the subscription is disposed. As from a real
     * Bluetooth stack, the DISCONNECTED state arrives later, not inside the call that disconnects.
     */
    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        if (!inRange) {
            return Observable.never();
        }
        // CONNECTING, CONNECTED and the connection all arrive synchronously during subscribe,
        // whereas RxAndroidBle delivers them once the GATT link is up. RxAndroidBle also errors a
        // second subscription to a device that is already connected, which this stub lets through.
        return Observable.<RxBleConnection>never().startWith(connection)
                .doOnSubscribe(d -> {
                    connected = true;
                    states.onNext(RxBleConnectionState.CONNECTING);
                    states.onNext(RxBleConnectionState.CONNECTED);
                })
                .doOnDispose(() -> {
                    connected = false;
                    new Handler(Looper.getMainLooper()).post(() -> states.onNext(RxBleConnectionState.DISCONNECTED));
                });
    }

    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect, Timeout timeout) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RxBleConnectionState getConnectionState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "StandInRobot " + name + " " + macAddress;
    }
}

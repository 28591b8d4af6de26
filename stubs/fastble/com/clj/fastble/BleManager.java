/*
 * Replacement for FastBle's BleManager, which no registry here serves:
 * only the members this project calls, written from those calls. Their work goes through
 * android.bluetooth, and every callback reaches the caller on the main looper.
 */
package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@SuppressLint("MissingPermission")
public class BleManager {
    private static final String TAG = "FastBle";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Context context;
    private Handler main;
    private BluetoothAdapter bluetoothAdapter;
    private boolean logEnabled;
    private int splitWriteNum = 20;
    private long operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    // Connected devices by MAC.
    private final Map<String, Link> links = new HashMap<>();

    // The running scan, if any.
    private BleScanCallback scanCallback;
    private ScanCallback leScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Starts afresh for this application: no scan and no links. */
    public void init(Application application) {
        context = application;
        main = new Handler(Looper.getMainLooper());
        BluetoothManager bluetoothManager =
                (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        links.clear();
        scanCallback = null;
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /** Size of the packets that a split write sends. */
    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    /** Milliseconds that an operation waits for the device's answer before it fails. */
    public BleManager setOperateTimeout(long timeout) {
        operateTimeout = timeout;
        return this;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /**
     * Only the rule's timeout is used here; FastBle also matches adverts against the rule's device
     * names, MAC and service UUIDs before reporting them.
     */
    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner =
                bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null || scanCallback != null) {
            // Bluetooth is off, or a scan is already running.
            main.post(() -> callback.onScanStarted(false));
            return;
        }
        scanCallback = callback;
        scanResults.clear();
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                BleDevice device = new BleDevice(result.getDevice(), record == null ? null : record.getBytes());
                main.post(() -> found(callback, device));
            }
        };
        main.post(() -> callback.onScanStarted(true));
        // Null filters: every advert is reported.
        scanner.startScan(null, new ScanSettings.Builder().build(), leScanCallback);
        if (scanRule.getScanTimeOut() > 0) main.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    private void found(BleScanCallback callback, BleDevice device) {
        if (scanCallback != callback) return;
        for (BleDevice seen : scanResults) {
            if (seen.getMac().equals(device.getMac())) return;
        }
        scanResults.add(device);
        callback.onScanning(device);
    }

    /** Ends the running scan, which reports what it found. */
    public void cancelScan() {
        if (scanCallback == null) return;
        main.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(leScanCallback);
        BleScanCallback callback = scanCallback;
        List<BleDevice> devices = new ArrayList<>(scanResults);
        scanCallback = null;
        main.post(() -> callback.onScanFinished(devices));
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Link link : links.values()) devices.add(link.bleDevice);
        return devices;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return links.containsKey(bleDevice.getMac());
    }

    /** Connects over LE and discovers the services before onConnectSuccess. */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        Link link = new Link(bleDevice, callback);
        main.post(callback::onStartConnect);
        link.run(link.connecting, () -> (link.gatt = bleDevice.getDevice()
                .connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE)) != null);
        return link.gatt;
    }

    public void disconnect(BleDevice bleDevice) {
        onMain(() -> {
            Link link = links.get(bleDevice.getMac());
            if (link == null) return;
            link.activeDisconnect = true;
            link.gatt.disconnect();
        });
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac());
        return link == null ? null : link.gatt.getServices();
    }

    /** Turns notification on and writes the characteristic's 0x2902 descriptor. */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        onMain(() -> {
            Link link = links.get(bleDevice.getMac());
            BluetoothGattCharacteristic characteristic = characteristic(link, uuidService, uuidNotify);
            BluetoothGattDescriptor descriptor = characteristic == null
                    ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
                main.post(() -> callback.onNotifyFailure(new BleException("Notify is not possible on " + uuidNotify)));
                return;
            }
            link.notifyCallbacks.put(characteristic.getUuid(), callback);
            link.run(new Op("Notify descriptor write", callback::onNotifySuccess, exception -> {
                link.notifyCallbacks.remove(characteristic.getUuid());
                callback.onNotifyFailure(exception);
            }), () -> link.gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothStatusCodes.SUCCESS);
        });
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        onMain(() -> {
            Link link = links.get(bleDevice.getMac());
            BluetoothGattCharacteristic characteristic = characteristic(link, uuidService, uuidRead);
            if (characteristic == null) {
                main.post(() -> callback.onReadFailure(new BleException("No characteristic " + uuidRead)));
                return;
            }
            link.run(new Op("Read", () -> callback.onReadSuccess(link.value), callback::onReadFailure),
                    () -> link.gatt.readCharacteristic(characteristic));
        });
    }

    /** Writes data whole, or with split in packets of setSplitWriteNum bytes, one after another. */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, boolean split,
                      BleWriteCallback callback) {
        onMain(() -> {
            Link link = links.get(bleDevice.getMac());
            BluetoothGattCharacteristic characteristic = characteristic(link, uuidService, uuidWrite);
            if (characteristic == null || data == null || data.length == 0) {
                main.post(() -> callback.onWriteFailure(new BleException("Nothing to write to " + uuidWrite)));
                return;
            }
            int size = split ? splitWriteNum : data.length;
            List<byte[]> packets = new ArrayList<>();
            for (int from = 0; from < data.length; from += size) {
                packets.add(Arrays.copyOfRange(data, from, Math.min(from + size, data.length)));
            }
            writePacket(link, characteristic, packets, 0, callback);
        });
    }

    /**
     * Each packet is written here with WRITE_TYPE_DEFAULT, which awaits a response; FastBle keeps
     * the characteristic's own write type, which Android sets to no response for a characteristic
     * that only offers that.
     */
    private void writePacket(Link link, BluetoothGattCharacteristic characteristic, List<byte[]> packets, int index,
                             BleWriteCallback callback) {
        byte[] packet = packets.get(index);
        link.run(new Op("Write", () -> {
            callback.onWriteSuccess(index + 1, packets.size(), packet);
            if (index + 1 < packets.size()) writePacket(link, characteristic, packets, index + 1, callback);
        }, callback::onWriteFailure), () -> link.gatt.writeCharacteristic(characteristic, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                == BluetoothStatusCodes.SUCCESS);
    }

    /**
     * Any MTU is requested here; FastBle fails the call at once for an MTU above 512 or below 23.
     */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        onMain(() -> {
            Link link = links.get(bleDevice.getMac());
            if (link == null) {
                main.post(() -> callback.onSetMTUFailure(new BleException("Not connected")));
                return;
            }
            link.run(new Op("MTU change", () -> callback.onMtuChanged(link.mtu), callback::onSetMTUFailure),
                    () -> link.gatt.requestMtu(mtu));
        });
    }

    private static BluetoothGattCharacteristic characteristic(Link link, String uuidService, String uuid) {
        BluetoothGattService service = link == null ? null : link.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    // Android may call from any thread; the work is done on the main looper.
    private void onMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) work.run();
        else main.post(work);
    }

    private void log(String message) {
        if (logEnabled) Log.d(TAG, message);
    }

    /** An operation that waits for the device's answer, and fails after the operate timeout. */
    private static final class Op {
        private final String name;
        private final Runnable success;
        private final Consumer<BleException> failure;

        Op(String name, Runnable success, Consumer<BleException> failure) {
            this.name = name;
            this.success = success;
            this.failure = failure;
        }

        void answer(int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) success.run();
            else fail(new BleException(name + " failure, status " + status));
        }

        void fail(BleException exception) {
            failure.accept(exception);
        }
    }

    /** One device's GATT link; Android allows one operation at a time on it. */
    private final class Link extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        boolean closed;
        // What the last read or MTU change answered.
        byte[] value;
        int mtu;
        private Op op;
        private Runnable timeout;

        final Op connecting;

        Link(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
            connecting = new Op("Connect", () -> {
                connected = true;
                links.put(bleDevice.getMac(), this);
                callback.onConnectSuccess(bleDevice, gatt, BluetoothGatt.GATT_SUCCESS);
            }, exception -> {
                close();
                callback.onConnectFail(bleDevice, exception);
            });
        }

        /** Awaits next once Android takes the request; a refused request fails it at once. */
        void run(Op next, BooleanSupplier request) {
            op = next;
            timeout = () -> {
                if (op != next) return;
                op = null;
                log("No answer in " + operateTimeout + " ms from " + bleDevice.getMac());
                next.fail(new BleException("Timed out after " + operateTimeout + " ms"));
            };
            main.postDelayed(timeout, operateTimeout);
            if (!request.getAsBoolean()) {
                finish();
                main.post(() -> next.fail(new BleException("Android refused the request")));
            }
        }

        private Op finish() {
            main.removeCallbacks(timeout);
            Op done = op;
            op = null;
            return done;
        }

        private void answer(int status) {
            Op done = finish();
            if (done != null) done.answer(status);
        }

        private void close() {
            closed = true;
            links.remove(bleDevice.getMac(), this);
            if (gatt == null) return;
            gatt.disconnect();
            gatt.close();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                log(bleDevice.getMac() + " state " + newState + ", status " + status);
                if (closed) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) answer(BluetoothGatt.GATT_FAILURE);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (!connected) {
                        answer(BluetoothGatt.GATT_FAILURE);
                        return;
                    }
                    Op pending = finish();
                    close();
                    if (pending != null) pending.fail(new BleException("Disconnected"));
                    callback.onDisConnected(activeDisconnect, bleDevice, g, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> answer(status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> answer(status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> answer(status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] read = characteristic.getValue();
            main.post(() -> {
                value = read;
                answer(status);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            main.post(() -> {
                mtu = newMtu;
                answer(status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] changed = characteristic.getValue();
            UUID uuid = characteristic.getUuid();
            main.post(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                if (notifyCallback != null) notifyCallback.onCharacteristicChanged(changed);
            });
        }
    }
}

/*
 * Stand-in for the key box, the Bluetooth LE device in the car (on the test class path only).
 * A plain box that keeps its own state and answers each command the app's screens send, in the
 * reply layout their parsers read: [type, command, status, ...]. It is reached through
 * Robolectric's Bluetooth shadows: it advertises its service to scans, offers its GATT service to connectGatt,
 * accepts the connection, reads each written command and posts its reply to the main looper as a
 * notification. Written from the app's callers, not from any firmware.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.torrorix.pkekey.ble.KeyBoxLink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class KeyBoxStandIn {
    public final BluetoothDevice device;
    /** Every command the box received: [type, command, data...]. */
    public final List<byte[]> received = new ArrayList<>();
    /** When set, the next command is answered with this status instead of being carried out. */
    public Byte failNext;
    /** When set, the next command is answered with status 0 alone, two bytes in all, and not carried out. */
    public boolean statusOnlyNext;

    // 0x09 parameters: auto-raise time, auto-raise, double unlock, double trunk, PKE, window-up mode
    private static final byte[] FACTORY_PARAMS = {3, 1, 0, 1, 1, 2};
    public byte[] params = FACTORY_PARAMS.clone();
    // software major, minor, hardware (major << 4 | minor), compile date yy, mm, dd
    public byte[] versions = {2, 5, 0x13, 25, 6, 30};
    public int remoteType = 3;
    public int productType = 0x82;
    public int productVersion = 0x10;
    public boolean powerSupplyDelay;
    public int powerSupplyDelayTime;
    public boolean interference;
    public int interferenceValue;
    public boolean remoteOn = true;
    // 0x36 settings
    public boolean uploadRssi;
    public int disconnectRssi = 70;
    public int openRssi = 60;
    public int closeRssi = 63;
    public int supplyDelay = 24;
    public int keyDownDelay = 10;
    public int keyUpDelay = 12;
    public int runTime = 7260;
    public boolean smartPke;
    // calibration: the RSSI the box measures, or an interruption
    public int measuredRssi = 45;
    public boolean interruptCalibration;
    // phones the box holds (0x2A)
    public int phones = 1;
    // remote keys on the box, learned or paired (0x12 lists them, its count is the paired count)
    public final Map<Integer, String> keys = new TreeMap<>();
    private boolean learning;
    private int learnPolls;
    private String pressedKey;
    // remote controls pairing (15, 11), clearing (12) and its password seed (4)
    public int pairingSeconds;
    public String password = "123456";
    public byte[] seed = {0x0A, 0x1B, 0x2C, 0x3D};

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public KeyBoxStandIn(String mac) {
        resetDelays();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(KeyBoxLink.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(KeyBoxLink.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(KeyBoxLink.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(KeyBoxLink.CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] bytes = shadowOf(g).getLatestWrittenBytes().clone();
                main.post(() -> handle(bytes));
            }
        });
        // The box accepts the connection.
        BluetoothGatt accepted = gatt;
        main.post(() -> shadowOf(accepted).notifyConnection(device.getAddress()));
    }

    /**
     * The box advertises its service: a phone's scan started later finds it, and so does a scan
     * running now whose filters it matches.
     */
    public void advertise() {
        UUID uuid = KeyBoxLink.SERVICE_UUID;
        // One advertising structure: length, type 0x07 (complete list of 128-bit service UUIDs), the UUID's bytes LSB first
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                main.post(() -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** The box drops the link. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The box reports the phone's RSSI (0x30), as it does while RSSI upload is on. */
    public void reportRssi(int rssi) {
        send((byte) 0x10, 0x30, rssi, 0, openRssi, closeRssi);
    }

    /** A remote's key is pressed near the box while it learns. */
    public void pressRemote(String keyId) {
        pressedKey = keyId;
    }

    /** A remote control is paired while the box is in pairing mode. */
    public void pairRemote(String keyId) {
        store(keyId);
    }

    /** Keeps a key in the box's first free slot, once. */
    private void store(String keyId) {
        if (keys.containsValue(keyId)) {
            return;
        }
        int slot = 1;
        while (keys.containsKey(slot)) {
            slot++;
        }
        keys.put(slot, keyId);
    }

    private void resetDelays() {
        powerSupplyDelay = true;
        powerSupplyDelayTime = 10;
        interference = true;
        interferenceValue = 0x14;
    }

    private void handle(byte[] bytes) {
        received.add(bytes);
        byte type = bytes[0];
        int cmd = bytes[1] & 0xFF;
        byte[] d = Arrays.copyOfRange(bytes, 2, bytes.length);
        if (failNext != null) {
            send(type, cmd, failNext, 0x01);
            failNext = null;
            return;
        }
        if (statusOnlyNext) {
            send(type, cmd, 0);
            statusOnlyNext = false;
            return;
        }
        switch (cmd) {
            case 0x09:
                if (d.length >= 1 && d[0] == 0) {
                    send(type, cmd, concat(new byte[]{0, 0, 0}, params, versions, new byte[]{(byte) remoteType,
                            (byte) productType, (byte) productVersion, (byte) (powerSupplyDelay ? 1 : 0), (byte) powerSupplyDelayTime}));
                } else {
                    params = d.length >= 7 ? Arrays.copyOfRange(d, 1, 7) : FACTORY_PARAMS.clone();
                    send(type, cmd, 0, 0x01);
                }
                break;
            case 0x14:
                if (d.length >= 1 && d[0] == 2) {
                    send(type, cmd, 0, 0x02, interference ? 1 : 0, interferenceValue, 0, 1);
                } else {
                    if (d.length >= 5) {
                        interference = d[1] == 1;
                        interferenceValue = d[2];
                        powerSupplyDelayTime = d[3] & 0xFF;
                        powerSupplyDelay = d[4] == 1;
                    } else {
                        resetDelays();
                    }
                    send(type, cmd, 0, 0x01);
                }
                break;
            case 0x3c:
                if (d.length >= 2 && d[0] == 1) {
                    remoteOn = d[1] == 0;
                    send(type, cmd, 0, 0x01);
                } else {
                    send(type, cmd, 0, 0x02, remoteOn ? 0 : 1);
                }
                break;
            case 0x36:
                send(type, cmd, 0, uploadRssi ? 1 : 0, disconnectRssi, openRssi, closeRssi, supplyDelay, keyDownDelay,
                        keyUpDelay, runTime >> 16, runTime >> 8, runTime);
                break;
            case 0x34:
                supplyDelay = d[0] & 0xFF;
                keyDownDelay = d[1] & 0xFF;
                keyUpDelay = d[2] & 0xFF;
                send(type, cmd, 0);
                break;
            case 0x33:
                disconnectRssi = d[0] & 0xFF;
                send(type, cmd, 0);
                break;
            case 0x25:
                if (d.length >= 1) {
                    uploadRssi = d[0] == 1;
                }
                send(type, cmd, 0);
                break;
            case 0x2B:
                openRssi = d[0] & 0xFF;
                closeRssi = d[1] & 0xFF;
                send(type, cmd, 0);
                break;
            case 0x32:
                if (d.length >= 2 && d[0] == 1) {
                    smartPke = d[1] == 1;
                }
                send(type, cmd, 0, 0, smartPke ? 1 : 0);
                break;
            case 0x21:
                send(type, cmd, 0x01);
                if (interruptCalibration) {
                    send(type, cmd, 0x03);
                } else {
                    send(type, cmd, 0x02, measuredRssi);
                }
                break;
            case 0x11:
                interferenceValue = (d[1] & 0xFF) << 8 | d[2] & 0xFF;
                send(type, cmd, 0);
                break;
            case 0x2F:
                send(type, cmd, 0);
                break;
            case 0x2A:
                send(type, cmd, 0, 0, phones);
                break;
            case 0x12: {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                list.write(0);
                list.write(keys.size());
                for (Map.Entry<Integer, String> key : keys.entrySet()) {
                    list.write(key.getKey());
                    list.write(hex(key.getValue()), 0, 4);
                }
                send(type, cmd, list.toByteArray());
                break;
            }
            case 0x10: {
                String keyId = bytesToHex(Arrays.copyOfRange(d, 1, 5));
                keys.values().removeIf(keyId::equalsIgnoreCase);
                send(type, cmd, 0);
                break;
            }
            case 0x13:
                if (d[0] == 0x02) {
                    learning = false;
                    send(type, cmd, 0, 0x02);
                } else {
                    if (d[0] == 0x01) {
                        learning = true;
                        learnPolls = 3;
                    }
                    learnReply(type, d[0]);
                }
                break;
            case 15:
                pairingSeconds = 30;
                send(type, cmd, 0, 0x02);
                break;
            case 11:
                pairingSeconds = Math.max(0, pairingSeconds - 10);
                send(type, cmd, 0, keys.size(), pairingSeconds);
                break;
            case 12:
            case 0x23:
                keys.clear();
                send(type, cmd, 0);
                break;
            case 4:
                if (Arrays.equals(d, hex(password))) {
                    send(type, cmd, concat(new byte[]{0, (byte) seed.length}, seed));
                } else {
                    send(type, cmd, 0x01);
                }
                break;
            default:
                send(type, cmd, 0x01);
        }
    }

    /** Learn mode status: [status, sub-op, count left, flag (0xFF: no key), key id ×4]. */
    private void learnReply(byte type, byte subOp) {
        int left = learning ? learnPolls-- : 0;
        if (left <= 0) {
            learning = false;
        }
        byte[] uid = new byte[4];
        int flag = 0xFF;
        if (pressedKey != null) {
            uid = hex(pressedKey);
            flag = 0;
            store(pressedKey);
            pressedKey = null;
        }
        send(type, 0x13, concat(new byte[]{0, subOp, (byte) Math.max(left, 0), (byte) flag}, uid));
    }

    private void send(byte type, int cmd, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        send(type, cmd, bytes);
    }

    private void send(byte type, int cmd, byte[] data) {
        byte[] value = concat(new byte[]{type, (byte) cmd}, data);
        main.post(() -> {
            notify.setValue(value);
            app.onCharacteristicChanged(gatt, notify);
        });
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}

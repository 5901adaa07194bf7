/*
 * Keeps one BLE connection at a time and moves it through a fixed order. connect opens GATT, a
 * reported connection starts service discovery, and discovery turns on notifications with a
 * descriptor write. Only a successful write makes the link ready for send. Every callback that
 * changes state first checks that it comes from the current gatt, so a closed connection is
 * ignored. Replies are matched on the main thread to the waiting request with the same command
 * code. When the link drops it is closed and reported, and it reconnects to the same address while
 * the app keeps alive and is not in the background.
 */
package com.torrorix.pkekey.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrorix.pkekey.MApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import device.DeviceCallback;
import packet.CommandPacket;
import packet.ResponsePacket;

/**
 * The app's one link to the key box: a BLE GATT client. It writes each CommandPacket to the box's
 * write characteristic and hands each notification, as a ResponsePacket with the request it
 * answers, to the resumed screen's handler (message 210); connection changes go to that screen's
 * DeviceCallback (1 connected, 2 not connected).
 */
@SuppressLint("MissingPermission")
public class KeyBoxLink extends BluetoothGattCallback {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor: writing
     * ENABLE_NOTIFICATION_VALUE to it turns on the box's notifications.
     */
    public static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Message codes for the screen's handler; a 201 message carries the state (1 or 2) in arg1.
     */
    public static final int MSG_CONNECTION = 201;
    public static final int MSG_RESPONSE = 210;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTED = 2;

    private final Context context;
    /**
     * GATT callbacks do not arrive on the main thread, so replies, state reports and reconnects
     * are posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The last request of each command code, waiting for its reply. */
    private final Map<Byte, CommandPacket> pending = new HashMap<>();
    /**
     * Null while no connection is open; callbacks from any other gatt object are stale.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private String macAddress;
    /**
     * Set only by a successful notification descriptor write, and cleared by close.
     */
    private boolean ready;
    private DeviceCallback callback;
    /**
     * A supplier, not a handler, so delivery uses the screen's deviceHandler as it is at that
     * moment, even if it was set after register.
     */
    private Supplier<Handler> screenHandler;

    public KeyBoxLink(Context context) {
        // The application context, so the link outlives every screen that registers.
        this.context = context.getApplicationContext();
    }

    /**
     * The current screen: it gets the replies (through the handler it has at the time) and the
     * connection changes until it is released.
     */
    public void register(DeviceCallback callback, Supplier<Handler> handler) {
        // The last registration wins and replaces the previous screen.
        this.callback = callback;
        this.screenHandler = handler;
    }

    public void unregister(DeviceCallback callback) {
        // Clears only if the caller is still the registered screen, so a screen that releases late
        // does not drop one registered after it.
        if (this.callback == callback) {
            this.callback = null;
            this.screenHandler = null;
        }
    }

    public boolean isConnected() {
        return ready;
    }

    public void connect(String address) {
        // The same box with a gatt already open, whether connecting or connected, is left alone.
        if (gatt != null && address.equalsIgnoreCase(macAddress)) {
            return;
        }
        close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off nothing is attempted, the screen is told 2, and macAddress keeps its
        // old value.
        if (adapter == null || !adapter.isEnabled()) {
            report(STATE_DISCONNECTED);
            return;
        }
        macAddress = address;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        gatt = device.connectGatt(context, false, this);
    }

    public void disconnect() {
        // Read before close clears it, so only a link that was ready reports 2; aborting a
        // connection still in progress reports nothing.
        boolean wasConnected = ready;
        close();
        if (wasConnected) {
            report(STATE_DISCONNECTED);
        }
    }

    /** Forgets the box: the connection, its address and the requests still waiting. */
    public void clear() {
        disconnect();
        macAddress = null;
    }

    public boolean send(CommandPacket packet) {
        // Before the descriptor write succeeds the packet is refused and not recorded.
        if (!ready) {
            return false;
        }
        // Recorded before the write so that a fast reply finds it. A second request with the same
        // code replaces the first.
        pending.put(packet.getCommand(), packet);
        writeCharacteristic.setValue(packet.toBytes());
        return gatt.writeCharacteristic(writeCharacteristic);
    }

    private void close() {
        // gatt is nulled before the old object is torn down, so its late callbacks fail the
        // identity check.
        BluetoothGatt old = gatt;
        gatt = null;
        ready = false;
        pending.clear();
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (g != gatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Connected is not ready yet; readiness waits for discovery and the descriptor write.
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            String address = macAddress;
            close();
            report(STATE_DISCONNECTED);
            MApplication app = MApplication.getInstance();
            // gatt is null after close, so the posted connect does not skip the same address.
            if (address != null && app != null && app.isKeepAlive() && !app.isInBackground()) {
                mainHandler.post(() -> connect(address));
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = g.getService(SERVICE_UUID);
        // ready is still false here, so this disconnect reports nothing.
        if (service == null) {
            disconnect();
            return;
        }
        writeCharacteristic = service.getCharacteristic(WRITE_UUID);
        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
        g.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor descriptor = notify.getDescriptor(CONFIG_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        g.writeDescriptor(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        // A failed write leaves the link not ready, and nothing is reported.
        if (g == gatt && status == BluetoothGatt.GATT_SUCCESS) {
            ready = true;
            report(STATE_CONNECTED);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // A notification needs at least the type byte and the command byte.
        if (g != gatt || value == null || value.length < 2) {
            return;
        }
        // For example, the bytes [t, c, d] become type t and data [c, d]; c is the command code.
        byte[] data = Arrays.copyOfRange(value, 1, value.length);
        mainHandler.post(() -> deliver(new ResponsePacket(value[0], data)));
    }

    private void deliver(ResponsePacket response) {
        // Removing the entry means a request is answered once; a later reply with the same code
        // gets a request built from the reply.
        CommandPacket request = pending.remove(response.getData()[0]);
        if (request == null) {
            // A report the box sends of itself (such as the RSSI report 0x30) answers no request.
            request = new CommandPacket();
            request.setType(response.getType());
            request.setCommand(response.getData()[0]);
        }
        // With no screen, or no handler yet, the reply is dropped, and its request is already
        // removed.
        Handler handler = screenHandler == null ? null : screenHandler.get();
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_RESPONSE);
            Bundle bundle = new Bundle();
            bundle.putSerializable("_byteArray", request);
            bundle.putSerializable("_byteTag", response);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    private void report(int state) {
        mainHandler.post(() -> {
            // callback is read when the post runs, so a screen released in the meantime is not
            // told.
            if (callback != null) {
                callback.onConnectionStateChanged(state);
            }
        });
    }
}

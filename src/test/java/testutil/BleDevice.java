/*
 * Plays the device's GATT side for BLE tests. When the app connects, onNewGattConnection adds a
 * service with write and notify characteristics and puts itself in front of the app's callback.
 * Each event reaches the app 30 ms later on the radio thread. Each written frame is acked by its
 * index, and the frame whose byte 2 is 0 ends the message.
 */
package testutil;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import ble.BleUuids;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * A stand-in for the provisioned device over BLE (its GATT side): callbacks come later on its own
 * thread; it acks each frame and, when answer, replies to the whole message with code 0.
 */
public class BleDevice extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    /**
     * One thread runs every delayed task, and tasks due at the same moment run in the order they
     * were scheduled, so the app sees its write complete before the ack.
     */
    public final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    /**
     * The payload bytes of every written frame, headers stripped, in arrival order.
     */
    final ByteArrayOutputStream got = new ByteArrayOutputStream();
    /**
     * Opens once the frame flagged as last has been acked, so tests can wait on it.
     */
    public final CountDownLatch lastAcked = new CountDownLatch(1);
    final boolean answer;
    /**
     * The largest frame length written so far, read from the test thread.
     */
    public volatile int longest;
    /**
     * app, gatt and out are set in onNewGattConnection, and notifyApp needs all three.
     */
    BluetoothGattCallback app;
    public BluetoothGatt gatt;
    BluetoothGattCharacteristic out;

    public BleDevice(boolean answer) { this.answer = answer; }

    void later(int ms, Runnable r) { radio.schedule(r, ms, TimeUnit.MILLISECONDS); }

    /**
     * Hands the frame to the app as a change on the notify characteristic.
     */
    void notifyApp(byte[] frame) {
        out.setValue(frame);
        app.onCharacteristicChanged(gatt, out);
    }

    @Override public void onNewGattConnection(BluetoothGatt g) {
        gatt = g;
        // Keeps the app's callback and later installs this object on the gatt instead, so shadow
        // events arrive here first and are forwarded after a delay.
        app = shadowOf(g).getGattCallback();
        BluetoothGattService s = new BluetoothGattService(BleUuids.SERVICE_UUID, 0);
        s.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        s.addCharacteristic(out = new BluetoothGattCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        out.addDescriptor(new BluetoothGattDescriptor(BleUuids.NOTIFY_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(g).addDiscoverableService(s);
        shadowOf(g).setGattCallback(this);
        later(30, () -> app.onConnectionStateChange(g, GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    @Override public void onServicesDiscovered(BluetoothGatt g, int st) { later(30, () -> app.onServicesDiscovered(g, st)); }

    @Override public void onMtuChanged(BluetoothGatt g, int mtu, int st) { later(30, () -> app.onMtuChanged(g, mtu, st)); }

    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
        // Cloned because the characteristic's value can be replaced by the next write before the
        // delayed tasks run.
        byte[] f = c.getValue().clone();
        longest = Math.max(longest, f.length);
        later(30, () -> app.onCharacteristicWrite(g, c, st));
        later(30, () -> {
            got.write(f, 3, f.length - 3);
            // The ack frame is type 0, the frame's index, then 0, the layout PacketDecoder reads
            // as an ack.
            notifyApp(new byte[] {0, f[1], 0});
            if (f[2] == 0) lastAcked.countDown();
            if (f[2] == 0 && answer) later(300, () -> {
                String reply = "{\"params\":{\"code\":0,\"got\":" + JSONObject.quote(got.toString()) + "}}";
                // Header bytes 1, 0, 0 make a single data frame at index 0 flagged as last,
                // carrying the JSON reply with code 0 and the text received.
                byte[] b = ("\1\0\0" + reply).getBytes();
                notifyApp(b);
            });
        });
    }
}

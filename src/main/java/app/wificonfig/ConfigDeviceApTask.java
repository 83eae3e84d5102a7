/*
 * Delivers a configuration message held in params to a device. It first tries BLE when a device
 * address is given. If BLE does not end in a result, it joins the device's Wi-Fi access point and
 * sends the same message by UDP. A worker thread drives each step and blocks in waitForSignal on a
 * shared lock. GATT callbacks, UDP replies through onMessage and onResult, Wi-Fi broadcasts
 * through onStatusChanged, and stop each wake it by setting notifyResult and notifying. Replies
 * are kept in result and passed to the Cordova callback by clearCurrent, which also removes the
 * task from PluginTask.current.
 */
package app.wificonfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.List;

import udp.UdpClient;
import udp.ConfigListener;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import state.AppStateManager;
import ble.BleUuids;
import codec.MessageParser;
import codec.PacketDecoder;
import packet.AckPacket;
import packet.DataPacket;
import packet.Packet;
import util.NetUtil;
import util.ResultFactory;
import util.WifiHelper;

/**
 * The lint suppression covers the Bluetooth calls in this class, none of which check permissions
 * here.
 */
@SuppressLint("MissingPermission")
public class ConfigDeviceApTask extends PluginTask implements ConfigListener {
    public static final String TAG = "ConfigDeviceApTask";
    public Activity activity;
    public JSONObject params;
    public CallbackContext callbackContext;
    public ConnectivityManager.NetworkCallback networkCallback;
    public WifiHelper wifiHelper;
    /**
     * Broadcast action and expected state that onStatusChanged compares against; runLegacyConfig
     * and runNewConfig set them before waiting for Wi-Fi to come on.
     */
    public String action = null;
    public int state = -1;
    /**
     * Reply text that clearCurrent passes to callbackContext.success; set by onMessage for UDP
     * replies and by handleBleNotification for BLE results.
     */
    public String result = null;
    /**
     * Monitor shared by the worker and every callback. After lock.wait returns, notifyResult is
     * read to tell a real outcome from a timeout, because wait itself gives no such signal.
     */
    public Object lock = new Object();
    public boolean notifyResult = false;
    /**
     * STATUS_SENDING while a characteristic write is queued and not yet confirmed by
     * onCharacteristicWrite; sendSingleFrame polls it before each write.
     */
    public int writeState = 0;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_SENDING = 1;
    public ConfigDeviceApTask(Activity activity, JSONObject params, CallbackContext callbackContext) {
        this.activity = activity;
        this.params = params;
        this.callbackContext = callbackContext;
        wifiHelper = WifiHelper.getInstance(activity);
    }

    /**
     * Makes the new task the only current one, first calling cancelFuture on any previous task.
     * Being static synchronized, two callers cannot interleave the swap.
     */
    public static synchronized PluginTask replaceTask(Activity activity, JSONObject params, CallbackContext callbackContext) {
        PluginTask current = PluginTask.current;
        if (current != null) {
            current.cancelFuture();
            PluginTask.current = null;
        }
        PluginTask.current = new ConfigDeviceApTask(activity, params, callbackContext);
        return PluginTask.current;
    }
    @Override
    public void handleActivityResult(int requestCode, int resultCode) { }
    @Override
    public void onMessage(byte[] message) {
        // Decoded with the platform default charset.
        String msg = new String(message);
        Log.i("Handler", "Recive Handle Message: [" + msg + "]");
        try {
            // responseReceived stops the UDP retry loops after their current send, and
            // clearCurrent later reports result as success.
            result = msg;
            responseReceived = true;
            synchronized(lock) {
                notifyResult = true;
                lock.notify();
            }
        } catch (Exception e) {
            if(callbackContext != null){
                callbackContext.error(ResultFactory.create(-2, e.getMessage()));
            }
        }
    }
    @Override
    public void onResult(int result) {
        // Any result code counts as a reply: the waiting waitForSignal returns true whatever value
        // is passed.
        synchronized (lock) {
            notifyResult = true;
            lock.notify();
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Cleared so the remaining steps of a waiting worker can no longer report to the caller.
        callbackContext = null;
        disconnectGatt();
        // On Android 10 and later the process was bound through networkCallback, so it is unbound
        // and the callback released; on earlier versions the saved network for the device SSID is
        // removed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (networkCallback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }

        } else {
            wifiHelper.removeNetwork(params.optString("ssid"));
        }
        // Wakes a blocked worker with notifyResult true, so its current waitForSignal returns true
        // instead of running to its timeout.
        synchronized (lock) {
            notifyResult = true;
            lock.notify();
        }
    }

    @Override
    public void onStatusChanged(String action, int state) {
        // A null action throws here, and a null this.action never matches. A matching action wakes
        // the worker, with notifyResult true only when the reported state equals the expected one,
        // e.g. WIFI_STATE_ENABLED set by runLegacyConfig.
        if (action.equals(this.action)) {
            synchronized (lock) {
                notifyResult = this.state == state;
                lock.notify();
            }
        }
    }

    @Override
    public void clearCurrent() {
        // The singleton is cleared only if it is still this task, so a task that replaced it stays
        // in place. A stored result is then sent as success; with result null nothing is reported
        // here.
        if (PluginTask.current == this) PluginTask.current = null;
        if(result != null) {
            if (callbackContext != null) {
                callbackContext.success(result);
            }
        }
    }

    /**
     * Set when connectGatt is called and again on service discovery, and set to null by
     * disconnectGatt.
     */
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattService gattService;

    /**
     * These callbacks arrive on a Bluetooth callback thread, not on the worker, so each outcome
     * goes back through lock and notifyResult.
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i("ble", "onConnectionStateChange status:" + status + "  newState:" + newState);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                //连接成功
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    Log.i("ble", "Connected to GATT server.");

                    // Attempts to discover services after successful connection.
                    gatt.discoverServices();
                }
                //连接关闭
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A clean disconnect only releases the handle; it does not wake the worker,
                    // whose wait then runs to its timeout.
                    disconnectGatt();
                }
            } else {

                Log.d("ble", "onConnectionStateChange received: " + status);

                disconnectGatt();
                // A failed connection wakes the connect wait, which then fails at once.
                synchronized (lock) {
                    lock.notify();
                }
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("ble", "onServicesDiscovered status" + status);

            // The wait in connectBleAndSend is woken whether or not the service is found. It
            // returns true only when both characteristics exist, because waitForSignal cleared
            // notifyResult before waiting.
            gattService = gatt.getService(BleUuids.SERVICE_UUID);

            //看看能不能找到这个Service
            if (null != gattService) {

                Log.i("ble", "Services Discovered");

                // Keeps the callback's handle, which later writes and disconnectGatt use.
                ConfigDeviceApTask.this.gatt = gatt;
                writeCharacteristic = gattService.getCharacteristic(BleUuids.WRITE_CHARACTERISTIC_UUID);
                notifyCharacteristic = gattService.getCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC_UUID);
                if (writeCharacteristic != null && notifyCharacteristic != null) {

                    notifyResult = true;
                    Log.i("ble", "Characteristic Discovered");
                }
            }
            synchronized (lock) {
                lock.notify();
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            Log.d("ble", "onDescriptorWrite");
        }


        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // notifyCharacteristic was set in onServicesDiscovered before the MTU was
                // requested. Writing ENABLE_NOTIFICATION_VALUE to the descriptor asks the device
                // to notify, and setCharacteristicNotification routes those notifications to
                // onCharacteristicChanged; ACKs and results need both.
                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(BleUuids.NOTIFY_DESCRIPTOR_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    ConfigDeviceApTask.this.gatt.writeDescriptor(descriptor);
                }
                ConfigDeviceApTask.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
                // The default write type asks for a write response, so onCharacteristicWrite fires
                // and resets writeState.
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // Only a successful MTU change wakes the worker with true; on failure its 3 s wait
                // expires.
                synchronized (lock) {
                    notifyResult = true;
                    lock.notify();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification goes to handleBleNotification, which uses writeTag to decide
            // whether it is an awaited ACK or result.
            byte[] data = characteristic.getValue();
            Log.i("ble", "Recive :" + NetUtil.bytesToString(data));
            handleBleNotification(data);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic, int status) {
            // Reset on failure too, so a failed write does not hold up later frames; success is
            // judged by the frame's ACK instead.
            writeState = STATUS_IDLE;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("ble", "onCharacteristicWrite ok");
            } else {
                Log.i("ble", "onCharacteristicWrite fail " + status );
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i("ble", "onCharacteristicRead");

            Log.e("ble", "onCharacteristicRead,status=" + status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("ble", "onDescriptorRead读取数据成功");
            } else {
                Log.i("ble", "onDescriptorRead读取数据失败");
            }
        }

    };


    //用于确定当前蓝牙的模式
    public byte writeTag = -1;

    //协议ID编号
    public byte packetID = -1;

    /**
     * Splits the message into frames with MessageParser.encodeFrames and sends them in order,
     * stopping at the first frame that gets no ACK. A missing message key or an encoding error
     * returns false. seq only numbers frames in the log.
     */
    public boolean sendAllFrames() {
        try {
            String msg = this.params.getString("message");
            List<byte[]> encodedPackets = MessageParser.encodeFrames(msg);
            int seq = 1;
            for (byte[] packet : encodedPackets) {
                boolean success = sendSingleFrame(packet);
                if (!success) {
                    Log.e("BLE", "发送单包消息失败，包号：" + seq);
                    return false;
                }
                seq++;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends one frame and waits for its ACK, trying up to four times in all, since the loop runs
     * for waitCounts 0, 1, 2 and 3. Returns true on the first attempt whose ACK arrives within 1
     * s.
     */
    public boolean sendSingleFrame(byte[] bytePacket) {

        boolean result = false;
        boolean successBool;
        int waitCounts = 0;
        int waitTimeout;
        do {
            waitTimeout = 0;
            // Waits up to 100 × 10 ms (about 1 s) for onCharacteristicWrite to put writeState back
            // to idle. If the previous write is still pending, the frame fails at once without
            // trying again.
            while (waitTimeout++ < 100 && writeState == STATUS_SENDING){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (writeState == STATUS_SENDING) {
                result = false;
                Log.i("ble", "sendSingleFrame bleCurStatus == BleStatus_sendingMessage, length-" + bytePacket.length);
                break;
            }
            // A write that the stack refuses to queue still uses up one attempt, with no pause
            // before the next.
            successBool = writeGattCharacteristic(bytePacket);
            if (successBool) {
                writeTag = 0;
                // The ACK is matched on the frame's second byte, so every frame must be at least
                // two bytes long. writeTag 0 makes handleBleNotification accept ACKs.
                packetID = bytePacket[1];
                //等待硬件返回
                if (waitForSignal(1000)) {
                    result = true;
                    break;
                }
            } else {
                Log.e("BLE", "writeGattCharacteristic false");
            }
            waitCounts++;
        } while (waitCounts <= 3);

        return result;
    }

    /**
     * Returns true only if a callback set notifyResult to true during the wait; a timeout, or a
     * notify without setting it, returns false. The flag is cleared inside the lock before
     * waiting, so a true set before this call is discarded. An interrupt is swallowed and the
     * flag's current value returned.
     */
    public boolean waitForSignal(long timeout) {
        synchronized(lock) {
            notifyResult = false;
            //挂起线程直到得到等待的结果或者是超时的发生
            try {
                lock.wait(timeout);
            } catch (Exception e) {
            }
            return notifyResult;
        }
    }

    /**
     * Needs gatt and writeCharacteristic from service discovery; with either still null this
     * throws NullPointerException.
     */
    public boolean writeGattCharacteristic(byte[] data) {
        writeCharacteristic.setValue(data);
        boolean sResult = gatt.writeCharacteristic(writeCharacteristic);
        if (sResult) {
            // writeState is set to sending only when the write was queued; onCharacteristicWrite
            // resets it to idle whatever its status.
            writeState = STATUS_SENDING;
        }
        Log.i("ble", "bleGatt.writeCharacteristic-" + data.length + ":" + sResult);
        return sResult;
    }

    /**
     * Returns at once when there is no connection, so stop, the callbacks and the finally block in
     * connectBleAndSend can all call it. Nulling the handle makes later calls return early.
     */
    public void disconnectGatt() {
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        gatt.close();
        gatt = null;
    }


    /**
     * Runs the whole BLE exchange on the calling thread, which must not be the UI thread: it
     * blocks for up to about a minute while the connect is posted to the UI thread. Order: connect
     * and discover, request the MTU, send and ACK each frame, then wait for the result packet.
     */
    public boolean connectBleAndSend() {
        BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bm.getAdapter();
        if (bluetoothAdapter != null) {
            // Discovery is cancelled before connecting; the device comes from the list already
            // collected, not from a scan here.
            bluetoothAdapter.cancelDiscovery();
        }
        Log.d("ble", "-----stop scan");

        try {
            BluetoothDevice device = this.findBleDevice();
            if (device == null) {
                Log.d("ble", "-----device is null");
                return false;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void run() {
                    // The connection is started on
                    // the UI thread while this thread blocks in waitForSignal until
                    // onServicesDiscovered notifies. It is kept so that disconnectGatt closes it.
                    gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }

            });

            // This succeeds only if the service and both characteristics were found.
            if (!waitForSignal(30000)) {
                return false;
            }
            // Requested only after discovery; onMtuChanged then enables notifications and wakes
            // the 3 s wait.
            gatt.requestMtu(MessageParser.MTU);
            if (!waitForSignal(3000) || !sendAllFrames()) {
                return false;
            }
            Log.e("BLE", "sendBleMessage: 发送配网消息成功");

            // 等待设备返回配网结果
            writeTag = 1;
            if (!waitForSignal(30000)) {
                Log.e("BLE", "sendBleMessage: 配网超时失败");
                return false;
            }
        } finally {
            // Runs on success and on failure: the link is closed and clearCurrent reports any
            // result stored so far, before run may fall back to Wi-Fi.
            disconnectGatt();
            clearCurrent();
        }
        return true;
    }

    /**
     * On Android 10 and later the device network is requested and the UDP exchange runs later on
     * its own thread, so this returns at once. Earlier versions run the whole exchange here, then
     * remove the saved network and clear the task.
     */
    public void runConfigFlow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bindWifiNetwork();
        } else {
            // 安卓10以下需要切换WIFI
            runLegacyConfig();
            wifiHelper.removeNetwork(params.optString("ssid"));
            clearCurrent(); // 清除单例
        }
    }



    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void bindWifiNetwork() {
        String ssid = params.optString("ssid");
        // onAvailable runs on a ConnectivityManager callback thread. The blocking send moves to a
        // new thread so that thread is not held for up to about 65 s: three sends 1.5 s apart plus
        // a 60 s wait.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Log.d(TAG, "onAvailable: 当前线程：" + Thread.currentThread());
                // Binding routes new sockets of the process over the device network, including the
                // UDP client made in sendUdpConfig.
                ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                // 绑定进程到该网络
                connectivityManager.bindProcessToNetwork(network);

                new Thread(() ->  {

                Log.d(TAG, "send: 网络绑定");

                sendUdpConfig();

                connectivityManager.bindProcessToNetwork(null); // 解绑！
                Log.d(TAG, "send: 网络解绑");

                // Unregistering this callback and nulling the field stops stop from unregistering
                // it a second time.
                connectivityManager.unregisterNetworkCallback(this);
                networkCallback = null;

                }).start();
            }

            @Override
            public void onUnavailable() {
                // Reported as error -2; the UDP exchange never starts in this case.
                if(callbackContext != null){
                    callbackContext.error(ResultFactory.create(-2, "WIFI连接失败"));
                }
            }
        };
        WifiHelper.requestNetwork(activity, ssid, null, networkCallback);
    }

    /**
     * Entry point for the worker thread. Wi-Fi runs whenever BLE was skipped or did not end with a
     * result.
     */
    @Override
    public void run() {
        try {
            String bleAddr = params.getString("bleaddr");
            boolean bleConfigSuccess = false;
            // bleaddr must be present, or getString throws and neither flow runs. An empty address
            // skips BLE, so runConfigFlow runs as it does when BLE failed.
            if (bleAddr != null && bleAddr.length() > 0){
                // 不能在主线程里调用
                bleConfigSuccess = connectBleAndSend();
            }

            if (!bleConfigSuccess) {
                runConfigFlow();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("TAG", "run: ", e);
        }
    }

    /**
     * Builds a {"rescode": n} object and sends it through NetUtil.sendResult with false as its
     * flag. Putting an int under a fixed key cannot fail here; the catch only satisfies the
     * checked JSONException.
     */
    public void reportResult(int rescode) {
        JSONObject output = new JSONObject();
        try {
            output.put("rescode", rescode);
        } catch (Exception e) {
        }
        if (callbackContext != null) {
            NetUtil.sendResult(callbackContext, false, output.toString());
        }
    }

    /**
     * rescode 1 sends data with true as the NetUtil.sendResult flag, and any other value with
     * false. Nothing is sent once stop has cleared callbackContext.
     */
    public void reportMessage(int rescode, String data) {
        if (callbackContext == null) return;
        if (rescode == 1) {
            NetUtil.sendResult(callbackContext, true, data);
        } else {
            NetUtil.sendResult(callbackContext, false, data);
        }
    }

    /**
     * Wi-Fi flow for versions before Android 10: wait for Wi-Fi on, join the device SSID, wait for
     * an address on the 192.168.4.x subnet, then send by UDP and wait for the reply. Error codes:
     * -5 join refused, -3 SSID not reached or an exception, -6 no address, -4 no reply.
     */
    public void runLegacyConfig() {
        AppStateManager.getInstance().reset();
        Log.i(TAG, "doTask-----thread=" + this.toString());
        action = WifiManager.WIFI_STATE_CHANGED_ACTION;
        state = WifiManager.WIFI_STATE_ENABLED;
        // Loops until Wi-Fi is on, whatever waitForSignal returns; each pass waits at most 15 s
        // for a matching broadcast.
        while (!wifiHelper.isWifiEnabled()) {
            waitForSignal(15000);
        }
        Log.i(TAG, "doTask-----after openWifi");

        try {
            String ssid = params.getString("ssid");

            if (!wifiHelper.connect(ssid)) {
                if (callbackContext != null) {
                    callbackContext.error(ResultFactory.create(-5, "WIFI连接失败"));
                }
                return;
            }
            int i = 0;
            // Polls up to 60 times at 300 ms, about 18 s. i reaches 61 only when all 60 checks
            // failed; a match on the last check leaves i at 60, so i > 60 means timeout.
            while (i++ < 60 && !ssid.equals(wifiHelper.getCurrentSsid())) {
                Thread.sleep(300);
            }
            if (i > 60) {
                if (callbackContext != null) {
                    callbackContext.error(ResultFactory.create(-3, "WIFI连接失败"));
                }
                return;
            }
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(ResultFactory.create(-3, e.getMessage()));
            }
            return;
        }
        Log.i(TAG, "-------after connectWifi");

        UdpClient client = null;
        // Up to 60 passes 500 ms apart, about 30 s, to get an address on the device subnet.
        for (int i = 0; i < 60; i++) {
            if (client != null) {
                client.close();
            }
            client = newDeviceClient();
            String ip = NetUtil.getLocalIp();
            if (ip != null && ip.startsWith("192.168.4."))
                break;
            // No address in the subnet yet: after the last pass client stays null, a timeout.
            client.close();
            client = null;
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
        if (client == null) {
            if (callbackContext != null) {
                callbackContext.error(ResultFactory.create(-6, "WIFI连接超时"));
            }
            return;
        }
        Log.i(TAG, "-------local ip=" + NetUtil.getLocalIp());
        try {
            // 发送udp
            int retryCount = 3;
            byte[] msg = this.params.getString("message").getBytes();
            Log.e("send", "byte len " + msg.length);

            // Up to three sends 1.5 s apart, stopping early once onMessage has set
            // responseReceived; a failed send is logged and still counts as a try.
            while (retryCount-- > 0 && !responseReceived) {
                try {
                    client.send(msg);
                    Log.e("send", "udp " + retryCount);
                } catch (Exception e) {
                    Log.e(TAG, "send error: ", e);
                }
                Thread.sleep(1500);
            }

        } catch (Exception e) {
            Log.i(TAG, "doTask-----send udp msg error2," + e.getMessage());
            wifiHelper.removeNetwork(params.optString("ssid"));
            if (callbackContext != null) {
                callbackContext.error(ResultFactory.create(-3, e.getMessage()));
            }
            client.close();
            return;
        }

        Log.i(TAG, "doTask-----after send udp msg");
        // If the reply came during the retries, the 60 s wait is skipped; otherwise onMessage or
        // onResult must wake it with true.
        if (!responseReceived && !waitForSignal(60000)) {
            if (callbackContext != null) {
                callbackContext.error(ResultFactory.create(-4, "接收模组数据超时"));
            }
        }
        client.close();

    }

    /**
     * Alternative flow for Android 10 and later that joins through wifiHelper.connect instead of a
     * network request, and returns at once on older versions. It waits without limit for location
     * permission, polling every 200 ms, and for Wi-Fi to be on.
     */
    public void runNewConfig() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        Log.i(TAG, "-----thread=" + this.toString());
        while (!NetUtil.checkLocationPermission(this.activity)) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "-----after requestLocationPermission");

        // The loop checks isWifiEnabled itself after each wait, so the waitForSignal result is not
        // used.
        while (!wifiHelper.isWifiEnabled()) {
            action = WifiManager.NETWORK_STATE_CHANGED_ACTION;
            state = 12;

            waitForSignal(15000);
        }
        Log.i(TAG, "-----after openWifi");

        try {
            String ssid = params.getString("ssid");
            if (!wifiHelper.connect(ssid)) {
                if (callbackContext != null) {
                    callbackContext.error(ResultFactory.create(-2, "WIFI连接失败"));
                }
                return;
            }
            int i = 0;
            // Up to 60 one-second polls for the device SSID, then a fixed 10 s pause before
            // sending.
            while (i++ < 60 && !ssid.equals(wifiHelper.getCurrentSsid())) {
                Thread.sleep(1000);
            }
            if (i > 60) {
                if (callbackContext != null) {
                    callbackContext.error(ResultFactory.create(-5, "WIFI连接超时"));
                }
                return;
            }
            Thread.sleep(10000);
        } catch (Exception e) {
            if (callbackContext != null) {
                callbackContext.error(ResultFactory.create(-2, e.getMessage()));
            }
            return;
        }

        UdpClient client = newDeviceClient();
        int i = 5;
        // Five sends 100 ms apart. Send errors are dropped, so the outer catch only handles an
        // interrupted sleep, which removes the network and reports -2.
        while (i-- > 0) {
            try {
                try {
                    client.send(this.params.getString("message").getBytes());
                } catch (Exception e) {
                }
                Thread.sleep(100);
            } catch (Exception e) {
                wifiHelper.removeNetwork(params.optString("ssid"));
                if (callbackContext != null) {
                    callbackContext.error(ResultFactory.create(-2, e.getMessage()));
                }
                Log.i("UDP", "UDP CLOSE" + e.getMessage());
                client.close();
                return;
            }
        }

        // A reply must arrive through onMessage or onResult within 60 s after the last send, or -2
        // is reported.
        if (!waitForSignal(60000)) {
            if (callbackContext != null) {
                callbackContext.error(ResultFactory.create(-2, "数据包发送超时"));
            }
        }
        client.close();
    }





    /**
     * Looks up the device in the list stored under BLE_DEVICE_KEY, matching its name to the target
     * SSID and its address to bleaddr. No list, no match or a missing params key all give null.
     */
    public BluetoothDevice findBleDevice() {
        try {
            String ssid = this.params.getString("ssid");
            String bleAddr = this.params.getString("bleaddr");

            List<BluetoothDevice> bluetoothDeviceList = (List<BluetoothDevice>) PluginTask.getData(BLE_DEVICE_KEY);
            // 过滤出符合条件的设备
            if (bluetoothDeviceList != null) {
                for (BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
                    if (ssid.equals(bluetoothDevice.getName()) && bleAddr.equals(bluetoothDevice.getAddress())) {
                        return bluetoothDevice;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * writeTag decides what a notification means: -1 nothing awaited, 0 an ACK for the frame whose
     * ID is in packetID, 1 the final result packet. Undecodable packets and packets that do not
     * fit the current value are dropped.
     */
    public void handleBleNotification(byte[] msg) {


        Packet packet = PacketDecoder.decode(msg);
        if (packet == null) {
            return;
        }
        switch (packet.getType()) {
            case Packet.TYPE_ACK:
                // ACK回复包
                if (writeTag == 0 && packetID == ((AckPacket) packet).getAckId()) {
                    // writeTag and packetID are reset before waking, so a repeated ACK for the
                    // same frame does not count again.
                    synchronized (lock) {
                        writeTag = -1;
                        packetID = -1;
                        notifyResult = true;
                        lock.notify();
                    }
                }
                break;
            case Packet.TYPE_DATA:
                if (writeTag == 1) {
                    // 处理业务逻辑
                    byte[] dataPacketPayload = ((DataPacket) packet).getPayload();
                    String data = new String(dataPacketPayload);
                    Log.i("Handler", "Recive Handle Message: [" + data + "]");
                    try {

                        JSONObject json = new JSONObject(data);
                        JSONObject jsonParams = json.getJSONObject("params");
                        int rescode = jsonParams.getInt("code");
                        // The device code is stored shifted by 4 before reporting, e.g. code 0
                        // becomes 4 and code 3 becomes 7; the rest of the JSON is kept as
                        // received.
                        jsonParams.put("code", rescode + 4);
                        result = json.toString();
                        // Codes 0 and 3 end the exchange: the link is closed and the worker's
                        // final wait returns true. Any other code goes to the caller at once while
                        // the wait continues.
                        if (rescode == 0 || 3 == rescode) {
                            disconnectGatt();
                            synchronized (lock) {
                                notifyResult = true;
                                lock.notify();
                            }
                        } else {
                            reportMessage(1, result);
                        }
                    } catch (Exception e) {
                        // Text that is not JSON with an integer params.code is passed on with the
                        // exception message appended.
                        reportMessage(1, data + "--" + e.getMessage());
                    }
                }
                break;

        }
    }


    /**
     * Set only by onMessage and never reset. Once true, the UDP retry loops stop, and it stays
     * true for the rest of the task.
     */
    public boolean responseReceived = false;

    /**
     * A client for the device's address in AP mode, 192.168.4.1:3333 unless the system property
     * deviceAp.address names another host:port.
     */
    public UdpClient newDeviceClient() {
        // A value without a colon, or with a port that is not a number, throws when the client is
        // built.
        String[] address = System.getProperty("deviceAp.address", "192.168.4.1:3333").split(":");
        return new UdpClient(address[0], Integer.parseInt(address[1]), this);
    }

    /**
     * UDP step for the network-request path, run on the thread started in onAvailable while the
     * process is bound to the device network. It sends up to three times 1.5 s apart, then waits
     * up to 60 s unless a reply already came. It ends with clearCurrent, so a received reply is
     * reported as success.
     */
    public void sendUdpConfig() {
        Log.e(TAG, "发送配网 UDP: " );

        UdpClient client = newDeviceClient();

            // 发送udp
        int retryCount = 3;
        try {
            byte[] msg = this.params.getString("message").getBytes();

            while (retryCount-- > 0 && !responseReceived) {
                try {
                    client.send(msg);
                    Log.e(TAG, "发送配网 UDP: " + retryCount);
                } catch (Exception e) {
                    Log.e(TAG, "发送配网 UDP: ", e);
                }
                Thread.sleep(1500);
            }
        } catch (Exception e) {
            // A missing message key lands here: the client is closed, the saved network removed
            // and -2 reported.
            client.close();

            wifiHelper.removeNetwork(params.optString("ssid"));
            if (callbackContext != null) {
                callbackContext.error(ResultFactory.create(-2, e.getMessage()));
            }
            Log.i("UDP", "UDP CLOSE" + e.getMessage());
            return;
        }
        if (!responseReceived && !waitForSignal(60000)) {
            if (callbackContext != null) {
                callbackContext.error(ResultFactory.create(-2, "数据包发送超时"));
            }
        }
        client.close();
        clearCurrent(); // 清除单例

    }

}

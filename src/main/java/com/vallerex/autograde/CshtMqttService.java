/*
 * Keeps one MQTT connection to a broker whose host and port come from saved settings, subscribes
 * to two device-specific topics, and routes arriving messages either to the upgrade handler or to
 * a log-file upload. Retries, resubscription and a 60-second heartbeat are driven by delayed
 * messages on a main-looper Handler, so those steps run on the main thread while publishes run on
 * a thread pool. The volatile mqttClient is the shared state: connect creates it only when null,
 * disconnect always nulls it, and sendHeartbeat and publish do nothing unless it is connected.
 * onStartCommand starts or refreshes the cycle, and onDestroy cancels the timers before tearing
 * the client down.
 */
package com.vallerex.autograde;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vallerex.cache.MmkvManager;
import com.vallerex.cache.SpManager;
import com.vallerex.constants.Constant;
import com.vallerex.net.HttpManager;
import com.vallerex.utils.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class CshtMqttService extends Service {

    public volatile MqttAndroidClient mqttClient;
    public ExecutorService executor;
    public MqttConnectOptions connectOptions;
    public String host;
    public int port;
    /**
     * Message codes: 10 runs reconnect, 11 retries subscribeTopics and 12 sends the next
     * heartbeat. Most schedulers clear a code with removeMessages first so that repeated failures
     * do not stack duplicate retries.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    reconnect();
                    break;
                case 11:
                    subscribeTopics();
                    break;
                case 12:
                    sendHeartbeat();
                    break;
            }
        }
    };

    public final IMqttActionListener connectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // A successful connect cancels any pending reconnect, starts the heartbeat loop and
            // subscribes. Subscriptions are redone on every connect because the session is clean
            // and the broker keeps none.
            handler.removeMessages(10);
            LogUtils.INSTANCE.i("MqttService","===mqtt onConnectionSuccessful " + " 推送服务已连接 ");
            sendHeartbeat();
            subscribeTopics();
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            LogUtils.INSTANCE.i("MqttService","===mqtt推送服务连接失败 " + exception.getMessage());
            // Any queued reconnect is replaced with a single one 30 seconds out, so repeated
            // failures leave one retry pending, not many.
            handler.removeMessages(10);
            handler.sendEmptyMessageDelayed(10, 30 * 1000);
        }
    };

    public final IMqttActionListener subscribeListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Only the first topic of the token is logged; each subscribe call here passes a
            // single topic.
            LogUtils.INSTANCE.i("MqttService","订阅成功：" + asyncActionToken.getTopics()[0].toString());
            handler.removeMessages(11);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            // A subscribe failure while disconnected is not retried here, because the next
            // successful connect resubscribes anyway.
            if (mqttClient == null || !mqttClient.isConnected()) {
                return;
            }
            handler.removeMessages(11);
            String msg = exception != null ? exception.getMessage() : "";
            LogUtils.INSTANCE.e("MqttService","asyncActionToken," + msg);
            handler.sendEmptyMessageDelayed(11, 5000);
        }
    };

    public final MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            LogUtils.INSTANCE.e("MqttService","connectionLost：");
            // A lost connection uses the same 30-second reconnect schedule as a failed connect.
            handler.removeMessages(10);
            handler.sendEmptyMessageDelayed(10, 30 * 1000);
        }

        @Override
        public void messageArrived(final String topic, MqttMessage message) {
            try {
                // The payload is decoded with the platform default charset, and an empty payload
                // is dropped without dispatching.
                String result = new String(message.getPayload());
                if(!TextUtils.isEmpty(result)){
                    MQTT_WHOA_Arrive(topic, result, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            LogUtils.INSTANCE.i("MqttService","deliveryComplete," + token);
        }
    };

    /**
     * Routing is by topic prefix, since subscribeTopics subscribes to each prefix followed by a
     * device value. For example, MQTT_AUTO_GRADE_TOPIC plus the hardware number goes to
     * AutoGradeMannger with the raw payload. Exceptions from either branch are caught and only
     * printed.
     */
    public void MQTT_WHOA_Arrive(String topic, String msg, boolean flag) {
        LogUtils.INSTANCE.d("MqttService","topic:"+topic+"," + msg);
        try {
            if(!TextUtils.isEmpty(msg)){
                if(topic.startsWith(Constant.MQTT_AUTO_GRADE_TOPIC)){
                    AutoGradeMannger.init().upgrader(getBaseContext(), msg);
                }
                else if(topic.startsWith(Constant.MQTT_DEVICE_UPLOAD_LOG_FILE)){//设备上传日志文件
                    HttpManager.Companion.getInit().uploadLogFile("http://files.example:8089" + "/Visitor/webapi/file/uploadFile", (success, result) -> null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.INSTANCE.i("MqttService","run-> ===mqtt onCreate");
        // With zero core threads, no upper limit, a 60-second idle timeout and a SynchronousQueue,
        // each publish task reuses an idle thread or starts a new one. Idle threads are released
        // after a minute.
        executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            // Timers are cleared first so that no queued reconnect or heartbeat runs against a
            // client that is being torn down. The catch lets super.onDestroy still run.
            handler.removeCallbacksAndMessages(null);
            executor.shutdownNow();
            disconnect();
            LogUtils.INSTANCE.i("MqttService","===mqtt onDestroy");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command cancels pending retries and heartbeats. It then either rebuilds the
        // connection or, when already connected, restarts the heartbeat and resubscribes.
        handler.removeCallbacksAndMessages(null);
        MmkvManager.INSTANCE.init(getApplicationContext(), false);
        if ((mqttClient == null) || !mqttClient.isConnected()) {
            // An unconnected client is released first, because connect only builds a client when
            // the field is null; the new client then uses the current host and port. If no host is
            // saved, no connection is attempted and nothing is scheduled.
            disconnect();
            host = SpManager.INSTANCE.getMqttIp();
            port = SpManager.INSTANCE.getMqttPort();
            if(!TextUtils.isEmpty(host)){
                connect();
            }
        } else {
            sendHeartbeat();
            subscribeTopics();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    public final synchronized void connect() {
        if (mqttClient == null) {
            String serverURL = "tcp://" + host + ":" + port;
            LogUtils.INSTANCE.i("MqttService","===开始连接mqtt :" + serverURL);
            mqttClient = new MqttAndroidClient(getApplicationContext(), serverURL, SpManager.INSTANCE.getDeviceId());
            mqttClient.setCallback(mqttCallback);
            connectOptions = new MqttConnectOptions();
            // The options set a clean session, a 10-second connect timeout and a 20-second
            // keep-alive. The connect result arrives asynchronously in connectListener; only an
            // exception thrown by the call itself is retried here, 30 seconds later.
            connectOptions.setCleanSession(true);
            connectOptions.setConnectionTimeout(10);
            connectOptions.setKeepAliveInterval(20);
            connectOptions.setUserName("admin");
            connectOptions.setPassword("password".toCharArray());
            try {
                mqttClient.connect(connectOptions, null, connectListener);
            } catch (Exception e) {
                LogUtils.INSTANCE.e("MqttService","连接mqtt异常："+ e.getMessage());
                handler.sendEmptyMessageDelayed(10, 30 * 1000);
            }
        }
    }

    public final void subscribeTopics() {
        try {
            // Each topic is a constant prefix plus a stored id, subscribed at QoS 2 only when that
            // id is non-empty. A device with no hardware number therefore gets only the log topic.
            String hardwareNumber = SpManager.INSTANCE.getHardwareNumber();
            String upgradeTopic = Constant.MQTT_AUTO_GRADE_TOPIC + hardwareNumber;
            if (!TextUtils.isEmpty(hardwareNumber)) {
                mqttClient.subscribe(upgradeTopic, 2, null, subscribeListener);
            }
            String deviceId = SpManager.INSTANCE.getDeviceId();
            String uploadLogTopic = Constant.MQTT_DEVICE_UPLOAD_LOG_FILE + deviceId; //设备上传日志文件
            if (!TextUtils.isEmpty(deviceId)) {
                mqttClient.subscribe(uploadLogTopic, 2, null, subscribeListener);
            }

        } catch (Exception e) {
            // A null client makes subscribe throw. The 5-second retry is scheduled only while
            // connected; otherwise the next successful connect resubscribes.
            if (mqttClient != null && mqttClient.isConnected()) {
                handler.removeMessages(11);
                handler.sendEmptyMessageDelayed(11, 5000);
            }
            LogUtils.INSTANCE.e("MqttService","订阅异常：" + e.getMessage());
        }
    }

    /**
     * The branch depends on client state: a connected client only resubscribes, a disconnected one
     * reconnects with the saved connectOptions, and a null client goes through connect to build a
     * new one. An exception thrown by the call schedules another attempt 30 seconds later.
     */
    public final void reconnect() {
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                subscribeTopics();
            } else if ((mqttClient != null) && !mqttClient.isConnected()) {
                mqttClient.connect(connectOptions, null, connectListener);
            } else if (mqttClient == null) {
                connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessageDelayed(10, 30 * 1000);
        }
    }

    /**
     * The heartbeat reschedules itself every 60 seconds while connected and publishes the device
     * id to a heartbeat topic ending in that id, at QoS 0 and not retained. Once the client
     * disconnects, the loop stops until a connect succeeds again.
     */
    public final void sendHeartbeat() {
        if (mqttClient != null && mqttClient.isConnected()) {
            handler.removeMessages(12);
            handler.sendEmptyMessageDelayed(12, 60000);
            String sn = SpManager.INSTANCE.getDeviceId();
            String topic = "mqtt/android/sdk/heartbeat/" + sn;
            publish(topic, sn, 0, false);
        }
    }

    public final void disconnect() {
        if (mqttClient != null) {
            try {
                mqttClient.disconnect();
                mqttClient.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The finally block unregisters and nulls the client even when disconnect or close
                // throws, so a later connect always builds a new client.
                mqttClient.unregisterResources();
                mqttClient = null;
                LogUtils.INSTANCE.i("MqttService","===mqtt disconnect and close");
            }
        }
    }

    public final void publish(final String topic, final String msg, final int qos, final boolean retained) {
        if (mqttClient != null && mqttClient.isConnected()) {
            // The publish runs on the executor instead of the caller's thread, which is the main
            // thread when the heartbeat drives it. The message bytes use the platform default
            // charset.
            executor.execute(() -> {
                try {
                    mqttClient.publish(topic, msg.getBytes(), qos, retained, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            LogUtils.INSTANCE.e("MQTT发布消息成功：" + topic );
                        }
                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        }
                    });

                } catch (Exception ex) {

                    LogUtils.INSTANCE.e("MQTT发布消息异常：" + topic + "-->" + ex.getMessage());
                }
            });

        }
    }

}

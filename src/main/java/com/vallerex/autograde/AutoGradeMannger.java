/*
 * Upgrades reader hardware from a line-based file: a JSON push message names a file and URL, the
 * file is downloaded into the app's autoUpgrade folder, and each line is sent as one packet over
 * USB HID, serial port or BLE, as Constant's read-card type selects. filePath, lines, startTime
 * and isUpgradeing are shared on the single instance. Both the download block and runUpgrade lock
 * that instance, so only one upgrade runs at a time. Start, progress and completion go to the
 * UpgraderListener if one is set.
 */
package com.vallerex.autograde;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallerex.constants.Constant;
import com.vallerex.constants.LocalCmd;
import com.vallerex.enums.ReadCardType;
import com.vallerex.listener.UpgraderListener;
import com.vallerex.local.ble.Ble2Manager;
import com.vallerex.local.serialport.SerialPortManager;
import com.vallerex.local.usb.UsbHidDevice;
import com.vallerex.utils.BytesUtils;
import com.vallerex.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

//自动升级
public class AutoGradeMannger {

    /**
     * Built lazily by init with double-checked locking; volatile lets other threads see the fully
     * built instance.
     */
    public static volatile AutoGradeMannger INSTANCE;
    //读取文件路径
    public String filePath = "";

    public long startTime = 0;
    public UpgraderListener upgraderListener;
    /**
     * Holds the file's lines and drops each one once it is sent, so after a failure it still holds
     * the failed line and every line after it.
     */
    public final List<String> lines = new ArrayList<>();

    //升级中锁
    public volatile boolean isUpgradeing = false;

    public static AutoGradeMannger init() {
        if (INSTANCE == null) {
            synchronized (AutoGradeMannger.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AutoGradeMannger();
                }
            }
        }
        return INSTANCE;
    }

    public void setUpgraderListener(UpgraderListener upgraderListener) {
        this.upgraderListener = upgraderListener;
    }

    /**
     * Runs an upgrade from an existing local file on a background thread; false keeps the file
     * afterwards.
     */
    public void testAuto(String path) {
        filePath = path;
        new Thread(() -> {
            runUpgrade(false);
        }).start();
    }


    public void upgrader(Context context, String message) {
        try {
            LogUtils.INSTANCE.e("autoUpgrade", "自动升级推送消息：" + message);
            JSONObject jsonObject = new JSONObject(message);
            String fileName = jsonObject.optString("fileName", "");
            String fileUrl = jsonObject.optString("downloadUrl", "");
            // A message missing either field is dropped with no log entry and no listener call.
            if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileUrl)) return;
            downloadAndUpgrade(context, fileName, fileUrl);
        } catch (Exception e) {
            LogUtils.INSTANCE.e("autoUpgrade", "自动升级推送消息错误：" + e.getMessage());
        }
    }

    public final void downloadAndUpgrade(Context context, String fileName, String fileUrl) {
        new Thread(() -> {
            // One download and upgrade at a time: a second message waits, so it cannot change
            // filePath or delete the file under this one.
            synchronized (this) {
                try {
                    // Throws for a name that leaves the folder, e.g. "../x.bin"; the catch below
                    // only logs it, so nothing is downloaded.
                    prepareFilePath(context, fileName);
                    LogUtils.INSTANCE.e("autoUpgrade", "自动升级文件下载--start-->：" + fileUrl);
                    URL url = new URL(fileUrl);
                    //打开连接
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    //打开输入流
                    InputStream is = conn.getInputStream();
                    if (is == null) return;
                    // Both streams close whether the copy ends or fails, and data is written in
                    // chunks of at most 1024 bytes.
                    try (is; FileOutputStream fos = new FileOutputStream(filePath)) {
                        //创建字节流
                        byte[] buf = new byte[1024];
                        int ch;
                        while ((ch = is.read(buf)) != -1) {
                            //写数据
                            fos.write(buf, 0, ch);
                        }
                    }
                    LogUtils.INSTANCE.e("autoUpgrade", "自动升级文件下载成功：" + filePath);
                    // Called while this block still holds the lock; runUpgrade locks the same
                    // instance, which Java allows re-entrantly, and true deletes the downloaded
                    // file afterwards.
                    runUpgrade(true);
                } catch (Exception e) {
                    LogUtils.INSTANCE.e("autoUpgrade", "自动升级文件下载失败：" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Needs filePath set first, by prepareFilePath or testAuto. It sends a scan-off command, then
     * a header with the line count, then the lines in order; every exit, including the early
     * return for an empty file, goes through the finally block.
     */
    public final synchronized void runUpgrade(boolean isDel) {
        boolean isSuc = true;
        int count = 0;
        try {
            lines.clear();
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line;
            int timeOut = -1;
            // Only BLE waits for a reply: 6 allows up to six send attempts per line, while -1
            // sends once with no reply awaited.
            if (Constant.INSTANCE.getREADCARD_TYPE().getCodeType() == ReadCardType.BLE.getCodeType()) {
                //蓝牙需等待设备回复，失败最多重试6次
                timeOut = 6;
            }
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            count = lines.size();
            LogUtils.INSTANCE.i("autoUpgrade", "已读完升级包数据: " + count + "行");
            // An empty file sends nothing, and the finally block still reports failure because
            // count is 0.
            if (count <= 0) {
                return;
            }

            isUpgradeing = true;
            startTime = SystemClock.elapsedRealtime();
            if (upgraderListener != null)
                upgraderListener.startUpgrader();

            // Header results are ignored; index 0 with retry -1 means no reply is awaited.
            sendPacket(0, LocalCmd.INSTANCE.getCMD_CloseAutoScan(), 1000, -1);
            byte[] countBytes = BytesUtils.intToByteArray(count);
            // The length packet is 0x01, 0x03 followed by the bytes BytesUtils.intToByteArray
            // gives for count.
            byte[] lenBytes = BytesUtils.concatByteArray(new byte[]{0x01, 0x03}, countBytes);
            sendPacket(0, lenBytes, 500, -1);

            int index = 0;
            boolean isError = false;
            //睡眠时间
            long sleepTime = 10;
            // USB pauses 5 ms between lines and the other links 10 ms; sendPacket raises BLE
            // pauses to at least 50 ms.
            if (Constant.INSTANCE.getREADCARD_TYPE().getCodeType() == ReadCardType.USB.getCodeType()) {
                sleepTime = 5;
            }
            Iterator<String> iterator = lines.iterator();
            while (iterator.hasNext()) {
                // Indexes start at 1 and progress is reported before each send, so with 200 lines
                // the listener sees (200, 1) through (200, 200).
                index++;
                if (upgraderListener != null)
                    upgraderListener.progress(count, index);
                if (sendPacket(index, iterator.next().getBytes(StandardCharsets.UTF_8), sleepTime, timeOut)) {
                    iterator.remove();
                } else {
                    LogUtils.INSTANCE.e("autoUpgrade", "自动升级失败：数据发送失败");
                    isSuc = false;
                    isError = true;
                    break;
                }
            }
            if (isError) {
                LogUtils.INSTANCE.e("autoUpgrade", "自动升级失败---end");
            }
        } catch (Exception ex) {
            LogUtils.INSTANCE.e("autoUpgrade", "自动升级失败：" + ex.getMessage());
            isSuc = false;
        } finally {
            isUpgradeing = false;

            String msg = (SystemClock.elapsedRealtime() - startTime) / 1000 + "秒";
            LogUtils.INSTANCE.i("autoUpgrade", "升级结束: " + msg);
            if (upgraderListener != null)
                upgraderListener.complete(count > 0 && isSuc, msg);
            if (isDel) {
                File file = new File(filePath);
                if (file.exists() && file.isFile()) file.delete();
            }
        }
    }

    public String ble_msg = "";
    /**
     * Returns true after writing and sleeping. Retry -1 writes once with no reply awaited. A
     * positive retry on BLE resends recursively with retry minus one until a reply is accepted or
     * retry reaches 0.
     */
    public final boolean sendPacket(int index, byte[] data, long sleep, int retry) {
        //重试0表示不发送
        if (retry == 0) return false;
        try {
            if (Constant.INSTANCE.getREADCARD_TYPE().getCodeType() == ReadCardType.USB.getCodeType()) {
                UsbHidDevice.Companion.getInstance().usbWriteUpgrade(data);
            } else if (Constant.INSTANCE.getREADCARD_TYPE().getCodeType() == ReadCardType.SERIALPORT.getCodeType()) {
                SerialPortManager.INSTANCE.writeMsg(data);
            } else if (Constant.INSTANCE.getREADCARD_TYPE().getCodeType() == ReadCardType.BLE.getCodeType()) {
                if (!Ble2Manager.Companion.getInit().isConnect()) {//检测蓝牙是否已连接
                    return false;
                }
                Ble2Manager.Companion.getInit().sendData(data, 0, index);//发送升级数据
                if (retry != -1) {
                    byte[] readData = Ble2Manager.Companion.getInit().readDataWaitTime(500, 3); //收集yes数据
                    if (readData == null || readData.length < 3) {
                        // Trace with retry 6: failed attempts lead to calls with 5, 4, 3, 2, 1 and
                        // then 0, which returns false, so there are at most six sends.
                        return sendPacket(index, data, sleep, retry - 1);
                    }
                    ble_msg = new String(readData);
                    LogUtils.INSTANCE.e("autoUpgrade", "蓝牙自动升级回复：" + ble_msg);
                    // Only the exact reply yes is accepted; any other reply of 3 or more bytes is
                    // retried.
                    if (!ble_msg.equals("yes")) {
                        return sendPacket(index, data, sleep, retry - 1);
                    }
                }
                if (sleep < 50) {
                    sleep = 50;
                }
            }
            // An interrupt during this sleep counts the packet as failed, which stops the upgrade
            // loop.
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 准备地址
     */
    public final void prepareFilePath(Context context, String fileName) {
        File file = new File(context.getExternalFilesDir("download"), "/" + "autoUpgrade");
        if (!file.exists()) {
            file.mkdirs();
        }
        // Comparing canonical paths rejects names such as "../x" or "." that resolve outside the
        // folder or onto the folder itself.
        if (!isInsideDir(file, new File(file, fileName))) {
            throw new IllegalArgumentException("invalid file name: " + fileName);
        }
        filePath = file.getAbsolutePath() + File.separator + fileName;
        file = new File(filePath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    private static boolean isInsideDir(File dir, File target) {
        try {
            // The trailing separator stops a sibling such as autoUpgrade2 from passing the prefix
            // test; an IOException while resolving paths counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}

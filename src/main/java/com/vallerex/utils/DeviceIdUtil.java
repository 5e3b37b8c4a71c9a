/*
 * Works out a device identifier through a chain of fallbacks, keeps it in SharedPreferences, and
 * hands out SDK instances built from classes loaded through a native-created DexClassLoader.
 * getDeviceId tries the stored value first, then a system property, the hardware serial, the
 * telephony ID, a MAC address and finally a random value, and saves whichever it ends on. The
 * static context and dexClassLoader are shared by every caller: the nested ContentProvider fills
 * both in onCreate, and getSdk fills in the loader itself if it is still null and a context is
 * available.
 */
package com.vallerex.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vallerex.jni.NativeUtils;
import com.vallerex.local.INSdk;

import dalvik.system.DexClassLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Objects;
import java.util.UUID;

public class DeviceIdUtil {
    /**
     * One loader per process, set by the provider's onCreate or lazily by getSdk; getSdk returns
     * null while it is null.
     */
    public static DexClassLoader dexClassLoader;
    /**
     * Weakly held so the util does not keep the context alive; getContext2 returns null before
     * initContext runs or after the context is collected.
     */
    public static WeakReference<Context> contextRef = new WeakReference<>(null);

    public static void initContext(Context context) {
        setContext(context);
    }

    public static void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static Context getContext2() {
        return contextRef.get();
    }

    /**
     * Each fallback step runs only while the current value is still empty or invalid, so the first
     * usable source wins and later steps are skipped.
     */
    public static String getDeviceId(Context context) {
        // 首先尝试从 SharedPreferences 中获取已保存的设备 ID
        String deviceId = getSavedDeviceId(context);
        // A stored value is returned at once unless it equals "0123456789ABCDEF", in which case
        // the whole chain runs again and the stored value is overwritten.
        if (!TextUtils.isEmpty(deviceId) && !Objects.equals(deviceId, "0123456789ABCDEF")) {
            return deviceId;
        }

        if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId) || Objects.equals(deviceId, "0123456789ABCDEF")) {
            // 通过反射读取系统属性 gsm.serial
            deviceId = getSystemProperties("gsm.serial", "").split(" ")[0];
        }

        try {
            // 获取设备序列号，API 26 及以上使用 Build.getSerial()
            if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId) || Objects.equals(deviceId, "0123456789ABCDEF")) {
                // getSerial() is used from API 26 and the static Build.SERIAL field before it; any
                // exception is caught so the chain moves on to the telephony step.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    deviceId = android.os.Build.getSerial();
                } else {
                    deviceId = android.os.Build.SERIAL;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 通过 TelephonyManager 获取设备的 IMEI
        try {
            if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId) || Objects.equals(deviceId, "0123456789ABCDEF")) {
                // getTelephonyDeviceId returns null on failure, which the next check treats as
                // empty.
                deviceId = getTelephonyDeviceId(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //获取设备的 MAC 地址
        try {
            // This check and the random-ID check test only for empty and "unknown", not for the
            // fixed value rejected in the steps above.
            if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId)) {
                // Colons are stripped, so "0A:1B:2C:3D:4E:5F" becomes "0A1B2C3D4E5F"; an empty MAC
                // leaves the value empty and falls through to the random ID.
                deviceId = getMacAddress().replace(":", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //生成一个随机的 UUID作为设备 ID
        if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId)) {
            // 生成一个随机数作为设备标识
            deviceId = UUID.randomUUID().toString().replace("-", "");
            // A UUID string is 36 characters; without its 4 hyphens it is 32 hex characters, cut
            // here to the first 16.
            if (!TextUtils.isEmpty(deviceId) && deviceId.length() > 16) {
                deviceId = deviceId.substring(0,16);
            }
        }
        // 将获取到的设备 ID 保存到 SharedPreferences 中以备将来使用
        saveDeviceId(deviceId,context);
        return deviceId;
    }

    /**
     * On any reflection failure, or for an unset or empty property, the caller's defaultValue is
     * returned.
     */
    public static String getSystemProperties(String name, String defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class,String.class);
            return (String) get.invoke(systemProperties,name,defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getSavedDeviceId(Context context) {
        try {
            // Gives "" when nothing has been saved yet and null if the read throws; getDeviceId
            // treats both as empty.
            return context.getSharedPreferences("deviceId", Context.MODE_PRIVATE).getString("deviceId", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public static void saveDeviceId(String deviceId,Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("deviceId", Context.MODE_PRIVATE);
            sp.edit().putString("deviceId", deviceId).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getMacAddress() {
        StringBuilder builder = new StringBuilder();
        try {
            // eth1 is tried before wlan0; when neither interface exists the result is "".
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "";
            }
            byte[] mac = networkInterface.getHardwareAddress();
            // Each byte becomes two uppercase hex digits and a colon, and the last colon is then
            // removed, e.g. bytes 0x0A and 0xFF give "0A:FF".
            for (byte aMac : mac) {
                builder.append(String.format("%02X:", aMac));
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
        return builder.toString();
    }

    public static String getTelephonyDeviceId(Context context) {
        try {
            // Any exception, such as a missing phone-state permission, is caught and yields null.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId(); // 这个是imei号
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void initDexClassLoader(DexClassLoader classLoader) {
        DeviceIdUtil.setDexClassLoader(classLoader);
    }

    public static void setDexClassLoader(DexClassLoader classLoader) {
        DeviceIdUtil.dexClassLoader = classLoader;
    }

    public static DexClassLoader getDexClassLoader() {
        return DeviceIdUtil.dexClassLoader;
    }

    /**
     * Returns a new INSdk for the given version, or null if the loader cannot be created, the
     * class is not found, or creating the instance fails.
     */
    public static INSdk getSdk(int version) {
        if (DeviceIdUtil.dexClassLoader == null && getContext2() != null) {
            LogUtils.INSTANCE.e("DeviceIdUtil", "myDexClassLoader init");
            // Creates the loader lazily with the same native call and arguments the provider uses,
            // for cases where onCreate did not leave a loader.
            DexClassLoader classLoader = NativeUtils.initCs(getContext2(), getContext2().getClassLoader(), "20240120090208");
            DeviceIdUtil.setDexClassLoader(classLoader);
        }
        try {
            // Only logged; execution goes on, and the loader check below decides the result.
            if (getContext2() == null) {
                LogUtils.INSTANCE.e("DeviceIdUtil", "getContext() is null");
            }
            if (dexClassLoader == null) {
                LogUtils.INSTANCE.e("DeviceIdUtil", "myDexClassLoader is null");
                return null;
            }
            Class<?> sdkClass = NativeUtils.getClass(dexClassLoader, version);
            if (sdkClass == null) {
                LogUtils.INSTANCE.e("DeviceIdUtil", "clazz is null , version = " + version);
                return null;
            }
            // Needs a no-argument constructor the caller can reach; a class that is not an INSdk
            // throws ClassCastException, which the catch turns into null.
            return (INSdk) sdkClass.newInstance();
        } catch (Exception e) {
            LogUtils.INSTANCE.e("DeviceIdUtil", "getSdk error = " + e.getMessage());
            return null;
        }
    }

    /**
     * Used for its onCreate, which sets up logging, the shared context and the shared class
     * loader; every data method is a no-op that returns null or 0.
     */
    public static class CostomContentProvider extends ContentProvider {


        @Override
        public boolean onCreate() {

            LogUtils.INSTANCE.isShowLog(true);
            LogUtils.INSTANCE.isLogToFile(true,getContext());
            LogUtils.INSTANCE.i("DeviceIdUtil", "ContentProvider onCreate()");
            // The context is stored before the loader is built, so later getSdk calls have a
            // context even if loading fails here.
            DeviceIdUtil.initContext(getContext());
            //动态加载 内部类
            try {
                com.vallerex.utils.DeviceIdUtil.initDexClassLoader(com.vallerex.jni.NativeUtils.initCs(getContext(), getContext().getClassLoader(), "20240120090208"));
            } catch (Exception e) {
                LogUtils.INSTANCE.e("DeviceIdUtil", "加载异常：" + e.getMessage());
            } finally {
                // Runs whether or not loading threw, and logs whether a loader is now set.
                LogUtils.INSTANCE.e("DeviceIdUtil", "myDexClassLoader: " + (com.vallerex.utils.DeviceIdUtil.getDexClassLoader() != null));
            }

            return false;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }


        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

}

/*
 * Builds device identifiers from whichever hardware identifiers the platform yields. Most lookups
 * turn a failure into an empty string instead of an exception. getDeviceId tries the serial
 * number, then the Android ID, then a random IMEI-like string, and appends an MD5 of a UUID
 * derived from Build fields. A two-digit prefix records the source that was used. getDeviceId2
 * uses the telephony IMEI instead and shares the md5 and getDeviceUUID helpers.
 */
package com.vallerex.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

object DevicesUtils {
    /**
     * 获取唯一性设备号（结合SN或androidId 和 deviceId）
     */
    fun getDeviceId(context: Context): String {
        var androidID = ""
        var serial = ""

        // This is a UUID string with its hyphens removed, giving 32 hex characters. It is empty if
        // getDeviceUUID failed, and then the md5 suffix is left off below.
        val deviceId = getDeviceUUID().replace("-", "")

        try {
            androidID = getAndroidId(context)
            serial = getDeviceSN()
            // Empty, Build.UNKNOWN and the listed placeholder all count as no serial. In that case
            // the code falls back to the gsm.serial property and keeps only the text before the
            // first space.
            if (TextUtils.isEmpty(serial) || Build.UNKNOWN == serial || serial == "0123456789ABCDEF") {
                val serialInfo = DeviceIdUtil.getSystemProperties("gsm.serial", "")
                val data = serialInfo.split(" ")
                // split always yields at least one element, so data[0] cannot throw. An empty
                // property leaves serial empty and falls through to the android-id branch.
                serial = data[0]
            }
        } catch (e: Exception) {
        }
        // Example: serial ABC123 with a non-empty deviceId gives 10ABC123 followed by 32 hex
        // characters. With no usable serial but an Android ID, the prefix becomes 20 instead.
        if (serial != null && serial.isNotEmpty() && serial != Build.UNKNOWN) {
            return if (deviceId.isNotEmpty()) { "10$serial${md5(deviceId)}" } else { "10$serial" }
        } else {
            LogUtils.e("readcard", "无法读取SN")
            if (androidID.isNotEmpty()) {
                return if (deviceId.isNotEmpty()) { "20$androidID${md5(deviceId)}" } else { "20$androidID" }
            } else {
                return getRandomImei()
            }
        }
    }

    /**
     * 获取唯一性设备号（结合IMEI 和 deviceId）
     */
    fun getDeviceId2(context: Context): String {
        try {
            val phoneIMEI = getPhoneIMEI(context)
            val deviceId = getDeviceUUID().replace("-", "")
            // An IMEI with no UUID falls back to a random id. An empty IMEI, or any exception
            // (including one from getPhoneIMEI, which has no catch of its own), returns an empty
            // string.
            if (phoneIMEI.isNotEmpty()) {
                return if (deviceId.isNotEmpty()) { "10$phoneIMEI${md5(deviceId)}" } else { getRandomImei() }
            } else {
                return ""
            }
        } catch (e: Exception) {
            return ""
        }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 由 Build 各字段长度和序列号生成 UUID
     */
    fun getDeviceUUID(): String {
        return try {
            // Each of the eight Build field lengths is taken mod 10, so lengthSum lies in 0..72.
            // For example, a sum of 40 becomes the high half 0x28, giving 00000000-0000-0028-…,
            // while the serial's hashCode fills the low half.
            val lengthSum = Build.BOARD.length % 10 + Build.BRAND.length % 10 +
                    Build.DEVICE.length % 10 + Build.HARDWARE.length % 10 +
                    Build.ID.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10 + Build.SERIAL.length % 10
            UUID(lengthSum.toLong(), Build.SERIAL.hashCode().toLong()).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    @SuppressLint("HardwareIds")
    fun getPhoneIMEI(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.deviceId
    }

    /**
     * 获取序列号
     */
    fun getDeviceSN(): String {
        // Checks three sources in order: Build.SERIAL, then the ro.serialno property read by
        // reflection, then Build.getSerial on API 26 and above. Below API 26 the reflected value
        // is returned even when it is empty or unknown, so callers recheck it.
        try {
            var serial = Build.SERIAL
            if (serial != Build.UNKNOWN && serial != "") {
                return serial
            }
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getMethod("get", String::class.java)
            serial = get.invoke(systemProperties, "ro.serialno") as String
            if (serial != Build.UNKNOWN && serial != "") {
                return serial
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial()
            }
            return serial
        } catch (ignored: Exception) {
            return ""
        }
    }

    @SuppressLint("HardwareIds", "MissingPermission")
    fun getSERIAL(): String {
        return try {
            Build.SERIAL
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun md5(string: String): String {
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        try {
            val md5 = MessageDigest.getInstance("MD5")
            val bytes = md5.digest(string.toByteArray())
            var result = ""
            for (b in bytes) {
                // Masking with 0xff turns a signed byte such as -1 into 255 (ff), and single
                // digits are zero-padded. The 16-byte digest therefore always becomes 32 lowercase
                // hex characters.
                var temp = Integer.toHexString(b.toInt() and 0xff)
                if (temp.length == 1) {
                    temp = "0$temp"
                }
                result += temp
            }
            return result
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }


    /**
     * 获取随机无规则IMEI设备号
     */
    fun getRandomImei(): String {
        val num1 = (100 + Math.random() * 900).toInt() //3位 Imei-s 只规定前两位,这里带入随机数实现随机

        //5位 TAC是用来给终端设备或模块在网络里做唯一标识的,所以这里模拟
        val num2 = (10000 + Math.random() * 90000).toInt()

        //5位 SNR IMEI的生成是依次递增的,所以这里模拟
        val num3 = (10000 + Math.random() * 90000).toInt()

        //long类型 Imei-s求车验证值算法，目前为各位相加之和的个位数,这里模拟使用当前时间
        val time = System.currentTimeMillis() //153715814933

        // Concatenates 86, a 3-digit part, two 5-digit parts and the current epoch millis. The
        // result is all digits and longer than a 15-digit IMEI.
        return "86$num1$num2$num3$time"
    }
}

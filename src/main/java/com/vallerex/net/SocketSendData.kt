/*
 * Builds the JSON text messages the socket layer sends: byte payloads encoded through
 * NativeUtils.EncodeTea, a login registration and a STOP command. Every message except the
 * registration carries SpManager.token, read at the moment the message is built. Errors are
 * swallowed: three builders return null on failure, and the registration returns an empty string.
 */
package com.vallerex.net

import android.os.Build
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.jni.NativeUtils
import com.vallerex.utils.LogUtils
import org.json.JSONArray
import org.json.JSONObject

object SocketSendData {

    fun cmdData(byteArray: ByteArray, type: String = "BBB2"): String? {
        var msg: String? = null
        try {
            val jsonObject = JSONObject()
            // Type BB21_2 sends only token and type, with no data field; any other type encodes
            // byteArray into data.
            if(type != "BB21_2") {
                val data = NativeUtils.EncodeTea(byteArray)
                jsonObject.put("data", JSONArray(data))
            }
            jsonObject.put("token", SpManager.token)
            jsonObject.put("type", type)
            msg = jsonObject.toString()
        } catch (e: Exception) {

        }

        return msg
    }

    fun cmdDn(byteArray: ByteArray, type: String = "dn2"): String? {
        var result: String? = null
        try {
            val data = NativeUtils.EncodeTea(byteArray)
            val jsonObject = JSONObject()
            jsonObject.put("data", JSONArray(data))
            jsonObject.put("token", SpManager.token)
            jsonObject.put("type", type)
            result = jsonObject.toString()

        } catch (e: java.lang.Exception) {
            // On failure the error is logged and null is returned.
            LogUtils.i("readcard", "dn码异常" + e.message)
        }
        return result
    }

    fun cmdRegist(deviceNumber: String = "", hardwareNumber: String = Constant.hardwareNumber) : String {
        var msg = ""
        try {
            val jsonObject = JSONObject()
            jsonObject.put("appId", SpManager.appid)
            jsonObject.put("type", "login")
            jsonObject.put("deviceNumber", deviceNumber)
            jsonObject.put("sdkVersion", Constant.SDK_VERSION_NAME)
            jsonObject.put("deviceName", Build.MODEL)
            // The hardware number and firmware version are added only when hardwareNumber is not
            // empty, so passing "" leaves both fields out.
            if(hardwareNumber.isNotEmpty()) {
                jsonObject.put("hardwareNumber", hardwareNumber)
                jsonObject.put("hardwareVersion", Constant.firmwareVersion)
            }
            msg = jsonObject.toString()

        } catch (e: java.lang.Exception) {

        }
        return msg
    }

    /**
     * Synchronized on the SocketSendData object, so concurrent callers build the STOP message one
     * at a time.
     */
    @Synchronized
    fun cmdStop(): String? {
        var cmdStop: String? = null
        try {
            val jsonObject = JSONObject()
            jsonObject.put("type", "STOP")
            jsonObject.put("token", SpManager.token)
            cmdStop = jsonObject.toString()
        } catch (e: java.lang.Exception) {
            LogUtils.i("readcard", "结束任务异常" + e.message)
        }
        return cmdStop
    }
}

/*
 * Exposes each persisted setting as a property whose getter and setter go straight to SpUtlils
 * under a fixed key, so every read hits the store and nothing is cached here. Each getter returns
 * its literal default until that key is first written. loginOut clears the session values in one
 * pass.
 */
package com.vallerex.cache

object SpManager {

    var appid: String
        get() = SpUtlils.getString("read_card_appid", "")
        set(value) = SpUtlils.putString("read_card_appid", value)
    var token: String
        get() = SpUtlils.getString("read_card_token", "")
        set(value) = SpUtlils.putString("read_card_token", value)

    var deviceId: String
        get() = SpUtlils.getString("deviceId", "")
        set(value) = SpUtlils.putString("deviceId", value)

    var lastTokenTime: Long
        get() = SpUtlils.getLong("lastTokenTime", 0L)
        set(value) = SpUtlils.putLong("lastTokenTime", value)

    var isLogSaveFile: Boolean
        get() = SpUtlils.getBoolean("isLogSaveFile", false)
        set(value) = SpUtlils.putBoolean("isLogSaveFile", value)
    var openSimCard: Boolean
        get() = SpUtlils.getBoolean("openSimCard", false)
        set(value) = SpUtlils.putBoolean("openSimCard", value)

    /**
     * Connection settings start from the defaults shown until written, and loginOut leaves them,
     * bluetoothAddress and hardwareNumber unchanged.
     */
    var mqttIp: String
        get() = SpUtlils.getString("mqttIp", "mqtt.cardreader.example")
        set(value) = SpUtlils.putString("mqttIp", value)
    var mqttPort: Int
        get() = SpUtlils.getInt("mqttPort", 1883)
        set(value) = SpUtlils.putInt("mqttPort", value)

    var serviceIp: String
        get() = SpUtlils.getString("serviceIp", "decode.cardreader.example")
        set(value) = SpUtlils.putString("serviceIp", value)
    var servicePort: Int
        get() = SpUtlils.getInt("servicePort", 9999)
        set(value) = SpUtlils.putInt("servicePort", value)

    var bluetoothAddress: String
        get() = SpUtlils.getString("bluetoothAddress", "")
        set(value) = SpUtlils.putString("bluetoothAddress", value)

    var SNH: String
        get() = SpUtlils.getString("SNH", "YOUR_SNH_KEY")
        set(value) = SpUtlils.putString("SNH", value)

    var hardwareNumber: String
        get() = SpUtlils.getString("hardwareNumber", "")
        set(value) = SpUtlils.putString("hardwareNumber", value)

    /**
     * Writes empty or zero values instead of removing keys, so afterwards SNH reads as an empty
     * string rather than its default placeholder, and lastTokenTime reads 0.
     */
    fun loginOut() {
        appid = ""
        token = ""
        deviceId = ""
        lastTokenTime = 0
        isLogSaveFile = false
        openSimCard = false
        SNH = ""
    }


}

/*
 * Declares the operations a card-reading client exposes: initialising, with or without a serial
 * device file and baud rate, and starting continuous, one-shot, intent-based or passport reads
 * that report through a ReadCardListener. It also covers stopping a read, querying the device id,
 * firmware version and read-card type, and BLE helpers. getBLEVoltage hands its reading to a
 * callback instead of returning it.
 */
package com.vallerex.readcard

import android.content.Context
import android.content.Intent
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.UpgraderListener
import com.vallerex.local.INSdk
import java.io.File

interface ReadCardOutMethod {
    fun readCardInit(initListener: InitListener?)
    fun readCardInit(device: File, baudrate: Int, initListener: InitListener?)
    fun readCardType(): ReadCardType
    fun readCardStart(readCardListener: ReadCardListener)
    fun readCardStart(intent: Intent, readCardListener: ReadCardListener)
    fun readCardOnceStart(readCardListener: ReadCardListener)
    fun readPassportStart(
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    )
    fun readCardStop()
    fun autoUpgradeListener(upgraderListener: UpgraderListener)
    fun readCardDeviceid(): String
    fun readFirmwareVersion(): String
    fun showBLEDevices(context: Context)
    fun getNSdk(): INSdk?
    fun getBLEVoltage(callBack: (String) -> Unit)
}

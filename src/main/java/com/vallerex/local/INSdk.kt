package com.vallerex.local

import android.content.Context
import android.content.Intent
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import java.io.File

/**
 * Every member except readCardStop has a default body, so an implementation overrides only what
 * its reader type needs.
 */
interface INSdk {
    /**
     * 初始化 nfc/usb 读卡
     * @param context 上下文
     * @param appid appid
     * @param ip ip
     * @param port port
     * @param initListener 初始化监听
     */
    fun readCardInitNFCAndUSB(context: Context, appid: String, ip:String, port: Int, initListener: InitListener) { }

    /**
     * 初始化 串口 读卡
     * @param context 上下文
     * @param appid appid
     * @param ip ip
     * @param port port
     * @param initListener 初始化监听
     */
    fun readCardInitSerialPort(context: Context, appid: String, device: File, baudrate: Int, ip:String, port: Int, initListener: InitListener) { }

    /**
     * This overload takes no Intent. NFC callbacks use the Intent overload below.
     */
    fun readCardStart(context: Context , readCardListener: ReadCardListener){}

    /**
     * These defaults do nothing, so calling them on an implementation that does not override them
     * has no effect.
     */
    fun usbOpenReadCard(){}
    fun serialPortOpenReadCard(){}
    /** 串口异常 */
    fun serialPortError(){}
    /**
     * 获取电池电压
     */
    fun getBLEVoltage(callBack: (String) -> Unit) {}

    /**
     * 解码
     * @param context 上下文
     * @param intent 意图,Nfc回调传递
     * @param readCardListener 读卡回调监听
     */
    fun readCardStart(context: Context , intent: Intent, readCardListener: ReadCardListener) { }

    /**
     * 停止读卡
     */
    fun readCardStop()

    /**
     * 重置读卡的模块
     */
    fun readReSet(){}

    /**
     * 单次读卡
     */
    fun readCardOnceStart(context: Context , readCardListener: ReadCardListener){}

    /**
     * 解码
     * @param context 上下文
     * @param intent 意图,Nfc回调传递
     * @param documentNumberStr 卡号
     * @param dateOfBirthStr 出生日期
     * @param dateOfExpiryStr 失效日期
     * @param readCardListener 读卡回调监听
     */
    fun readPassportStart(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) { }

    /** 是否已停止读卡 */
    fun isStopReadCard():Boolean{
        // By default, reading is reported as not stopped.
        return false
    }

}
